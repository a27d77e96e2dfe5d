/*
 * Drives the canvas through the GameDriver helpers to check the more-games feature. Starting with
 * a product list in the descriptor sets mgMode to 1 and unhides main menu row 11. That row's page
 * cycles product labels with left and right, and FIVE opens a product page. A second test calls
 * filterProducts by reflection on several lists.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * More games, shown when the descriptor names the products.
 */
public class MoreGamesTest extends GameDriver {
	@Test
	public void productsCycleWithLeftAndRightAndSelectingShowsTheirPage() throws Exception {
		start("MG_Impl: static", "MG_PRODUCTS: tet,mon,nfs");
		press(F2);
		assertEquals(1, MainCanvas.mgMode);
		assertFalse(menu("mainMenu").hidden[11]);
		selectMainRow(11);
		MenuPage products = page();
		assertEquals(menu("moreGamesMenu"), products);
		assertEquals(MainCanvas.strings[57], products.labels[1]);
		press(code(Canvas.RIGHT));
		assertEquals(MainCanvas.strings[58], products.labels[1]);
		// Two more presses go from strings[58] to 59 and then wrap to 57, so the cycle holds three
		// entries.
		press(code(Canvas.RIGHT));
		press(code(Canvas.RIGHT));
		assertEquals(MainCanvas.strings[57], products.labels[1]);
		// Left from the first entry wraps back to the last one, strings[59].
		press(code(Canvas.LEFT));
		assertEquals(MainCanvas.strings[59], products.labels[1]);
		press(FIVE);
		assertEquals(MainCanvas.strings[77], page().labels[0].replace('|', ' '));
		press(F2);
		assertEquals(products, page());
	}

	@Test
	public void onlyLicensedProductsAreKept() throws Exception {
		// The unknown "abc" is dropped and the kept names stay in order. A list with nothing kept
		// gives an empty array, while an empty string gives null.
		assertArrayEquals(new String[] { "tet", "nfs" },
				(String[]) call(MainCanvas.class, "filterProducts", "tet,abc,nfs"));
		assertEquals(0, ((String[]) call(MainCanvas.class, "filterProducts", "abc")).length);
		assertNull(call(MainCanvas.class, "filterProducts", ""));
	}
}
