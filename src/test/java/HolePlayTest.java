import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class HolePlayTest extends GameDriver {
	@BeforeClass
	public static void startGame() throws Exception {
		start();
		press(F2);
	}

	@Test
	public void quickRoundPlaysHoleOneFromTeeToCup() throws Exception {
		selectMainRow(1);
		waitFor(5000, () -> game.screenState == 9 && game.gameScreen != null);
		assertEquals(1, game.levelNumber);
		playHole();
		int strokes = game.currentEntry.strokes[0];
		assertTrue(strokes > 0 && strokes <= 12);
		assertEquals(menu("playMenu"), page());
	}
}
