/*
 * Runs a side-scrolling, wave-based brawler on a full-screen MIDP canvas: a thread started by
 * startThread loops update, clock advance and a blocking repaint, while key callbacks turn keys
 * into actions that menus handle at once and that play reads each frame. Game state lives in
 * static fields, mostly flat int arrays: 10 entity slots of 24 ints (slot 0 is the player), 40
 * particle slots of 15 ints and 5 projectile slots of 3 ints, with -1 in a state or type field
 * marking a free slot. screenMode and gameMode decide what update steps and what paint draws.
 * startLevel decodes a level code string into goal, gold (the player's health), magic and sprite
 * sheets, and loadWave reads one wave of enemies and items at a time; walking past a cleared wave
 * loads the next. Each frame updateFrame runs input, animation, state changes, movement,
 * scrolling, effects, pickups and attack choice, then sorts everything by depth for paint.
 */
package obtevio;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The canvas is both the screen and the Runnable for the game thread; nearly every field is
 * static, so a second instance would share the same game.
 */
final public class GameCanvas extends FullCanvas implements Runnable 
{
	static boolean loadingPageDue = false;

	/**
	 * Must run before startThread. It registers the canvas with Resources, creates both caches,
	 * reads the frame index file, fills frameTable[0] with the 136 frames of the in-game sheet,
	 * builds the glyph lookup from them and loads that sheet as images[0]. The menu is built only
	 * after imageCache exists, because buildMenu removes entries from it. Finally it fills the
	 * frame count (index 2) of each spriteTable row, which getAnimValue, buildHitBox and
	 * updatePositions read.
	 */
	public final void init()
	{
		Resources.canvas = this;
		imageCache = new Hashtable();
		frameCache = new Hashtable();
		
		loadFrames("/gfx.obj");
		
		frameTable[0] = new SpriteFrame[136];
		res.readFrames("/ingame.png", frameTable[0]);
		res.buildGlyphs(glyphs,frameTable[0]);
		images[0] = loadImage("/ingame.png");

		buildMenu(true);
		for (int i = 0;i < spriteTable.length ;i++ )
		{
			if (spriteTable[i]==null) continue;
			// number of frames is always equal for each sprite state
			int j = 8;
			// States 0-3 of a kind have four per-frame rows and the others eight, so the count is
			// the row length minus the three header ints, divided by that. Example: spriteTable[1]
			// has 19 ints and 1%9 is below 4, so (19-3)/4 gives 4 frames; spriteTable[4] has 35
			// ints and gives (35-3)/8 = 4.
			if (i%9<4) j = 4;
			spriteTable[i][2] = (spriteTable[i].length-3)/j;
		}
		// Used later as the wrap width for startMessage text.
		menuBaseY = 164;
	}
	/**
	 * Game time of the last effects tick; updateEffects skips calls that come less than 50 ms
	 * after it.
	 */
	static int lastTickMs;
	
	/**
	 * Frees level graphics through clearImageCache, then shows the title screen with a menu whose
	 * entries are text ids; updateMenu later recognises the chosen entry by its text. The continue
	 * entry (text 10) is added first only when Resources.savedLevel is non-zero. With reset false
	 * the cursor keeps its index, which the achievements toggle relies on, since both menu
	 * variants keep the toggle at the same position.
	 */
	private final void buildMenu(boolean reset)
	{
		clearImageCache();
		screenMode = MODE_MENU;
		gameMode = MODE_TITLE;
		String disableStr = getText(63);
		// The toggle entry reads text 62 while achievements are on and 63 while off; updateMenu
		// treats either text as the toggle.
		if (achievementsOn) disableStr = getText(62);
		if (Resources.savedLevel!=0)
		{
			// continue
			menuItems = new String[]
			{
				getText(10),
				getText(0),
				getText(2),
				disableStr,
				getText(3),
				getText(37),
				getText(4)
			};			
		} else
		{
			menuItems = new String[]
			{
				getText(0),
				getText(2),
				disableStr,
				getText(3),
				getText(37),
				getText(4)		
			};						
		}
		
		if (reset)
		{
			menuCursor = 0;
		}
	}
	
	/**
	 * Advances game, the play clock in ms, by the real time since the last call. It stays still
	 * while paused, in a dialog, or on the complete or failed screen, so every deadline kept in
	 * game time (state ends, timers, flashes) pauses with it. lastFrameMs still moves, so nothing
	 * jumps on resume. Example: 40 ms pass in pause; lastFrameMs grows by 40 and game does not.
	 */
	private final void updateClock()
	{
		int thisFrame =	(int)(System.currentTimeMillis() - startTime);
		if (lastFrameMs!=thisFrame)
		{
			int ellapsed = thisFrame - lastFrameMs;
			if (gameMode!=MODE_PAUSED&&gameMode!=MODE_DIALOG&&gameMode!=MODE_COMPLETE&&gameMode!=MODE_FAILED) game+=ellapsed;
			lastFrameMs = thisFrame;
		}	
	}
	
	/**
	 * Reloads the stored scores (record 1) and names (record 2), then finds the first of the ten
	 * rows whose score is below points, so an equal score ranks after the existing one. Example:
	 * scores 900, 700, 500, 300 and points 500 give row 3. Rows from 8 down to that row move one
	 * place down and row 9 drops off; the name is filled in later by updateNameEntry, which writes
	 * newScoreRow and saves both records.
	 */
	final void insertHighScore()
	{
		highScores = Resources.loadInts(1);
		highScoreNames = Resources.loadStrings(2);
		Resources.recordStore = null;
		int i = 0;
		while (i<10&&highScores[i]>=points) i++;
		// No row is beaten: the table is shown directly, and select returns to the title once 2 s
		// have passed since setMode.
		if (i==10)
		{
			keyAction = 0;
			showScores = true;
			nextMode = MODE_TITLE;
			setMode((byte)MODE_SCORES);
			return;			
		}

		for (int j = 8;j>=i;j--)
		{
			highScoreNames[j+1] = highScoreNames[j];
			highScores[j+1] = highScores[j];
		}
		highScores[i] = points;
		newScoreRow = i;
		achievementVisible = false;
		dirtyFlag = true;
		gameMode = MODE_ENTERNAME;
	}
	
  /**
   * Game thread body. serviceRepaints blocks until paint has run, so each pass does one update,
   * one clock step and one paint, with no sleep between passes. update and paint are synchronized
   * on the canvas, as are the key handlers, so key input never lands in the middle of either.
   */
  public final void run()
  {            
    while (running)
    {
      update();
			updateClock();
			repaint();
			serviceRepaints();
    }    
  }
  
  /**
   * Called once per loop pass. During play it steps the game unless a frozen mode is showing;
   * outside play it drives two screen transitions: starting a level once the loading page is up,
   * and moving on after a level end page.
   */
  public final synchronized void update()
  {
		if (screenMode==MODE_GAME)
		{
			if (gameMode!=MODE_PAUSED&&gameMode!=MODE_DIALOG&&gameMode!=MODE_COMPLETE&&gameMode!=MODE_FAILED) updateFrame();
		} else
		{
				// Choosing a level sets loadingPageDue, and paint clears it after drawing the
				// loading page. This way startLevel runs only once the loading page has been shown.
				if (gameMode==MODE_LOADING&&!loadingPageDue)
				{
					startLevel();
					screenMode = MODE_GAME;
					gameMode = MODE_GAME;
					return;
				} else
				if (gameMode==MODE_NEXTLEVEL)
				{
					// levelIndex 8 is the last of the nine levels, so finishing it leads to the
					// high score check instead of another level.
					if (levelIndex==8)
					{
						insertHighScore();
						return;
					}
					levelIndex++;
					// Records the reached level in Resources.savedLevel, which the title menu's
					// continue entry reads back.
					Resources.savedLevel = levelIndex;
					Resources.saveInts(highScores,1);
					// The level name page comes first; dismissing it switches gameMode to
					// MODE_LOADING, paint shows the loading page and clears the flag, and the next
					// update calls startLevel.
					loadingPageDue = true;
					startMessage(levelNames[levelIndex],(byte)MODE_LOADING);
				}
		
		}
	}

	/**
	 * Draws the map, the top overlays, the sorted objects and effects, and the HUD, in that order,
	 * so later layers cover earlier ones.
	 */
	final void drawGame(Graphics g)
	{
		int realX = viewX;
		viewHeight = GAME_HEIGHT;
		// The map is drawn at viewX wrapped into scrollRange (map width minus 176). Example: map
		// width 1056 gives scrollRange 880, so viewX 1000 draws the map from 120. Objects still
		// use the unwrapped viewX.
		if (realX > scrollRange) realX%=scrollRange;
		res.drawMap(tileMap,realX,viewY,0,0,GAME_WIDTH,GAME_HEIGHT,g);
		viewHeight = SCREEN_HEIGHT;
		// The achievement panel covers the top strip, so the timer, hint and item icons are not
		// drawn while it shows.
		if (achievementsOn&&achievementVisible)
		{
			drawAchievement(g);
		} else
		{
			if (timerVisible) drawTimer(g);
			// -1 means no hint. Otherwise it blinks until hintDeadline and then shows steadily
			// until the once-per-second check in updateFrame resets it to -1.
			if (hintDeadline!=-1&&isBlinkOn(hintDeadline))
			{
				drawFrame(g,FRAME_HINT,(GAME_WIDTH-frameTable[0][FRAME_HINT].width)/2,0,0);
			}
			if (shieldActive)
			{
				drawFrame(g,FRAME_SHIELD,0,0,0);
			}
			if (bonusActive)
			{				
				drawFrame(g,FRAME_BONUS,25,0,0);						
			}
		}
		// drawOrder is sorted by y from largest to smallest, so walking it backwards draws the
		// farthest (smallest y) first and the nearest last, on top. Entries below MAX_ENTITIES are
		// entity slots; larger ones are particle slots offset by MAX_ENTITIES.
		if (null!=drawOrder)
		{
			// draw objects & effects in order
			for (int j = drawOrder.length-1;j>=0 ;j-- )
			{
				int entry = drawOrder[j];
				if (entry<MAX_ENTITIES)
				{
					drawObject(g,entry);
				} else
				{
					drawEffect(g,entry-MAX_ENTITIES);
				}
			}
		}
		drawHud(g);
	}
	
	/**
	 * True (shown) once game reaches until, or when until is -1; before that it is true only in
	 * the first half (0-100 ms) of each 200 ms cycle. Example: until 5000 and game 1150 give
	 * 1150%200 = 150, so the item is hidden this frame.
	 */
	public final boolean isBlinkOn(int until)
	{
		if (game>=until||game%200<=100||until==-1) return true; 
		return false;
	}
	
	/**
	 * Draws up to three digits 5 px apart using glyph frames; negatives show as 0. Fewer digits
	 * drop the leading ones: 347 with digits 2 shows 47 (n = 34, tens 4, ones 7, hundreds 3
	 * skipped). Callers keep the value below 1000, as drawHud does for points, because hundreds is
	 * not reduced mod 10.
	 */
	public final void drawNumber(Graphics g, int number, int x, int y, int digits)
	{
		if (number<0) number = 0;
		int n = number/10;
		int ones = number%10;
		int tens = n%10;
		int hundreds = n/10;
		
		if (digits>=3)
		{
			drawFrame(g,Resources.glyphFrame((char)('0'+hundreds)),x,y,0);
			x+=5;
		}
		
		if (digits>=2)
		{
			drawFrame(g,Resources.glyphFrame((char)('0'+tens)),x,y,0);
			x+=5;
		}
		
		drawFrame(g,Resources.glyphFrame((char)('0'+ones)),x,y,0);		
	}
	
	/**
	 * Shows the time left to goalDeadline as minutes and seconds, with a colon that shows only in
	 * the second half of each second. Example: 95,000 ms left shows 01 and 35. Past the deadline
	 * the time is negative and drawNumber shows zeros.
	 */
	final void drawTimer(Graphics g)
	{
		int time = goalDeadline - game;
		
		int x = GAME_WIDTH - frameTable[0][FRAME_MINS].width;
		drawFrame(g,FRAME_MINS,x,0,0);
		drawNumber(g,(time/60000),x+5,13,2);
		if (game%1000>500)
		{
			drawFrame(g,FRAME_COLON,x+(5*3),13,0);				
		}
				
		drawNumber(g,(time/1000)%60,x+(5*3)+4,13,2);
	}
	
					
	/**
	 * Bottom HUD strip from y 182: status icon, gold and magic bars, the selected enemy's icon and
	 * power bar, and points capped at 999. A bar blinks for 2 s after checkPickups changes its
	 * value, through its flash end time.
	 */
	final void drawHud(Graphics g)
	{
		int y = 182;
		drawFrame(g,FRAME_HUD,0,y,0);
		drawFrame(g,hudIcon,3,y+3,0);
		if (isBlinkOn(goldFlashEnd))
		{
			// Gold is the player's health, scaled against maxHitPoints[0]; magic is scaled against
			// 1000.
			drawBar(g,gold,maxHitPoints[0],29,y+5,FRAME_GOLDBAR);
		}
		if (isBlinkOn(magicFlashEnd))
		{
			drawBar(g,magic,1000,29,y+14,FRAME_MAGICBAR);
		}
		
		// selectedEntity is the slot of the enemy last struck by the player, or one picked after
		// it dies; a type of -1 means the slot is empty and nothing is drawn.
		int entityBase = selectedEntity*OBJECT_SIZE;
		int type = objects[entityBase+0];
		if (-1!=type)
		{
			int kind = objects[entityBase+1];
			int icon = itemIcons[kind];
			int maxPower = maxHitPoints[kind];
			drawFrame(g,icon,153,y+3,0);
			// Power bar width is 40 px times current over maximum hit points. Example: kind 1 has
			// a maximum of 300, so 150 left gives 20 px. The clip keeps the part from 148-curPower
			// to 148, so the bar shrinks toward its right end; paint resets the clip at the start
			// of the next frame.
			int curPower = (HUD_POWER_WIDTH*objects[entityBase+9])/maxPower;
			g.setClip(148-curPower,y+6,curPower,4);
			drawFrameAt(g,FRAME_POWER,108,y+6,0);
		}
		
		int num = points;
		if (num > 999) num = 999;
		drawNumber(g,num,81,y+9,3);
	}
	
	final static int HUD_POWER_WIDTH = 40;
	
	/**
	 * Clips to the first value*40/total pixels and draws the whole bar frame at its snap point, so
	 * only the filled part shows. Example: gold 250 of 500 shows 20 of 40 px.
	 */
	final void drawBar(Graphics g, int value, int total, int x, int y, int imageId)
	{
		int w = (value*40)/total;
		g.setClip(x,y,w,4);
		drawFrameAt(g,imageId,x,y,0);
	}
		
  /**
   * screenMode takes only these two values; MODE_GAME also serves as the gameMode during play.
   */
  final static int MODE_GAME    = 0x0e;
  final static int MODE_MENU    = 0x0f;

	
	/**
	 * The screen is 176 by 208 px; the map is drawn into the top 184 px.
	 */
	private final static int GAME_WIDTH = 176;
	private final static int GAME_HEIGHT = 184;
	private final static int SCREEN_HEIGHT = 208;

  /**
   * Runs through repaint and serviceRepaints from the game loop. In play it draws the game and
   * then the overlay for pause, failure, completion or a dialog; outside play it draws one full
   * screen chosen by gameMode.
   */
  public final synchronized void paint(Graphics g)
  {
		g.setClip(0,0,GAME_WIDTH,SCREEN_HEIGHT);
		
		if (screenMode==MODE_GAME)
		{
			drawGame(g);
		
			viewHeight = SCREEN_HEIGHT;

			if (gameMode==MODE_PAUSED)
			{
				drawTitle(g,getText(9));				
			} else
			if (gameMode==MODE_FAILED)
			{
				drawTitle(g,getText(26));
			} else
			if (gameMode==MODE_COMPLETE)
			{
				drawTitle(g,getText(27));
			} else
			if (gameMode==MODE_DIALOG)
			{
				drawDialog(g);
			}
			viewHeight = SCREEN_HEIGHT;
			return;
		}
		viewHeight = SCREEN_HEIGHT;
		if (gameMode==MODE_SCORES)
		{
			drawHighScores(g);
		} else
		if (gameMode==MODE_TITLE)
		{
			drawTitle(g);
		} else
		if (gameMode==MODE_LOADING || gameMode == 31)
		{
			drawLoading(g);
			loadingPageDue = false;
		} else
		if (gameMode==MODE_ENTERNAME)
		{
			drawNameEntry(g);
		}
  }

	// main thread
	final synchronized void startThread()
	{
		// Starts the loop thread and resets the play clock: startTime takes the current time and
		// game and lastFrameMs restart at 0, so all game-time deadlines count from here.
		running = true;
		thread = new Thread(this);
		thread.start();
    startTime =	(int)System.currentTimeMillis();
		game = 0;
		lastFrameMs = 0;		
	}
	
	/**
	 * The loop thread; the exit entry in updateMenu clears it together with running.
	 */
	static volatile Thread thread = null;
	/**
	 * The loop in run continues while this is true.
	 */
	static boolean running;
	
	/**
	 * Play clock in ms, advanced by updateClock only while play is not frozen; all timers and
	 * state end times compare against it.
	 */
	public static int game = 0;
	public static int startTime;
	/**
	 * Game time of the last setMode call; the scores, failure and completion screens ignore select
	 * until 2000 ms after it.
	 */
	private static int modeChangeTime;
	/**
	 * updateMenu ignores keys that come within 500 ms of game time of the previous one.
	 */
	private static int lastMenuKeyTime;
	
	/**
	 * Values of gameMode. MODE_QUIT is only a dialog result: when updateMessage lands on it, the
	 * menu is rebuilt.
	 */
	final static int MODE_PAUSED      = 0x00;
	final static int MODE_FAILED      = 0x01;
	final static int MODE_DIALOG      = 0x06;
	final static int MODE_TITLE       = 0x10;
	final static int MODE_LOADING     = 0x13;
	final static int MODE_QUIT        = 0x16;
	final static int MODE_ENTERNAME   = 0x1d;
	final static int MODE_COMPLETE    = 0x20;
	final static int MODE_SCORES      = 0x21;
	final static int MODE_NEXTLEVEL   = 0x22;
		
	/**
	 * Shared map, loaded by startLevel through res.loadMap and emptied by clearImageCache.
	 */
	static TileMap tileMap = new TileMap();
  /**
   * Play clock reading (ms since startTime) at the previous updateClock call.
   */
  public static int lastFrameMs;
	
	/**
	 * Mode switch that restarts the 2 s select guard; dirtyFlag makes the next drawPanel choose
	 * new decorations.
	 */
	static final void setMode(byte mode)
	{
		modeChangeTime = game;
		gameMode = mode;
		dirtyFlag = true;		
	}

	/**
	 * Images keyed by resource path; clearImageCache drops title and level images from it.
	 */
	static Hashtable imageCache;
	
	/**
	 * Returns the cached image for a path, creating and caching it on first use, so repeated calls
	 * within a level return the same Image.
	 */
	public final Image loadImage(String name)
	{
		Image image = (Image)imageCache.get(name);
		if (image==null)
		{
			try
			{
				image = Image.createImage(name);
			} catch (IOException e)
			{
			}	
			imageCache.put(name,image);
		}
		return image;		
	}

  /**
   * Shared random source seeded from the clock; read through random().
   */
  public static Random rng = new Random(System.currentTimeMillis());
  static int screenWidth = GAME_WIDTH;
  static int viewHeight = SCREEN_HEIGHT;
  /**
   * Horizontal scroll in world x: entities and effects are drawn at x minus viewX, and scrollView
   * moves it within the wave range.
   */
  static int viewX = 0;
  static int viewY = 0;
	/**
	 * Reads the frame index file: a skipped header string and an image count, then per image a
	 * file name and a frame count followed by id, x, y, width and height ints for each frame. Each
	 * image's frames go into a Hashtable keyed by Integer id, stored in frameCache under "/" plus
	 * the name with its last four characters replaced by ".png". Example: "name.bmp" is stored as
	 * "/name.png". An IOException ends reading with what was read so far.
	 */
	public final void loadFrames(String name)
	{
		InputStream stream = null;
		try
		{
			frameCache.clear();
			stream = getClass().getResourceAsStream(name);
			DataInputStream str = new DataInputStream(stream);
			res.readString(str);
			int imageCount = res.readInt(str);
			for (int i = 0;i!=imageCount ;i++ )
			{
				Hashtable h = new Hashtable();
				String s = res.readString(str);
				int frameCount = res.readInt(str);
				for (int j = 0;j!=frameCount ;j++ )
				{
					int ident = res.readInt(str);
					int frameX = res.readInt(str);
					int frameY = res.readInt(str);
					int frameW = res.readInt(str);
					int frameH = res.readInt(str);
					h.put(new Integer(ident),new SpriteFrame(frameX,frameY,frameW,frameH));
				}
				s = "/"+s.substring(0,s.length()-4)+".png";
				frameCache.put(s,h);
			}
		} catch (IOException e)
		{			
		} finally
		{
			// The catch-all also covers a null stream when the resource is absent.
			try { stream.close(); } catch (Exception e) {}
		}
	}
	
	// where we're storing actual frames
	static Hashtable frameCache;
  
	/**
	 * Action codes produced by mapKey and read by handleKey, updateMenu, updateMessage,
	 * updateNameEntry and updateInput; 0 means no action.
	 */
	static final int ACTION_UP = 1;
	static final int ACTION_DOWN = 2;	
	static final int ACTION_LEFT = 3;
	static final int ACTION_RIGHT = 4;
	static final int ACTION_ATTACK_LEFT = 5;
	static final int ACTION_ATTACK_RIGHT = 6;
	static final int ACTION_MAGIC = 7;
	static final int ACTION_SELECT = 9;
  static final int ACTION_MENU = 10;
  static final int ACTION_PAUSE = 11;
		
  /**
   * Last mapped action, written by both key handlers and cleared once handled.
   */
  static int keyAction = 0;

	/**
	 * Key phase for keyAction: 1 after a release, 0 once handled.
	 */
	static int keyHeld = 0;

	/**
	 * Select is key code 9, 10 or 53 (the 5 key), or any key whose game action is FIRE.
	 */
	final boolean isSelectKey(int keyCode, int gameAction)
	{
		if (keyCode==10||keyCode==9||gameAction==FIRE||keyCode==53) return true;
		return false;
	}

  /**
   * Runs on the system event thread and, being synchronized with update and paint, never runs
   * mid-frame. Menus, dialogs, pause and name entry react here at once through handleKey; movement
   * and attacks wait for updateInput.
   */
  protected final synchronized void keyPressed(int id)
  {
		int action = mapKey(id);
		// keyHeld -1 marks a press, which updateInput consumes on the next frame.
		keyAction = action;
		keyHeld = -1;
		if (keyAction!=0) handleKey();
  }
  
  /**
   * A release overwrites keyAction, so a press and release that both arrive between two frames
   * leave only the release, and updateInput never starts that move.
   */
  protected final synchronized void keyReleased(int id)
  {
		int action = mapKey(id);
		keyAction = action;
		keyHeld = 1;
  }

	/**
	 * Arrow game actions are checked first, then the digit keys 0-9 (codes 48-57) and * (42) are
	 * mapped directly, with 42 giving 12, which no ACTION constant names. Codes that getGameAction
	 * rejects count as having no game action. Anything else is select if isSelectKey accepts it,
	 * or 0 to ignore.
	 */
	private final int mapKey(int code)
	{
		int gameAction = 0;
		try { gameAction = getGameAction(code); } catch (IllegalArgumentException e) {}
		switch (gameAction)
		{
			case LEFT: return ACTION_LEFT;
			case DOWN: return ACTION_DOWN;
			case UP: return ACTION_UP;
			case RIGHT: return ACTION_RIGHT;
		}

		switch (code)
		{
			case 42: return 12;
			case 48: return ACTION_MAGIC;
			case 49: return ACTION_ATTACK_LEFT;
			case 50: return ACTION_UP;
			case 51: return ACTION_ATTACK_RIGHT;
			case 52: return ACTION_LEFT;
			case 54: return ACTION_RIGHT;
			case 55: return ACTION_MENU;
			case 56: return ACTION_DOWN;
			case 57: return ACTION_PAUSE;
		}
		

		if (isSelectKey(code, gameAction)) return ACTION_SELECT;
		return 0;
	}
    
	/**
	 * The title shows one menu entry at a time at y 195; updateMenu cycles it with left and right.
	 */
	final void drawTitle(Graphics g)
	{
		Image image = loadImage("/cover.png");
		g.drawImage(image,0,0,0);
		drawTextCentered(g,menuItems[menuCursor],0,195,GAME_WIDTH,lineSpacing);
	}

	
	/**
	 * Drops the title and tile set images, every sprite sheet listed in imagePaths (paths at even
	 * indices) and the tile map's data, then calls System.gc so the dropped images can be
	 * reclaimed before new ones load.
	 */
	private final synchronized void clearImageCache()
	{
		String path = "/cover.png";
		if (imageCache.containsKey(path)) imageCache.remove(path);

		path = "/set1.png";
		if (imageCache.containsKey(path)) imageCache.remove(path);

		path = "/set2.png";
		if (imageCache.containsKey(path)) imageCache.remove(path);

		path = "/set3.png";
		if (imageCache.containsKey(path)) imageCache.remove(path);

		for (int i = 0;i < imagePaths.length ;i += 2 )
		{
			path = imagePaths[i];
			if (imageCache.containsKey(path)) imageCache.remove(path);
		}		
		// remove the map as well
		tileMap.tiles = null;
		tileMap.tileImage = null;
		tileMap.tileFrames = null;
		System.gc();    
	}

	// decodes one level-code character: '0'-'9' and 'A' upwards
	static final int hexDigit(int ch)
	{
		// Characters below 'A' (65) count as digits from '0'; others count from 10 at 'A'.
		// Example: 'C' gives 12 and '7' gives 7; letters past 'F' keep counting, so one character
		// can hold values above 15.
		if (ch < 65) return ch - 48;
		return ch - 65 + 10;
	}

	/**
	 * Reads four characters as a decimal number weighted 1000, 100, 10 and 1. Example: "1234"
	 * gives 1234; a letter adds its hexDigit value times its weight.
	 */
	static final int readNumber4(String text, int pos)
	{
		return 1000 * hexDigit(text.charAt(pos++)) + 100 * hexDigit(text.charAt(pos++)) + 10 * hexDigit(text.charAt(pos++)) + hexDigit(text.charAt(pos));
	}

	/**
	 * Two characters, tens and ones: "45" gives 45.
	 */
	static final int readNumber2(String text, int pos)
	{
		return 10 * hexDigit(text.charAt(pos++)) + hexDigit(text.charAt(pos));
	}

	/**
	 * Builds the level for levelIndex from its code. Old graphics are freed first, updateClock
	 * brings game up to date before deadlines are based on it, and all entity and particle slots
	 * are emptied (state -1). Points reset only for the first level, so the score carries across
	 * levels. The first code character picks the map file, and that character minus '1' indexes
	 * mapWidths. Example: '3' selects mapWidths[2], 1232, so scrollRange is 1232-176 = 1056.
	 */
	final void startLevel()
	{
		clearImageCache();
		timerVisible = false;
		updateClock();
		for (int i = 0;i < MAX_ENTITIES*OBJECT_SIZE;i += OBJECT_SIZE) objects[i] = -1;
		for (int i = 0;i < 600;i += 15) particles[i+7] = -1;
		if (0==levelIndex) points = 0;
		levelCode = levelCodes[levelIndex];
		char mapId = levelCode.charAt(0);
		res.loadMap("/map"+mapId+".map",tileMap);
		System.out.println("map loaded");
		int mapIndex = mapId-49;
		levelLength = levelLengths[levelIndex];
		scrollRange = mapWidths[mapIndex]-GAME_WIDTH;
		viewX = 0;
		viewY = 0;
		// -1 forces checkPickups to scan on the first frame.
		lastPlayerX = -1;
		lastPlayerY = -1;
		damageCut = 0;
		shieldActive = false;
		selectedEntity = 1;
		// Level code layout as read here: map id at 0, goal type at 2, goal value at 3, four-digit
		// gold at 5 and magic at 10. Next comes one sprite set digit per character up to '_', then
		// the waves.
		int pos = 2;
		goalType = hexDigit(levelCode.charAt(pos++));
		int goalValue = hexDigit(levelCode.charAt(pos++));
		pos++;
		// Goal type 2 keeps an item type to pick up, 3 an enemy kind to kill, and 4 and 5 a time
		// limit in minutes shown by the timer; 0 and 1 need no value. Example: type 4 with value 3
		// sets the deadline 180,000 ms of game time ahead.
		if (goalType==2)
		{
			goalTarget = goalValue;
		} else if (goalType==3)
		{
			goalCount = goalValue;
		} else if (goalType==4||goalType==5)
		{
			timerVisible = true;
			goalDeadline = game+goalValue*1000*60;
		}
		gold = readNumber4(levelCode,5);
		// Gold and magic are read at fixed positions 5 and 10; the pos += 5 steps keep pos in
		// step, so the sprite set digits start at 15.
		pos += 5;
		magic = readNumber4(levelCode,10);
		pos += 5;
		// sprite sets used by the level
		for (;levelCode.charAt(pos)!='_';pos++)
		{
			// Each digit s loads sheet pair s of imagePaths into images[s+1] and frameTable[s+1],
			// with the frame count from the pair's second string. drawObject uses sheet kind+1, so
			// digit s serves entity kind s. Example: digit 2 loads "/0_woman.png" with 28 frames
			// into slot 3.
			int sprite = hexDigit(levelCode.charAt(pos));
			String path = imagePaths[sprite<<1];
			images[sprite+1] = loadImage(path);
			int count = Integer.parseInt(imagePaths[(sprite<<1)+1]);
			frameTable[sprite+1] = new SpriteFrame[count];
			res.readFrames(path,frameTable[sprite+1]);
		}
		pos++;
		loadWave(levelCode,pos);
		// Slot 0 is the player: kind 0 at x 20, y 156, idle, facing right. Kind and position are
		// set before setObjectState, which reads the kind to look up the state duration and copies
		// the position as the start point. objects[20] = -1 makes updatePositions compute a frame
		// on the first update.
		objects[1] = 0;
		objects[2] = 20;
		objects[3] = 156;
		setObjectState(0,0);
		canMove = true;
		verticalMove = 0;
		horizontalMove = 0;
		objects[16] = 1;
		objects[20] = -1;
		fireHeld = false;
		updateHudIcon();
		bonusActive = false;
		goalReached = false;
		lastPickup = 0;
		enemiesKilled = 0;
		System.out.println("level inited");
	}

	/**
	 * Picks the HUD status icon frame; callers invoke it whenever damageCut or the player's hurt
	 * state changes.
	 */
	static final void updateHudIcon()
	{
		// The damage cut icon takes priority over the hurt icon.
		if (damageCut!=0)
		{
			hudIcon = 68;
			return;
		}
		if (objects[0]==2)
		{
			hudIcon = 71;
			return;
		}
		hudIcon = 44;
	}

	/**
	 * Reads per-frame row row at the object's current animation frame. The spriteTable row is the
	 * sprite state plus kind*9, and each per-frame row is frames long after the three header ints.
	 * Rows as used here: 0 x step, 1 altitude, 2 frame facing right, 3 frame facing left, 4 strike
	 * flag, 5-7 hit box left, right and half depth. Example: kind 0 in sprite state 1 reads
	 * spriteTable[1] with 4 frames; row 2 at frame 1 is index 3+8+1 = 12, value 18.
	 */
	static final int getAnimValue(int obj, int row)
	{
		int frame = objects[obj+8];
		int kind = objects[obj+1];
		int sprite = objects[obj+17]+kind*9;
		int frames = spriteTable[sprite][2];
		return spriteTable[sprite][3+row*frames+frame];
	}

	/**
	 * Header values: 0 is used as the state duration in ms, 1 as damage in strike and as ms per
	 * pixel in movement, and 2 as the frame count filled in by init.
	 */
	static final int getSpriteParam(int obj, int param)
	{
		int kind = objects[obj+1];
		int sprite = objects[obj+17]+kind*9;
		return spriteTable[sprite][param];
	}

	/**
	 * Draws entity slot index centred on its x, with its feet at y raised by its altitude, from
	 * sheet kind+1. The player in state 7 and any kind 4 get frame 35 drawn underneath first.
	 */
	static final void drawObject(Graphics g, int index)
	{
		int base = index*OBJECT_SIZE;
		int kind = objects[base+1];
		int frame = objects[base+7];
		int x = objects[base+2]-viewX;
		int y = objects[base+3];
		int alt = objects[base+4];
		if (kind==0&&objects[base+0]==7)
		{
			SpriteFrame under = frameTable[kind+1][35];
			drawFrame(g,35,x-under.width/2,y-under.height,kind+1);
		}
		if (kind==4)
		{
			SpriteFrame under = frameTable[1][35];
			drawFrame(g,35,x-under.width/2,y-under.height,1);
		}
		SpriteFrame sprite = frameTable[kind+1][frame];
		if (null!=sprite)
		{
			drawFrame(g,frame,x-sprite.width/2,y-sprite.height-alt,kind+1);
		}
	}

	static final void drawEffect(Graphics g, int index)
	{
		int base = index*15;
		int state = particles[base+7];
		int type = particles[base+0];
		int x = particles[base+4];
		int y = particles[base+5];
		int z = particles[base+6];
		if (state==1)
		{
			// Items rising away (state 1) sway sideways: bob runs from 10 down to 1 over 500 ms
			// and values above 5 fold back, giving 0 to 5 px. Example: game%500 of 100 gives bob
			// 8, folded to 2.
			int bob = 10-game%500/50;
			if (bob>5) bob = 10-bob;
			x += bob;
		}
		int imageIndex = 0;
		int frame;
		if (state==10)
		{
			// corpse, blinks before it disappears
			imageIndex = particles[base+9];
			frame = type;
			int age = game-particles[base+8];
			// An age over 7000 ms frees the slot here; between 5000 and 7000 ms the corpse is
			// skipped in the second half of each 200 ms.
			if (age>7000)
			{
				particles[base+7] = -1;
				return;
			}
			if (age>5000&&game%200>100) return;
		} else if (type==23)
		{
			// Magic sparks (type 23) take one of effectFrames 23-28 at random on each paint and
			// draw from sheet 1; other types map through effectFrames on sheet 0.
			int frameIndex = type+random()%6;
			imageIndex = 1;
			frame = effectFrames[frameIndex];
		} else
		{
			frame = effectFrames[type];
		}
		SpriteFrame sprite = frameTable[imageIndex][frame];
		drawFrame(g,frame,x-sprite.width/2-viewX,y-sprite.height-z,imageIndex);
	}

	// reads the next wave of the level code: enemies, then items
	static final void loadWave(String code, int pos)
	{
		// Wave bounds are percentages of levelLength. Example: levelLength 2000 with "20"
		// gives minX 400. Each read skips the two digits and their separator.
		minX = levelLength*readNumber2(code,pos)/100;
		pos += 3;
		maxX = levelLength*readNumber2(code,pos)/100;
		pos += 3;
		int range = maxX-minX;
		// Starting a wave clears all five projectiles and every enemy slot, keeping only the
		// player in slot 0.
		for (int i = 0;i < MAX_PROJECTILES*3;i += 3) projectiles[i+0] = -1;
		for (int i = OBJECT_SIZE;i < MAX_ENTITIES*OBJECT_SIZE;i += OBJECT_SIZE) objects[i] = -1;
		remainingEnemies = 0;
		// Each enemy record has six characters: kind, x in tenths of the wave range, y in tenths
		// of the 56 px walk band from 128, delay code, behaviour pattern and minimum difficulty,
		// with an optional '_' after it and '.' after the last one. Delay codes 1-3 become spawn
		// triggers; any other code delays the spawn by that many seconds. Example: minX 400, maxX
		// 600 and x digit 5 give x 500; y digit 5 gives 156.
		while (code.charAt(pos)!='.')
		{
			int kind = hexDigit(code.charAt(pos++));
			int x = minX+range*hexDigit(code.charAt(pos++))/10;
			int y = 128+56*hexDigit(code.charAt(pos++))/10;
			int delayCode = hexDigit(code.charAt(pos++));
			int delay = 0;
			int trigger = 0;
			if (delayCode!=0&&delayCode<=3)
			{
				trigger = delayCode;
			} else
			{
				delay = 1000*delayCode;
			}
			int pattern = hexDigit(code.charAt(pos++));
			int minDifficulty = hexDigit(code.charAt(pos++));
			// Records above the chosen difficulty are skipped and are not counted in
			// remainingEnemies.
			if (minDifficulty<=difficulty)
			{
				spawnObject(kind,x,y,delay,pattern,trigger);
			}
			if (code.charAt(pos)=='_') pos++;
		}
		pos++;
		// Particles whose origin x is at or left of the new minX are freed.
		for (int i = 0;i < 600;i += 15)
		{
			if (particles[i+7]==-1||particles[i+1]<=minX) particles[i+7] = -1;
		}
		// Item records have type, x and y digits as for enemies, plus a contents digit for types
		// 17, 18, 29, 33 and 36; types 17 and 18 start in state 9, where strike can hit them.
		// Types 29, 33 and 36 become timed projectiles lasting contents seconds, with the type as
		// their burst sprite; the rest become particles. The list ends at '.' or, on the last
		// wave, '!'.
		while (code.charAt(pos)!='.'&&code.charAt(pos)!='!')
		{
			int type = hexDigit(code.charAt(pos++));
			int x = minX+range*hexDigit(code.charAt(pos++))/10;
			int y = 128+56*hexDigit(code.charAt(pos++))/10;
			int contents = 0;
			int state = 0;
			if (type==17||type==18||type==29||type==33||type==36)
			{
				contents = hexDigit(code.charAt(pos++));
				state = 9;
			}
			if (type!=29&&type!=33&&type!=36)
			{
				noteItemSeen(type);
				addEffect(type,x,y,0,contents,state);
			} else
			{
				addProjectile(0,1000*contents,x,y,type);
			}
			if (code.charAt(pos)=='_') pos++;
		}
		lastWave = false;
		// '!' marks the final wave; otherwise the hint shows for 3 s. nextWavePos points past the
		// terminator, at the next wave's start.
		if (code.charAt(pos)=='!')
		{
			lastWave = true;
		} else
		{
			hintDeadline = game+3000;
		}
		nextWavePos = pos+1;
	}

	/**
	 * Puts an enemy into the first free slot from 1 as waiting (state -2) with full hit points;
	 * startWaitingObjects activates it once game passes game+delay or, with a trigger, when
	 * remainingEnemies falls to the trigger value. It counts toward remainingEnemies at once. When
	 * all slots are taken the enemy is dropped and not counted.
	 */
	static final void spawnObject(int kind, int x, int y, int delay, int pattern, int trigger)
	{
		for (int i = OBJECT_SIZE;i < MAX_ENTITIES*OBJECT_SIZE;i += OBJECT_SIZE)
		{
			if (objects[i+0]==-1)
			{
				objects[i+0] = -2;
				objects[i+1] = kind;
				objects[i+9] = maxHitPoints[kind];
				objects[i+2] = x;
				objects[i+3] = y;
				objects[i+14] = game+delay;
				objects[i+15] = pattern;
				objects[i+21] = trigger;
				objects[i+22] = 0;
				objects[i+23] = 0;
				remainingEnemies++;
				return;
			}
		}
	}

	/**
	 * Adds two magic sparks (type 23, state 3) at the top-left corner of the player's current hit
	 * box; updateEffects scatters them over 60 px for one second.
	 */
	static final void castMagic()
	{
		SpriteFrame box = getHitBox(0);
		for (int i = 0;i < 2;i++)
		{
			addEffect(23,box.x,box.y,0,0,3);
		}
	}
	
	/**
	 * Kind 3 queues knives (type 2) and kind 4 a ring of type 49 effects (type 3); other kinds
	 * queue type 0, which updateEffects removes without launching anything. The particle is in
	 * state 6, which is not drawn, timed 500 ms ahead, with the attacker's slot offset as data.
	 * When all 40 particle slots are in use nothing is queued.
	 */
	final static void queueMissiles(int obj)
	{
		int kind = objects[obj+1];
		int type = 0;
		if (kind==3)
		{
			type = 2;
		} else if (kind==4)
		{
			type = 3;
		}
		for (int i = 0;i < 600;i+=15)
		{
			if (particles[i+7]==-1)
			{
				particles[i+0] = type;
				particles[i+7] = 6;
				particles[i+8] = game+500;
				particles[i+9] = obj;
				return;
			}
		}
	}
	
	// when item falls into place
	final static void spawnBurst(int cx, int cy, int spriteIndex)
	{
		// Fifteen particles in state 5 spread over 30 by 20 px from cx, cy; each starts at height
		// cy plus up to 99 and falls 1 px per 5 ms in updateEffects, cycling through four types
		// from spriteIndex.
		for (int i = 0; i < NUM_BURST_PARTICLES;i++ )
		{
			addEffect(spriteIndex,cx+random()%30,cy+random()%20,cy+random()%100,0,5);
		}		
	}

	/**
	 * Takes the first free of the five slots; when all are busy the projectile is dropped.
	 * updateProjectiles moves a slot through types 0, 1 and 2 and then frees it.
	 */
	final static void addProjectile(int type, int duration, int posX, int posY, int spriteIndex)
	{
		for (int i = 0; i < MAX_PROJECTILES*3;i+=3 )
		{
			if (projectiles[i+0]==-1)
			{
				// There are five slots of three ints: type, sprite and end time. projectileAreas keeps
				// a 30x20 area at the spot.
				projectileAreas[i/3] = new SpriteFrame(posX,posY,30,20);
				projectiles[i+0] = type;
				projectiles[i+1] = spriteIndex;
				projectiles[i+2] = game+duration;
				return;
			}
		}				
	}
	
	/**
	 * Fills the first free of the 40 particle slots (15 ints each) and returns its offset, or -1
	 * when all are in use. Origin (1-3) and draw position (4-6) start equal, and updateEffects
	 * moves the draw position away from the origin. The type is also kept as the base type (10)
	 * for effects that cycle frames.
	 */
	final static int addEffect(int type, int px, int py, int pz, int data, int state)
	{
		for (int i = 0;i < 600;i+=15)
		{
			if (particles[i+7]==-1)
			{
				particles[i+0] = type;
				particles[i+10] = type;
				particles[i+1] = px;
				particles[i+4] = px;
				particles[i+2] = py;
				particles[i+5] = py;
				particles[i+3] = pz;
				particles[i+6] = pz;
				particles[i+9] = data;
				particles[i+7] = state;
				particles[i+8] = game;
				
				// hits a crate can take
				if (type == 17)
				{
					particles[i+14]=3;
				} else if (type == 18)
				{
					particles[i+14]=2;
				}
				return i;
			}
		}	
		return -1;
		
	}
	
	/**
	 * Adds a particle with a velocity (fields 12-13), which is stored only when a slot was free.
	 */
	final static void addEffectAt(int type, int px, int py, int pz, int dx, int dy, int state)
	{
		int i = addEffect(type,px,py,pz,0,state);
		if (-1!=i)
		{
			particles[i+12] = dx;
			particles[i+13] = dy;
		}
	}

  /**
   * Fills the screen black and centres text 5.
   */
  private final void drawLoading(Graphics g)
  {
		g.setColor(0);
		g.fillRect(0,0,GAME_WIDTH,SCREEN_HEIGHT);
		drawTextCentered(g,getText(5),0,0,GAME_WIDTH,SCREEN_HEIGHT);
  }

  /**
   * Shows either the ten-row score table (showScores) or a scrolling page of wrapped text from
   * startMessage, then animates a falling red streak and, on text pages, blinking scroll arrows.
   */
  private final void drawHighScores(Graphics g)
  {
		drawBackground(g);	
		if (showScores)
		{
			drawTextCentered(g,getText(38),0,0,GAME_WIDTH,24);
			for (int i = 0;i<10;i++)
			{
				// Row numbers are padded to two characters: "01" to "09", then "10".
				String s = "0"+(i+1);
				if (i>=9)
				{
					s = ""+(i+1);
				}
				int y = 24+12*i;
				res.drawString(g,0,6,y,s);
				drawTextCentered(g,highScoreNames[i],0,y,GAME_WIDTH,12);			
				drawText(g,""+highScores[i],GAME_WIDTH-6,y);			
			}					
		} else
		{
			for (int i = 0;i < HELP_LINES ;i++ )
			{
				if (i+helpOffset>=helpLines.length) break;
				if ((i+helpOffset)<0) continue;
				
				// The first line of a text page is centred as a heading; the rest are left-aligned
				// at x 6.
				if (i+helpOffset==0)
				{
					drawTextCentered(g,helpLines[i+helpOffset],0,14,GAME_WIDTH,12);				
				} else
				{
					res.drawString(g,0,6,14+i*12,helpLines[i+helpOffset]);				
				}
			}
		}
		
		// The streak advances one pixel at random intervals of 0 to 30 ms, and each step writes a
		// new offset of 1, 0 or -1 into the 64-entry ring. On reaching the screen bottom it
		// restarts 64 px above the top at a random x from 2 to 173.
		if (game>nextWaveTime)
		{
			nextWaveTime = game + (random()%4)*10;			
			waveIndex ++;
			if (waveIndex==64) waveIndex = 0;
			waveHeights[waveIndex] = (byte)(1-game%3);
			waveY ++;
			if (waveY==SCREEN_HEIGHT)
			{
				waveY=-64;
				waveX = 2+(random()%172);
			}
		}
    int red = 0;
		// The 64 streak rows go from dark at the top to bright red: red grows by 4 per row from 0
		// to 252, each row is shifted by its ring offset, and rows at y 206 and below are not
		// drawn.
		for (int i = 0;i < 64 ;i++ )
		{			
			g.setColor(red,0,0);
			red+=4;
			int ofs = waveHeights[(i+waveIndex)&63];
			if ((waveY+i)<206)
			{
				g.drawLine(waveX,waveY+i,waveX+ofs,waveY+i);
			}
		}
		
		// Arrow size pulses every 1.2 s: col is 0, 0, 1, 2, 1, 0 over six 200 ms phases. The up
		// arrow shows once the page is scrolled, the down arrow while lines remain below.
		int p = game%1200/200;
		int col = 0;
		if (p==2||p==4) col = 1;
		if (p==3) col = 2;
		if (null!=helpLines)
		{
			g.setColor(255,0,0);
			if (helpOffset!=0)
			{
				g.drawLine(88,197,88-col,197+col);		
				g.drawLine(88,197,88+col,197+col);				
			}
			if (helpOffset + HELP_LINES < helpLines.length)
			{				
				g.drawLine(88,203,88-col,203-col);
				g.drawLine(88,203,88+col,203-col);		
			}
		}
  }
  	  
	 /**
	  * Steps the game one frame. Positions are updated before scrollView, checkPickups and
	  * chooseAttacks read them, and updateDrawOrder runs last so paint sorts this frame's
	  * positions. Timed checks follow: damage cut expiry, walk speed changes, achievements, the
	  * end of the enemy freeze and a once-per-second check.
	  */
	 private final void updateFrame()
	 {
		 startWaitingObjects();
		 updateInput();
		 updatePositions();
		 updateStates();
		 updatePlayer();
		 updateWalkers();
		 scrollView();
		 updateProjectiles();
		 updateEffects();
		 checkPickups();
		 chooseAttacks();
		 updateDrawOrder();
		 
		 // The damage cut lasts 15 s of game time.
		 if (damageCut!=0&&game-damageCutStart>15000)
		 {
			 damageCut = 0;
			 updateHudIcon();
		 }
		 // Every 4 s the duration of kind 4's walk state (spriteTable[37], 4*9+1) is set to
		 // 100-399 ms, changing the walk animation cycle of every kind 4 enemy.
		 if (nextWalkSpeedTime<game)
		 {
			 nextWalkSpeedTime = game+4000;
			 spriteTable[37][0] = 100+random()%300;
		 }

		 
		 // Pending achievements are checked once a second: one is shown when none is visible, and
		 // a visible one hides after 2 s.
		 if (achievementsOn&&pendingAchievements!=0&&nextAchievementCheck<game)
		 {
			 nextAchievementCheck = game+1000;
			 if (!achievementVisible)
			 {
				 showNextAchievement();			 
			 } else
			 {
				 // 2sec timeout
				 if (game-achievementStart>2000) achievementVisible = false;
			 }
		 }
		 
		 // The freeze from item 13 lasts 10 s. Frozen walkers restart their walk at their current
		 // spot with a fresh start time, since updateWalkers computes position from the start
		 // point and elapsed time and would otherwise jump.
		 if (bonusActive&&game-bonusStart>10000)
		 {
			 for (int i = OBJECT_SIZE;i<MAX_ENTITIES*OBJECT_SIZE;i+=OBJECT_SIZE)
			 {
				 int type = 0;
				 if ((type=objects[i+0])!=-1&&type!=-2&&objects[i+23]==1)
				 {
					 objects[i+23]=0;
					 if (type==1)
					 {
						 // restart walking from the current position
						 objects[i+5] = objects[i+2];
						 objects[i+6] = objects[i+3];
						 objects[i+13] = game;
					 }
				 }
			 }
			 bonusActive = false;
		 }
		 
		 // Runs once per second of game time. Items (types 0-16) lying in state 0 for over 20 s
		 // switch to state 1 and rise away.
		 if (game>nextCheckTime)
		 {
			 nextCheckTime = game + 1000;
		 
			 int type;
			 for (int i = 0;i<600;i+=15)
			 {
				 if ((type=particles[i+0])>=0&&type<=16)
				 {
					 if (particles[i+7]==0)
					 {
						 if (game-particles[i+8]>20000)
						 {
							 particles[i+7] = 1;
							 // remember removal time
							 particles[i+8] = game;
						 }
					 }					 
				 }
			 }
			 
			 // Until the goal is met it is checked here; once met, the complete screen shows when
			 // goalCompleteTime passes.
			 if (!goalReached)
			 {
				 checkGoal();
			 } else
			 {
				 if (goalCompleteTime<game)
				 {
					 gameMode = MODE_COMPLETE;
					 dirtyFlag = true;
					 achievementVisible = false;
				 }
			 }
			 if (hintDeadline<game) hintDeadline = -1;
		 }					 
	 }
		
	/**
	 * Each slot moves type 0 → 1 → 2 → free as its end time passes: when type 0 ends a burst
	 * appears at the area and type 1 follows for 500 ms, then type 2 for 600 ms, then the slot is
	 * freed. Example: contents 3 in loadWave waits 3000 ms, so the area hurts from about 3500 to
	 * 4100 ms after the wave starts.
	 */
	static final void updateProjectiles()
	{
		for (int i = 0;i < MAX_PROJECTILES*3 ;i+=3)
		{
			int type = projectiles[i+0];
			if (type!=-1)
			{
				if (game>projectiles[i+2])
				{
					int newState = 0;
					int delay=0;
					if (type==0)
					{
						newState = 1;
						delay = 500;
						SpriteFrame hb = projectileAreas[i/3];
						spawnBurst(hb.x,hb.y,projectiles[i+1]);
					} else if (type==1)
					{
						newState = 2;
						delay = 600;
					} else if (type==2)
					{
						newState = -1;
					}
					projectiles[i+0] = newState;
					projectiles[i+2] = game+delay;
				}
				SpriteFrame hb;
				if (type==2&&objects[0]!=2&&(hb=projectileAreas[i/3]).contains(objects[2],objects[3]))
				{
					// Damage of 200 is cut by damageCut percent, so damageCut 50 gives 100. A hurt
					// player (state 2) is not hit.
					int dmg = 200-200*damageCut/100;
					gold -= dmg;
					if (gold>0)
					{					
						canMove = false;
						startHurt(0);
					} else
					{
						canMove = false;
						setObjectState(0,3);
					}
				}				
			}
		}		
	}
	
	/**
	 * Checks the level goal and, on success, sets goalReached and the complete screen time 1.5 s
	 * ahead. Type 5 also ends the level as failed if the deadline passes first.
	 */
	final static void checkGoal()
	{
		if (goalType==0)
		{
			// clear all waves
			if (lastWave&&0==remainingEnemies)
			{
				goalReached = true;
			}
		} else
		if (goalType==1)
		{
			// reach the end of the map
			if (objects[2]>levelLength-30) 
			{
				goalReached = true;
			}
		} else
		if (goalType==2)
		{
			// pick up the given item
			if (lastPickup==goalTarget)
			{
				goalReached = true;
			}
		} else
		if (goalType==3)
		{
			// kill the given enemy kind
			if (enemiesKilled==goalCount)
			{
				goalReached = true;
			}
		} else
		if (goalType==4)
		{
			// survive until the timer runs out
			if (game>goalDeadline)
			{
				goalReached = true;
			}
		} else
		if (goalType==5)
		{
			// clear all waves before the timer runs out
			if (lastWave&&0==remainingEnemies)
			{
				goalReached = true;
			}
			if (game>goalDeadline)
			{
				gameMode = MODE_FAILED;
				achievementVisible = false;
				dirtyFlag = true;
			}
		}
		if (goalReached)
		{
			goalCompleteTime = game + 1500;
		}
	}
	
	/**
	 * Moves and ends particles by state, at most once per 50 ms of game time. Positions are
	 * derived from the origin and the time since the state began (field 8), not from the last
	 * position.
	 */
	static final void updateEffects()
	{
		if (game-lastTickMs<50) return;
		lastTickMs = game;
		
		for (int i = 0;i<600;i+=15)
		{
			int state = particles[i+7];
			if (state!=-1)
			{
				// active
				int elapsed = game - particles[i+8];
				int baseX = particles[i+1];
				int baseY = particles[i+2];
				int baseZ = particles[i+3];
				
				if (state==0)
				{
					// Resting items bob 0-3 px: h runs from 6 down to 1 over 600 ms and values
					// above 3 fold back. Example: game%600 of 250 gives h 4, folded to 2.
					int h = 6-(game%(3*200))/100;
					
					if (h>3)
					{
						h = 3-(h-3);
					}
					
					particles[i+6] = baseZ+h;
				} else
				if (state==1)
				{
					// Rising items climb 1 px per 20 ms and are freed once above the screen
					// height.
					int newZ = baseZ+elapsed/20;
					if (newZ>SCREEN_HEIGHT)
					{
						particles[i+7] = -1;
					} else
					{
						particles[i+6] = newZ;
					}
				} else if (state==2)
				{
					// Sparks sink 1 px per 20 ms with up to 7 px of jitter in x; hit spark types
					// 19 and 21 step to their next type after 500 ms.
					int newZ = baseZ-elapsed/20;
					int type = particles[i+0];
					if (newZ<0)
					{
						particles[i+7] = -1;
					} else 
					{
						particles[i+6] = newZ;
						particles[i+4] = baseX+(random()&7);					
					}
					if (type==19||type==21)
					{
						if (elapsed>500) particles[i+0]++;
					}					
				} else if (state==8)
				{
					// Crate debris falls 1 px per 20 ms; each time its height changes it moves x
					// by its velocity and cycles its type through base, base+1 and base+2. It is
					// freed below -5.
					int height = baseZ-elapsed/20;
					int type = particles[i+0];
					if (height<-5)
					{
						particles[i+7] = -1;
					} else
					{
						int lastH = particles[i+6];
						if (lastH!=height)
						{
							particles[i+6] = height;
							particles[i+1] += particles[i+12];
							particles[i+4] = particles[i+1];
							type = type+1;
							if (type>particles[i+10]+2) type=particles[i+10];
							particles[i+0] = type;
						}
					}					
				} else
				if (state==3)
				{
					// Magic sparks jump to random spots up to 60 px right of and below their
					// origin each tick and are freed after one second.
					if (elapsed>1000)
					{
						particles[i+7] = -1;
					} else
					{
						particles[i+4] = baseX+random()%60;
						particles[i+5] = baseY+random()%60;
					}
				} else if (state==4)
				{
					// hit crate - becomes hittable again
					if (elapsed>1000)
					{
						particles[i+7] = 9;
					}
				} else if (state==5)
				{
					// Burst particles fall 1 px per 5 ms with up to 3 px of jitter, picking one of
					// four types from their base each tick, and are freed at height 0.
					int newZ = baseZ-elapsed/5;
					if (newZ<=0)
					{
						particles[i+7] = -1;
					} else
					{
						particles[i+6] = newZ;
						particles[i+4] = baseX+(random()&3);
						particles[i+0] = particles[i+10]+random()%4;
					}
				} else if (state==6)
				{
					// queueMissiles stamps this particle 500 ms ahead, so elapsed stays negative and
					// the missiles launch half a second into the attack.
					if (elapsed>0)
					{
						int ctr = 0;
						int type = particles[i+0];
						int px = objects[2];
						int py = objects[3];
						int midZ = 0;
						py += 1;
						
						// Three knives start 10 px from the attacker toward the player at height
						// 20 and differ only in dy (-1, 0, 1); type 51 flies right and 53 left.
						if (type==2)
						{
							// throw knives
							midZ = 20;
							int ofs = particles[i+9];
							int tx = objects[(ofs)+2];					
							int knifeType = 53;
							int dir = -1;
							if (tx<px)
							{
								dir = 1;
								knifeType = 51;
							}
							
							tx += dir*10;
							
							addEffectAt(knifeType,tx,py,midZ,dir,-1,7);
							addEffectAt(knifeType,tx,py,midZ,dir,0,7);
							addEffectAt(knifeType,tx,py,midZ,dir,1,7);							
						} else
						if (type==3)
						{
							// Fires 3 to 7 effects from the player's position, reading consecutive
							// sinTable values from indices spaced length/n apart as x and height
							// velocity.
							int index = 0;
							int n = 3+random()%5;
							int step = sinTable.length/n;
							while (ctr<n)
							{
								int dx = sinTable[index];
								int dy = sinTable[index+1];
								index+=step;
								addEffectAt(49,px,py,20,dx,dy,7);
								ctr++;
							}							
						}
						particles[i+7] = -1;
					}
				} else
				if (state==7)
				{
					// Flight lasts one second. Types below 51 move 1 px per 30 ms for each 100 of
					// velocity, so a velocity of 100 covers 33 px in 1000 ms. Knives (51-54) move
					// dx px per 20 ms across and dy per 50 ms in height, alternating between their
					// base type and the next.
					int type = particles[i+0];
					if (type<51)
					{
						if (elapsed>=1000)
						{
							particles[i+7] = -1;
						} else
						{
							int dx = particles[i+12];
							int dy = particles[i+13];
							int newX = baseX+(dx*elapsed/3000);
							int newZ = baseZ+(dy*elapsed/3000);							
							particles[i+4] = newX;
							particles[i+6] = newZ;
							particles[i+0] = 49+(random()&1);
						}
					} else if (type<55)
					{					
						if (elapsed>=1000)
						{
							particles[i+7] = -1;
						} else
						{							
							int dx = particles[i+12];
							int dy = particles[i+13];
							int newX = baseX+(dx*elapsed/20);
							int newZ = baseZ+(dy*elapsed/50);
							particles[i+4] = newX;
							particles[i+6] = newZ;
							particles[i+0] = particles[i+10]+(random()&1);
						}						
					}					
				}
			}
		}
	}
	
	/**
	 * Runs only when the player's position changed since the last call. An item in state 0 is
	 * taken when the player is within 10 px of it on both axes: its effect applies, points are
	 * added from pointTable, and it switches to state 1 so it rises away.
	 */
	static final void checkPickups()
	{
		int objType;
		int hitW;
		int hitH;
		int baseY = 0;
		int baseX = 0;
		int px = objects[2];
		int py = objects[3];

		int oldGold = gold;
		int oldMagic = magic;
		hitH = 10;
		hitW = 10;

		if (lastPlayerX==px&&lastPlayerY==py) return;
		lastPlayerX = px;
		lastPlayerY=py;
		for (int i = 0;i<600;i+=15)
		{
			if ((objType=particles[i+0])>=0&&objType<=16)
			{
				if (particles[i+7]==0)
				{
					baseX = particles[i+4];
					baseY = particles[i+5];
					// maxHitPoints[0] is the gold maximum. Types 1 and 3 add a quarter and a half
					// of it: with 500, that is 125 and 250.
					int maxGold = maxHitPoints[0];
					
					// touched a pickup
					if (px>=baseX-hitW&&px<=baseX+hitW&&py>=baseY-hitH&&py<=baseY+hitH)
					{
						// Type 0 halves damage for 15 s; 1 and 3 add a quarter and a half of the
						// gold maximum and 5 fills it; 2 and 4 add 250 and 500 magic and 6 fills
						// it; 13 freezes every active enemy; 16 sets shieldActive, which magic
						// needs.
						if (objType==0)
						{
							damageCut = 50;
							damageCutStart = game;
							updateHudIcon();
						} else
						if (objType==1)
						{
							gold+=(maxGold>>2);
						} else
						if (objType==2)
						{
							magic += 250;
						} else
						if (objType==3)
						{
							gold+=(maxGold>>1);
						} else
						if (objType==4)
						{
							magic += 500;
						} else
						if (objType==5)
						{
							gold = maxGold;
						} else
						if (objType==6)
						{
							magic = 1000;
						}	else
						if (objType==13)
						{
							for (int j = OBJECT_SIZE; j < MAX_ENTITIES*OBJECT_SIZE;j+=OBJECT_SIZE )
							{
								int state = 0;
								if ((state=objects[j+0])!=-1&&state!=-2)
								{
									objects[j+23] = 1;
								}
							}
							bonusStart = game;
							bonusActive = true;
						} else
						if (objType==16)
						{
							shieldActive = true;
						}
						
						points+=pointTable[objType];
						
						// remove pickup
						particles[i+7] = 1;
						particles[i+8] = game;
						// Caps apply after every pickup: gold to maxHitPoints[0] and magic to
						// 1000.
						if (gold>maxGold) gold=maxGold;
						if (magic>1000) magic = 1000;
						lastPickup = objType;
						// The goal is checked at once, so a pickup goal completes without waiting
						// for the once-per-second check.
						checkGoal();
						
						// A changed bar blinks in the HUD for 2 s.
						if (oldGold!=gold) goldFlashEnd = game+1000*2;
						if (oldMagic!=magic) magicFlashEnd = game+1000*2;
						gotPickup(objType);
					}
				}					
			}
		}		
	}

	/**
	 * Scrolls 3 px per frame when the player is within 44 px of the left edge or more than 132 px
	 * from it, and stops once viewX reaches minX or maxX minus the screen width. Example: viewX
	 * 400 and player x 540 give 140 > 132, so viewX becomes 403.
	 */
	final static void scrollView()
	{
		int position = objects[2];
		if (position-viewX<44)
		{
			if (viewX>minX) viewX-=3;
		}
		
		if (position-viewX>132)
		{
			if (viewX<maxX-GAME_WIDTH) viewX+=3;
		}
		
	}

		// whether the object can be hit by the player
		static final boolean isHittable(int obj)
		{
			// obj is a slot offset. Idle (0) and walking (1) enemies can always be hit, those in
			// states 4-7 only while frozen, and hurt (2), dying (3), waiting (-2) and empty (-1)
			// slots never.
			int state = objects[obj];
			if (state==1||state==0||(objects[obj+23]==1&&(state==4||state==5||state==7||state==6)))
			{
				return true;
			} 
			return false;		
		}

					
	// calculates if the player can be hit by this object
	final static boolean canHitPlayer(int obj)
	{
		// An idle or walking player is always hit and a hurt or dying one never. In other states
		// (attacks, 4-8) the player is hit only from behind: facing left (-1) exposes the right
		// side, facing right the left side.
		int x = objects[obj+2];
		int state = objects[0];
		
		if (state==1||state==0)
		{
			return true;
		} else if (state!=2&&state!=3)
		{
			int px = objects[2];
			
			// check if the player is facing away from us
			if (objects[16]==-1)
			{
				if (x>px)
				{
					return true;
				}
			} else
			{
				if (x<px)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Applies the object's current hit box. For the player (obj 0) it damages every hittable enemy
	 * whose feet lie in the box, then crates; for an enemy it damages the player when canHitPlayer
	 * allows. Damage is param 1 of the current sprite state. updatePositions calls it on frames
	 * whose strike row is set.
	 */
	static final void strike(int obj)
	{
		SpriteFrame hb = getHitBox(obj);
		int damage = getSpriteParam(obj,1);
		if (0==obj)
		{
			// the player hits enemies
			for (int i = OBJECT_SIZE; i < MAX_ENTITIES*OBJECT_SIZE;i+=OBJECT_SIZE )
			{
				if (isHittable(i))
				{
					int bx = objects[i+2];
					int by = objects[i+3];
					boolean hit = hb.contains(bx,by);

					// Kind 6 is also hit when the point 20 px left or right of its feet lies in
					// the box.
					if (objects[i+1]==6)
					{
						hit = hit | hb.contains(bx-20,by) | hb.contains(bx+20,by);
					}						

					if (hit)
					{
						int power = objects[i+9]-damage;
						objects[i+9] = power;
						// The last enemy hit becomes the one shown in the HUD.
						selectedEntity = i/OBJECT_SIZE;
						if (power>0)
						{
							startHurt(i);
						} else
						{
							setObjectState(i,3);
						}
					}
				}
			}
			// and crates
			for (int i = 0;i < 600;i+=15)
			{
				// Only crates in state 9 can be hit; a hit one rests in state 4 for 1 s. A crate's
				// hits go 3, 2, 1: at 2 its type becomes 18, and until 0 each hit throws eight
				// debris pieces (types 55, 58, 61, 64). At 0, contents below 20 become that item
				// type (19 leaves nothing), and 20 or more spawn enemy kind contents-19. Example:
				// contents 21 spawns kind 2.
				if (particles[i+7]==9&&hb.contains(particles[i+4],particles[i+5]))
				{
					int hits = particles[i+14];
					if (--hits==2) particles[i+0] = 18;
					if (0!=hits)
					{
						int cx = particles[i+4];
						int cy = particles[i+5];
						int h = frameTable[0][80].height+10;
						cy ++;
						for (int j = 0; j < 8;j++ )
						{
							addEffectAt(55+(j%4)*3,cx+(random()&15),cy+(random()&3),h+(random()%10),2-(random()%5),0,8);
						}
						particles[i+7] = 4;
						particles[i+8] = game;
						particles[i+14] = hits;
						continue;
					}
					int contents;
					if ((contents=particles[i+9])<20)
					{
						if (contents!=19)
						{
							particles[i+0]= contents;
							particles[i+8] = game;
							particles[i+7] = 0;
							noteItemSeen(contents);
						} else
						{
							particles[i+7] = -1;
						}
					} else
					{
						particles[i+7] = -1;
						spawnObject(contents-20+1,particles[i+4],particles[i+5],0,0,0);
					}
				}
			}
			return;
		}
		if (canHitPlayer(obj))
		{
			// Enemy damage is cut by damageCut percent as well.
			int dmg = damage-damage*damageCut/100;
			gold -= dmg;
			if (gold>0)
			{					
				canMove = false;
				startHurt(0);
				return;
			}
			canMove = false;
			setObjectState(0,3);
		}			
	}

	/**
	 * Ends timed states. For the player, fire held over 1 s enters state 8 and releasing it
	 * returns to idle; otherwise, once a state other than 0, 1 and 8 passes its end time, dying
	 * shows the failed screen, hurt resumes the state before the hit and anything else goes idle.
	 * For enemies past their end time, dying leaves a corpse and a drop, hurt and idle ones pick a
	 * new behaviour, and finished attacks idle for 1-2 s.
	 */
	private final void updateStates()
	{
		int state = objects[0];
		if (fireHeld&&game-fireHeldSince>1000&&state!=8)
		{
			setObjectState(0,8);
		} else if (!fireHeld&&state==8)
		{
			setObjectState(0,0);
			canMove = true;
		} else if (state!=8&&state!=0&&state!=1&&game>objects[14])
		{
			if (state==3)
			{
				gameMode = MODE_FAILED;
				achievementVisible = false;
				dirtyFlag = true;
				return;
			}
			if (state==2)
			{
				setObjectState(0,stateBeforeHit);
				// A walk resumed after a hit restarts its movement clocks here, so updatePlayer's
				// distance from start point and time does not jump.
				if (stateBeforeHit==1)
				{
					objects[19] = game;
					objects[18] = game;
				}
			} else
			{
				setObjectState(0,0);
			}
			canMove = true;
			updateHudIcon();
		}
		for (int i = OBJECT_SIZE;i < MAX_ENTITIES*OBJECT_SIZE;i += OBJECT_SIZE)
		{
			int objState;
			if ((objState=objects[i+0])!=-1&&objState!=1&&objState!=-2)
			{
				boolean frozen = objects[i+23]==1;
				int endTime = objects[i+14];
				if (game>endTime)
				{
					int pattern = objects[i+15];
					if (objState==3)
					{
						// dead: leave a corpse and drop an item
						remainingEnemies--;
						int kind;
						enemiesKilled = kind = objects[i+1];
						int x = objects[i+2];
						int y = objects[i+3];
						int z = objects[i+4];
						// Kind 6 also leaves a burst and a type 1 projectile: harmless for 500 ms,
						// then a 30 by 20 area that hurts the player for 600 ms.
						if (kind==6)
						{
							spawnBurst(x-15,y-10,33);
							addProjectile(1,500,x-15,y-10,0);
						}
						// The corpse keeps the last drawn frame and stores sheet kind+1 as data
						// for drawEffect; the drop comes from dropItems, indexed by kind-1.
						addEffect(objects[i+7],x,y,z,kind+1,10);
						y++;
						addEffect(dropItems[kind-1],x,y,0,0,0);
						noteItemSeen(dropItems[kind-1]);
						setObjectState(i,-1);
						// When the HUD enemy died, or one enemy remains, the HUD moves to the
						// highest-numbered active slot; the freed slot is already -1 and is
						// skipped.
						if (remainingEnemies==1||i/OBJECT_SIZE==selectedEntity)
						{
							for (int j = OBJECT_SIZE;j < MAX_ENTITIES*OBJECT_SIZE;j += OBJECT_SIZE)
							{
								int other;
								if ((other=objects[j+0])!=-1&&other!=-2)
								{
									selectedEntity = j/OBJECT_SIZE;
								}
							}
						}
					} else if (objState==2)
					{
						// Hurt enemies use the pattern's odd entry 2p+1 and other finished states
						// the even entry 2p; frozen enemies just go idle or keep waiting.
						if (!frozen)
						{
							pickBehaviour(i,1+(pattern<<1));
						} else
						{
							setObjectState(i,0);
						}
					} else if (objState!=4&&objState!=5&&objState!=6&&objState!=7||frozen)
					{
						if (!frozen)
						{
							pickBehaviour(i,pattern<<1);
						}
					} else
					{
						setObjectState(i,0);
						objects[i+14] = game+1000+random()%1000;
					}
				}
			}
		}
	}

	/**
	 * Picks one digit of pathPatterns[index] at random as the action. Random targets lie in
	 * minX..maxX-1 and the walk band 128..183, so maxX must exceed minX. Action 3 wants a point
	 * more than 100 px from the player (squared distance over 10000) and keeps the tenth try if
	 * none is found.
	 */
	static final void pickBehaviour(int obj, int index)
	{
		String pattern = pathPatterns[index];
		int action = pattern.charAt(random()%pattern.length())-48;
		int px = objects[2];
		int py = objects[3];
		if (0==action)
		{
			// stand
			setObjectState(obj,0);
			objects[obj+14] = game+1000;
			return;
		}
		if (1==action)
		{
			// chase the player
			walkTo(obj,px+(random()&7),py+(random()&7));
			objects[obj+22] = 1;
			return;
		}
		if (2==action)
		{
			// walk anywhere
			walkTo(obj,minX+random()%(maxX-minX),128+random()%56);
			return;
		}
		if (3==action)
		{
			// walk somewhere away from the player
			boolean searching = true;
			int tx = px;
			int ty = py;
			for (int k = 0;searching&&k<10;k++)
			{
				tx = minX+random()%(maxX-minX);
				ty = 128+random()%56;
				if ((tx-px)*(tx-px)+(ty-py)*(ty-py)>10000)
				{
					searching = false;
				}
			}
			walkTo(obj,tx,ty);
			return;
		}
	}

	/**
	 * Moves the walking player from each axis's start point by elapsed time over param 1 (ms per
	 * pixel). Example: param 15 and 300 ms give 20 px. A horizontal step over 6 px from the
	 * current x is cut to 6 and the clock restarts there, so a long frame cannot jump the player.
	 * Then the next wave may load, x is clamped to the wave range, and y must stay strictly inside
	 * 128..184; a step outside that band is rejected and both start points restart at the current
	 * spot.
	 */
	private final void updatePlayer()
	{
		if (objects[0]==1&&(verticalMove!=0||horizontalMove!=0))
		{
			int x = objects[2];
			int y = objects[3];
			int dx = 0;
			int speed = getSpriteParam(0,1);
			if (horizontalMove!=0)
			{
				int t = game-objects[19];
				int dir = objects[16];
				if (abs(dx=(x=objects[5]+dir*t/speed)-objects[2])>6)
				{
					objects[19] = game;
					x = objects[2]+dir*6;
					objects[5] = x;
					dx = 6;
				}
			}
			if (verticalMove!=0)
			{
				int t = game-objects[18];
				y = objects[6]+verticalMove*t/speed;
			}
			// The next wave loads when no enemies are left, this is not the last wave and the
			// view's right edge would pass maxX. The view is first pulled right so the player is
			// at most 132 px from its left edge.
			if (0==remainingEnemies&&dx+viewX+GAME_WIDTH>maxX&&!lastWave)
			{
				if (objects[2]-viewX>132)
				{
					viewX += objects[2]-viewX-132;
				}
				loadWave(levelCode,nextWavePos);
			}
			if (x<minX)
			{
				x = minX;
				objects[19] = game;
				objects[5] = x;
			}
			if (x>maxX)
			{
				x = maxX;
				objects[19] = game;
				objects[5] = x;
			}
			if (y<184&&y>128)
			{
				objects[2] = x;
				objects[3] = y;
				return;
			}
			objects[18] = game;
			objects[19] = game;
			objects[5] = objects[2];
			objects[6] = objects[3];
		}
	}

	/**
	 * Moves walking, unfrozen enemies toward their target on each axis by elapsed time over param
	 * 1 pixels since the walk began, stopping at the target. A chasing enemy targets the player's
	 * current spot. On arrival a chaser steps aside to a random point within -32..30 px in x and
	 * -15..15 in y, trying ten times for one inside the wave range and band; other walkers pick
	 * their next behaviour.
	 */
	private final void updateWalkers()
	{
		for (int i = OBJECT_SIZE;i < MAX_ENTITIES*OBJECT_SIZE;i += OBJECT_SIZE)
		{
			if (objects[i+0]==1&&objects[i+23]==0)
			{
				int speed = getSpriteParam(i,1);
				int t = game-objects[i+13];
				int tx = objects[i+10];
				int ty = objects[i+11];
				if (objects[i+22]==1)
				{
					tx = objects[2];
					ty = objects[3];
				}
				int nx;
				if (objects[i+5]>tx)
				{
					if ((nx=objects[i+5]-t/speed)<tx) nx = tx;
				} else if ((nx=objects[i+5]+t/speed)>tx)
				{
					nx = tx;
				}
				int ny;
				if (objects[i+6]>ty)
				{
					if ((ny=objects[i+6]-t/speed)<ty) ny = ty;
				} else if ((ny=objects[i+6]+t/speed)>ty)
				{
					ny = ty;
				}
				objects[i+2] = nx;
				objects[i+3] = ny;
				if (nx==tx&&ny==ty)
				{
					if (objects[i+22]!=0)
					{
						// reached the player - step aside
						boolean searching = true;
						for (int k = 0;searching&&k<10;k++)
						{
							nx = tx-32+random()%63;
							ny = ty-15+random()%31;
							if (nx<=maxX&&nx>=minX&&ny<=184&&ny>128)
							{
								searching = false;
							}
						}
						if (ny>184) ny = 184;
						if (ny<128) ny = 128;
						walkTo(i,nx,ny);
						objects[i+22] = 0;
						continue;
					}
					pickBehaviour(i,objects[i+15]<<1);
				}
			}
		}
	}

	// player input
	private final void updateInput()
	{
		// Consumes a pending press (keyHeld -1) when the player can move; a press made while
		// canMove is false stays pending until movement is allowed again or a release replaces it.
		// Each axis starts its own walk, recording its start time and position for updatePlayer;
		// the animation clock restarts only when the other axis is not already moving.
		int state = objects[0];
		// Releasing select ends a fire hold, so updateStates leaves state 8 or never enters it.
		if (keyAction==ACTION_SELECT&&fireHeld&&keyHeld==1)
		{
			fireHeld = false;
			fireHeldSince = -1;
		}
		if (canMove&&keyHeld==-1&&keyAction!=0)
		{
			if ((keyAction==ACTION_RIGHT||keyAction==ACTION_LEFT)&&horizontalMove==0&&(state==0||state==1))
			{
				objects[0] = 1;
				objects[17] = 1;
				objects[19] = game;
				objects[5] = objects[2];
				horizontalMove = 1;
				if (keyAction==ACTION_LEFT) horizontalMove = -1;
				objects[16] = horizontalMove;
				if (verticalMove==0) objects[13] = game;
			}
			if ((keyAction==ACTION_UP||keyAction==ACTION_DOWN)&&verticalMove==0&&(state==0||state==1))
			{
				objects[0] = 1;
				objects[17] = 1;
				objects[18] = game;
				objects[6] = objects[3];
				verticalMove = -1;
				if (keyAction==ACTION_DOWN) verticalMove = 1;
				if (horizontalMove==0) objects[13] = game;
			}
			if (keyAction==ACTION_SELECT)
			{
				// Select starts attack state 4 or 5 at random and records when fire was pressed,
				// for the hold check in updateStates.
				setObjectState(0,(random()&1)==0 ? 4 : 5);
				objects[5] = objects[2];
				objects[6] = objects[3];
				objects[13] = game;
				objects[14] = game+getSpriteParam(0,0);
				verticalMove = 0;
				horizontalMove = 0;
				canMove = false;
				fireHeld = true;
				fireHeldSince = game;
			} else if (keyAction!=ACTION_ATTACK_LEFT&&keyAction!=ACTION_ATTACK_RIGHT)
			{
				// Magic needs the shield item and at least 250 magic, which it costs.
				if (keyAction==ACTION_MAGIC&&magic>=250&&shieldActive)
				{
					magic -= 250;
					setObjectState(0,6);
					verticalMove = 0;
					horizontalMove = 0;
					canMove = false;
					castMagic();
				}
			} else
			{
				if (keyAction==ACTION_ATTACK_LEFT)
				{
					objects[16] = -1;
				} else
				{
					objects[16] = 1;
				}
				setObjectState(0,7);
				objects[0] = 7;
				verticalMove = 0;
				horizontalMove = 0;
				canMove = false;
			}
			keyAction = 0;
			keyHeld = 0;
		}
		// A released direction stops both axes and idles a walking player, even if the other
		// axis's key is still held.
		if (keyHeld==1)
		{
			if (keyAction==ACTION_RIGHT||keyAction==ACTION_LEFT||keyAction==ACTION_UP||keyAction==ACTION_DOWN)
			{
				horizontalMove = 0;
				verticalMove = 0;
				keyHeld = 0;
				if (objects[0]==1) setObjectState(0,0);
			}
			keyAction = 0;
		}
	}

	/**
	 * For each chasing enemy, collects the attack states (4, 5, 7, 6) whose strike frames could
	 * reach the player's point and starts one of them at random. The attack ends the chase, faces
	 * the player, fixes the start point and sets the end time from the state's duration; state 6
	 * also queues missiles.
	 */
	static final void chooseAttacks()
	{
		int px = objects[2];
		int py = objects[3];
		for (int i = OBJECT_SIZE;i < MAX_ENTITIES*OBJECT_SIZE;i += OBJECT_SIZE)
		{
			if (0!=objects[i+22]&&-1!=objects[i+0])
			{
				candidateCount = 0;
				if (canReach(i,4,px,py)) candidates[candidateCount++] = 4;
				if (canReach(i,5,px,py)) candidates[candidateCount++] = 5;
				if (canReach(i,7,px,py)) candidates[candidateCount++] = 7;
				if (canReach(i,6,px,py)) candidates[candidateCount++] = 6;
				if (0!=candidateCount)
				{
					int attack = candidates[0];
					if (candidateCount>1) attack = candidates[random()%candidateCount];
					setObjectState(i,attack);
					objects[i+17] = attack;
					if (attack==6) queueMissiles(i);
					objects[i+14] = game+getSpriteParam(i,0);
					objects[i+22] = 0;
					objects[i+5] = objects[i+2];
					objects[i+6] = objects[i+3];
					int dir = 1;
					if (px<objects[i+2]) dir = -1;
					objects[i+16] = dir;
				}
			}
		}
	}

	/**
	 * True when any frame of the state with a set strike flag (row 4) has a hit box, facing either
	 * way, that contains px, py. Kinds with no row for that state (null) never use it.
	 */
	static final boolean canReach(int obj, int state, int px, int py)
	{
		int sprite = state+objects[obj+1]*9;
		if (spriteTable[sprite]!=null)
		{
			int frames = spriteTable[sprite][2];
			for (int k = 0;k < frames;k++)
			{
				if (spriteTable[sprite][3+frames*4+k]!=0)
				{
					if (buildHitBox(obj,state,k,1).contains(px,py)) return true;
					if (buildHitBox(obj,state,k,-1).contains(px,py)) return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Hit box for the object's current sprite state, frame and facing.
	 */
	static final SpriteFrame getHitBox(int obj)
	{
		return buildHitBox(obj,objects[obj+17],objects[obj+8],objects[obj+16]);
	}

	/**
	 * Reads rows 5 (left), 6 (right) and 7 (half depth) for the frame; facing left mirrors the x
	 * offsets around x. Example: x 100, left 12 and right 40 give 112..140 facing right and 60..88
	 * facing left, while y spans y minus depth to y plus depth. Frame -1 (not yet animated) reads
	 * frame 0. The SpriteFrame serves as a plain x, y, width, height rectangle.
	 */
	static final SpriteFrame buildHitBox(int obj, int state, int frame, int dir)
	{
		int x = objects[obj+2];
		int y = objects[obj+3];
		int kind = objects[obj+1];
		if (-1==frame) frame = 0;
		int sprite = kind*9+state;
		int frames = spriteTable[sprite][2];
		int left = spriteTable[sprite][3+frames*5+frame];
		int right = spriteTable[sprite][3+frames*6+frame];
		int depth = spriteTable[sprite][3+frames*7+frame];
		int bottom = y+depth;
		int top = y-depth;
		int x1;
		int x2;
		if (dir==1)
		{
			x1 = left+x;
			x2 = right+x;
		} else
		{
			x1 = x-right;
			x2 = x-left;
		}
		return new SpriteFrame(x1,top,x2-x1,bottom-top);
	}

	// sorts objects and effects back to front
	final void updateDrawOrder()
	{
		// The player (entry 0) is always included; other entries are active entity slots and
		// particles not in state 6, which stay hidden until launched. A new array is built every
		// frame and bubble-sorted by y, largest first; each pass carries the smallest remaining y
		// to the end, so the range shrinks by one. Equal y keeps insertion order.
		int count = 1;
		for (int i = OBJECT_SIZE;i < MAX_ENTITIES*OBJECT_SIZE;i += OBJECT_SIZE)
		{
			if (objects[i]!=-2&&objects[i]!=-1) count++;
		}
		for (int i = 0;i < 600;i += 15)
		{
			int state;
			if ((state=particles[i+7])!=-1&&state!=6) count++;
		}
		drawOrder = new int[count];
		drawOrder[0] = 0;
		if (1==count) return;
		int pos = 1;
		for (int i = 1;i < MAX_ENTITIES;i++)
		{
			if (objects[i*OBJECT_SIZE]!=-2&&objects[i*OBJECT_SIZE]!=-1) drawOrder[pos++] = i;
		}
		for (int i = 0;i < 40;i++)
		{
			int state;
			if ((state=particles[i*15+7])!=-1&&state!=6) drawOrder[pos++] = i+MAX_ENTITIES;
		}
		count--;
		boolean swapped = true;
		while (swapped)
		{
			swapped = false;
			for (int j = 0;j < count;j++)
			{
				int first = drawOrder[j];
				int second = drawOrder[j+1];
				int firstY;
				if (first>=MAX_ENTITIES)
				{
					firstY = particles[(first-MAX_ENTITIES)*15+5];
				} else
				{
					firstY = objects[first*OBJECT_SIZE+3];
				}
				int secondY;
				if (second>=MAX_ENTITIES)
				{
					secondY = particles[(second-MAX_ENTITIES)*15+5];
				} else
				{
					secondY = objects[second*OBJECT_SIZE+3];
				}
				if (firstY<secondY)
				{
					drawOrder[j] = second;
					drawOrder[j+1] = first;
					swapped = true;
				}
			}
			count--;
		}
	}

	static final int abs(int value)
	{
		if (value > 0) return value;
		return -value;
	}

	/**
	 * Faces the target (a target at the same x faces left), stores it and starts walking;
	 * setObjectState restarts the start point and clock and clears the chase flag.
	 */
	static final void walkTo(int obj, int x, int y)
	{
		if (x>objects[obj+2])
		{
			objects[obj+16] = 1;
		} else
		{
			objects[obj+16] = -1;
		}
		objects[obj+10] = x;
		objects[obj+11] = y;
		setObjectState(obj,1);
	}

	// object got hurt
	static final void startHurt(int obj)
	{
		// The player remembers its state so updateStates can resume it, and a fire hold (state 8)
		// is cancelled. The object enters hurt state 2, and four sparks (type 19 for the player,
		// 21 for enemies) appear at half the sprite's height near its feet and sink in state 2.
		if (0==obj)
		{
			int state;
			if ((state=objects[0])==8) fireHeld = false;
			stateBeforeHit = state;
		}
		setObjectState(obj,2);
		if (0==obj) updateHudIcon();
		int kind = objects[obj+1];
		int frame = getAnimValue(obj,3);
		int x = objects[obj+2];
		int y = objects[obj+3];
		int z = objects[obj+4]+(frameTable[kind+1][frame].height>>1);
		int type = 21;
		if (0==obj) type = 19;
		y++;
		for (int k = 0;k < 4;k++)
		{
			addEffect(type,x+(random()&7),y+(random()&3),z+(random()&7),0,2);
		}
		objects[obj+14] = game+getSpriteParam(obj,0);
	}

	/**
	 * Enters a state. State -1 only frees the slot. Any other state copies the position as the
	 * start point, restarts the animation clock, sets the end time from the new state's duration
	 * and marks the frame -1 so updatePositions picks a frame. The kind must be valid before the
	 * call because the duration lookup reads it.
	 */
	static final void setObjectState(int obj, int state)
	{
		objects[obj+0] = state;
		objects[obj+17] = state;
		// A new state ends a chase, which pickBehaviour flags after walkTo.
		objects[obj+22] = 0;
		if (state==-1) return;
		objects[obj+5] = objects[obj+2];
		objects[obj+6] = objects[obj+3];
		objects[obj+13] = game;
		objects[obj+14] = game+getSpriteParam(obj,0);
		objects[obj+8] = -1;
	}

	// brings waiting objects into play
	final void startWaitingObjects()
	{
		// Waiting slots (-2) without a trigger start once game passes their spawn time; with
		// trigger n they start when remainingEnemies equals n, a count that includes waiting
		// enemies. Example: trigger 2 holds the enemy back until only it and one other remain.
		for (int i = OBJECT_SIZE;i < MAX_ENTITIES*OBJECT_SIZE;i += OBJECT_SIZE)
		{
			if (objects[i]==-2)
			{
				if (0==objects[i+21])
				{
					if (game>objects[i+14]) setObjectState(i,0);
				} else if (remainingEnemies==objects[i+21])
				{
					setObjectState(i,0);
				}
			}
		}
	}

	/**
	 * Advances the animation of every active slot, the player included. Walking loops its
	 * animation; other timed states play their frames once over their duration. Example: 4 frames,
	 * duration 600 and t 350 give frame 2. Work is done only when the frame or sprite changes, so
	 * each flagged frame strikes once: non-walking states set x to the start point plus the
	 * frame's x step (the player's limited to the wave range), altitude comes from row 1, and the
	 * drawn frame from row 2 or 3 by facing. Frozen objects animate only in states 0, 2 and 3.
	 */
	private final void updatePositions()
	{
		for (int i = 0;i < MAX_ENTITIES*OBJECT_SIZE;i += OBJECT_SIZE)
		{
			int state;
			if ((state=objects[i+0])!=-1&&state!=-2)
			{
				boolean frozen = objects[i+23]==1;
				if ((state==1||state==0||game<objects[i+14])&&!frozen||frozen&&(state==2||state==3||state==0))
				{
					int duration = getSpriteParam(i,0);
					int dir = objects[i+16];
					int t = game-objects[i+13];
					if (state==1&&!frozen) t %= duration;
					int frames;
					int frame;
					if ((frame=(frames=getSpriteParam(i,2))*t/duration)>=frames) frame = frames-1;
					int lastFrame = objects[i+8];
					int lastSprite = objects[i+20];
					int sprite;
					if ((sprite=objects[i+17])!=lastSprite||frame!=lastFrame)
					{
						objects[i+20] = sprite;
						objects[i+8] = frame;
						if (state!=1)
						{
							int dx = dir*getAnimValue(i,0);
							if (0==i)
							{
								int nx = objects[i+5]+dx;
								if (minX<=nx&&nx<=maxX) objects[i+2] = nx;
							} else
							{
								objects[i+2] = objects[i+5]+dx;
							}
						}
						objects[i+4] = getAnimValue(i,1);
						if (state>=4&&0!=getAnimValue(i,4)) strike(i);
						int row = 2;
						if (dir==-1) row = 3;
						objects[i+7] = getAnimValue(i,row);
					}
				}
			}
		}
	}

	/**
	 * Runs from keyPressed. Name entry and menus take all keys; in play only the menu and pause
	 * keys act here; otherwise a dialog takes keys, and select resumes from pause or leaves the
	 * failed or complete screen. The failed and complete checks compare against modeChangeTime,
	 * which only setMode updates.
	 */
	private final void handleKey()
	{
		if (gameMode==MODE_ENTERNAME)
		{
			updateNameEntry();
			return;
		}
		if (screenMode==MODE_MENU&&keyAction!=0)
		{
			updateMenu();
			return;
		}
		// In play only the menu and pause keys are handled here. Movement keys are read each frame
		// by updateInput.
		if (gameMode==MODE_GAME)
		{
			if (keyAction==ACTION_MENU)
			{
				keyAction = 0;
				dirtyFlag = true;
				achievementVisible = false;
				showMessage((byte)MODE_QUIT,gameMode,getText(13),getText(8),getText(7));
				return;
			}
			if (keyAction==ACTION_PAUSE)
			{
				nextMode = gameMode;
				gameMode = MODE_PAUSED;
				keyAction = 0;
				achievementVisible = false;
				dirtyFlag = true;
				return;
			}
		} else
		{
			if (gameMode==MODE_DIALOG)
			{
				updateMessage();
				return;
			}
			if (keyAction==ACTION_SELECT)
			{
				if (gameMode==MODE_PAUSED)
				{
					gameMode = nextMode;
					if (objects[0]==1) setObjectState(0,0);
				} else if (gameMode==MODE_FAILED&&game-modeChangeTime>2000)
				{
					buildMenu(true);
				} else if (gameMode==MODE_COMPLETE&&keyAction==ACTION_SELECT&&game-modeChangeTime>2000)
				{
					screenMode = MODE_MENU;
					// The level end text page comes first; dismissing it leads to MODE_NEXTLEVEL,
					// which update handles.
					startMessage(levelEndTexts[levelIndex],(byte)MODE_NEXTLEVEL);
				}
				keyAction = 0;
			}
		}
	}
	
	// can bring up help screen
  final void updateMessage()
  {
		// Up and down choose option 0 or 1; select moves to nextMode for option 0 or returnMode
		// for option 1. In the quit dialog returnMode is MODE_QUIT, which rebuilds the menu, and
		// nextMode is play.
		if (keyAction==ACTION_DOWN)
		{
			selectedOption = 1;
			return;
		}
		if (keyAction==ACTION_UP)
		{
			selectedOption = 0;
			return;
		}
		if (keyAction==ACTION_SELECT)
		{
			if (selectedOption==0)
			{
				gameMode = nextMode;
			} else
			{
				gameMode = returnMode;
			}
			if (gameMode==MODE_QUIT)
			{
				buildMenu(true);
			}
		}
  }

  final static int HELP_LINES = 15;
  private static String[] helpLines;
  private static int helpOffset;

  /**
   * Wraps text to menuBaseY px and shows it as a scrollable page in MODE_SCORES; select there,
   * accepted 2 s after this call, moves to nextMode.
   */
  final void startMessage(String text, byte nextMode)
  {
		showScores = false;
		helpOffset = 0;
		helpLines = Resources.wrapText(text,menuBaseY);
		GameCanvas.nextMode = nextMode;
    setMode((byte)MODE_SCORES);  
  }
  
	/**
	 * Centres text in the box horizontally by its width and vertically assuming a line height of
	 * lineSpacing. Example: a 60 px string in 176 px starts at x 58.
	 */
	static final void drawTextCentered(Graphics g, String text, int x, int y, int sizeX,int sizeY)
	{
		int stringLen = Resources.textWidth(text);
		res.drawString(g,0,x + ((sizeX - stringLen)>>1),y + ((sizeY-lineSpacing)>>1),text);		
	}
	
	/**
	 * Right-aligns s so it ends at rightX.
	 */
	final void drawText(Graphics g, String s, int rightX, int y)
	{
		int stringLen = Resources.textWidth(s);
		res.drawString(g,0,rightX - stringLen,y,s);		
	}

	/**
	 * Centres frame index of sheet imageIndex in the given box.
	 */
	final void drawPicCentered(Graphics g, int index, int x, int y, int sizeX, int sizeY, int imageIndex)
	{
		SpriteFrame frame = frameTable[imageIndex][index];
		drawFrame(g,index,x+((sizeX - frame.width)>>1),y+((sizeY - frame.height)>>1),imageIndex);
	}
	
	static final void drawFrame(Graphics g, int index, int x, int y, int imageIndex)
	{
		Resources.drawFrame(g,index,x,y,imageIndex);
	}
	
	final void drawFrameAt(Graphics g, int index, int x, int y, int imageIndex)
	{
		// x, y - snapping point - where this image should be attached to
		SpriteFrame frame = frameTable[imageIndex][index];
		// The whole sheet is drawn shifted so the frame's origin lands on x, y; callers clip to
		// the wanted area first, as drawBar and drawHud do.
		g.drawImage(images[imageIndex],x - frame.x,y - frame.y,0);
	}
	
	/**
	 * Opens the two-option dialog over play, with option texts defaulting to texts 14 and 15.
	 * Option 0 (yesMessage) leads to nextModeId and option 1 to forModeId.
	 */
	final void showMessage(byte forModeId, byte nextModeId, String title, String yesMessage, String noMessage)
	{
		if (null==yesMessage) yesMessage = getText(14);
		if (null==noMessage) noMessage = getText(15);
		returnMode = forModeId;
		nextMode = nextModeId;
		titleText = title;
		subtitleText = yesMessage;
		footerText = noMessage;
		selectedOption = 0;
		gameMode = MODE_DIALOG;
		dirtyFlag = true;
	}

	/**
	 * Handles menu keys at most every 500 ms of game time. Title entries are recognised by
	 * comparing their text. On a scores or text page, select (after 2 s) goes to nextMode, and up
	 * and down scroll text pages.
	 */
	final void updateMenu()
	{
		if (game-lastMenuKeyTime<500) return;
		lastMenuKeyTime = game;
		if (gameMode==MODE_TITLE)
		{
			if (keyAction==ACTION_LEFT&&menuCursor!=0)
			{
				menuCursor--;
			} else if (keyAction==ACTION_RIGHT&&menuCursor!=menuItems.length-1)
			{
				menuCursor++;
			} else if (keyAction==ACTION_SELECT)
			{
				String item;
				// Menu entries are matched by their text. The toggle entry reads text 62 or 63
				// depending on achievementsOn.
				if (!(item=menuItems[menuCursor]).equals(getText(62))&&!item.equals(getText(63)))
				{
					if (item.equals(getText(10)))
					{
						levelIndex = Resources.savedLevel;
						difficulty = Resources.difficulty;
						loadingPageDue = true;
						startMessage(levelNames[levelIndex],(byte)MODE_LOADING);
					} else if (item.equals(getText(0)))
					{
						// New game opens a difficulty choice; the cursor index over texts 40, 41
						// and 42 becomes the difficulty 0-2.
						menuItems = new String[]
						{
							getText(40),
							getText(41),
							getText(42)
						};
						menuCursor = 0;
					} else if (!item.equals(getText(40))&&!item.equals(getText(41))&&!item.equals(getText(42)))
					{
						if (item.equals(getText(4)))
						{
							// Exit stops the loop and ends the MIDlet; a refused destroy is
							// ignored.
							try
							{
								running = false;
								thread = null;
								Obtevio.getInstance().destroyApp(true);
								Obtevio.getInstance().notifyDestroyed();
							} catch (MIDletStateChangeException e)
							{
							}
						} else if (item.equals(getText(3)))
						{
							startMessage(getText(12),(byte)MODE_TITLE);
						} else if (item.equals(getText(37)))
						{
							showScores = true;
							nextMode = MODE_TITLE;
							setMode((byte)MODE_SCORES);
						} else if (item.equals(getText(2)))
						{
							startMessage(getText(11),(byte)MODE_TITLE);
						}
					} else
					{
						// difficulty chosen - start a new game
						difficulty = menuCursor;
						Resources.difficulty = menuCursor;
						levelIndex = 0;
						loadingPageDue = true;
						startMessage(levelNames[0],(byte)MODE_LOADING);
						resetAchievements();
					}
				} else
				{
					achievementsOn = !achievementsOn;
					buildMenu(false);
				}
			}
		} else if (gameMode==MODE_SCORES)
		{
			if (keyAction==ACTION_SELECT&&game-modeChangeTime>2000)
			{
				if (nextMode==MODE_TITLE) buildMenu(true);
				gameMode = nextMode;
			} else if (keyAction==ACTION_UP&&helpOffset!=0)
			{
				helpOffset--;
			} else if (!showScores&&keyAction==ACTION_DOWN&&helpOffset!=helpLines.length-HELP_LINES&&helpLines.length>HELP_LINES)
			{
				// Down scrolls only while more than 15 lines exist and the page is not at its last
				// offset. Example: 20 lines allow offsets 0 to 5.
				helpOffset++;
			}
		}
		keyAction = 0;
	}

	/**
	 * Draws the name box and an 8-column, 4-row grid of nameChars in 18 by 16 px cells from (16,
	 * 104), plus the delete and done cells at (70, 168) and (88, 168). The cursor rectangle sits
	 * on the grid cell for positions below nameCharCount, on delete at nameCharCount and on done
	 * at nameCharCount+1.
	 */
	final void drawNameEntry(Graphics g)
	{
		drawBackground(g);
		drawTextCentered(g,getText(39),0,0,GAME_WIDTH,52);
		g.setColor(0);
		g.fillRect(44,53,88,41);
		g.setColor(13369344);
		g.drawRect(44,53,88,41);
		drawTextCentered(g,playerName,0,53,GAME_WIDTH,41);
		for (int row = 0;row < 4;row++)
		{
			int y = 104+16*row;
			for (int col = 0;col < 8;col++)
			{
				int index = row*8+col;
				char ch = ' ';
				if (index<nameCharCount) ch = nameChars.charAt(index);
				drawTextCentered(g,""+ch,16+18*col,y,18,16);
			}
		}
		int cursorY = 168;
		int cursorX = 70;
		drawPicCentered(g,107,70,168,18,16,0);
		drawPicCentered(g,106,88,168,18,16,0);
		if (nameCursor<nameCharCount)
		{
			cursorX = 16+18*(nameCursor%8);
			cursorY = 104+16*(nameCursor/8);
		} else if (nameCursor==nameCharCount+1)
		{
			cursorX += 18;
		}
		g.setColor(13369344);
		g.drawRect(cursorX,cursorY,18,16);
	}

	// the last two cursor positions are "delete" and "done"
	static final void updateNameEntry()
	{
		// Left and right step through every position; down moves a row, and from the last row
		// jumps to done; up from delete or done lands five or four positions before nameCharCount.
		// Select appends the letter (up to 12 characters), deletes the last one, or on done stores
		// the name at newScoreRow, saves both records and shows the table.
		if (keyAction==ACTION_RIGHT&&nameCursor!=nameCharCount+1) nameCursor++;
		if (keyAction==ACTION_LEFT&&nameCursor!=0) nameCursor--;
		if (keyAction==ACTION_DOWN)
		{
			if (nameCursor<nameCharCount-8)
			{
				nameCursor += 8;
			} else if (nameCursor<nameCharCount)
			{
				nameCursor = nameCharCount+1;
			}
		}
		if (keyAction==ACTION_UP)
		{
			if (nameCursor>=nameCharCount)
			{
				nameCursor = nameCharCount-4-1+(nameCursor-nameCharCount);
			} else if (nameCursor>=8)
			{
				nameCursor -= 8;
			}
		}
		if (keyAction==ACTION_SELECT)
		{
			if (nameCursor<nameCharCount&&playerName.length()<12)
			{
				playerName = playerName+nameChars.charAt(nameCursor);
			}
			if (nameCursor==nameCharCount&&playerName.length()!=0)
			{
				playerName = playerName.substring(0,playerName.length()-1);
			}
			if (nameCursor==nameCharCount+1)
			{
				highScoreNames[newScoreRow] = playerName;
				Resources.saveInts(highScores,1);
				Resources.saveStrings(highScoreNames,2);
				Resources.recordStore = null;
				keyAction = 0;
				showScores = true;
				nextMode = MODE_TITLE;
				setMode((byte)MODE_SCORES);
			}
		}
		keyAction = 0;
	}

	private final void drawDialog(Graphics g)
	{
		drawPanel(g,29,68,117,47,4,new String[]{titleText,subtitleText,footerText},13);
		g.setClip(0,0,GAME_WIDTH,SCREEN_HEIGHT);
		g.setColor(16711680);
		if (0==selectedOption)
		{
			g.drawRect(31,84,113,13);
			return;
		}
		g.drawRect(31,97,113,13);
	}

	/**
	 * A panel 20 px wider than the text, centred at y 82.
	 */
	private final void drawTitle(Graphics g, String text)
	{
		g.setClip(0,0,GAME_WIDTH,SCREEN_HEIGHT);
		int width = Resources.textWidth(text)+20;
		int x = (GAME_WIDTH-width)/2;
		drawPanel(g,x,82,width,20,0,new String[]{text},12);
	}

	/**
	 * Callers take random()%n or random()&mask for small ranges; abs flips the sign of negative
	 * draws.
	 */
	static final int random()
	{
		return abs(rng.nextInt());
	}

	/**
	 * Full-screen panel with ten decorations, drawn directly on each call.
	 */
	final void drawBackground(Graphics g)
	{
		drawPanel(g,0,0,GAME_WIDTH,SCREEN_HEIGHT,10,null,0);
	}

	/**
	 * Stores one decoration as a frame, x, y triple starting at index.
	 */
	static final void setDialogSprite(int index, int frame, int x, int y)
	{
		dialogSprites[index] = frame;
		dialogSprites[index+1] = x;
		dialogSprites[index+2] = y;
	}

	// dark panel with random decorations; smaller panels are cached in an image until dirtyFlag is set
	static final void drawPanel(Graphics g, int x, int y, int width, int height, int count, String[] lines, int lineHeight)
	{
		// When dirtyFlag is set, new random decorations are chosen: count frames from 119-121 at
		// panel-relative spots, then frame 123 on the right and left edges at random heights and
		// frame 122 along the top and bottom, in screen coordinates. A panel shorter than the
		// screen is rendered into dialogImage only then and reused until the flag is set again; a
		// full-height panel is redrawn directly on g each call. Edge pieces are drawn on g every
		// call, over the border.
		Graphics target = null;
		if (dirtyFlag)
		{
			dialogSprites = new int[3*count+12];
			int i;
			for (i = 0;i < count*3;i += 3)
			{
				int frame = 119+random()%3;
				SpriteFrame sprite = frameTable[0][frame];
				int rangeX;
				if ((rangeX=width-sprite.width)<1) rangeX = 1;
				int rangeY;
				if ((rangeY=height-sprite.height)<1) rangeY = 1;
				setDialogSprite(i,frame,random()%rangeX,random()%rangeY);
			}
			int half = frameTable[0][123].width/2;
			setDialogSprite(i,123,x+width-half,y+random()%height);
			i += 3;
			setDialogSprite(i,123,x-half,y+random()%height);
			i += 3;
			int edge = frameTable[0][122].width;
			setDialogSprite(i,122,x+random()%(width-edge+1),y);
			i += 3;
			setDialogSprite(i,122,x+random()%(width-edge+1),y+height);
			if (height!=SCREEN_HEIGHT)
			{
				dialogImage = Image.createImage(width,height);
				target = dialogImage.getGraphics();
			}
		}
		if (height==SCREEN_HEIGHT) target = g;
		if (dirtyFlag||height==SCREEN_HEIGHT)
		{
			target.setColor(1118481);
			target.fillRect(0,0,width,height);
			target.setColor(8388608);
			target.drawRect(0,0,width-1,height-1);
			target.drawRect(1,1,width-3,height-3);
			for (int i = 0;i < count*3;i += 3)
			{
				drawFrame(target,dialogSprites[i],dialogSprites[i+1],dialogSprites[i+2],0);
			}
			if (null!=lines)
			{
				int ly = 4;
				for (int k = 0;k < lines.length;k++)
				{
					drawTextCentered(target,lines[k],0,ly,width,lineHeight);
					ly += lineHeight;
				}
			}
		}
		if (height!=SCREEN_HEIGHT&&null!=dialogImage)
		{
			g.drawImage(dialogImage,x,y,20);
		}
		for (int i = count*3;i < count*3+12;i += 3)
		{
			drawFrame(g,dialogSprites[i],dialogSprites[i+1],dialogSprites[i+2],0);
		}
		// Cleared here, so setMode, showMessage and the achievement code set dirtyFlag to force
		// new decorations and a new cached image.
		dirtyFlag = false;
	}

	static final String getText(int id)
	{
		return Resources.getString(id);
	}

	/**
	 * At the start of a new game with achievements on, the first five entries are unlocked so they
	 * show first, one at a time at least about 2 s apart, and all 19 are pending.
	 */
	static final void resetAchievements()
	{
		if (achievementsOn)
		{
			for (int i = 0;i < 19;i++)
			{
				achievementShown[i] = false;
				if (i<5)
				{
					achievementUnlocked[i] = true;
				} else
				{
					achievementUnlocked[i] = false;
				}
			}
			achievementVisible = false;
			pendingAchievements = 19;
			achievementStart = game;
		}
	}

	/**
	 * Unlocks the achievement for a seen item type: the text id minus 43 is the achievement index,
	 * so texts 48-54 map to entries 5-11; type 16 also unlocks entry 6.
	 */
	static final void noteItemSeen(int type)
	{
		int text = -1;
		if (type==0)
		{
			text = 54;
		} else if (type==1||type==3||type==5)
		{
			text = 52;
		} else if (type==2||type==4||type==6)
		{
			text = 53;
		} else if (type==13)
		{
			text = 51;
		} else if (type==16)
		{
			text = 48;
			achievementUnlocked[6] = true;
		} else if (type==17||type==18)
		{
			text = 50;
		}
		if (-1!=text)
		{
			achievementUnlocked[text-43] = true;
		}
	}

	/**
	 * Unlocks the achievement for picking up types 1-6 or 13: texts 55-61, entries 12-18.
	 */
	static final void gotPickup(int type)
	{
		int text = -1;
		if (type==5)
		{
			text = 55;
		} else if (type==3)
		{
			text = 56;
		} else if (type==1)
		{
			text = 57;
		} else if (type==6)
		{
			text = 58;
		} else if (type==4)
		{
			text = 59;
		} else if (type==2)
		{
			text = 60;
		} else if (type==13)
		{
			text = 61;
		}
		if (-1!=text)
		{
			achievementUnlocked[text-43] = true;
		}
	}

	/**
	 * Shows the first unlocked entry not yet shown, at least 2064 ms after the previous one
	 * started; its text (43 plus the index) is wrapped to 170 px, and dirtyFlag makes drawPanel
	 * rebuild.
	 */
	static final void showNextAchievement()
	{
		if (game-achievementStart>2064)
		{
			for (int i = 0;i < 19;i++)
			{
				if (achievementUnlocked[i]&&!achievementShown[i])
				{
					achievementShown[i] = true;
					achievementLines = Resources.wrapText(getText(43+i),170);
					achievementStart = game;
					achievementVisible = true;
					pendingAchievements--;
					dirtyFlag = true;
					return;
				}
			}
		}
	}

	/**
	 * Top panel as tall as the wrapped lines at 12 px each plus 8.
	 */
	static final void drawAchievement(Graphics g)
	{
		drawPanel(g,0,0,GAME_WIDTH,achievementLines.length*12+8,3,achievementLines,12);
	}
	
	/**
	 * One code per level, indexed by levelIndex; startLevel reads the header and sprite set
	 * digits, and loadWave reads each wave in turn.
	 */
	public static String[] levelCodes =
	{
		"1_11_0500_0100_042_00_9A_223020_233011_243001_253020_2A3022_267401_243021_4A3020_474402.173_H701_H839!",
		"2_01_0500_1000_0124_00_20_2A3020_2A3421_293022.H601.10_30_2A3020_2A3022_2A3A21.H6A0_T430.20_40_203020_273001_2A3722.H601_H75G_T430_X53B.30_50_203021_273010.H801_T881_X53C_X73E.40_60_203020_273001_4A0022.I603_H654_X53C_X73E.50_70_203020_273021_4A0022.H601_T500_X53C_X73E.60_80_203021_2A3000_4A0022.H60L.70_90_203021_2A3010_4A3A20.H6A1_H604_132_T500_X53C_X73E.80_9A_1A3020_1A4021_1A4022.132_H704_I755_T430_T420_T410_T440_T450_T460_T470!",
		"3_28_0800_1000_0216_00_20_2A3020_2A3421_6A4022.X030_I601_H730_H66L.10_30_2A3020_6A3721_2A5422.H64L_H7AG_I831_I80J_T430_XA30.20_40_203022_2A0021_6A3420_6A5422.H6A0_H602_H72L_T430_X53B_[530.30_50_603021_273000.T881_X53C_[73E_H603_H724.40_60_203000_273021_6A0022.H681_X53C_[73E.50_70_203020_673022.H60J_H74P_T500_X53C_[73E.60_80_603021_2A3010_2A5022.H701.70_90_203021_6A3020_2A3A02_2A3A20.H606_H741_T500_X53C_X73E.80_95_603021_2A3000_203022.H801_H8AL_T430_T420_T410_T440_T450_T460_T470_TX480_TX490.80_9A_1A3020_1A3021_1A3421_1A3022.354_H801_H8AL_H838_[030!",
		"4_33_0500_1000_0123_00_50_223021_233020_2A3401_143020_293402_3A3410_144422.H60G_H834_T1A0_X103_X113_X123_X133_X143_[153_T263_T203_T233_[253.40_9A_.T430!",
		"5_01_0400_1000_0324_00_40_2A3020_2A3421_4A4020_4A3022.151_H60G_H73L_H631_T605_T152_T416_T456_T466_T476_T486_X496.30_50_2A3021_3A3020_4A0020_4A2020_4A3021_4A4022.H6A1_H604_T430_XA30_[607_[634.40_80_203020_4A0021_4A2022_4A3020_4A4020_2A3A01.H6A1_H60N_T430_X53B_[530.60_9A_303020_373001_4A0020_4A2020_4A3020_4A2422_4A3421_4A4022.H603_T881_X538_X739!",
		"6_41_0500_0000_0162_00_50_2A3022_122021_643621_1A3721_655020_2A3420_2A3420_6A3422.H6AJ_H70L_X231_X130!",
		"7_55_0500_1000_0126_00_20_2A3020_2A3021.H601_G13_T605.10_30_2A3020_2A3021_6A3A22.182_H6A0_T430.20_40_203021_2A3020.H601_H644_T430_X53B.30_50_2A3020_273011.H601_I63J_T881_X53C_X73E.40_60_2A3020_273001.I601_X53C_X73E.50_70_273020_683022.I7A4_H73D_T500_X53C_X73E.60_80_2A3021_2A3000.H60L.70_90_203020_6A4020.H6A1_H606_T500_X53C_X73E.80_9A_1A3020_1A5021_2A3022.H60D_188_H604_T430_T420_T410_T440_T450_T460_T470_X480_X490!",
		"8_01_0500_1000_0123_00_30_1A3020_1A3421.151_H60G_T608_T607_T506_X527_X131_X222_[322.20_50_1A3021_1A3021_2A4020.H601_T6A8_X030_T608_T607_T437_X527_X131_X222_[322.40_60_103021_3A0021_1A3020_105022.H622_H603_T698_X533_[140_T608_T607_T506_X527_X131_X222_[322.50_80_103021_273000_1A3022_1A5022_3A2021.H602_H601_H620_T881_X53C_X73E.70_9A_203001_173021_1A3422_1A5022_182020.H606_I81D_X53C_[73E_T608_T709_T586_X527_X131_X222_[322!",
		"9_35_0500_1000_0615_00_70_1A3021_6A3A21_1A3022_1A3021_6A3420.H60G_H721_H50D_T430_XA30.60_9A_5A3020_6A4020.H605_H706!"
	};
	
	/**
	 * Lengths are in x units: wave bounds are percentages of them, and goal
	 * type 1 compares the player's x with the length minus 30.
	 */
	public static final int[] levelLengths = new int[]
	{
		1500,
		2000,
		2000,
		2000,
		2000,
		300,
		2000,
		2000,
		1000		
	};
	/**
	 * Goal kind from the level code, tested by checkGoal.
	 */
	static int goalType = 0;		
	/**
	 * Item type a type 2 goal waits for.
	 */
	static int goalTarget = 0;
	/**
	 * Enemy kind a type 3 goal compares with enemiesKilled.
	 */
	static int goalCount = 0;
	/**
	 * Game time the timer counts down to for goal types 4 and 5.
	 */
	static int goalDeadline = 0;
	/**
	 * Type of the last item picked up.
	 */
	static int lastPickup = 0;
	/**
	 * Kind of the last enemy to die, not a count.
	 */
	static int enemiesKilled = 0;
	
	/**
	 * Level length in x units from levelLengths.
	 */
	static int levelLength;
		
	/**
	 * Code of the current level; loadWave keeps reading it from nextWavePos.
	 */
	static String levelCode;
	/**
	 * Built when the class initialises, so Resources must already serve strings then; the same
	 * holds for levelEndTexts and for the stored scores loaded below.
	 */
	private static String[] levelNames = new String[]
	{
		getText(17),getText(18),getText(19),getText(20),getText(21),getText(22),getText(23),getText(24),getText(25)
	};
	
	/**
	 * Chooses whether the MODE_SCORES page shows the score table or wrapped text.
	 */
	static boolean showScores;
	
	private static String[] levelEndTexts = new String[]
	{
		getText(28),getText(29),getText(30),getText(31),getText(32),getText(33),getText(34),getText(35),getText(36)
	};
	
	/**
	 * Dialog option: 0 upper, 1 lower.
	 */
	static int selectedOption;
	
  static final int FRAME_COLON      = 57;
	
  /**
   * Maximum hit points per kind; entry 0 is the player's gold maximum.
   */
  public static final int[] maxHitPoints =
  {
    500, 300, 100, 200, 100, 1000, 300
  };
	/**
	 * Behaviour strings per pattern p: entry 2p is used normally and 2p+1 after a hit, and each
	 * digit is a pickBehaviour action. Example: pattern 2 uses "1", always chasing, and "1112"
	 * after a hit.
	 */
	public static final String[] pathPatterns = new String[]
	{
		"12","112","0122333","1233","1","1112" 
	};
	// item dropped by each enemy kind
	public static final int[] dropItems =
	{
		11, 7, 12, 14, 1, 3
	};

	/**
	 * Ten entity slots of 24 ints each; slot 0 is the player.
	 */
	final static int MAX_ENTITIES = 10;
	final static int OBJECT_SIZE = 24;

	// per object: 0 state, 1 kind, 2-3 position, 4 altitude, 5-6 start position, 7 frame to draw,
	// 8 animation frame, 9 hit points, 10-11 walk target, 13 animation start, 14 state end time,
	// 15 behaviour pattern, 16 facing, 17 sprite state, 18-19 player move start times,
	// 20 last sprite state, 21 spawn trigger, 22 chasing the player, 23 frozen
  static int[] objects = new int[MAX_ENTITIES*OBJECT_SIZE];
	
	static final int FRAME_HINT           = 0x87;
	static final int FRAME_SHIELD         = 103;
	static final int FRAME_BONUS          = 100;
  
  /**
   * Points per item type 0-16, added by checkPickups.
   */
  public static int[] pointTable =
  {
    10,
    6,6,	8,8,10,10, 7,7,
    2,3,4,6,
    4,1,
		1,3		
  };
  
  // 9 sprite states per kind: speed(0), power(1), frames(2), then per-frame rows
  public static int[][] spriteTable= new int[][]
  {
		{1, 0, 0, 0, 0, 15, 4},
		{600, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 19, 18, 17, 16, 0, 1, 2, 3},
		{1000, 0, 0, 0, 0, 0, 0, 0, 0, 15, 45, 45, 4, 44, 44},
		{600, 0, 0, 0, -3, -34, -34, 0, 12, 4, -8, 25, 24, 28, 29, 11, 12, 14, 13},
		{400, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 23, 23, 22, 4, 5, 5, 6, 0, 1, 1, 0, 0, 5, 5, 0, 0, 30, 30, 0, 0, 9, 9, 0},
		{400, 25, 0, 0, 0, 0, 0, 0, 0, 23, 21, 20, 5, 7, 8, 0, 1, 1, 0, 10, 10, 0, 40, 40, 0, 9, 9},
		{1000, 100, 0, 0, 0, 31, 30, 1, 25, 85, 30},
		{850, 30, 0, 0, 12, 48, 56, 68, 90, 0, 0, 50, 28, 12, 0, 25, 34, 37, 40, 42, 20, 11, 43, 41, 39, 38, 8, 0,
		0, 1, 1, 1, 1, 0, 0, 10, 10, 10, 10, 0, 0, 55, 55, 45, 45, 0, 0, 9, 9, 9, 9},
		{1000, 15, 0, 0, 0, 26, 10, 0, 12, 20, 6},
		{500, 0, 0, 0, 0, 4, 11},
		{600, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 15, 14, 13, 12},
		{1000, 0, 0, 0, -3, 0, 0, 4, 21, 11, 20},
		{500, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 8, 9, 9, 11, 17, 16, 16},
		{500, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 5, 7, 7, 11, 10, 18, 18, 0, 0, 1, 1, 0, 0, 15, 15, 0, 0, 35, 35, 0,
		0, 10, 10},
		{500, 25, 0, 0, 0, 0, 0, 0, 0, 4, 6, 6, 11, 19, 19, 0, 1, 1, 0, 20, 20, 0, 35, 35, 0, 10, 10},
		null,
		null,
		null,
		{500, 0, 0, 0, 0, 5, 21},
		{600, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 10, 11, 12, 25, 24, 23, 22},
		{1000, 0, 0, 0, 0, 0, 0, 5, 26, 21, 27},
		{750, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 1, 2, 3, 4, 21, 15, 14, 13, 17},
		{400, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 6, 7, 7, 21, 20, 19, 19, 0, 0, 1, 1, 0, 0, 15, 15, 0, 0, 30, 30, 0,
		0, 10, 10},
		{400, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 8, 0, 0, 21, 18, 16, 16, 0, 0, 1, 1, 0, 0, 15, 15, 0, 0, 40, 40, 0,
		0, 10, 10},
		null,
		null,
		null,
		{500, 0, 0, 0, 0, 18, 5},
		{600, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 17, 16, 15, 14, 0, 1, 2, 3},
		{1000, 0, 0, 0, 0, 0, 0, 18, 19, 5, 12},
		{1000, 0, 0, 0, 0, 20, 20, 20, 0, 0, -5, -5, -5, 18, 23, 24, 24, 24, 5, 10, 11, 11, 11},
		{500, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 21, 20, 20, 7, 8, 9, 9, 0, 0, 1, 1, 0, 0, 5, 5, 0, 0, 30, 30, 0, 0,
		10, 10},
		null,
		{500, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 18, 13, 22, 22, 5, 4, 7, 7, 0, 0, 1, 1, 0, 0, 5, 5, 0, 0, 20, 20, 0, 0,
		10, 10},
		null,
		null,
		{300, 0, 0, 0, 5, 20, 3, 12, 11, 2, 3},
		{400, 15, 0, 0, 0, 20, 3, 12, 11, 2, 3},
		{1000, 0, 0, 0, 0, 30, 0, 10, 9, 5, 13},
		{750, 0, 0, 0, 0, 0, 0, 15, 10, 5, -20, 9, 8, 7, 6, 13, 8, 7, 6},
		{500, 25, 0, 0, 0, 0, 30, 24, 30, 10, 1, 10, 5, 4, 5, 0, 1, 1, 0, 0, 0, 0, 20, 20, 0, 10, 10},
		null,
		{500, 25, 0, 0, 0, 30, 23, 10, 1, 5, 4, 0, 1, 0, 0, 0, 25, 0, 10},
		null,
		null,
		{500, 0, 0, 0, 0, 29, 6},
		{600, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 16, 21, 26, 10, 9, 8, 7},
		{1000, 0, 0, 0, 0, 0, 0, 18, 27, 3, 14},
		{1250, 0, 0, 0, 0, 0, -10, -10, 0, -3, -7, -9, -9, 18, 17, 22, 23, 24, 2, 3, 13, 12, 11},
		{500, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 29, 28, 19, 19, 6, 5, 4, 4, 0, 0, 1, 1, 0, 0, 10, 10, 0, 0, 35, 35, 0,
		0, 10, 10},
		{500, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 17, 18, 20, 20, 3, 2, 1, 1, 0, 0, 1, 1, 0, 0, 10, 10, 0, 0, 35, 35, 0,
		0, 10, 10},
		null,
		null,
		null,
		{500, 0, 0, 0, 0, 20, 0},
		{600, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 17, 21, 25, 26, 13, 14, 15, 16},
		{1000, 0, 0, 0, 0, 0, 0, 20, 30, 0, 12},
		{1250, 0, 0, 0, 0, -5, 0, 0, -10, 30, 29, 31, 12, 6, 11},
		{500, 25, 0, 0, -5, -5, -5, 0, 0, 0, 0, 22, 27, 33, 33, 5, 8, 9, 9, 0, 0, 1, 1, 0, 0, 10, 10, 0, 0, 50, 50,
		0, 0, 8, 8},
		{400, 25, 0, 0, 0, 10, 0, 0, 0, 20, 28, 32, 0, 7, 10, 0, 0, 1, 0, 15, 15, 0, 50, 50, 0, 7, 7},
		null,
		{1000, 25, 0, 0, 10, 32, 78, 78, 78, 0, 0, 0, 0, 0, 0, 22, 23, 24, 18, 19, 20, 5, 4, 3, 2, 1, 0, 0, 0, 1, 1,
		1, 1, 0, 0, 10, 10, 10, 10, 0, 0, 40, 40, 40, 40, 0, 0, 10, 10, 10, 10},
		null
  };
  
  static final int FRAME_HUD 			= 0x46;
  static final int FRAME_MINS 			= 0x86;
  
  static final int FRAME_GOLDBAR 				= 0x45;
  static final int FRAME_MAGICBAR 				= 0x43;
	
	static final int FRAME_POWER 				= 0x45;
  
  /**
   * Difficulty 0-2; wave entries whose minimum is above it are skipped.
   */
  static int difficulty = 0;

	/**
	 * Slot 0 holds the in-game sheet and slot s+1 the sheet of sprite set s; frameTable uses the
	 * same slots.
	 */
	static Image[] images = new Image[11];
	static SpriteFrame[][] frameTable = new SpriteFrame[11][];
	static final int MAX_PROJECTILES = 5;
	/**
	 * Area of each projectile slot, a 30 by 20 rectangle placed at its position.
	 */
	static SpriteFrame[] projectileAreas = new SpriteFrame[MAX_PROJECTILES];
	/**
	 * Three ints per slot: type (-1 when free), burst sprite and end time.
	 */
	static int[] projectiles = new int[MAX_PROJECTILES*3];
	/**
	 * Pairs of sheet path and frame count, indexed by sprite set digit; clearImageCache reads the
	 * paths at even indices.
	 */
	static String[] imagePaths =
	{
		"/1_hero.png", "46", "/0_mag.png", "22", "/0_woman.png", "28", "/0_bear.png", "25",
		"/0_owl.png", "14", "/0_leader.png", "30", "/0_tiger.png", "34"
	};
	/**
	 * HUD icon frame per kind.
	 */
	static int[] itemIcons =
	{
		44, 35, 32, 39, 31, 41, 38
	};
	/**
	 * Velocity values read by the type 3 missile ring in updateEffects.
	 */
	static int[] sinTable =
	{
		0, 100, 8, 99, 17, 98, 25, 96, 34, 93, 42, 90, 49, 86, 57, 81, 64, 76, 70, 70, 76, 64, 81, 57, 86,
		50, 90, 42, 93, 34, 96, 25, 98, 17, 99, 8, 100, 0, 99, -8, 98, -17, 96, -25, 93, -34, 90, -42, 86, -49, 81,
		-57, 76, -64, 70, -70, 64, -76, 57, -81, 49, -86, 42, -90, 34, -93, 25, -96, 17, -98, 8, -99, 0, -100, -8,
		-99, -17, -98, -25, -96, -34, -93, -42, -90, -49, -86, -57, -81, -64, -76, -70, -70, -76, -64, -81, -57,
		-86, -50, -90, -42, -93, -34, -96, -25, -98, -17, -99, -8, -100, 0, -99, 8, -98, 17, -96, 25, -93, 34, -90,
		42, -86, 50, -81, 57, -76, 64, -70, 70, -64, 76, -57, 81, -50, 86, -42, 90, -34, 93, -25, 96, -17, 98, -8,
		99
	};
	static int menuBaseY;
	static String[] menuItems;
	/**
	 * Loaded when the class initialises and reloaded in insertHighScore.
	 */
	static int[] highScores = Resources.loadInts(1);
	static String[] highScoreNames = Resources.loadStrings(2);
	/**
	 * Table row the new score was placed in, named by updateNameEntry.
	 */
	static int newScoreRow;
	/**
	 * Frame in sheet 0 for each particle type; drawEffect reads entries 23-28 against sheet 1 for
	 * magic sparks.
	 */
	static int[] effectFrames =
	{
		82, 105, 104, 90, 91, 94, 95, 93, 92, 96, 97, 98, 99, 100, 102, 101, 103, 80, 81, 76, 77, 78, 79,
		32, 33, 32, 33, 32, 33, 87, 88, 89, 89, 83, 84, 85, 86, 84, 89, 87, 108, 109, 110, 109, 110, 111, 112, 115,
		116, 113, 114, 117, 118, 132, 133, 129, 130, 131, 126, 127, 128, 75, 124, 125, 72, 73, 74
	};
	/**
	 * Map widths by map index (map id character minus '1'); scrollRange is the width minus 176.
	 */
	static final int[] mapWidths =
	{
		1056, 1232, 1232, 1232, 1232, 1232, 1264, 1264, 1264
	};

	private final static int lineSpacing0 = 0;
  /**
   * Line height used when centring text vertically.
   */
  static int lineSpacing = 10;

  /**
   * Characters passed to Resources.buildGlyphs with the in-game sheet's frames.
   */
  static String glyphs = " \u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044b\u044a\u044c\u044d\u044e\u044f:.-!,?1234567890";

	static Resources res = new Resources();
	static final int NUM_BURST_PARTICLES = 15;

	// per particle: 0 type, 1-3 origin, 4-6 draw position, 7 state, 8 state time, 9 data,
	// 10 base type, 12-13 velocity, 14 hits left
  static int[] particles = new int[600];
	
	/**
	 * Current wave's x range; the player, the view and random walk targets stay within it.
	 */
	static int minX;
	static int maxX;
	/**
	 * Index in levelCode where the next wave starts.
	 */
	static int nextWavePos;
	static int waveX = 20;
	/**
	 * Game time until which the gold bar blinks; magicFlashEnd does the same for magic.
	 */
	static int goldFlashEnd;
	static int magicFlashEnd;
	/**
	 * Status icon frame drawn in the HUD.
	 */
	static int hudIcon;
	/**
	 * Player position at the last checkPickups scan; -1 forces a scan.
	 */
	static int lastPlayerX;
	static int lastPlayerY;
	
	/**
	 * Percent cut from incoming damage: 50 for 15 s after item 0, else 0.
	 */
	static int damageCut;
	static int damageCutStart;

	// items
	static boolean shieldActive;
	
	/**
	 * False while the player attacks, casts or is hurt; updateInput starts no new move or attack
	 * meanwhile.
	 */
	static boolean canMove = true;
	/**
	 * Enemies spawned and not yet dead, waiting ones included; loadWave resets it to 0.
	 */
	static int remainingEnemies;
	/**
	 * Set when the current wave ended with '!'; no further wave loads.
	 */
	static boolean lastWave;
  /**
   * -1, 0 or 1 per axis while the player walks.
   */
  static int verticalMove;
  static int horizontalMove;

	/**
	 * Entity and particle indices in paint order, rebuilt every frame by updateDrawOrder.
	 */
	static int[] drawOrder;
	/**
	 * Player health, capped at maxHitPoints[0]; at 0 or below the player dies.
	 */
	static int gold;
	/**
	 * 0 to 1000; a cast costs 250.
	 */
	static int magic;
	/**
	 * Slot index (not offset) of the enemy shown in the HUD.
	 */
	static int selectedEntity;
	
  /**
   * Map width minus screen width, used to wrap the map scroll.
   */
  static int scrollRange;

	/**
	 * Carries across levels; reset at level 0.
	 */
	static int points = 0;
	/**
	 * 0 to 8.
	 */
	static int levelIndex = 0;
	static int menuCursor = 0;
	
	/**
	 * Wrapped lines of the achievement on display.
	 */
	static String[] achievementLines = null;
	/**
	 * One flag per achievement, matching texts 43-61.
	 */
	static boolean achievementShown[] = new boolean[19];
	static boolean achievementUnlocked[] = new boolean[19];	

	static boolean achievementVisible;
	static int achievementStart;
	/**
	 * Achievements not yet shown; checks stop at 0.
	 */
	static int pendingAchievements;
	static int nextAchievementCheck;
	/**
	 * Next game time the kind 4 walk duration changes.
	 */
	static int nextWalkSpeedTime;
	
	static boolean goalReached;
	/**
	 * Game time when the complete screen appears after the goal is met.
	 */
	static int goalCompleteTime;
	static boolean achievementsOn = false;
	static boolean timerVisible;
	/**
	 * Player state when last hit, resumed after the hurt state.
	 */
	static int stateBeforeHit;
	/**
	 * Select held since fireHeldSince; over 1 s this becomes state 8.
	 */
	static boolean fireHeld;
	static int fireHeldSince;
	
	/**
	 * End of the wave hint, or -1 for none.
	 */
	static int hintDeadline;
	/**
	 * Enemy freeze from item 13, started at bonusStart, lasting 10 s.
	 */
	static boolean bonusActive;
	static int bonusStart;
	/**
	 * Next once-per-second check in updateFrame.
	 */
	static int nextCheckTime;

	/**
	 * Dialog title and the texts of its two options.
	 */
	private static String titleText;
	private static String subtitleText;
	private static String footerText;

	/**
	 * Offsets for the 64 rows of the text page streak, used as a ring from waveIndex.
	 */
	static byte[] waveHeights = new byte[64];
	static int waveY = 0;
	static int waveIndex = 0;
	static int nextWaveTime;
	/**
	 * Attack states found reachable by chooseAttacks for one enemy.
	 */
	static int[] candidates = new int[4];
	static int candidateCount;

	/**
	 * Letters offered in the name entry grid.
	 */
	static String nameChars = "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f.";
	static final int nameCharCount = nameChars.length();
	/**
	 * Name being typed, at most 12 characters.
	 */
	static String playerName = "";
	static int nameCursor = 0;
	/**
	 * Panel decorations as frame, x, y triples: count inside the panel, then four edge pieces.
	 */
	static int[] dialogSprites;
	/**
	 * Makes the next drawPanel choose new decorations and rebuild its cached image.
	 */
	static boolean dirtyFlag;
		
	  /**
	   * MODE_GAME during play, MODE_MENU otherwise.
	   */
	  static byte screenMode;

  /**
   * Current screen or play state; see the MODE constants.
   */
  static byte gameMode;
  /**
  * who to return to if have to confirm something
  */
  static byte returnMode = 0;
  /**
   * Mode to go to after a text page, pause or dialog option 0.
   */
  static byte nextMode = 0;

  
  /**
   * Cached body of the last panel shorter than the screen.
   */
  static Image dialogImage = null;
}
