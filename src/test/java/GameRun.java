import static org.junit.Assert.assertTrue;

import java.io.File;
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

	static {
		// The emulator keeps record stores in files (host argument --rms file) under user.home.
		System.setProperty("user.home", new File("target/home-" + System.nanoTime()).getAbsolutePath());
	}

	void start(String... hostArgs) throws InterruptedException
	{
		// Cleared so the wait below sees this start's canvas, not the last test's.
		GameFlow.game = null;
		// Four fixed arguments, the host arguments, then the MIDlet class.
		String[] args = new String[hostArgs.length + 5];
		args[0] = "--usesystemclassloader";
		args[1] = "--resizableDevice";
		args[2] = "240";
		args[3] = "320";
		System.arraycopy(hostArgs, 0, args, 4, hostArgs.length);
		args[args.length - 1] = "GameMIDlet";
		Headless.main(args);
		long deadline = System.currentTimeMillis() + 60000;
		// The MIDlet starts on another thread; its startApp sets GameFlow.game.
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
		// DOWN moves the cursor to NO.
		press(DOWN);
		press(FIRE);
		until(() -> game.topState == 0 && game.menuState == 1, 200);
	}

	/** Ends the MIDlet's frame loop and waits until it has ended. */
	@After
	public void stop() throws InterruptedException
	{
		// gameMode 6 ends the run loop.
		if (game != null) game.gameMode = 6;
		awaitLoopEnd();
	}

	void awaitLoopEnd() throws InterruptedException
	{
		// The loop's thread is found by its stack; each join waits at most 60 s.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			for (StackTraceElement call : thread.getStackTrace())
				if (call.getClassName().equals("GameMIDlet") && call.getMethodName().equals("run"))
					thread.join(60000);
	}

	/** FIRE on the title's option, then frames until the select screen takes a pick. */
	void toSelect()
	{
		press(FIRE);
		until(() -> game.menuState == 4 && game.menuStep == 1, 100);
	}

	/** From the select screen into the fight, skipping the roulette and the countdown with FIRE. */
	void toFight()
	{
		for (int i = 0; game.gameMode != 1; i++) {
			assertTrue("no fight", i < 1000);
			// Steps 3 and 4 wait for FIRE; other steps only need frames.
			if (game.menuState == 4 && (game.menuStep == 3 || game.menuStep == 4)) press(FIRE);
			else game.frame();
		}
	}

	/** Fights one round: walks at the opponent punching until the KO, or stands still and loses. */
	void fight(boolean win)
	{
		toFight();
		until(() -> game.battleStep == 1, 100);
		if (win) game.keyPressed(RIGHT);
		for (int i = 0; game.battleStep == 1; i++) {
			assertTrue("no KO", i < 5000);
			// FIRE every frame starts a new punch as soon as the last one ends.
			if (win) press(FIRE);
			else game.frame();
		}
		game.keyReleased(RIGHT);
		until(() -> game.gameMode == 0, 100);
		assertTrue(win == game.player1.health > 0);
	}

	void press(int key)
	{
		// The key is down for exactly one frame, so it counts as both pressed and held.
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
			assertTrue("state not reached in " + maxFrames + " frames " + game.topState + " " + game.gameMode + " " + game.menuState + " " + game.loadStep, i < maxFrames);
			game.frame();
		}
	}
}
