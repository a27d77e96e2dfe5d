/**
 * A point or a body in world units, about 364 per map pixel (world units >> 8 are feet): the ball,
 * a tee, a tree, a waypoint or a vector.
 */
public final class Ball {
	public int x;
	public int y;
	public int z;
	public int vx;
	public int vy;
	public int vz;
	public int heading;
	public int speed;
	public int kind;
	/**
	 * Target of the glide started by glideTo.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Each glide step covers the remaining distance divided by glideSteps.
	 */
	public int glideSteps;
	public int spin;
	public int frame;
	public boolean gliding;
	public boolean visible;
	public boolean moving;
	public boolean landed;

	public Ball(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Ball(int x, int y, int z) {
		this(x, y);
		this.z = z;
	}

	/**
	 * Starts a glide to (x, y), steps of 1/n of the way left.
	 */
	public void glideTo(int x, int y, int n) {
		targetX = x;
		targetY = y;
		glideSteps = n;
		gliding = true;
	}

	/**
	 * One step of the glide, kept in vx and vy: a unit more than 1/glideSteps of what is left, so
	 * that the unit stepBall adds each step to a ball caught in a cell cannot hold it short of the
	 * target.
	 * The glide ends on the target once the share would be less than a unit.
	 */
	public void glide() {
		vx = (targetX - x) / glideSteps;
		vy = (targetY - y) / glideSteps;
		if (vx == 0 && vy == 0) {
			x = targetX;
			y = targetY;
			gliding = false;
		} else {
			vx += vx > 0 ? 1 : vx < 0 ? -1 : 0;
			vy += vy > 0 ? 1 : vy < 0 ? -1 : 0;
			x += vx;
			y += vy;
		}
	}
}
