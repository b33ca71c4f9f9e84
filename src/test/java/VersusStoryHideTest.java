/*
 * Plays whole runs through GameRun's helpers to check three outcomes: a versus fight changes
 * neither saveData nor highScores, twelve wins show a two-page story for RYU before the title, and
 * hideNotify during a fight freezes play behind an overlay until a key is pressed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class VersusStoryHideTest extends GameRun
{
	@Test
	public void aVersusFightLeavesTheSavedRunAndScoresAlone() throws Exception
	{
		startToTitle();
		toSelect();
		press(FIRE);
		fight(true);
		// Cloned after a win so that the state after the versus fight can be compared with it.
		int[] saved = game.saveData.clone();
		byte[] scores = game.highScores.clone();
		fight(false);
		press(LEFT);
		assertEquals("VERSUS", game.texts[6 + game.cursor]);
		press(FIRE);
		step(1);
		assertEquals(1, game.versusMode);
		assertEquals(game.player2.character, game.opponentOrder[game.stageIndex]);
		// The wait is bounded by 100, and FIRE is pressed only once menuState 4 is at step 1.
		until(() -> game.menuState == 4 && game.menuStep == 1, 100);
		press(FIRE);
		fight(true);
		assertEquals(1, game.menuState);
		assertArrayEquals(saved, game.saveData);
		assertArrayEquals(scores, game.highScores);
	}

	@Test
	public void twelveWinsShowTheCharactersStoryThenTheTitleWithoutTheRun() throws Exception
	{
		startToTitle();
		toSelect();
		press(FIRE);
		for (int i = 0; i < 12; i++) fight(true);
		assertEquals(7, game.menuState);
		assertEquals(0, GameFlow.stage);
		assertEquals(0, game.saveData[14]);
		for (int page = 0; page < 2; page++) {
			// Copied because the lambda needs an effectively final value; page 0 is awaited in
			// phase 1 and page 1 in phase 4.
			int shown = page;
			until(() -> GameFlow.pageIndex == shown && GameFlow.phase == (shown == 0 ? 1 : 4), 1000);
			step(100);
			assertTrue(Arrays.asList(game.labelTexts).contains("RYU " + (page + 1) + "/2"));
		}
		press(FIRE);
		until(() -> game.menuState == 1, 100);
		assertEquals(game.texts[0], game.leftLabel);
		press(RIGHT);
		assertEquals("HELP", game.texts[6 + game.cursor]);
	}

	@Test
	public void hidingPausesWithTheOverlayUntilAKey() throws Exception
	{
		startToTitle();
		toSelect();
		press(FIRE);
		toFight();
		until(() -> game.battleStep == 1, 100);
		game.hideNotify();
		int x = game.player2.x;
		step(50);
		assertEquals(1, game.suspendState);
		assertTrue(game.overlayVisible);
		// The opponent has not moved during the 50 suspended steps.
		assertEquals(x, game.player2.x);
		press(LEFT);
		assertEquals(0, game.suspendState);
		step(5);
		assertTrue(game.player2.x != x);
	}
}
