import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, in this class loader, and drives it
 * through the canvas's own key methods and frames.
 */
abstract class GameRun
{
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	GameCanvas game;

	void start(String... hostArgs) throws InterruptedException
	{
		GameFlow.game = null;
		String[] args = new String[hostArgs.length + 5];
		args[0] = "--usesystemclassloader";
		args[1] = "--resizableDevice";
		args[2] = "240";
		args[3] = "320";
		System.arraycopy(hostArgs, 0, args, 4, hostArgs.length);
		args[args.length - 1] = "GameMIDlet";
		Headless.main(args);
		long deadline = System.currentTimeMillis() + 60000;
		while (GameFlow.game == null) {
			assertTrue("the MIDlet did not start", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
		game = GameFlow.game;
	}

	/** Starts the game, answers the sound question with NO and waits for the title. */
	void startToTitle(String... hostArgs) throws InterruptedException
	{
		start(hostArgs);
		press(DOWN);
		press(FIRE);
		until(() -> game.topState == 0 && game.menuState == 1, 200);
	}

	@After
	public void stop()
	{
		if (game != null) game.gameMode = 6;
	}

	void press(int key)
	{
		game.keyPressed(key);
		game.frame();
		game.keyReleased(key);
	}

	void hold(int key, int frames)
	{
		game.keyPressed(key);
		step(frames);
		game.keyReleased(key);
	}

	void step(int frames)
	{
		for (int i = 0; i < frames; i++) game.frame();
	}

	/** Steps frames until the state holds, failing after maxFrames. */
	void until(BooleanSupplier state, int maxFrames)
	{
		for (int i = 0; !state.getAsBoolean(); i++) {
			assertTrue("state not reached in " + maxFrames + " frames", i < maxFrames);
			game.frame();
		}
	}
}
