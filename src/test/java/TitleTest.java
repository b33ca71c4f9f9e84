/*
 * Checks the title menu after the sound question: settings[3] is 0, the cursor goes ARCADE, HELP,
 * OPTIONS, three LEFT presses then reach VERSUS, and the left soft key sets gameMode 6 and ends
 * the loop so that the MIDlet is no longer current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest extends GameRun
{
	@Test
	public void soundQuestionThenTitleOptionsWrapAndLeftSoftKeyQuits() throws Exception
	{
		startToTitle();
		assertEquals(0, game.settings[3]);
		assertEquals(game.texts[0], game.leftLabel);
		assertEquals("ARCADE", game.texts[6 + game.cursor]);
		press(RIGHT);
		assertEquals("HELP", game.texts[6 + game.cursor]);
		press(RIGHT);
		assertEquals("OPTIONS", game.texts[6 + game.cursor]);
		press(LEFT);
		press(LEFT);
		press(LEFT);
		assertEquals("VERSUS", game.texts[6 + game.cursor]);
		press(LEFT_SOFT);
		step(1);
		assertEquals(6, game.gameMode);
		awaitLoopEnd();
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
	}
}
