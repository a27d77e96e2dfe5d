/*
 * The tests run in name order because b_ needs the game that a_ leaves running after its restart.
 * a_ turns vibration off through the options rows, writes a statistic and saves. It then
 * overwrites both values in memory and restarts, expecting the saved ones back. b_ checks that
 * backing out of the exit prompt returns to the main menu, then confirms exit and waits for the
 * loop thread to stop.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What the record store keeps survives a restart; exit asks, then ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PersistenceTest extends GameDriver {
	@Test
	public void a_settingsAndRecordsSurviveARestart() throws Exception {
		start();
		press(F2);
		selectMainRow(7);
		down(1);
		press(FIVE);
		assertFalse(MainCanvas.vibrateEnabled);
		MainCanvas.stats[7] = 263;
		game.saveProgress();
		// Clearing both values shows that the checks after the restart read the saved record.
		MainCanvas.stats[7] = 0;
		MainCanvas.vibrateEnabled = true;
		restart();
		assertFalse(MainCanvas.vibrateEnabled);
		assertEquals(263, MainCanvas.stats[7]);
	}

	@Test
	public void b_exitAsksThenEndsTheMidlet() throws Exception {
		press(F2);
		waitFor(2000, () -> showing("mainMenu"));
		press(F2);
		assertEquals(MainCanvas.strings[72], page().labels[0].replace('|', ' '));
		press(F2);
		assertEquals(menu("mainMenu"), page());
		// The thread is taken before exit is confirmed, so it can still be joined once it ends.
		Thread loop = ImageUtil.midlet.gameThread;
		press(F2);
		press(F1);
		loop.join(2000);
		assertFalse(MainCanvas.running);
		assertFalse(loop.isAlive());
	}
}
