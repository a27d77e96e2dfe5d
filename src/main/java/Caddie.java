/**
 * The golfer beside the ball, /name.png: strip 0 the stance, 1 the swing, 2 the putt.
 */
public final class Caddie extends GameController {
	/**
	 * Where the golfer stands against the ball, in pixels: GolfCourseScreen shifts the swinging
	 * golfer by posX, looks for water posX beside a landing, and compares the landing's row with
	 * posY. This golfer stands at the ball, both 0.
	 */
	public int posX;
	public int posY;

	public Caddie(String name, int loops) throws java.io.IOException {
		super(new Sprite(name));
		setState(0, loops);
	}

	public void setState(int anim) {
		setState(anim, -1);
	}
}
