import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

/**
 * Starts the game in MicroEmulator's Headless host, in the test's JVM, and plays it through
 * MainCanvas's key handlers as the phone would.
 */
public class GameDriver {
	public static final int F1 = -6;
	public static final int F2 = -7;
	public static final int FIVE = 53;

	public static MainCanvas game;

	/**
	 * Starts the MIDlet with the shipped descriptor plus the extra lines, and waits for the sound
	 * prompt. An extra line "-key" leaves the shipped line of that key out.
	 */
	public static MainCanvas start(String... extraJadLines) throws Exception {
		File jad = File.createTempFile("golf", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		java.util.List<String> extra = java.util.Arrays.asList(extraJadLines);
		for (String line : java.nio.file.Files.readAllLines(new File("src/main/resources/golf.jad").toPath())) {
			if (!extra.contains("-" + line.split(":")[0])) {
				out.write(line + "\n");
			}
		}
		for (String line : extraJadLines) {
			if (!line.startsWith("-")) {
				out.write(line + "\n");
			}
		}
		out.close();
		TigerMIDlet.canvas = null;
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "TigerMIDlet", "--propertiesjad",
				jad.getAbsolutePath() });
		waitFor(15000, () -> TigerMIDlet.canvas != null && TigerMIDlet.canvas.screenState == 5);
		game = TigerMIDlet.canvas;
		waitFor(2000, () -> showing("soundToggleMenu"));
		return game;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(long ms, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Presses and releases a key, then waits for the game to take it.
	 */
	public static void press(int key) throws Exception {
		waitFor(2000, () -> MainCanvas.inputBlockUntil < 0 || game.screenState == 9);
		game.keyPressed(key);
		Thread.sleep(30);
		game.keyReleased(key);
		Thread.sleep(120);
	}

	public static int code(int gameAction) {
		return game.getKeyCode(gameAction);
	}

	public static void down(int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(code(Canvas.DOWN));
		}
	}

	/**
	 * Goes back to the main menu with the back key and selects its row.
	 */
	public static void selectMainRow(int row) throws Exception {
		for (int i = 0; i < 10 && !showing("mainMenu"); i++) {
			press(F2);
		}
		waitFor(2000, () -> showing("mainMenu"));
		for (int i = 0; i < 13 && (Integer) field(menus(), "cursor") != row; i++) {
			press(code((Integer) field(menus(), "cursor") > row ? Canvas.UP : Canvas.DOWN));
		}
		assertEquals(row, field(menus(), "cursor"));
		press(FIVE);
	}

	/**
	 * Restarts the game: the phone shows another screen, which stops the old loop, and the MIDlet
	 * makes a new canvas that loads what the record store holds.
	 */
	public static void restart() throws Exception {
		TigerMIDlet midlet = ImageUtil.midlet;
		javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(new javax.microedition.lcdui.Form(""));
		waitFor(2000, () -> midlet.gameThread == null);
		TigerMIDlet.canvas = null;
		call(midlet, "startApp");
		waitFor(15000, () -> TigerMIDlet.canvas != null && TigerMIDlet.canvas.screenState == 5);
		game = TigerMIDlet.canvas;
		waitFor(2000, () -> showing("soundToggleMenu"));
	}

	public static void releaseAt(int key, Condition condition) throws Exception {
		game.keyPressed(key);
		waitFor(5000, condition);
		game.keyReleased(key);
		Thread.sleep(100);
	}

	public static int gauge() throws Exception {
		return ((Ball) field(game.gameScreen, "powerGauge")).x >> 8;
	}

	public static void playHole() throws Exception {
		playUntil(() -> game.screenState == 7 && showing("scoreCard"));
	}

	/**
	 * Plays the current hole as a player would, until done holds: skips the flyover and the
	 * flights, swings and putts at the gauge's mark, and goes on past the popups.
	 */
	public static void playUntil(Condition done) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (!done.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("hole not finished");
			}
			GolfCourseScreen hole = game.gameScreen;
			if (game.screenState != 9 || hole == null || hole.pendingState != -1) {
				Thread.sleep(20);
				continue;
			}
			switch (hole.prevState) {
			case 0: case 1: case 2: case 7: case 8: case 11: case 12: case 13:
				press(F1);
				break;
			case 3:
				if (hole.showTutorial) {
					press(FIVE);
				} else {
					int mark = Math.max((Integer) field(hole, "powerPercent"), 17);
					releaseAt(FIVE, () -> gauge() >= mark - 1);
				}
				break;
			case 4:
				releaseAt(FIVE, () -> gauge() >= 69);
				break;
			default:
				Thread.sleep(20);
			}
		}
	}

	public static Object field(Object owner, String name) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	public static Object call(Object owner, String name, Object... args) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(owner instanceof Class ? null : owner, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	public static MenuCanvas menus() throws Exception {
		return (MenuCanvas) field(game, "menuScreen");
	}

	public static MenuPage menu(String name) throws Exception {
		MenuCanvas menus = menus();
		return menus == null ? null : (MenuPage) field(menus, name);
	}

	/**
	 * Whether the menus show the page of that name.
	 */
	public static boolean showing(String name) throws Exception {
		MenuPage page = page();
		return page != null && page == menu(name);
	}

	public static MenuPage page() throws Exception {
		MenuCanvas menus = menus();
		return menus == null ? null : menus.currentPage;
	}
}
