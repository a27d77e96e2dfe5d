/**
 * One player's round: -1 for the player, 0-3 for the computer opponents.
 */
public final class HoleScore {
	public int playerIndex;
	/**
	 * Strokes on each of the 18 holes, 0 for a hole not played.
	 */
	public int[] strokes;
	/**
	 * Strokes against par of the holes played.
	 */
	public int totalScore;
	public int position;

	public HoleScore(int playerIndex) {
		this.playerIndex = playerIndex;
		strokes = new int[18];
	}
}
