/*
 * Entry point: startApp creates the StageScreen canvas once, starts its animation thread and shows
 * it, and pauseApp stops that thread and rewinds music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	static final int	INITIAL_SCREEN		= 1;
	
	public Display  display = null;

	private StageScreen canvas = null;

	protected void destroyApp(boolean unconditional) {
		quit();
	}

	public void quit()
	{
		notifyDestroyed();
	}

	protected void pauseApp()
	{
		canvas.stopThread();
		
		canvas.rewindMusic();
	}

	protected void startApp()
	{
		display = Display.getDisplay(this);
		
		try
		{
			// The canvas is kept across pause and resume, so its state survives.
			if (canvas == null)	{ canvas = new StageScreen(this); 	}
			canvas.startThread();
			display.setCurrent(canvas);
			
		}catch(Exception e){}
	}
}
