/*
 * Plays whole rounds against one game, started once, through the driver's key presses and
 * reflective calls. Some tests play through the screens. Others set entries, holeIndex or
 * nextScreenState directly to jump straight to a round's end or to a save. Statistics and
 * hasSavedRound carry over from one test to the next, so each test reads its starting values or
 * sets them itself. Each test must also leave the main menu showing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tournament, custom round, resume, score card, end of round, pause.
 */
public class RoundsTest extends GameDriver {
	/**
	 * Runs once, so every test shares one started game and whatever statics the earlier tests left
	 * behind.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		start();
		press(F2);
	}

	/**
	 * Back to the main menu by the pause menu's quit round; the round stays saved.
	 */
	@After
	public void quitRound() throws Exception {
		// Acts only while state 9 is showing; tests that end on a menu are left alone. Three rows
		// down in the pause menu reaches quit round, and F1 confirms it.
		if (game.screenState == 9) {
			waitFor(5000, () -> game.gameScreen.prevState >= 0);
			press(F2);
			waitFor(5000, () -> showing("pauseMenu"));
			down(3);
			press(FIVE);
			assertEquals(MainCanvas.strings[73], page().labels[0].replace('|', ' '));
			press(F1);
			waitFor(5000, () -> showing("mainMenu"));
		}
	}

	private static void startNewRound(int mainRow) throws Exception {
		selectMainRow(mainRow);
		// This depends on what earlier tests left, so both the prompt path and the direct path
		// must work.
		if (MainCanvas.hasSavedRound) {
			// a saved round is only replaced after asking
			assertEquals(menu("promptScreen"), page());
			press(F1);
		}
	}

	/**
	 * Ends the hole being played with strokes, as if the ball had dropped.
	 */
	private static void holeOut(int strokes) throws Exception {
		// Waits for a live hole screen, so the strokes and pendingState 13 written next reach the
		// hole being played.
		waitFor(5000, () -> game.screenState == 9 && game.gameScreen != null && game.gameScreen.prevState >= 0);
		game.gameScreen.strokes = strokes;
		game.gameScreen.pendingState = 13;
		playHole();
	}

	@Test
	public void tournamentRanksFivePlayersAndEndsOnTheResultPage() throws Exception {
		// Stats 1, 15 and 16 are read first, so their increases can be checked after the result
		// page.
		int rounds = MainCanvas.stats[1];
		int tournaments = MainCanvas.stats[15];
		int wins = MainCanvas.stats[16];
		startNewRound(2);
		assertEquals(menu("tournamentMenu"), page());
		press(code(Canvas.RIGHT));
		press(F1);
		waitFor(5000, () -> game.screenState == 9);
		assertEquals(0, MainCanvas.playMode);
		assertEquals(1, MainCanvas.difficulty);
		assertEquals(5, game.entries.size());
		// With index 17, holeOut finishes the last hole, so the score card follows and each entry
		// has one hole in strokes[0].
		game.holeIndex = 17;
		holeOut(4);
		assertEquals(menu("scoreCard"), page());
		int previous = -100;
		for (int i = 0; i < 5; i++) {
			HoleScore player = (HoleScore) game.entries.elementAt(i);
			int strokes = player.strokes[0];
			if (player.playerIndex >= 0) {
				// medium opponents score par -1 to par +2
				assertTrue(strokes >= 3 && strokes <= 6);
			}
			// Each total is that hole's strokes minus 4: holing out in 4 gives 0, and a 6 gives 2.
			assertEquals(strokes - 4, player.totalScore);
			// Entries are kept in ascending total order, best first.
			assertTrue(player.totalScore >= previous);
			previous = player.totalScore;
		}
		// the score card scrolls holes with left/right and players with up/down
		int columns = (Integer) field(menus(), "scrollIndex");
		press(code(Canvas.LEFT));
		assertEquals(columns - 1, field(menus(), "scrollIndex"));
		press(code(Canvas.DOWN));
		assertEquals(1, field(menus(), "listCursor"));
		press(F1);
		waitFor(5000, () -> showing("resultScreen"));
		// The result text and the wins stat both depend on whether the player finished in position
		// 1.
		boolean won = game.currentEntry.position == 1;
		assertEquals(MainCanvas.strings[won ? 78 : 79], page().labels[0].replace('|', ' '));
		assertEquals(tournaments + 1, MainCanvas.stats[15]);
		assertEquals(wins + (won ? 1 : 0), MainCanvas.stats[16]);
		assertEquals(rounds + 1, MainCanvas.stats[1]);
		assertFalse(MainCanvas.hasSavedRound);
		press(F1);
		assertEquals(menu("mainMenu"), page());
	}

	@Test
	public void customRoundPlaysTheFrontOrTheBackNine() throws Exception {
		// holeSelection counts the right presses on the second setup row: one press gives holes 1
		// to 9, two give 10 to 18.
		for (int holeSelection = 1; holeSelection <= 2; holeSelection++) {
			startNewRound(4);
			assertEquals(menu("customRoundMenu"), page());
			down(1);
			for (int i = 0; i < holeSelection; i++) {
				press(code(Canvas.RIGHT));
			}
			press(F1);
			waitFor(5000, () -> game.screenState == 9 && game.gameScreen != null);
			assertEquals(1, MainCanvas.playMode);
			assertEquals(9, game.holeList.size());
			int first = holeSelection == 1 ? 1 : 10;
			for (int i = 0; i < 9; i++) {
				assertEquals(first + i, ((Integer) game.holeList.elementAt(i)).intValue());
			}
			assertEquals(first, field(game.gameScreen, "holeNumber"));
			// Quitting inside the loop returns to the main menu for the second pass. It also
			// leaves a saved round, so startNewRound meets the prompt.
			quitRound();
		}
	}

	@Test
	public void resumeContinuesTheSavedHoleWhereTheBallLies() throws Exception {
		startNewRound(1);
		waitFor(5000, () -> game.screenState == 9);
		playUntil(() -> game.gameScreen.strokes > 0 && game.gameScreen.prevState == 12);
		int shots = game.gameScreen.strokes;
		Ball lies = game.gameScreen.ballPos;
		quitRound();
		assertFalse(menu("mainMenu").hidden[0]);
		selectMainRow(0);
		waitFor(5000, () -> game.screenState == 9 && game.gameScreen.prevState == 12);
		assertEquals(shots, game.gameScreen.strokes);
		// Only bits above the low 8 must match. For example, 1280 and 1535 both shift to 5.
		assertEquals(lies.x >> 8, game.gameScreen.ballPos.x >> 8);
		assertEquals(lies.y >> 8, game.gameScreen.ballPos.y >> 8);
		// on the green the putt is set up again
		playUntil(() -> game.gameScreen.prevState == 4);
		int strokes = game.gameScreen.strokes;
		Ball cup = game.gameScreen.aimTarget;
		quitRound();
		selectMainRow(0);
		waitFor(5000, () -> game.screenState == 9 && game.gameScreen.prevState == 4);
		assertEquals(strokes, game.gameScreen.strokes);
		// Only the aim target's y is compared, again above the low 8 bits.
		assertEquals(cup.y >> 8, game.gameScreen.aimTarget.y >> 8);
	}

	@Test
	public void pauseMenuResumesPlayWhereItWas() throws Exception {
		startNewRound(1);
		playUntil(() -> game.gameScreen.prevState == 2);
		press(F2);
		waitFor(5000, () -> showing("pauseMenu"));
		down(1);
		press(FIVE);
		assertEquals(menu("pauseOptionsMenu"), page());
		press(F2);
		down(1);
		press(FIVE);
		assertEquals(6, page().rowCount);
		press(F2);
		assertEquals(menu("pauseMenu"), page());
		// The cursor is still on the row reached by the two earlier downs, so two ups return to
		// the top row, which resumes play.
		press(code(Canvas.UP));
		press(code(Canvas.UP));
		press(FIVE);
		waitFor(5000, () -> game.screenState == 9 && game.gameScreen.prevState == 2);
		// the phone hiding the game pauses it too
		Display display = Display.getDisplay(ImageUtil.midlet);
		display.setCurrent(new Form(""));
		// Gives the display change time to pause the game before the canvas is shown again.
		Thread.sleep(300);
		display.setCurrent(game);
		waitFor(5000, () -> showing("pauseMenu"));
		// input is held off for a moment after the game comes back
		Thread.sleep(400);
		press(F2);
		waitFor(5000, () -> game.screenState == 9 && game.gameScreen.prevState == 2);
	}

	/**
	 * Finishes the round with the strokes given per player, last one first, as its last hole.
	 */
	private static void finishRound(int holes, int... strokes) throws Exception {
		// loadRound takes 0 for 18 holes and 1 otherwise and builds five entries. Moving holeIndex
		// to the last hole and setting nextScreenState to 7 skips play and ends the round on the
		// score card.
		MainCanvas.playMode = 0;
		game.loadRound(holes == 18 ? 0 : 1, true);
		for (int i = 0; i < 5; i++) {
			((HoleScore) game.entries.elementAt(i)).strokes[0] = strokes[i];
		}
		game.holeIndex = game.holeList.size() - 1;
		game.nextScreenState = 7;
		waitFor(5000, () -> game.screenState == 7 && showing("scoreCard"));
	}

	@Test
	public void standingsShareTiedPositionsAndKeepTheRecords() throws Exception {
		MainCanvas.stats[1] = 3;
		MainCanvas.stats[2] = 1;
		MainCanvas.stats[3] = 2;
		MainCanvas.stats[16] = 0;
		// Subtracting 4 from the strokes gives totals -2, 2, -2, 1, 1. Sorted, the two -2s share
		// first, the two 1s share third and 2 is fifth, hence 1, 1, 3, 3, 5.
		finishRound(18, 2, 6, 2, 5, 5);
		int[] positions = new int[5];
		for (int i = 0; i < 5; i++) {
			HoleScore player = (HoleScore) game.entries.elementAt(i);
			positions[i] = player.position;
		}
		assertArrayEquals(new int[] { 1, 1, 3, 3, 5 }, positions);
		assertEquals(-2, game.currentEntry.totalScore);
		assertEquals(4, MainCanvas.stats[1]);
		assertEquals(-2, MainCanvas.stats[2]);
		// Stat 3 goes from an average of 2 over 3 rounds to (3*2 + -2)/4 = 1 in integer division.
		// Stat 2 takes the lower -2, and wins rise to 1 because the player tied for first.
		assertEquals((3 * 2 - 2) / 4, MainCanvas.stats[3]);
		assertEquals(1, MainCanvas.stats[16]);
		press(F1);
		press(F1);
		// the first nine-hole round is its own best and average
		MainCanvas.stats[4] = 0;
		MainCanvas.stats[5] = MainCanvas.stats[6] = -1024;
		// The player's 7 gives +3 and last place. With stat 4 at 0 and stats 5 and 6 at -1024, the
		// round sets the count to 1 and both of those to 3.
		finishRound(9, 7, 3, 4, 4, 4);
		assertEquals(5, game.currentEntry.position);
		assertEquals(1, MainCanvas.stats[4]);
		assertEquals(3, MainCanvas.stats[5]);
		assertEquals(3, MainCanvas.stats[6]);
		press(F1);
		press(F1);
	}

	@Test
	public void aRoundInProgressIsSavedAndLoaded() throws Exception {
		MainCanvas.playMode = 0;
		game.loadRound(0, true);
		MainCanvas.hasSavedRound = true;
		MainCanvas.savedHole = new int[] { 3, 12, 100, 200, 0, 0, 2, 0, 70 };
		((HoleScore) game.entries.elementAt(2)).strokes[3] = 5;
		game.saveProgress();
		// Nulling the array and the entries means loadProgress must rebuild both from the record.
		MainCanvas.savedHole = null;
		game.entries = null;
		assertTrue((Boolean) call(game, "loadProgress"));
		assertArrayEquals(new int[] { 3, 12, 100, 200, 0, 0, 2, 0, 70 }, MainCanvas.savedHole);
		assertEquals(5, game.entries.size());
		HoleScore opponent = (HoleScore) game.entries.elementAt(2);
		assertEquals(1, opponent.playerIndex);
		assertEquals(5, opponent.strokes[3]);
		// Saving again with the flag cleared leaves no round in progress for later tests.
		MainCanvas.hasSavedRound = false;
		game.saveProgress();
	}
}
