/**
 * One menu page: a title, its rows or its text, and the two soft key labels. Types: 0 list, 1 text,
 * 2 statistics text, 3 score card, 4 more games, 5 rows with options cycled by left and right.
 */
public final class MenuPage {
	public String title;
	public int titleHeight;
	public int type;
	public String[] labels;
	public boolean[] hidden;
	public boolean[] enabled;
	/**
	 * Per row: -1 for a plain row, 0 or 1 for a checkbox; on type 5 pages the option shown.
	 */
	public int[] values;
	public String[][] options;
	public int[] rowX;
	public int rowCount;
	public int maxWidth;
	public int valueWidth;
	public int top;
	public int savedCursor;
	/**
	 * String ids of the soft key labels, -1 for none: leftKey is drawn bottom left (F1, select),
	 * rightKey bottom right (F2, back).
	 */
	public int leftKey;
	public int rightKey;

	public MenuPage(int titleId, short[] rowIds, int rightKey, int leftKey, int type) {
		String[] rows = new String[rowIds.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = MainCanvas.strings[rowIds[i]];
		}
		init(titleId, rows, rightKey, leftKey, type);
	}

	/**
	 * A text page: labels[0] holds the text.
	 */
	public MenuPage(int titleId, int textId, int rightKey, int leftKey) {
		init(titleId, new String[] { MainCanvas.strings[textId], "" }, rightKey, leftKey, 1);
	}

	private void init(int titleId, String[] rows, int rightKey, int leftKey, int type) {
		this.title = MainCanvas.strings[titleId];
		this.labels = rows;
		this.rightKey = rightKey;
		this.leftKey = leftKey;
		this.type = type;
		hidden = new boolean[rows.length];
		enabled = new boolean[rows.length];
		values = new int[rows.length];
		options = new String[rows.length][];
		rowX = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			enabled[i] = true;
			values[i] = type == 5 ? 0 : -1;
		}
	}
}
