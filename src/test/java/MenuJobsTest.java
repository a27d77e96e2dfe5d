/*
 * Drives one started game through the menus with the same key presses a phone would send.
 * startGame answers the sound prompt with F2, so the tests begin at the main menu with the theme
 * off. Static MainCanvas state such as themeEnabled and stats is shared between the tests, so a
 * test that changes it puts it back. The last three tests call MainCanvas.fillPlaceholder and the
 * game's TextRenderer directly instead of going through the menus.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, records, options, help and about.
 */
public class MenuJobsTest extends GameDriver {
	@BeforeClass
	public static void startGame() throws Exception {
		start();
		assertNotNull(MainCanvas.strings[0]);
		// the sound prompt: no keeps the theme off, and the main menu opens
		press(F2);
		waitFor(2000, () -> showing("mainMenu"));
		assertFalse(MainCanvas.themeEnabled);
	}

	@Test
	public void soundPromptYesTurnsTheThemeOn() throws Exception {
		// Reopens the sound prompt directly on the menus that are already running.
		menus().showScreen(menu("soundToggleMenu"));
		press(F1);
		waitFor(2000, () -> showing("mainMenu"));
		assertTrue(MainCanvas.themeEnabled);
		// optionsToggle... expects the theme off before its first press, so it is switched off
		// again here.
		MainCanvas.themeEnabled = false;
	}

	@Test
	public void mainMenuHidesWhatIsNotThere() throws Exception {
		MenuPage main = menu("mainMenu");
		// Row 0 needs a character, and the actor list is empty.
		assertTrue(main.hidden[0]);
		assertTrue(main.hidden[11]);
		assertFalse(main.hidden[1]);
	}

	@Test
	public void theScrolledMainMenuHighlightsExitInTheLastSlot() throws Exception {
		// Selecting row 12 and backing out leaves the main menu scrolled down with the cursor on
		// its last row.
		selectMainRow(12);
		press(F2);
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(128, 128);
		menus().paint(screen.getGraphics());
		int[] row = new int[128];
		int highlightTop = -1;
		// Scanning from the bottom up leaves highlightTop at the topmost row that holds a green
		// pixel (green above 150, red below 120).
		for (int y = 127; y >= 0; y--) {
			screen.getRGB(row, 0, 128, 0, y, 128, 1);
			for (int rgb : row) {
				if ((rgb >> 8 & 255) > 150 && (rgb >> 16 & 255) < 120) {
					highlightTop = y;
				}
			}
		}
		int rowHeight = (Integer) field(menus(), "rowHeight");
		int slots = (Integer) field(menus(), "visibleRows");
		// The highlight begins half a row above the last visible slot's row position.
		assertEquals(page().top + (slots - 1) * rowHeight - (rowHeight >> 1), highlightTop);
	}

	@Test
	public void recordsShowSeventeenStatisticsAndScroll() throws Exception {
		// Shown as strings[90], then 271, then strings[114].
		MainCanvas.stats[7] = 271;
		selectMainRow(5);
		MenuPage records = page();
		assertEquals(menu("recordsScreen"), records);
		String text = records.labels[0].replace('|', ' ');
		for (int i = 0; i < 17; i++) {
			assertTrue(text.contains(MainCanvas.strings[83 + i].trim()));
		}
		assertTrue(text.contains(MainCanvas.strings[90] + "271" + MainCanvas.strings[114]));
		press(code(Canvas.DOWN));
		// One press of down scrolls the text by one line.
		assertEquals(1, field(menus(), "scrollOffset"));
	}

	@Test
	public void optionsToggleSoundAndVibrationAndResetRecordsAfterAsking() throws Exception {
		selectMainRow(7);
		MenuPage options = page();
		assertEquals(menu("optionsMenu"), options);
		// the descriptor pins the language, so its row is hidden
		assertTrue(options.hidden[2]);
		press(FIVE);
		assertTrue(MainCanvas.themeEnabled);
		assertEquals(1, options.values[0]);
		press(FIVE);
		assertFalse(MainCanvas.themeEnabled);
		down(1);
		boolean vibrate = MainCanvas.vibrateEnabled;
		press(FIVE);
		assertEquals(!vibrate, MainCanvas.vibrateEnabled);
		MainCanvas.stats[0] = 9;
		down(1);
		// Reset first asks for confirmation: F2 keeps the records, and F1 clears them, setting
		// stats[2] to -1024.
		press(FIVE);
		assertEquals(menu("resetConfirmMenu"), page());
		press(F2);
		assertEquals(options, page());
		assertEquals(9, MainCanvas.stats[0]);
		press(FIVE);
		press(F1);
		assertEquals(options, page());
		assertEquals(0, MainCanvas.stats[0]);
		assertEquals(-1024, MainCanvas.stats[2]);
	}

	@Test
	public void helpHasSixTopicsOfScrollableText() throws Exception {
		selectMainRow(8);
		MenuPage topics = page();
		assertEquals(6, topics.rowCount);
		// String ids of the help texts, in the order of the topic rows.
		int[] texts = { 67, 69, 82, 68, 70, 71 };
		boolean scrolled = false;
		for (int row = 0; row < 6; row++) {
			press(FIVE);
			MenuPage topic = page();
			assertEquals(1, topic.type);
			assertEquals(MainCanvas.strings[texts[row]], topic.labels[0].replace('|', ' '));
			// Only topics too long for the page can scroll, and at least one of them must.
			if ((Integer) field(menus(), "extraRows") > 0) {
				press(code(Canvas.DOWN));
				scrolled |= (Integer) field(menus(), "scrollOffset") == 1;
			}
			press(F2);
			assertEquals(topics, page());
			down(1);
		}
		assertTrue(scrolled);
	}

	@Test
	public void aboutShowsTheDescriptorVersion() throws Exception {
		selectMainRow(10);
		assertTrue(page().labels[0].contains("1.0.0"));
		assertEquals(MainCanvas.strings[50], page().title);
	}

	@Test
	public void fillPlaceholderReplacesOnlyTheFirstMark() {
		assertEquals("v1.2", MainCanvas.fillPlaceholder("v%", "1.2"));
		assertEquals("4 of %", MainCanvas.fillPlaceholder("% of %", "4"));
		assertEquals("none", MainCanvas.fillPlaceholder("none", "4"));
	}

	@Test
	public void textWrapsBetweenWordsAndKeepsItsBreaks() {
		TextRenderer font = game.font;
		int width = font.stringWidth("golf golf");
		// The width fits exactly two words, so the third starts a new line; in "a||b" the empty
		// line between the two breaks is kept.
		assertEquals("golf golf|golf", new String(font.wrap("golf golf golf", width)));
		assertEquals("a||b", new String(font.wrap("a||b", width)));
		String word = "abcdefghijklmnopqrstuvwxyz";
		// A 26-letter word wider than the line is split into pieces that each fit.
		for (String line : new String(font.wrap(word, width)).split("\\|")) {
			assertTrue(font.stringWidth(line) <= width);
		}
		// Two lines at lineHeight + 1 pixels each.
		assertEquals(2 * (font.lineHeight + 1), font.textHeight("a|b".toCharArray()));
	}
}
