/**
 * One club: its name, icon, launch and the carry of each power step.
 */
public final class HoleInfo {
	public String label;
	/**
	 * Club icon frame: 0 woods, 1 irons, 2 putter.
	 */
	public int type;
	public int powerScale;
	/**
	 * Launch angle, 256 steps a turn.
	 */
	public int angle;
	/**
	 * Carry at 10, 20 ... 100 percent power.
	 */
	public int[] distances;
	public int maxDistance;

	public HoleInfo(String label) {
		this.label = label;
	}

	/**
	 * The power percent whose carry is length, between the power steps in a straight line.
	 */
	public int percentFor(long length) {
		long low = 0;
		for (int i = 0; i < distances.length; i++) {
			if (length <= distances[i]) {
				return (int) (i * 10 + (length - low) * 10 / Math.max(distances[i] - low, 1));
			}
			low = distances[i];
		}
		return 100;
	}
}
