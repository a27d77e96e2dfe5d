import javax.microedition.lcdui.Graphics;

/**
 * Animates one strip of a sprite: a new frame every frameDelay ms of game time.
 */
public class GameController {
	private final Sprite sprite;
	public int frameDelay;
	public int height;
	/**
	 * The frame shown.
	 */
	public int frame;
	/**
	 * Frames advanced since the animation started.
	 */
	public int moveCount;
	private int strip;
	/**
	 * -1 repeats the strip; n plays it n times and then holds the last frame.
	 */
	private int loops;
	private long frameStart;

	public GameController(Sprite sprite) {
		this.sprite = sprite;
		height = sprite.height;
	}

	public void start() {
		setState(0, -1);
	}

	/**
	 * Starts strip from its first frame.
	 */
	public final void setState(int strip, int loops) {
		this.strip = strip;
		this.loops = loops;
		frame = 0;
		moveCount = 0;
		frameStart = -1;
	}

	public void update(long time) {
		if (frameStart < 0 || time < frameStart) {
			frameStart = time;
		}
		if (time - frameStart < frameDelay) {
			return;
		}
		frameStart = time;
		if (frame + 1 < sprite.frameOffsets[strip].length) {
			frame++;
		} else if (loops == -1 || --loops > 0) {
			frame = 0;
		} else {
			loops = 0;
			return;
		}
		moveCount++;
	}

	/**
	 * Bit 128 of anchor mirrors the frame; the rest is a Graphics anchor.
	 */
	public void draw(Graphics g, int x, int y, int anchor) {
		int transform = (anchor & 128) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0;
		sprite.draw(g, x, y, strip, transform, anchor & 127, frame);
	}
}
