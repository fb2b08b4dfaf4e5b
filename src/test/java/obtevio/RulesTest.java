package obtevio;

import static obtevio.GameCanvas.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called directly while the game loop stands still.
 */
public class RulesTest
{
	@BeforeClass
	public static void stopLoop() throws InterruptedException
	{
		Game.start();
		Thread loop = thread;
		running = false;
		if (loop!=null) loop.join(5000);
	}

	@Before
	public void clearLevel()
	{
		for (int i = 0;i < 240;i += OBJECT_SIZE) objects[i] = -1;
		for (int i = 0;i < 600;i += 15) particles[i+7] = -1;
		levelLength = 1000;
		difficulty = 0;
	}

	@Test
	public void levelCodeNumbers()
	{
		assertEquals(0,hexDigit('0'));
		assertEquals(9,hexDigit('9'));
		assertEquals(10,hexDigit('A'));
		assertEquals(16,hexDigit('G'));
		assertEquals(1234,readNumber4("_1234",1));
		// letters weigh by ten as well
		assertEquals(110,readNumber4("00B0",0));
	}

	@Test
	public void everyLevelStartsAndReadsAllItsWaves()
	{
		for (levelIndex = 0;levelIndex < levelCodes.length;levelIndex++)
		{
			Game.canvas.startLevel();
			assertEquals(mapWidths[levelIndex],tileMap.tiles[0].length*tileMap.tileFrames[0].width);
			assertEquals(184,tileMap.tiles.length*tileMap.tileFrames[0].height);
			while (!lastWave) loadWave(levelCode,nextWavePos);
			assertEquals(levelCode.length(),nextWavePos);
		}
	}

	@Test
	public void waveEnemiesWaitForDelaysTriggersAndDifficulty()
	{
		// kind, x and y in tenths, delay or trigger, pattern, lowest difficulty
		String code = "10_60_150020_2A5100_309521.!";
		loadWave(code,0);
		assertEquals(100,minX);
		assertEquals(600,maxX);
		assertEquals(2,remainingEnemies);
		assertEquals(code.length(),nextWavePos);
		assertTrue(lastWave);
		assertArrayEquals(new int[]{-2,1,350,128},java.util.Arrays.copyOfRange(objects,24,28));
		assertEquals(2,objects[24+15]);
		assertArrayEquals(new int[]{-2,2,600,156},java.util.Arrays.copyOfRange(objects,48,52));
		assertEquals(1,objects[48+21]);
		// the third needs difficulty 1
		assertEquals(-1,objects[72]);

		// A delay of 0 starts once the clock moves; the trigger waits for one enemy left.
		Game.canvas.startWaitingObjects();
		assertEquals(-2,objects[24]);
		game++;
		Game.canvas.startWaitingObjects();
		assertEquals(0,objects[24]);
		assertEquals(-2,objects[48]);
		remainingEnemies = 1;
		Game.canvas.startWaitingObjects();
		assertEquals(0,objects[48]);

		difficulty = 1;
		loadWave(code,0);
		assertEquals(3,remainingEnemies);
		assertArrayEquals(new int[]{-2,3,100,178},java.util.Arrays.copyOfRange(objects,72,76));
		assertEquals(game+5000,objects[72+14]);
	}

	@Test
	public void waveItemsWithContents()
	{
		// a crate releasing kind 2, gold, and a falling item 5 s ahead; '.' ends a wave
		loadWave("00_10_.H53L_151_X305.",0);
		assertFalse(lastWave);
		assertEquals(game+3000,hintDeadline);
		assertArrayEquals(new int[]{17,50,144},new int[]{particles[0],particles[4],particles[5]});
		assertEquals(21,particles[9]);
		assertEquals(9,particles[7]);
		assertEquals(3,particles[14]);
		assertArrayEquals(new int[]{1,50,133,0},new int[]{particles[15],particles[19],particles[20],particles[22]});
		assertArrayEquals(new int[]{0,33,game+5000},java.util.Arrays.copyOfRange(projectiles,0,3));
		assertTrue(projectileAreas[0].contains(30,128));
	}

	// strikes a crate until its hits run out; between hits it becomes hittable again
	static int breakCrate(int type, int contents, int hits)
	{
		objects[0] = objects[17] = 4;
		objects[1] = 0;
		objects[2] = 100;
		objects[3] = 150;
		objects[8] = 1;
		objects[16] = 1;
		int crate = addEffect(type,120,150,0,contents,9);
		for (int i = 1;i < hits;i++)
		{
			strike(0);
			assertEquals(hits-i,particles[crate+14]);
			assertEquals(4,particles[crate+7]);
			particles[crate+7] = 9;
		}
		strike(0);
		return crate;
	}

	@Test
	public void onlyAChasingWalkerTurnsToAttack()
	{
		int enemy = OBJECT_SIZE;
		objects[0] = 0;
		objects[1] = 0;
		objects[2] = 100;
		objects[3] = 150;
		spawnObject(1,80,150,0,0,0);
		setObjectState(enemy,0);
		// pattern entry 4 is "1": chase the player
		pickBehaviour(enemy,4);
		chooseAttacks();
		assertTrue(objects[enemy]>=4);

		// hurt or dying while chasing, it takes no attack
		pickBehaviour(enemy,4);
		startHurt(enemy);
		chooseAttacks();
		assertEquals(2,objects[enemy]);
		setObjectState(enemy,3);
		chooseAttacks();
		assertEquals(3,objects[enemy]);

		// nor does a waiting enemy in a slot that a chaser left
		pickBehaviour(enemy,4);
		loadWave("00_10_.!",0);
		spawnObject(1,80,150,5000,0,0);
		chooseAttacks();
		assertEquals(-2,objects[enemy]);
	}

	@Test
	public void cratesTakeHitsThenGiveTheirContents()
	{
		int crate = breakCrate(17,3,3);
		assertEquals(3,particles[crate]);
		assertEquals(0,particles[crate+7]);

		clearLevel();
		crate = breakCrate(18,19,2);
		assertEquals(-1,particles[crate+7]);

		clearLevel();
		crate = breakCrate(17,21,3);
		assertEquals(-1,particles[crate+7]);
		// a three-hit crate took the two-hit look after its first hit
		assertEquals(18,particles[crate]);
		assertArrayEquals(new int[]{-2,2,120,150},java.util.Arrays.copyOfRange(objects,24,28));
	}

	static int width(char c)
	{
		return frameTable[0][Resources.glyphFrame(c)].width;
	}

	@Test
	public void textWidthAndGlyphs()
	{
		assertEquals(0,Resources.textWidth(""));
		assertEquals(width('\u0416')+1+width('\u0410'),Resources.textWidth("\u0436\u0410"));
		assertEquals(Resources.glyphFrame('\u0416'),Resources.glyphFrame('\u0436'));
		assertEquals(-1,Resources.glyphFrame('|'));
		for (int i = 0;i < glyphs.length();i++)
		{
			int frame = Resources.glyphFrame(glyphs.charAt(i));
			// frames that GameCanvas draws as icons, HUD, panels and effects
			assertFalse(frame>=67||frame==57||frame==44||frame==41||frame==39||frame==38||frame==35||(frame>=31&&frame<=33));
		}
		// the font's row runs left to right in the glyph string's order
		assertTrue(frameTable[0][Resources.glyphFrame('\u0411')].x>frameTable[0][Resources.glyphFrame('\u0410')].x);
	}

	@Test
	public void wrapTextBreaksAtSpacesAndMarks()
	{
		String a = "\u0410\u0410";
		String b = "\u0411\u0411";
		int width = Resources.textWidth(a+" "+b);
		assertArrayEquals(new String[]{a+" "+b,a},Resources.wrapText(a+" "+b+" "+a,width));
		assertArrayEquals(new String[]{a,b,a},Resources.wrapText(a+" "+b+" "+a,width-1));
		assertArrayEquals(new String[]{a,b+" "+a},Resources.wrapText(a+"|"+b+" "+a,176));
	}

	@Test
	public void highScoreInsertShiftsTheFullTable()
	{
		int[] scores = {1000,900,800,700,600,500,400,300,200,100};
		String[] names = {"0","1","2","3","4","5","6","7","8","9"};
		Resources.saveInts(scores,1);
		Resources.saveStrings(names,2);
		points = 650;
		Game.canvas.insertHighScore();
		assertEquals(MODE_ENTERNAME,gameMode);
		assertEquals(4,newScoreRow);
		assertArrayEquals(new int[]{1000,900,800,700,650,600,500,400,300,200},highScores);
		assertArrayEquals(new String[]{"0","1","2","3","4","4","5","6","7","8"},highScoreNames);

		// a tie with the last row does not enter
		points = 100;
		Game.canvas.insertHighScore();
		assertEquals(MODE_SCORES,gameMode);
		assertArrayEquals(scores,highScores);
	}

	static void nameKey(int keyCode)
	{
		Game.canvas.keyPressed(keyCode);
	}

	@Test
	public void nameEntryCursorAndCap()
	{
		gameMode = MODE_ENTERNAME;
		playerName = "";
		nameCursor = 0;
		nameKey(Game.LEFT);
		assertEquals(0,nameCursor);
		nameKey(Game.DOWN);
		assertEquals(8,nameCursor);
		nameKey(Game.UP);
		assertEquals(0,nameCursor);
		// from the last row Down goes to done, and Right stops there
		nameCursor = 25;
		nameKey(Game.DOWN);
		assertEquals(nameCharCount+1,nameCursor);
		nameKey(Game.RIGHT);
		assertEquals(nameCharCount+1,nameCursor);
		nameKey(Game.UP);
		assertEquals(28,nameCursor);
		nameCursor = nameCharCount;
		nameKey(Game.UP);
		assertEquals(27,nameCursor);

		for (int i = 0;i < 13;i++) nameKey(Game.FIRE);
		assertEquals(12,playerName.length());
		nameCursor = nameCharCount;
		for (int i = 0;i < 13;i++) nameKey(Game.FIRE);
		assertEquals("",playerName);
	}
}
