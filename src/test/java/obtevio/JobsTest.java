/*
 * Drives the real MIDlet through the Game helpers, pressing keys through the emulator and moving
 * the game clock forward, then checks GameCanvas's static fields. The methods run in name order,
 * and each one starts from the screen, level and record store that the one before left. The record
 * store lives in memory for the whole run, so levels and scores saved by earlier jobs are read
 * back by later ones. Renaming a method can reorder the chain and break the jobs that follow it.
 */
package obtevio;

import static obtevio.Game.*;
import static obtevio.GameCanvas.getText;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job, in the order a player meets them: each starts where the one before left the
 * game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
	@BeforeClass
	public static void startMidlet()
	{
		// The MIDlet starts only once for every test class, and control returns on the title menu.
		start();
	}

	/**
	 * Turns text ids into the strings the menus hold, so whole menus can be compared by id.
	 */
	static String[] texts(int... ids)
	{
		String[] result = new String[ids.length];
		for (int i = 0;i < ids.length;i++) result[i] = getText(ids[i]);
		return result;
	}

	@Test
	public void j01TitleShowsMenu()
	{
		assertEquals(GameCanvas.MODE_MENU,GameCanvas.screenMode);
		// Before any level is saved the title menu has six entries; j07 expects text 10 added in
		// front.
		assertArrayEquals(texts(0,2,63,3,37,4),GameCanvas.menuItems);
		assertEquals(0,GameCanvas.menuCursor);
	}

	@Test
	public void j02LeftAndRightWalkTheMenu()
	{
		menuKey(RIGHT);
		menuKey(RIGHT);
		assertEquals(2,GameCanvas.menuCursor);
		menuKey(LEFT);
		// A third Left from entry 0 checks that the cursor stops at the first entry.
		menuKey(LEFT);
		menuKey(LEFT);
		assertEquals(0,GameCanvas.menuCursor);
	}

	@Test
	public void j03NewGameStartsLevelOne()
	{
		choose(0);
		assertArrayEquals(texts(40,41,42),GameCanvas.menuItems);
		// Text 41 is the second of the three difficulties, so the difficulty read back is 1.
		choose(41);
		assertEquals(1,GameCanvas.difficulty);
		assertEquals(GameCanvas.MODE_SCORES,GameCanvas.gameMode);
		assertEquals(title(17),page()[0]);
		play();
		assertEquals(0,GameCanvas.levelIndex);
		assertEquals(66,GameCanvas.tileMap.tiles[0].length);
		assertEquals(20,GameCanvas.objects[2]);
		assertEquals(156,GameCanvas.objects[3]);
	}

	@Test
	public void j04PlayMovesStrikesAndPicksUp() throws Exception
	{
		int[] objects = GameCanvas.objects;
		// Each slot takes OBJECT_SIZE values and slot 0 is the player, so this is the first
		// enemy's base index.
		int enemy = GameCanvas.OBJECT_SIZE;
		int[] crate = new int[1];
		hold(RIGHT,300);
		int x = objects[2];
		assertTrue(x>20);
		sync(() ->
		{
			// Enemies stand still, as the freeze item leaves them, and one stands in reach.
			for (int i = enemy;i < objects.length;i += enemy) objects[i+23] = 1;
			GameCanvas.setObjectState(enemy,0);
			// Values 2 and 5, and 3 and 6, are set in pairs so the enemy stands exactly in front
			// of the player.
			objects[enemy+2] = objects[enemy+5] = x+20;
			objects[enemy+3] = objects[enemy+6] = objects[3];
		});
		int power = objects[enemy+9];
		hold(FIRE,500);
		assertTrue(objects[enemy+9]<power);

		sync(() ->
		{
			GameCanvas.gold = 100;
			GameCanvas.addEffect(1,x+8,156,0,0,0);
			// A slot set to -1 counts as empty, the same mark clearLevel in RulesTest uses.
			objects[enemy] = -1;
			// a two-hit crate holding gold
			crate[0] = GameCanvas.addEffect(18,x+20,156,0,3,9);
		});
		hold(RIGHT,100);
		assertEquals(100+125,GameCanvas.gold);
		hold(FIRE,500);
		assertEquals(1,GameCanvas.particles[crate[0]+14]);
		// The crate must become hittable again between hits, so the clock moves 1100 ms before the
		// second strike.
		advance(1100);
		hold(FIRE,500);
		// Once broken, the crate's entry takes kind 3, the contents given to addEffect.
		assertEquals(3,GameCanvas.particles[crate[0]]);
		assertEquals(0,GameCanvas.particles[crate[0]+7]);
	}

	static void assertGoal(boolean reached)
	{
		// Clearing the flag first means each check proves that checkGoal set it again itself.
		GameCanvas.goalReached = false;
		GameCanvas.checkGoal();
		assertEquals(reached,GameCanvas.goalReached);
	}

	@Test
	public void j05EachGoalTypeEndsTheLevel()
	{
		sync(() ->
		{
			int game = GameCanvas.game;
			GameCanvas.goalType = 0;
			GameCanvas.lastWave = true;
			GameCanvas.remainingEnemies = 1;
			assertGoal(false);
			GameCanvas.remainingEnemies = 0;
			assertGoal(true);
			assertEquals(game+1500,GameCanvas.goalCompleteTime);

			GameCanvas.goalType = 1;
			assertGoal(false);
			GameCanvas.objects[2] = GameCanvas.levelLength-29;
			assertGoal(true);

			GameCanvas.goalType = 2;
			GameCanvas.goalTarget = 8;
			assertGoal(false);
			GameCanvas.lastPickup = 8;
			assertGoal(true);

			GameCanvas.goalType = 3;
			GameCanvas.goalCount = 5;
			assertGoal(false);
			GameCanvas.enemiesKilled = 5;
			assertGoal(true);

			GameCanvas.goalType = 4;
			GameCanvas.goalDeadline = game;
			assertGoal(false);
			// The deadline counts as passed only once game is past it, so a deadline equal to game
			// is not yet met.
			GameCanvas.goalDeadline = game-1;
			assertGoal(true);

			GameCanvas.goalType = 5;
			GameCanvas.goalDeadline = game;
			assertGoal(true);
			assertEquals(GameCanvas.MODE_GAME,GameCanvas.gameMode);
			GameCanvas.goalDeadline = game-1;
			GameCanvas.remainingEnemies = 1;
			assertGoal(false);
			assertEquals(GameCanvas.MODE_FAILED,GameCanvas.gameMode);

			// back to level 1 as it was: reach the end of the map
			GameCanvas.gameMode = GameCanvas.MODE_GAME;
			GameCanvas.goalType = 1;
			GameCanvas.goalReached = false;
			GameCanvas.objects[2] = GameCanvas.objects[5] = 100;
		});
	}

	@Test
	public void j06LevelCompleteLeadsToTheNextLevel()
	{
		sync(() ->
		{
			GameCanvas.objects[2] = GameCanvas.objects[5] = 1480;
		});
		completeLevel();
		assertEquals(title(28),page()[0]);
		closePage();
		waitUntil(() -> page()[0].equals(title(18)));
		assertEquals(1,GameCanvas.levelIndex);
		Resources.savedLevel = 0;
		Resources.loadInts(1);
		// savedLevel is zeroed, so reading 1 back shows that the finished level was written to
		// record 1.
		assertEquals(1,Resources.savedLevel);
		play();
		assertEquals(1232,GameCanvas.tileMap.tiles[0].length*16);
	}

	@Test
	public void j07FailureWhenGoldRunsOut()
	{
		int enemy = GameCanvas.OBJECT_SIZE;
		sync(() ->
		{
			GameCanvas.gold = 1;
			// With one gold left and the enemy in state 4, the test expects this strike to fail
			// the level.
			GameCanvas.setObjectState(enemy,4);
			GameCanvas.strike(enemy);
		});
		waitUntil(() -> GameCanvas.gameMode==GameCanvas.MODE_FAILED);
		press(FIRE);
		assertEquals(GameCanvas.MODE_TITLE,GameCanvas.gameMode);
		assertArrayEquals(texts(10,0,2,63,3,37,4),GameCanvas.menuItems);
	}

	@Test
	public void j08ContinueResumesTheSavedLevelAndDifficulty()
	{
		// as after a restart: only the record store knows the level and difficulty
		GameCanvas.difficulty = 0;
		// Both copies of the difficulty are zeroed, so only record 1 can bring back 1.
		Resources.difficulty = 0;
		Resources.savedLevel = 0;
		Resources.loadInts(1);
		choose(10);
		play();
		assertEquals(1,GameCanvas.levelIndex);
		assertEquals(1,GameCanvas.difficulty);
	}

	@Test
	public void j09PauseAndResume() throws Exception
	{
		press('9');
		assertEquals(GameCanvas.MODE_PAUSED,GameCanvas.gameMode);
		int game = GameCanvas.game;
		Thread.sleep(100);
		assertEquals(game,GameCanvas.game);
		press(FIRE);
		assertEquals(GameCanvas.MODE_GAME,GameCanvas.gameMode);

		// a strike paused halfway ends as usual once play resumes, and the player walks again
		display.keyPressed(FIRE);
		// Pausing while canMove is false stops the strike partway through; the test expects state
		// 4 or 5 after play resumes.
		waitUntil(() -> !GameCanvas.canMove);
		press('9');
		display.keyReleased(FIRE);
		press(FIRE);
		int state = GameCanvas.objects[0];
		assertTrue(state==4||state==5);
		advance(500);
		int x = GameCanvas.objects[2];
		hold(RIGHT,100);
		assertTrue(GameCanvas.objects[2]>x);
	}

	@Test
	public void j10InGameMenuBackToGameAndQuit()
	{
		press('7');
		assertEquals(GameCanvas.MODE_DIALOG,GameCanvas.gameMode);
		press(FIRE);
		assertEquals(GameCanvas.MODE_GAME,GameCanvas.gameMode);
		quitToMenu();
		assertEquals(GameCanvas.MODE_MENU,GameCanvas.screenMode);
		assertEquals(GameCanvas.MODE_TITLE,GameCanvas.gameMode);
	}

	@Test
	public void j11HelpAndAboutPages()
	{
		choose(2);
		String[] lines = page();
		assertEquals(getText(2),lines[0]);
		// The page is longer than the screen, so Down, Down, Up leaves it scrolled by exactly one
		// line.
		assertTrue(lines.length>GameCanvas.HELP_LINES);
		for (int i = 0;i < lines.length;i++) assertTrue(Resources.textWidth(lines[i])<=164);
		menuKey(DOWN);
		menuKey(DOWN);
		menuKey(UP);
		assertEquals(1,field("helpOffset"));
		closePage();
		assertEquals(GameCanvas.MODE_TITLE,GameCanvas.gameMode);
		choose(3);
		assertEquals(title(3),page()[0]);
		closePage();
		assertEquals(GameCanvas.MODE_TITLE,GameCanvas.gameMode);
	}

	@Test
	public void j12HintsShowDuringPlay()
	{
		choose(63);
		assertTrue(GameCanvas.achievementsOn);
		assertEquals(getText(62),GameCanvas.menuItems[GameCanvas.menuCursor]);
		choose(0);
		choose(40);
		play();
		advance(1100);
		waitUntil(() -> GameCanvas.achievementVisible);
		assertArrayEquals(Resources.wrapText(getText(43),170),GameCanvas.achievementLines);
	}

	@Test
	public void j13LastLevelTakesANameIntoTheTable()
	{
		// Continue now starts the level saved as 8, which these jobs treat as the last one.
		Resources.savedLevel = 8;
		quitToMenu();
		choose(10);
		play();
		sync(() ->
		{
			GameCanvas.points = 500;
			GameCanvas.enemiesKilled = 5;
		});
		completeLevel();
		closePage();
		waitUntil(() -> GameCanvas.gameMode==GameCanvas.MODE_ENTERNAME);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		assertEquals("\u0410\u0411",GameCanvas.playerName);
		// Down adds 8 to the cursor, so from 1 it goes to 9, 17 and 25, and then to done; Left
		// moves to nameCharCount, and pressing Fire there removes the second letter.
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(LEFT);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		assertEquals(GameCanvas.MODE_SCORES,GameCanvas.gameMode);
		assertEquals("\u0410",Resources.loadStrings(2)[0]);
		assertEquals(500,Resources.loadInts(1)[0]);
		closePage();
		assertEquals(GameCanvas.MODE_TITLE,GameCanvas.gameMode);
	}

	@Test
	public void j14ExitEndsTheMidlet()
	{
		walkTo(4);
		advance(500);
		// no sync: the MIDlet's display ends with it
		display.keyPressed(FIRE);
		waitUntil(() -> org.microemu.MIDletBridge.getMIDletContext(Obtevio.getInstance())==null);
		assertFalse(GameCanvas.running);
	}
}
