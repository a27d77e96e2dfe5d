import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Base of the game canvas: a full-screen canvas, so the soft keys reach keyPressed and the game
 * draws its own soft key labels, with the sound, vibration and image helpers the game uses.
 */
public abstract class ImageUtil extends Canvas implements Runnable {
	public static TigerMIDlet midlet;
	private static Player player;

	protected ImageUtil() {
		setFullScreenMode(true);
	}

	/**
	 * Plays the sound resource /name.wav, looping it when loop is set. A phone that cannot play it
	 * stays silent and the game goes on.
	 */
	public static void playSound(String name, boolean loop) {
		release();
		try {
			InputStream in = midlet.getClass().getResourceAsStream("/" + name + ".wav");
			player = Manager.createPlayer(in, "audio/x-wav");
			if (loop) {
				player.setLoopCount(-1);
			}
			player.start();
		} catch (Exception exception) {
		}
	}

	public static void stopMusic() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception exception) {
		}
	}

	public static void release() {
		stopMusic();
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public static void vibrateDevice(int ms) {
		Display.getDisplay(midlet).vibrate(ms);
	}

	/**
	 * Draws the w x h region of image at (srcX, srcY) to (x, y) with a MIDP Sprite transform.
	 */
	public static void drawPartial(Graphics g, Image image, int srcX, int srcY, int x, int y, int w, int h,
			int transform) {
		g.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.LEFT | Graphics.TOP);
	}
}
