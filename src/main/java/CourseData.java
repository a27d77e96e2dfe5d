/**
 * Fixed game tables.
 */
public final class CourseData {
	/**
	 * String bundles /code.bin; MainCanvas matches the first five against the language property.
	 */
	public static final String[] languages = { "en", "fr", "de", "it", "es" };

	/**
	 * Per club, 0 driver to 12 wedge: {powerScale, launch angle in 256 steps a turn}. They carry
	 * about 250, 230, 215, 200, 190 ... 100 yards at full power. 13, the putter, is not launched.
	 */
	public static final int[][] clubs = {
			{ 4280, 9 }, { 3740, 11 }, { 3360, 13 }, { 3140, 14 }, { 2980, 15 }, { 2750, 17 }, { 2570, 19 },
			{ 2430, 21 }, { 2280, 23 }, { 2160, 26 }, { 2030, 29 }, { 1900, 32 }, { 1790, 36 }, { 0, 0 } };

	/**
	 * Per terrain type (0 fairway, 1 green, 2 sand, 3 rough, 4 water, 5 out of bounds): {bounce %,
	 * roll %, lowest power % kept from that lie (100 for no loss), minimap colour}.
	 */
	public static final int[][] terrain = {
			{ 30, 88, 100, 0x4CAF3A }, { 20, 85, 100, 0x7ED957 }, { 5, 40, 70, 0xE6D690 },
			{ 20, 75, 85, 0x2E7D22 }, { 0, 0, 100, 0x2F6FD0 }, { 30, 85, 100, 0x808080 } };

	/**
	 * Per difficulty, the {low, high} strokes over par a computer opponent scores on a hole.
	 */
	public static final int[] opponentRange = { 0, 3, -1, 2, -1, 1 };

	/**
	 * Per terrain type, the cell height from which a stopping ball is caught in the cell centre; -1
	 * for never. Sand catches the ball.
	 */
	public static final int[] catchHeight = { -1, -1, 0, -1, -1, -1 };
}
