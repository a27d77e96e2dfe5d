import static org.junit.Assert.*;

import org.junit.Test;

/**
 * With a descriptor that pins no language, the options show the Language row.
 */
public class LanguageTest extends GameDriver {
	@Test
	public void theLanguageRowListsTheLanguagesAndTheChoiceIsKeptForTheNextStart() throws Exception {
		start("-language");
		press(F2);
		selectMainRow(7);
		MenuPage options = page();
		assertFalse(options.hidden[2]);
		down(2);
		press(FIVE);
		MenuPage languages = page();
		assertEquals(menu("languageMenu"), languages);
		assertEquals(5, languages.rowCount);
		down(1);
		press(FIVE);
		assertEquals(options, page());
		restart();
		assertEquals(1, MainCanvas.languageIndex);
		// no French bundle ships, so the English strings stand in
		assertEquals("Language", MainCanvas.strings[47]);
	}
}
