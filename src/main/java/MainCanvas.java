/*
 * Runs the whole application from one game thread: run first handles the startup screen, then a
 * staged load one step per frame (loadStep), then a screen change whenever nextScreenState is set,
 * and otherwise a normal frame that hands input to the menu or the golf scene. keyPressed and
 * keyReleased run on the event thread and only record input in keyMask, lastKey and pendingKeys,
 * which run reads and clears. hideNotify and showNotify pause and resume the loop, and showNotify
 * restarts the thread that run ends while paused. Settings, statistics and a round in progress are
 * stored in one record by saveProgress and read back by loadProgress, while loadRound builds the
 * hole list, the par table and the score entries that the final standings rank.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Root game canvas: drives the main loop, screen transitions, input dispatch,
 * persistent game state, and owns the menu and gameplay scene instances.
 */
public final class MainCanvas extends ImageUtil implements Hud {
	/**
	 * Set to fixed values on the startup screen; paint clips to screenWidth by screenHeight, and
	 * the loading bar is centred on panelHeight rather than the full height.
	 */
	public static int screenWidth;
	public static int panelHeight;
	public static int screenHeight;
	/**
	 * Splash codes 1 to 3 run in order, each for three seconds, and share one paint branch with
	 * splashImage and splashText.
	 */
	static final int SPLASH_LOGO = 1;
	static final int SPLASH_LICENSOR = 2;
	static final int SPLASH_BRAND = 3;
	static final int STATE_STARTUP = 0;
	static final int STATE_MAIN_MENU = 5;
	static final int STATE_PAUSE_MENU = 6;
	static final int STATE_FINAL_STANDINGS = 7;
	static final int STATE_RESUME_ROUND = 8;
	static final int STATE_GAMEPLAY = 9;
	/**
	 * 0 leaves the product feature off, 1 is "static", 2 is "wap" and 3 is "wapstatic", as chosen
	 * from the application properties in the constructor.
	 */
	public static int mgMode;
	public static int productCount;
	/**
	 * paint fills the loading background only while this is 0 or 2; every path shown here sets it
	 * to 0.
	 */
	private static int fadeState;
	public static int languageIndex;
	public static int[] stats;
	public static int difficulty;
	public static int course;
	public static int playMode;
	public static int holeSelection;
	public static int golfer;
	public static int extraCount;
	public static int lives;
	public static int credits;
	public static int[] savedHole;
	/**
	 * Holds the raw key code until keyPressed maps it to a game action; run and the notify methods
	 * reset it to 0.
	 */
	private static int lastKey;
	/**
	 * One key queued by keyReleased for the next frame; a newer release overwrites an unread one.
	 */
	private static int pendingKeys;
	/**
	 * One bit per held key: UP 0x2, DOWN 0x4, LEFT 0x8, RIGHT 0x10, key -512 0x40, digit n at 0x80
	 * shifted left by n, the two soft keys 0x20000 and 0x40000, star 0x80000 and pound 0x100000.
	 */
	public static int keyMask;
	public static boolean themeEnabled;
	public static boolean vibrateEnabled;
	public static boolean hasSavedRound;
	public static boolean vibrateSupported;
	public static boolean subscriptionEnabled;
	public static boolean running;
	private static boolean paused;
	/**
	 * Set by showNotify after a pause so that run spends its next frame resetting input instead of
	 * running a normal frame; paint draws nothing while it is set, unless loading.
	 */
	private static boolean resumePending;
	private static boolean loading;
	public static boolean repaintPending;
	private static String splashText;
	private static String languageCode;
	private static String defaultLanguage;
	public static String[] courseNames;
	public static String[] productIds;
	public static String[] productUris;
	public static String[] strings;
	/**
	 * -1 means input is not blocked; otherwise a clock time, and menus receive no keys until run
	 * clears the value once that time has passed.
	 */
	public static long inputBlockUntil;
	private static long nextLoadingRepaint;
	private static long elapsedTime;
	private static long lastTickTime;
	private static long splashEndTime;
	/**
	 * 8 means no staged load is running; 0 to 6 are the load steps, one done per frame, and
	 * entering the brand splash sets it to 0.
	 */
	private int loadStep;
	public int screenState;

	/**
	 * -1 means no change is pending; any other value is taken up by run on its next pass.
	 */
	public int nextScreenState;

	private int prevScreenState;

	/**
	 * Position in holeList of the hole being played.
	 */
	public int holeIndex;

	/**
	 * Twenty slots: 0 to 17 are per-hole pars read from the course file, 18 is their sum, and 19
	 * stays unused here.
	 */
	public int[] pars;
	/**
	 * Hole number from 1 to 18, so pars[holeNumber - 1] is its par.
	 */
	public int holeNumber;
	private boolean keyDown;
	public boolean useDefaultLanguage;
	public Actor[] actors;

	private static Image splashImage;
	public TextRenderer font;
	private MenuCanvas menuScreen;
	public GolfCourseScreen gameScreen;
	public HoleScore currentEntry;
	public Vector entries;
	public Vector holeList;

	/**
	 * The canvas starts on the startup screen with loadStep 8, so the first frames run the startup
	 * case in run rather than the staged load.
	 */
	public MainCanvas(TigerMIDlet midlet) {
		ImageUtil.midlet = midlet;
		paused = false;
		resumePending = false;
		running = true;
		inputBlockUntil = -1L;
		screenState = STATE_STARTUP;
		nextScreenState = -1;
		loadStep = 8;
		new Random(System.currentTimeMillis());
		subscriptionEnabled = false;
		try {
			String enable = midlet.getAppProperty("Subscription_Enable");
			if (enable.toLowerCase().compareTo("1") == 0) {
			}
		} catch (Exception exception) {
		}
		vibrateSupported = true;
		try {
			String support = midlet.getAppProperty("Vibrate-Support");
			if (support.toLowerCase().compareTo("true") != 0) {
				vibrateSupported = false;
			}
		} catch (Exception exception) {
		}
		// The "language" property selects languageIndex only when it equals one of the first five
		// entries of CourseData.languages; otherwise languageIndex stays -1 and the stored setting
		// decides later in loadProgress.
		useDefaultLanguage = true;
		languageIndex = -1;
		languageCode = midlet.getAppProperty("language");
		defaultLanguage = languageCode;
		if (languageCode == null) {
			defaultLanguage = "en";
		}
		int idx;
		for (idx = 0; languageCode != null && idx < 5; idx++) {
			if (languageCode.compareTo(CourseData.languages[idx]) != 0) {
				continue;
			}
			useDefaultLanguage = false;
			languageIndex = idx;
			break;
		}
		// languageCode ends up as the property value, or "en" when the property is absent, whether
		// or not it matched a known language.
		languageCode = defaultLanguage;
		String productLicenseList;
		try {
			// Any exception here, such as a missing property, leaves the product feature off with
			// mgMode 0.
			String mgameImpl = midlet.getAppProperty("MG_Impl");
			mgameImpl = mgameImpl.toLowerCase();
			if (mgameImpl == null || mgameImpl.compareTo("off") == 0) {
				mgMode = 0;
			} else {
				productLicenseList = midlet.getAppProperty("MG_PRODUCTS");
				productLicenseList = productLicenseList.toLowerCase();
				productIds = filterProducts(productLicenseList);
				if (productIds == null || productIds.length == 0) {
					mgMode = 0;
				} else if (mgameImpl.compareTo("static") == 0) {
					mgMode = 1;
				} else if (mgameImpl.compareTo("wap") == 0 || mgameImpl.compareTo("wapstatic") == 0) {
					mgMode = 0;
					String[] productNames = new String[productIds.length];
					// Two URI slots per product: slot 2i holds the buy URI and slot 2i+1 the
					// catalog URI, so product 1 uses slots 2 and 3.
					String[] productUrls = new String[productIds.length << 1];
					productCount = 0;
					for (idx = 0; idx < productIds.length; idx++) {
						String productId = productIds[idx].toUpperCase();
						String buyUri = midlet.getAppProperty("MG_BUYURI_" + productId);
						String catalogUri = midlet.getAppProperty("MG_CATURI_" + productId);
						if (buyUri != null) {
							buyUri = buyUri.trim();
							// A URI that is blank after trimming is stored as null, the same as
							// one that is absent.
							if (buyUri.length() == 0) {
								buyUri = null;
							}
						}
						if (catalogUri != null) {
							catalogUri = catalogUri.trim();
							if (catalogUri.length() == 0) {
								catalogUri = null;
							}
						}
						productNames[productCount] = productId;
						productUrls[productCount << 1] = buyUri;
						productUrls[(productCount << 1) + 1] = catalogUri;
						productCount++;
					}
					if (productCount > 0) {
						if (mgameImpl.compareTo("wapstatic") == 0) {
							mgMode = 3;
						} else
							mgMode = 2;
						// The working arrays were sized for every listed product, so they are
						// copied down to productCount entries.
						productIds = new String[productCount];
						System.arraycopy(productNames, 0, productIds, 0, productCount);
						productUris = new String[productCount << 1];
						System.arraycopy(productUrls, 0, productUris, 0, productCount << 1);
					} else if (mgameImpl.compareTo("wap") == 0) {
						mgMode = 2;
					}
				}
			}
		} catch (Exception exception) {
			mgMode = 0;
		}
		// Course resource names come from a fixed comma-separated list; here courseNames is {"bay"}.
		// loadRound indexes it with the static course field, so that field must stay below its
		// length.
		productLicenseList = "bay";
		courseNames = null;
		Vector courseEntries = new Vector();
		String courseName = null;
		do {
			int sep = productLicenseList.indexOf(',');
			if (sep != -1) {
				courseName = productLicenseList.substring(0, sep);
				productLicenseList = productLicenseList.substring(sep + 1);
			} else {
				courseName = productLicenseList;
				productLicenseList = null;
			}
			courseEntries.addElement(courseName);
		} while (productLicenseList != null);
		courseNames = new String[courseEntries.size()];
		for (idx = 0; idx < courseNames.length; idx++) {
			courseNames[idx] = (String) courseEntries.elementAt(idx);
		}
		menuScreen = new MenuCanvas();
		menuScreen = null;
	}

	/**
	 * Splits a comma list and keeps each piece that indexOf finds in the string "tet,mon,nfs", in
	 * list order. Null or an empty string gives null; a list with nothing accepted gives an empty
	 * array, which the constructor also treats as "off".
	 */
	private static String[] filterProducts(String productList) {
		if (productList == null || productList.equals("")) {
			return null;
		}
		Vector accepted = new Vector();
		String product = null;
		do {
			int comma = productList.indexOf(',');
			if (comma != -1) {
				product = productList.substring(0, productList.indexOf(','));
				int licensed = "tet,mon,nfs".indexOf(product);
				if (licensed != -1) {
					accepted.addElement(product);
				}
				productList = productList.substring(productList.indexOf(',') + 1);
			} else {
				product = productList;
				int licensed = "tet,mon,nfs".indexOf(product);
				if (licensed != -1) {
					accepted.addElement(product);
				}
				productList = null;
			}
		} while (productList != null);
		String[] products = new String[accepted.size()];
		for (int idx = 0; idx < products.length; idx++) {
			products[idx] = (String) accepted.elementAt(idx);
		}
		return products;
	}

	/**
	 * Reads exactly 155 modified-UTF strings from "/<bundleName>.bin" into a fresh strings array.
	 * When applyVersion is set, the MIDlet-Version property is put into string 66 at its
	 * placeholder. On any failure it retries once with defaultLanguage, unless that was the bundle
	 * that failed.
	 */
	private void loadStrings(String bundleName, boolean applyVersion) {
		String file = "/" + bundleName + ".bin";
		try {
			InputStream in = ImageUtil.midlet.getClass().getResourceAsStream(file);
			DataInput data = new DataInputStream(in);
			// The array is replaced before reading, so a read that fails partway leaves nulls
			// after the failing entry unless the fallback bundle loads.
			strings = new String[155];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = data.readUTF();
			}
			in.close();
			if (applyVersion) {
				String version = ImageUtil.midlet.getAppProperty("MIDlet-Version");
				if (version != null) {
					strings[66] = fillPlaceholder(strings[66], version);
				}
			}
		} catch (Exception exception) {
			if (bundleName.compareTo(defaultLanguage) != 0) {
				loadStrings(defaultLanguage, applyVersion);
			}
		}
	}

	/**
	 * Replaces only the first '%': filling "Version %" with "1.0" gives "Version 1.0". A template
	 * without '%' is returned unchanged.
	 */
	public static String fillPlaceholder(String template, String value) {
		String result = template;
		int mark = result.indexOf('%');
		if (mark >= 0) {
			result = result.substring(0, mark) + value + result.substring(mark + 1);
		}
		return result;
	}

	/**
	 * Sets the keyMask bit for a pressed key. The soft key codes -6 and -7 are swapped first, and
	 * keyReleased applies the same swap, so a press and its release always touch the same bit.
	 * FIRE and key -10 set no bit.
	 */
	public final void keyPressed(int key) {
		keyDown = true;
		if (key == -6) {
			key = -7;
		} else if (key == -7) {
			key = -6;
		}
		lastKey = key;
		switch (key) {
			default: {
				// From here on lastKey holds the game action, not the raw key code. keyReleased
				// tests it against FIRE.
				lastKey = getGameAction(lastKey);
				switch (lastKey) {
					default:
						return;
					case UP:
						keyMask |= 0x2;
						return;
					case LEFT:
						keyMask |= 0x8;
						return;
					case RIGHT:
						keyMask |= 0x10;
						return;
					case DOWN:
						keyMask |= 0x4;
						break;
				}
				return;
			}

			case KEY_NUM0:
				keyMask |= 0x80;
				return;
			case KEY_NUM1:
				keyMask |= 0x100;
				return;
			case KEY_NUM2:
				keyMask |= 0x200;
				return;
			case KEY_NUM3:
				keyMask |= 0x400;
				return;
			case KEY_NUM4:
				keyMask |= 0x800;
				return;
			case KEY_NUM5:
				keyMask |= 0x1000;
				return;
			case KEY_NUM6:
				keyMask |= 0x2000;
				return;
			case KEY_NUM7:
				keyMask |= 0x4000;
				return;
			case KEY_NUM8:
				keyMask |= 0x8000;
				return;
			case KEY_NUM9:
				keyMask |= 0x10000;
				return;
			case KEY_STAR:
				keyMask |= 0x80000;
				return;
			case KEY_POUND:
				keyMask |= 0x100000;
				return;
			case -6:
				keyMask |= 0x20000;
				return;
			case -7:
				keyMask |= 0x40000;
				return;
			case -512:
				keyMask |= 0x40;
				return;
			case -10:
				return;
		}
	}

	/**
	 * Clears the bit that keyPressed set for the same key and may queue the key in pendingKeys for
	 * run. Keys -10 and FIRE clear nothing.
	 */
	public final void keyReleased(int keyCode) {
		if (keyCode == -6) {
			keyCode = -7;
		} else if (keyCode == -7) {
			keyCode = -6;
		}
		int key = keyCode;
		switch (keyCode) {
			default:
				keyCode = getGameAction(keyCode);
				key = keyCode;
				switch (keyCode) {
					default:
						break;
					case UP:
						clearKeyBit(2);
						break;
					case LEFT:
						clearKeyBit(8);
						break;
					case RIGHT:
						clearKeyBit(16);
						break;
					case DOWN:
						clearKeyBit(4);
						break;
				}
				break;

			case KEY_NUM0:
				clearKeyBit(128);
				break;
			case KEY_NUM1:
				clearKeyBit(256);
				break;
			case KEY_NUM2:
				clearKeyBit(512);
				break;
			case KEY_NUM3:
				clearKeyBit(1024);
				break;
			case KEY_NUM4:
				clearKeyBit(2048);
				break;
			case KEY_NUM5:
				clearKeyBit(4096);
				break;
			case KEY_NUM6:
				clearKeyBit(8192);
				break;
			case KEY_NUM7:
				clearKeyBit(16384);
				break;
			case KEY_NUM8:
				clearKeyBit(32768);
				break;
			case KEY_NUM9:
				clearKeyBit(65536);
				break;
			case KEY_STAR:
				clearKeyBit(524288);
				break;
			case KEY_POUND:
				clearKeyBit(1048576);
				break;
			case -6:
				clearKeyBit(131072);
				break;
			case -7:
				clearKeyBit(262144);
				break;
			case -512:
				clearKeyBit(64);
			case -10:
				break;
		}
		// keyDown is true only between a press and the next release, so a release with no recorded
		// press queues nothing.
		if (!keyDown) {
			key = 0;
		}
		keyDown = false;
		// A release queues a key only if a press came first and that press was not FIRE.
		// The queued value is a game action for direction keys and a raw code for digits and soft
		// keys.
		if (key != 0 && lastKey != FIRE) {
			pendingKeys = key;
		}
	}

	/**
	 * Removes the given bits from keyMask, leaving all other held keys as they are.
	 */
	private static void clearKeyBit(int bit) {
		if ((keyMask & bit) != 0) {
			keyMask &= ~bit;
		}
	}

	/**
	 * Drops all input, blocks input for 200 ms and pauses the loop. During play the pause menu is
	 * scheduled so that returning lands there, and the scene's frame time is reset. The paused
	 * test makes a second hide do nothing more than clear input.
	 */
	public final void hideNotify() {
		lastTickTime = -1L;
		lastKey = 0;
		pendingKeys = 0;
		keyMask = 0;
		repaintPending = true;
		if (!paused) {
			inputBlockUntil = System.currentTimeMillis() + 200L;
			lastTickTime = -1L;
			if (gameScreen != null && screenState == STATE_GAMEPLAY) {
				gameScreen.frameTime = -1L;
				nextScreenState = STATE_PAUSE_MENU;
			}
			resumePending = false;
			paused = true;
			fadeState = 0;
			super.hideNotify();
		}
	}

	/**
	 * A paused app comes back through one resume frame in run. The game thread is restarted here
	 * because run returns and clears it while paused; run ends under the same lock, so a loop that
	 * saw paused either has cleared the thread by then or sees paused cleared and goes on.
	 */
	public final synchronized void showNotify() {
		super.showNotify();
		lastTickTime = -1L;
		lastKey = 0;
		pendingKeys = 0;
		keyMask = 0;
		inputBlockUntil = System.currentTimeMillis() + 200L;
		repaintPending = true;
		fadeState = 0;
		lastTickTime = -1L;
		// resumePending is set only when the app was actually paused, so a show without a hide
		// does not trigger the resume frame.
		if (paused) {
			resumePending = true;
		}
		paused = false;
		if (ImageUtil.midlet.gameThread == null) {
			ImageUtil.midlet.gameThread = new Thread(TigerMIDlet.canvas);
			ImageUtil.midlet.gameThread.start();
		}
	}

	/**
	 * Both the device support read from the application properties and the user's setting must be
	 * on.
	 */
	public static void vibrate(int duration) {
		if (vibrateSupported && vibrateEnabled) {
			ImageUtil.vibrateDevice(duration);
		}
	}

	/**
	 * Sound 0 is the looping theme, 1 the swing and 2 the cup; any other number, or themeEnabled
	 * off, plays nothing. themeEnabled is not stored, and resetProgress turns it off.
	 */
	public static void playSound(int sound) {
		if (themeEnabled) {
			switch (sound) {
				case 0:
					ImageUtil.playSound("theme", true);
					break;
				case 1:
					ImageUtil.playSound("swing", false);
					break;
				case 2:
					ImageUtil.playSound("cup", false);
					break;
			}
		}
	}

	/**
	 * Resets to defaults first, then reads record 1 in the same field order that saveProgress
	 * writes. When the store or record is missing or short, it resets again, writes the defaults
	 * back and returns false.
	 */
	private boolean loadProgress() {
		resetProgress();
		byte[] data;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("rs_tiger09", false);
			data = store.getRecord(1);
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			DataInputStream reader = new DataInputStream(in);
			byte language = reader.readByte();
			// The stored language is used only when the language property did not name a known
			// language.
			if (useDefaultLanguage) {
				languageIndex = language;
			}
			// Math.max maps the stored -1, meaning no language chosen, to the first language.
			languageCode = CourseData.languages[Math.max(languageIndex, 0)];
			vibrateEnabled = reader.readBoolean();
			playMode = reader.readByte();
			difficulty = reader.readByte();
			course = reader.readByte();
			holeSelection = reader.readByte();
			golfer = reader.readByte();
			extraCount = reader.readByte();
			lives = reader.readByte();
			credits = reader.readByte();
			stats = new int[19];
			for (int i = 0; i < stats.length; i++) {
				stats[i] = reader.readShort();
			}
			// The saved-round block is present only when this flag is true: 9 shorts for the hole
			// state, a byte with the entry count, then for each entry a short player index and 18
			// stroke bytes.
			hasSavedRound = reader.readBoolean();
			if (hasSavedRound) {
				savedHole = new int[9];
				for (int i = 0; i < savedHole.length; i++) {
					savedHole[i] = reader.readShort();
				}
				byte rows = reader.readByte();
				entries = new Vector();
				for (int i = 0; i < rows; i++) {
					short playerIndex = reader.readShort();
					HoleScore entry = new HoleScore(playerIndex);
					entry.strokes = new int[18];
					for (int h = 0; h < 18; h++) {
						entry.strokes[h] = reader.readByte();
					}
					entries.addElement(entry);
				}
			}
			store.closeRecordStore();
			return true;
		} catch (Exception exception) {
			closeStore(store);
			resetProgress();
			saveProgress();
			return false;
		}
	}

	/**
	 * The value -1024 in stats 2, 3, 5 and 6 means "no best or average yet"; the standings update
	 * tests for it. This calls loadRound, so courseNames and playMode must be set first.
	 */
	public final void resetProgress() {
		vibrateEnabled = true;
		themeEnabled = false;
		hasSavedRound = false;
		playMode = 0;
		course = 0;
		difficulty = 0;
		holeSelection = 0;
		loadRound(holeSelection, true);
		golfer = 0;
		extraCount = 0;
		lives = 0;
		credits = 0;
		stats = new int[19];
		for (int i = 0; i < stats.length; i++) {
			stats[i] = 0;
		}
		stats[2] = -1024;
		stats[5] = -1024;
		stats[3] = -1024;
		stats[6] = -1024;
		savedHole = new int[9];
	}

	/**
	 * Writes the byte layout that loadProgress reads, then adds record 1 when the store is empty
	 * or overwrites it otherwise. Values go out as bytes or shorts, so only the low 8 or 16 bits
	 * are kept.
	 */
	public final void saveProgress() {
		byte[] data = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream writer = new DataOutputStream(out);
		try {
			writer.writeByte(languageIndex);
			writer.writeBoolean(vibrateEnabled);
			writer.writeByte(playMode);
			writer.writeByte(difficulty);
			writer.writeByte(course);
			writer.writeByte(holeSelection);
			writer.writeByte(golfer);
			writer.writeByte(extraCount);
			writer.writeByte(lives);
			writer.writeByte(credits);
			for (int i = 0; i < stats.length; i++) {
				writer.writeShort(stats[i]);
			}
			writer.writeBoolean(hasSavedRound);
			if (hasSavedRound) {
				for (int i = 0; i < savedHole.length; i++) {
					writer.writeShort(savedHole[i]);
				}
				// The entry count is written as a single byte to match the readByte in
				// loadProgress.
				writer.writeByte(entries.size());
				for (int i = 0; i < entries.size(); i++) {
					HoleScore entry = (HoleScore) entries.elementAt(i);
					writer.writeShort(entry.playerIndex);
					for (int h = 0; h < 18; h++) {
						writer.writeByte(entry.strokes[h]);
					}
				}
			}
			data = out.toByteArray();
			writer.close();
			out.close();
		} catch (Exception exception) {
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("rs_tiger09", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException ex) {
			closeStore(store);
		}
	}

	/**
	 * Closes a store left open by a failed load or save; null stands for one that never opened.
	 */
	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException ex) {
			}
		}
	}

	/**
	 * Mode 1 keeps holes 1-9, mode 2 keeps holes 10-18, and any other mode keeps all 18.
	 * pars holds the per-hole value used as par, with the sum at index 18. On a read
	 * failure the counts stay zero.
	 */
	public final void loadRound(int mode, boolean newGame) {
		holeList = new Vector();
		for (int hole = 1; hole <= 18; hole++) {
			boolean include = true;
			switch (mode) {
				case 1:
					if (hole > 9) {
						include = false;
					}
					break;
				case 2:
					if (hole <= 9) {
						include = false;
					}
					break;
			}
			if (include) {
				holeList.addElement(new Integer(hole));
			}
		}
		holeIndex = 0;
		// The first hole of the set: 1 for modes 0 and 1, 10 for mode 2.
		holeNumber = (Integer) holeList.elementAt(holeIndex);
		pars = new int[20];
		try {
			// The course file starts with a two-byte hole count followed by one unsigned byte of
			// par for each hole.
			String path = "/" + courseNames[course] + ".bin";
			InputStream in = getClass().getResourceAsStream(path);
			DataInputStream reader = new DataInputStream(in);
			short holeCount = reader.readShort();
			int total = 0;
			for (int i = 0; i < holeCount; i++) {
				pars[i] = reader.readUnsignedByte();
				total += pars[i];
			}
			pars[18] = total;
			in.close();
		} catch (Exception exception) {
		}
		// Entry 0 is always the player (player index -1). Play mode 0 adds four more entries,
		// numbered 0-3.
		if (newGame) {
			entries = new Vector();
			currentEntry = new HoleScore(-1);
			entries.addElement(currentEntry);
			if (playMode == 0) {
				for (int i = 0; i < 4; i++) {
					HoleScore opponent = new HoleScore(i);
					entries.addElement(opponent);
				}
			}
		} else {
			// When the round is not new, the existing entries are kept and entry 0 becomes the
			// current player again.
			currentEntry = (HoleScore) entries.elementAt(0);
		}
	}

	/**
	 * Draws nothing while paused or while waiting for the resume frame, unless the loading screen
	 * is up. Otherwise it draws the loading bar, a splash, the menu screen or the golf scene,
	 * chosen by screenState.
	 */
	public final void paint(Graphics g) {
		if (resumePending && !loading || paused) {
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (loading) {
			int centerX = screenWidth >> 1;
			int centerY = panelHeight >> 1;
			switch (fadeState) {
				case 0:
				case 2:
					g.setColor(0x3F6837);
					g.fillRect(0, 0, screenWidth, screenHeight);
					break;
			}
			// The bar is a quarter of panelHeight tall and centred on panelHeight / 2: with 110
			// that gives 27 pixels around y = 55, starting at y = 42.
			int barHeight = panelHeight >> 2;
			g.setColor(0x474747);
			g.fillRect(0, centerY - (barHeight >> 1), screenWidth, barHeight);
			g.setColor(0xE7E7E7);
			g.drawLine(0, centerY - (barHeight >> 1), screenWidth, centerY - (barHeight >> 1));
			g.drawLine(0, centerY + (barHeight >> 1) - 1, screenWidth, centerY + (barHeight >> 1) - 1);
			g.setColor(0x818181);
			g.drawLine(0, centerY - (barHeight >> 1) + 1, screenWidth, centerY - (barHeight >> 1) + 1);
			g.drawLine(0, centerY + (barHeight >> 1), screenWidth, centerY + (barHeight >> 1));
			String dots = " ";
			// One dot pair is added per elapsed second, cycling from 0 to 3: at 2500 ms the text
			// ends in " . . ".
			int seconds = (int) (elapsedTime / 1000L);
			int phase = seconds % 4;
			for (int i = 0; i < phase; i++) {
				dots += ". ";
			}
			font.drawString(g, strings[7] + dots, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
		} else {
			switch (screenState) {
				case STATE_STARTUP:
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, screenWidth, screenHeight);
					break;
				case SPLASH_LOGO:
				case SPLASH_LICENSOR:
				case SPLASH_BRAND:
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, screenWidth, screenHeight);
					if (splashImage != null) {
						if (screenState == SPLASH_BRAND) {
							g.setColor(0x868686);
							// Shifts bind more loosely than subtraction, so the band starts at
							// (screenHeight - imageHeight - 8) / 2: a 40-pixel image on a
							// 128-pixel screen gives a 48-pixel band from y = 40, with a darker
							// band 2 pixels inside it.
							g.fillRect(0, screenHeight - splashImage.getHeight() - 8 >> 1, screenWidth,
									splashImage.getHeight() + 8);
							g.setColor(0x3F3F3F);
							g.fillRect(0, screenHeight - splashImage.getHeight() - 4 >> 1, screenWidth,
									splashImage.getHeight() + 4);
						}
						g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1,
								Graphics.HCENTER | Graphics.VCENTER);
					}
					font.drawString(g, splashText, screenWidth >> 1, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case STATE_MAIN_MENU:
				case STATE_PAUSE_MENU:
				case STATE_FINAL_STANDINGS:
					if (menuScreen != null) {
						menuScreen.paint(g);
					}
					break;
				case STATE_GAMEPLAY:
					if (gameScreen != null) {
						gameScreen.paint(g);
					}
					break;
			}
		}
	}

	/**
	 * serviceRepaints blocks until paint has run, so a frame is drawn before the caller goes on.
	 */
	private void requestRepaint() {
		if (!paused) {
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Loops until running is false; while paused it clears the midlet's thread under the lock and
	 * returns. Each pass does exactly one of three things: a staged load step, a pending screen
	 * change, or a normal frame.
	 */
	public final void run() {
		while (running) {
			long frameStart = System.currentTimeMillis();
			if (paused) {
				synchronized (this) {
					if (paused) {
						ImageUtil.midlet.gameThread = null;
						return;
					}
				}
			} else if (!paused) {
				String text;
				// One load step per pass with a repaint in between, so the brand splash stays on
				// screen while the load runs.
				if (loadStep != 8) {
					switch (loadStep) {
						case 0:
							actors = new Actor[0];
							loadStep++;
							break;
						case 1:
							loadProgress();
							loadStep++;
							break;
						case 2:
							// Strings are read again here with the version filled in; the startup
							// screen read them without it.
							loadStrings(languageCode, true);
							loadStep++;
							break;
						case 3:
							// math.bin holds a leading short that is skipped, then 256 sine values
							// and 256 tangent values, which are stored as static tables of the
							// scene class.
							try {
								String file = "/math.bin";
								InputStream in = ImageUtil.midlet.getClass().getResourceAsStream(file);
								DataInputStream reader = new DataInputStream(in);
								reader.readShort();
								GolfCourseScreen.sineTable = new int[256];
								GolfCourseScreen.tangentTable = new int[256];
								for (int i = 0; i < 256; i++) {
									GolfCourseScreen.sineTable[i] = reader.readShort();
								}
								for (int i = 0; i < 256; i++) {
									GolfCourseScreen.tangentTable[i] = reader.readShort();
								}
								reader.close();
							} catch (Exception exception) {
							}
							loadStep++;
							break;
						case 4:
							loadStep++;
							break;
						case 5:
							loadStep++;
							break;
						case 6:
							// The last step builds the menus and ends the load; the brand splash
							// waits for loadStep 8 before it moves on to the main menu.
							menuScreen = new MenuCanvas(this);
							menuScreen.buildMenus();
							loadStep = 8;
							hideLoading();
							break;
					}
					requestRepaint();
				} else if (nextScreenState != -1) {
					prevScreenState = screenState;
					screenState = nextScreenState;
					switch (prevScreenState) {
						case STATE_FINAL_STANDINGS:
						case STATE_PAUSE_MENU:
						case STATE_MAIN_MENU:
							menuScreen = null;
							break;
						case SPLASH_LICENSOR:
						case SPLASH_BRAND:
						case SPLASH_LOGO:
							splashImage = null;
							break;
						case STATE_GAMEPLAY:
							// Going to the main menu drops the whole scene; any other exit keeps
							// the scene for a return and drops only its two buffers.
							if (nextScreenState == STATE_MAIN_MENU) {
								gameScreen = null;
							} else {
								gameScreen.buffer = null;
								gameScreen.scrollBuffer = null;
							}
							showLoading();
							// Entering play nulls strings 21 to 99, so every exit from play reads
							// the string bundle again.
							loadStrings(languageCode, true);
							break;
					}
					System.gc();
					switch (screenState) {
						case SPLASH_LOGO:
							try {
								splashImage = Image.createImage("/easports.png");
							} catch (Exception exception) {
							}
							text = strings[0];
							splashText = new String(font.wrap(text, screenWidth - 4));
							splashEndTime = System.currentTimeMillis() + 3000L;
							break;
						case SPLASH_LICENSOR:
							try {
								splashImage = Image.createImage("/licensor.png");
							} catch (Exception exception) {
							}
							splashEndTime = System.currentTimeMillis() + 3000L;
							break;
						case SPLASH_BRAND:
							try {
								splashImage = Image.createImage("/splash.png");
								text = strings[1];
								splashText = new String(font.wrap(text, screenWidth - 4));
								// loadStep is set to 0 only after the image and the text are
								// ready; if either throws, the staged load is not started here.
								loadStep = 0;
							} catch (Exception exception) {
							}
							splashEndTime = System.currentTimeMillis() + 3000L;
							break;
						case STATE_MAIN_MENU:
							if (menuScreen == null) {
								menuScreen = new MenuCanvas(this);
								menuScreen.buildMenus();
								menuScreen.showScreen(menuScreen.mainMenu);
							} else {
								menuScreen.loadSplash();
							}
							// After the brand splash the sound toggle page is shown on top of the
							// main menu; after play in mode 2 the menu is first sent back with
							// returnTo(null).
							if (prevScreenState == SPLASH_BRAND) {
								menuScreen.showScreen(menuScreen.soundToggleMenu);
							} else if (prevScreenState == STATE_GAMEPLAY && playMode == 2) {
								menuScreen.returnTo(null);
							}
							break;
						case STATE_PAUSE_MENU:
							if (menuScreen == null) {
								menuScreen = new MenuCanvas(this);
								menuScreen.buildMenus();
								menuScreen.transitioning = true;
								menuScreen.showScreen(menuScreen.mainMenu);
								menuScreen.transitioning = false;
							} else {
								menuScreen.loadSplash();
							}
							menuScreen.showScreen(menuScreen.pauseMenu);
							break;
						case STATE_FINAL_STANDINGS:
							// Each score is strokes minus par, counted only over holes with at
							// least one stroke: strokes 4 and 5 on two par-4 holes, with the rest
							// unplayed, give 9 - 8 = +1.
							for (int i = 0; i < entries.size(); i++) {
								HoleScore entry = (HoleScore) entries.elementAt(i);
								int total = 0;
								int par = 0;
								for (int h = 0; h < 18; h++) {
									total += entry.strokes[h];
									if (entry.strokes[h] > 0) {
										par += pars[h];
									}
								}
								entry.position = -1;
								entry.totalScore = total - par;
							}
							// Any later entry with a lower score is moved in front of slot i, so
							// the list ends in ascending score order.
							for (int i = 0; i < entries.size(); i++) {
								HoleScore entry = (HoleScore) entries.elementAt(i);
								for (int next = i + 1; next < entries.size(); next++) {
									HoleScore other = (HoleScore) entries.elementAt(next);
									if (other.totalScore < entry.totalScore) {
										entries.removeElementAt(next);
										entries.insertElementAt(other, i);
										entry = (HoleScore) entries.elementAt(i);
									}
								}
							}
							// Equal scores share a place and the next score skips ahead: scores
							// -2, -2 and 0 get places 1, 1 and 3.
							int tied = 1;
							int previousScore = 0;
							for (int i = 0; i < entries.size(); i++) {
								HoleScore entry = (HoleScore) entries.elementAt(i);
								if (entry.totalScore != previousScore && i > 0) {
									tied = i + 1;
								}
								entry.position = tied;
								previousScore = entry.totalScore;
							}
							// Statistics are updated only after the last hole of the set. 18-hole
							// rounds use stats 1 (count), 2 (best) and 3 (average), and 9-hole
							// rounds use 4, 5 and 6.
							if (holeIndex >= holeList.size() - 1) {
								hasSavedRound = false;
								if (holeList.size() == 18) {
									int rounds = stats[1];
									int average = stats[3];
									// Running average in integer division: two rounds averaging 3
									// plus a score of 0 give (2 * 3 + 0) / 3 = 2. On the first
									// round the count is 0, so the -1024 marker drops out and the
									// average equals the score.
									stats[3] = (rounds * average + currentEntry.totalScore) / (rounds + 1);
									stats[1]++;
									if (currentEntry.totalScore < stats[2] || stats[2] == -1024) {
										stats[2] = currentEntry.totalScore;
									}
								} else if (holeList.size() == 9) {
									int rounds = stats[4];
									int average = stats[6];
									stats[6] = (rounds * average + currentEntry.totalScore) / (rounds + 1);
									stats[4]++;
									if (currentEntry.totalScore < stats[5] || stats[5] == -1024) {
										stats[5] = currentEntry.totalScore;
									}
								}
								// Stat 15 counts rounds played in mode 0 and stat 16 counts those
								// the player finished first, ties for first included.
								if (playMode == 0) {
									stats[15]++;
									if (currentEntry.position == 1) {
										stats[16]++;
									}
								}
								saveProgress();
							}
							// The scorecard is shown on a fresh menu after the scene is dropped.
							menuScreen = new MenuCanvas(this);
							menuScreen.buildMenus();
							menuScreen.showScreen(menuScreen.mainMenu);
							gameScreen = null;
							System.gc();
							menuScreen.showScreen(menuScreen.scoreCard);
							break;
						case STATE_RESUME_ROUND:
						case STATE_GAMEPLAY:
							showLoading();
							saveProgress();
							// Strings 21 to 99 are released for the time in play, and the scene
							// receives the array with those entries null.
							for (int i = 21; i < 100; i++) {
								strings[i] = null;
							}
							System.gc();
							if (gameScreen != null) {
								gameScreen.labels = strings;
							}
							// From the pause menu the existing scene goes back to its earlier
							// state; from the standings a new scene loads the current hole; any
							// other way in loads the hole at holeIndex.
							if (prevScreenState == STATE_PAUSE_MENU) {
								gameScreen.pendingState = gameScreen.prevState;
								gameScreen.prevState = -1;
							} else if (prevScreenState == STATE_FINAL_STANDINGS) {
								gameScreen = new GolfCourseScreen(this);
								gameScreen.loadHole(course, holeNumber, pars[holeNumber - 1]);
							} else {
								holeNumber = (Integer) holeList.elementAt(holeIndex);
								gameScreen = new GolfCourseScreen(this);
								gameScreen.loadHole(course, holeNumber, pars[holeNumber - 1]);
								// A resumed round restores the ball, heading and stroke count from
								// savedHole and then continues as normal play.
								if (screenState == STATE_RESUME_ROUND) {
									gameScreen.showTutorial = false;
									// Saved coordinates are whole units, and the scene keeps them
									// with 8 fractional bits: a saved x of 100 becomes 25600.
									// savedHole[7] is the last surface; a value of 1 also restores
									// the aim point from [4] and [5].
									gameScreen.ballPos.x = savedHole[2] << 8;
									gameScreen.ballPos.y = savedHole[3] << 8;
									gameScreen.ballPos.heading = savedHole[8];
									gameScreen.strokes = savedHole[6];
									gameScreen.teePoint.x = gameScreen.ballPos.x;
									gameScreen.teePoint.y = gameScreen.ballPos.y;
									gameScreen.centerView(gameScreen.teePoint);
									gameScreen.lastSurface = savedHole[7];
									if (savedHole[7] == 1) {
										gameScreen.pendingState = 4;
										gameScreen.aimTarget = new Ball(savedHole[4] << 8, savedHole[5] << 8);
										gameScreen.ballPos = new Ball(savedHole[2] << 8, savedHole[3] << 8);
									} else {
										gameScreen.pendingState = 12;
									}
									// STATE_RESUME_ROUND is only a setup path and never stays as
									// the current screen.
									screenState = STATE_GAMEPLAY;
								}
								loadStep = 8;
							}
							hideLoading();
							break;
					}
					hideLoading();
					nextScreenState = -1;
				} else {
					// A queued FIRE is dropped, so menus and the scene never receive it as a key.
					if (pendingKeys == FIRE) {
						pendingKeys = 0;
					}
					// The key is taken before the frame runs, so one released during the frame is
					// kept for the next frame instead of being cleared unseen.
					int key = pendingKeys;
					if (key != 0) {
						pendingKeys = 0;
					}
					// The resume frame only resets input and blocks it for 200 ms, and restarts
					// the theme when the main menu is showing.
					if (resumePending) {
						resumePending = false;
						lastKey = 0;
						pendingKeys = 0;
						keyMask = 0;
						inputBlockUntil = System.currentTimeMillis() + 200L;
						if (screenState == STATE_MAIN_MENU && menuScreen != null
								&& menuScreen.currentPage.equals(menuScreen.mainMenu)) {
							playSound(0);
						}
					} else {
						switch (screenState) {
							case SPLASH_LOGO:
								if (System.currentTimeMillis() > splashEndTime) {
									nextScreenState = SPLASH_LICENSOR;
								}
								break;
							case SPLASH_LICENSOR:
								if (System.currentTimeMillis() > splashEndTime) {
									nextScreenState = SPLASH_BRAND;
								}
								break;
							case SPLASH_BRAND:
								if (loadStep == 8 && System.currentTimeMillis() > splashEndTime) {
									nextScreenState = STATE_MAIN_MENU;
								}
								break;
							case STATE_MAIN_MENU:
							case STATE_PAUSE_MENU:
							case STATE_FINAL_STANDINGS:
								// Menus get keys only after the input block has expired and
								// inputBlockUntil has been put back to -1.
								if (key != 0 && inputBlockUntil < 0L) {
									menuScreen.handleKey(key);
								}
								break;
							case STATE_GAMEPLAY:
								// The scene is updated and receives key and keyMask every frame,
								// even when key is 0.
								gameScreen.update(System.currentTimeMillis());
								gameScreen.onKey(key, keyMask);
								break;
							// The startup screen fixes the screen to 128 by 128 with a 110-pixel
							// panel, loads the font and strings, and then moves to the first
							// splash.
							case STATE_STARTUP:
								requestRepaint();
								try {
									font = new TextRenderer("font", 0);
								} catch (Exception exception) {
								}
								screenWidth = 128;
								screenHeight = 128;
								panelHeight = 110;
								loadStrings(languageCode, false);
								nextScreenState = SPLASH_LOGO;
								break;
						}
						lastKey = 0;
						// Once the block's deadline passes, keyMask is cleared along with it, so
						// keys held through the block are dropped.
						if (resumePending || paused || inputBlockUntil > 0L && System.currentTimeMillis() > inputBlockUntil) {
							keyMask = 0;
							inputBlockUntil = -1L;
						}
						// Menus only repaint when flagged; every other screen repaints each frame.
						if (!resumePending
								&& nextScreenState == -1
								&& ((screenState == STATE_MAIN_MENU || screenState == STATE_PAUSE_MENU)
										&& repaintPending
										|| screenState != STATE_MAIN_MENU && screenState != STATE_PAUSE_MENU)) {
							repaintPending = false;
							requestRepaint();
						}
						frameStart = System.currentTimeMillis();
					}
				}
			}
		}
		// Reached only after running turns false; the app shuts itself down from the game thread.
		ImageUtil.release();
		ImageUtil.midlet.notifyDestroyed();
	}

	/**
	 * Clears input and the loading clock. Because nextLoadingRepaint is -1, the first tick always
	 * repaints the loading screen.
	 */
	public static void showLoading() {
		loading = true;
		fadeState = 0;
		pendingKeys = 0;
		lastKey = 0;
		keyMask = 0;
		elapsedTime = 0L;
		nextLoadingRepaint = -1L;
		tickLoading();
		ImageUtil.release();
	}

	/**
	 * Adds the wall-clock time since the last tick, capped at 500 ms per call, and repaints once
	 * per 500 ms of that time. Ticks at 0, 300 and 2000 ms give 0, 300 and 800 ms. A lastTickTime
	 * of -1, as set by the notify methods, makes the first tick add nothing.
	 */
	public static void tickLoading() {
		if (loading) {
			long now = System.currentTimeMillis();
			if (lastTickTime > 0L) {
				int delta = (int) (now - lastTickTime);
				delta = Math.min(delta, 500);
				elapsedTime += delta;
			}
			lastTickTime = now;
			if (elapsedTime > nextLoadingRepaint) {
				nextLoadingRepaint = elapsedTime + 500L;
				TigerMIDlet.canvas.requestRepaint();
			}
		}
	}

	/**
	 * Only ends the loading display and clears input; nextScreenState and loadStep are left to the
	 * caller.
	 */
	public static void hideLoading() {
		loading = false;
		lastKey = 0;
		pendingKeys = 0;
		keyMask = 0;
	}

	/**
	 * Fills height rows, each row interpolating the three colour channels separately in proportion
	 * to its offset from y. The last row stops short of endColor: 4 rows from black to 0xFF0000
	 * get red values 0, 63, 127 and 191. A height of 0 draws nothing.
	 */
	public static void drawGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor) {
		int top = y;
		int bottom = y + height;
		int sr = startColor >> 16 & 0xFF;
		int sg = startColor >> 8 & 0xFF;
		int sb = startColor & 0xFF;
		int er = endColor >> 16 & 0xFF;
		int eg = endColor >> 8 & 0xFF;
		int eb = endColor & 0xFF;
		for (int row = top; row < bottom; row++) {
			// Shifts bind more loosely than addition, so the whole interpolated channel is shifted
			// into place before the channels are combined.
			int r = sr + ((row - top) * (er - sr) / (bottom - top)) << 16;
			int gr = sg + ((row - top) * (eg - sg) / (bottom - top)) << 8;
			int b = sb + ((row - top) * (eb - sb) / (bottom - top));
			g.setColor(r | gr | b);
			g.drawLine(x, row, x + width, row);
		}
	}
}
