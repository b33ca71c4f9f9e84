/*
 * Arcade-mode tests driven through GameRun's key presses and frames: picking a character, winning
 * and losing rounds, scoring, the saved run, best scores and continuing a run after a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArcadeTest extends GameRun
{
	@Test
	public void pickWithHeldFireFightWinAndMeetTheNextOpponent() throws Exception
	{
		startToTitle();
		toSelect();
		press(RIGHT);
		hold(FIRE, 25);
		assertEquals(1, game.player1.character);
		assertEquals(1, game.player1.palette);
		fight(true);
		int beaten = game.player2.character;
		assertEquals(1, game.defeated[beaten]);
		assertEquals(1, game.stageIndex);
		assertEquals(4, game.menuState);
		// Character 1 is stored as 1 + 1 = 2, with palette 1 shifted into the second byte, 258 in
		// all.
		assertEquals(2 | 1 << 8, game.saveData[14]);
		int score = game.player1.progress;
		assertTrue(score > 100);
		assertEquals(score, game.saveData[15]);
		// Each character's best score is four big-endian bytes starting at character × 4, so
		// character 1 uses bytes 4..7.
		assertEquals(score, (game.highScores[4] & 255) << 24 | (game.highScores[5] & 255) << 16
			| (game.highScores[6] & 255) << 8 | game.highScores[7] & 255);
		toFight();
		assertTrue(game.player2.character != beaten);
	}

	@Test
	public void aPunchTakesTheCharactersDamageOnlyInReach() throws Exception
	{
		startToTitle();
		toSelect();
		press(FIRE);
		toFight();
		until(() -> game.battleStep == 1, 100);
		// The MIDlet's own frames wait while this test steps them.
		synchronized (game) {
			press(FIRE);
			// Eight frames run the punch out; on the 240-wide screen the fighters start at 60 and
			// 180, 120 apart and beyond the reach of 40, so nothing lands.
			step(8);
			assertEquals(100, game.player2.health);
			game.keyPressed(RIGHT);
			until(() -> Math.abs(game.player2.x - game.player1.x) <= 40 && game.player1.punchTimer == 0, 200);
			game.keyReleased(RIGHT);
			press(FIRE);
			// The press sets punchTimer to 8, and four frames bring it to 4, the frame the hit
			// lands.
			step(4);
			// RYU's damage in resource 3768
			assertEquals(90, game.player2.health);
		}
	}

	@Test
	public void aLostFightKeepsTheSavedRunThatContinueRestoresAfterARestart() throws Exception
	{
		startToTitle("--rms", "file");
		toSelect();
		press(RIGHT);
		hold(FIRE, 25);
		fight(true);
		int[] saved = game.saveData.clone();
		int[] order = game.opponentOrder.clone();
		int[] defeated = game.defeated.clone();
		fight(false);
		assertEquals(1, game.menuState);
		// A loss returns to the title before any save is written.
		assertArrayEquals(saved, game.saveData);
		press(LEFT_SOFT);
		step(1);
		awaitLoopEnd();

		// With the slip at start-up, the palette-1 portrait never loads and the title never shows.
		startToTitle("--rms", "file");
		assertArrayEquals(saved, game.saveData);
		press(RIGHT);
		assertEquals("CONTINUE", game.texts[6 + game.cursor]);
		press(FIRE);
		assertEquals(4, game.menuState);
		assertEquals(1, game.player1.character);
		assertEquals(1, game.player1.palette);
		assertEquals(saved[15], game.player1.progress);
		assertEquals(1, game.stageIndex);
		assertArrayEquals(order, game.opponentOrder);
		assertArrayEquals(defeated, game.defeated);
	}

	@Test
	public void aHigherBestScoreIsKept() throws Exception
	{
		startToTitle();
		// Character 0's best becomes the bytes 0,0,1,0, that is 256, above any win's 100 + health
		// of at most 200, so it must stay.
		game.highScores[2] = 1;
		toSelect();
		press(FIRE);
		fight(true);
		assertEquals(0, game.player1.character);
		assertArrayEquals(new byte[] { 0, 0, 1, 0 }, java.util.Arrays.copyOf(game.highScores, 4));
	}
}
