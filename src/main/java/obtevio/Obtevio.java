package obtevio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the phone starts: it creates the game canvas once and shows it.
 */
final public class Obtevio extends MIDlet
{
	private static Obtevio instance;
	private GameCanvas canvas;

	public Obtevio()
	{
		instance = this;
	}

	static final Obtevio getInstance()
	{
		return instance;
	}

	protected final void startApp()
	{
		// startThread restarts the game clock, so it runs on the first start only.
		if (canvas==null)
		{
			canvas = new GameCanvas();
			canvas.init();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startThread();
			return;
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		GameCanvas.running = false;
	}
}
