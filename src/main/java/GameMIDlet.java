import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the canvas, shows it full screen and runs its frame loop at about 20
 * frames a second until the game asks to quit.
 */
public class GameMIDlet extends MIDlet implements Runnable
{
	private GameCanvas canvas;

	protected void startApp()
	{
		// The emulator calls startApp again when its window is restored.
		if (canvas != null) return;
		canvas = new GameCanvas();
		GameFlow.game = canvas;
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	// The emulator pauses the MIDlet when its window is minimised: the game hides as it does when a
	// call comes in.
	protected void pauseApp()
	{
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional)
	{
		// The loop sees gameMode 6 at its next frame and stops.
		canvas.gameMode = 6;
	}

	public void run()
	{
		while (canvas.gameMode != 6) {
			long start = System.currentTimeMillis();
			canvas.frame();
			// 50 ms a frame, about 20 a second; a slow frame still sleeps 1 ms.
			long wait = 50 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException ex) {}
		}
		GameFlow.stopSounds();
		// Only the player's own quit from the title ends the MIDlet here; destroyApp needs no notice.
		if (canvas.quitRequested != 0) notifyDestroyed();
	}
}
