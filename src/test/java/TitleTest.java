import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
		until(() -> game.gameMode == 6, 10);
		assertEquals(1, game.quitRequested);
	}
}
