package obtevio;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator's headless runner and sends it key codes through
 * the emulator's event queue, as its keypad does.
 */
final class Game
{
	static GameCanvas canvas;
	static DisplayAccess display;
	static int LEFT, RIGHT, UP, DOWN, FIRE;

	static GameCanvas start()
	{
		if (canvas==null)
		{
			Headless.main(new String[]{"--rms","memory","--appclassloader","system","obtevio.Obtevio"});
			waitUntil(() -> Obtevio.getInstance()!=null&&Display.getDisplay(Obtevio.getInstance()).getCurrent()!=null);
			canvas = (GameCanvas)Display.getDisplay(Obtevio.getInstance()).getCurrent();
			display = MIDletBridge.getMIDletAccess().getDisplayAccess();
			LEFT = canvas.getKeyCode(Canvas.LEFT);
			RIGHT = canvas.getKeyCode(Canvas.RIGHT);
			UP = canvas.getKeyCode(Canvas.UP);
			DOWN = canvas.getKeyCode(Canvas.DOWN);
			FIRE = canvas.getKeyCode(Canvas.FIRE);
			waitUntil(() -> GameCanvas.gameMode==GameCanvas.MODE_TITLE);
		}
		return canvas;
	}

	static void waitUntil(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis()+5000;
		while (!condition.getAsBoolean())
		{
			Assert.assertTrue("timed out",System.currentTimeMillis()<end);
			try
			{
				Thread.sleep(1);
			} catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	// Runs on the event thread between two frames, holding the canvas as update and paint do.
	static void sync(Runnable action)
	{
		Throwable[] failure = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(Obtevio.getInstance()).callSerially(() ->
		{
			synchronized (canvas)
			{
				try
				{
					action.run();
				} catch (Throwable t)
				{
					failure[0] = t;
				}
			}
			done.countDown();
		});
		try
		{
			Assert.assertTrue("timed out",done.await(5,TimeUnit.SECONDS));
		} catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
		if (failure[0] instanceof Error) throw (Error)failure[0];
		if (failure[0]!=null) throw new AssertionError(failure[0]);
	}

	// a private field of GameCanvas
	static Object field(String name)
	{
		try
		{
			java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	// the lines of the text page on screen
	static String[] page()
	{
		return (String[])field("helpLines");
	}

	// a text's first line, which its page shows as the title
	static String title(int textId)
	{
		return Resources.wrapText(GameCanvas.getText(textId),164)[0];
	}

	static void press(int keyCode)
	{
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		sync(() -> {});
	}

	// held over some frames of play, since the game reads a press on its next frame
	static void hold(int keyCode, int ms) throws InterruptedException
	{
		display.keyPressed(keyCode);
		Thread.sleep(ms);
		display.keyReleased(keyCode);
		sync(() -> {});
	}

	// The game clock runs ms ahead, as if that much time had passed.
	static void advance(int ms)
	{
		int target = GameCanvas.game+ms;
		GameCanvas.startTime -= ms;
		waitUntil(() -> GameCanvas.game>=target);
	}

	// menus take a key once every 500 ms
	static void menuKey(int keyCode)
	{
		advance(500);
		press(keyCode);
	}

	// text pages close only after 2 s
	static void closePage()
	{
		advance(2100);
		press(FIRE);
	}

	// the title menu's cursor to an entry
	static void walkTo(int textId)
	{
		Assert.assertEquals(GameCanvas.MODE_TITLE,GameCanvas.gameMode);
		int target = java.util.Arrays.asList(GameCanvas.menuItems).indexOf(GameCanvas.getText(textId));
		Assert.assertNotEquals("no such menu entry",-1,target);
		while (GameCanvas.menuCursor<target) menuKey(RIGHT);
		while (GameCanvas.menuCursor>target) menuKey(LEFT);
	}

	static void choose(int textId)
	{
		walkTo(textId);
		menuKey(FIRE);
	}

	// from an intro page: the loading page, then play
	static void play()
	{
		closePage();
		waitUntil(() -> GameCanvas.screenMode==GameCanvas.MODE_GAME);
	}

	// from play, once the goal is met: the after-level page
	static void completeLevel()
	{
		advance(1100);
		waitUntil(() -> GameCanvas.goalReached);
		advance(1600);
		waitUntil(() -> GameCanvas.gameMode==GameCanvas.MODE_COMPLETE);
		press(FIRE);
	}

	static void quitToMenu()
	{
		press('7');
		press(DOWN);
		press(FIRE);
	}
}
