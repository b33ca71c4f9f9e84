/*
 * Drives the game from the title through the Records, Options and Help menus with GameRun's key
 * presses and frame steps, then checks the game's public fields after each move. The cursor picks
 * a title item as texts[6 + cursor], and the left soft key backs out, so each test ends on the
 * title (menuState 1).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RecordsOptionsHelpTest extends GameRun
{
	@Test
	public void recordsShowTheScoreOfAWinOnThreePages() throws Exception
	{
		startToTitle();
		toSelect();
		press(FIRE);
		fight(true);
		// Kept as a string because the records page shows it among its label texts.
		String score = "" + game.player1.progress;
		// After the lost fight, the LEFT presses move the title cursor.
		fight(false);
		press(LEFT);
		press(LEFT);
		assertEquals("RECORDS", game.texts[6 + game.cursor]);
		press(FIRE);
		step(2);
		assertEquals(6, game.menuState);
		assertEquals(1, game.menuStep);
		assertTrue(Arrays.asList(game.labelTexts).contains(score));
		// The title's y scales with the screen's height.
		assertEquals(24 * 320 / 240, game.labelYs[Arrays.asList(game.labelTexts).lastIndexOf(game.texts[287])]);
		press(RIGHT_SOFT);
		step(2);
		// RIGHT_SOFT turns the page, and two more presses come back to step 1.
		assertEquals(3, game.menuStep);
		assertTrue(Arrays.asList(game.labelTexts).contains("BLANKA"));
		press(RIGHT_SOFT);
		step(1);
		press(RIGHT_SOFT);
		step(1);
		assertEquals(1, game.menuStep);
		press(LEFT_SOFT);
		assertEquals(1, game.menuState);
		assertEquals(game.texts[0], game.leftLabel);
	}

	@Test
	public void optionsAnswersSetSoundAndEffects() throws Exception
	{
		startToTitle();
		press(RIGHT);
		press(RIGHT);
		assertEquals("OPTIONS", game.texts[6 + game.cursor]);
		press(FIRE);
		step(1);
		assertEquals(game.texts[13], game.labelTexts[0]);
		press(FIRE);
		assertEquals(1, game.settings[3]);
		press(FIRE);
		assertEquals(1, game.soundMode[0]);
		assertEquals(0, game.gameMode);
		assertEquals(1, game.menuState);
	}

	@Test
	public void helpOpensAPageAndItsBackKeyReturnsToTheListOnThatPage() throws Exception
	{
		startToTitle();
		press(RIGHT);
		assertEquals("HELP", game.texts[6 + game.cursor]);
		press(FIRE);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		step(1);
		assertEquals(2, game.countdown);
		assertEquals(game.texts[3], game.leftLabel);
		assertTrue(Arrays.asList(game.labelTexts).contains(game.pageTitles[2]));
		press(LEFT_SOFT);
		step(1);
		assertEquals(2, game.cursor);
		assertEquals(game.texts[1], game.leftLabel);
		press(LEFT_SOFT);
		assertEquals(1, game.menuState);
		assertEquals(0, game.gameMode);
	}
}
