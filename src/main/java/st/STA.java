package st;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.LogoCanvas;

/**
 * The MIDlet: the logo first, then the game screen.
 */
public class STA extends MIDlet
{
	private boolean started;

	protected void startApp()
	{
		// startApp runs again after pauseApp; the logo is shown only once.
		if (!this.started)
		{
			this.started = true;
			new LogoCanvas(this);
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	/** Called on the logo thread when the logo animation ends. */
	public void onLogoFinished()
	{
		GameScreen screen = new GameScreen(this);
		Display.getDisplay(this).setCurrent(screen);
		screen.start();
	}

	public void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
