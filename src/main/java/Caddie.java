/**
 * The golfer beside the ball, /name.png: strip 0 the stance, 1 the swing, 2 the putt.
 */
public final class Caddie extends GameController {
	/**
	 * Offset of the golfer from the ball, in pixels.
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
