import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from the image /name.png: one row of the image a strip, one column a frame, every
 * frame width x height. /name.spr describes them: a byte with the number of strips, then per strip
 * a byte with its number of frames and a short offset per frame (the flag's pole gives the height
 * at which the cloth hangs).
 */
public final class Sprite {
	private final Image image;
	public int width;
	public int height;
	/**
	 * Frames in strip 0.
	 */
	public int frameCount;
	public int[][] frameOffsets;

	public Sprite(String name) throws IOException {
		image = Image.createImage("/" + name + ".png");
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name + ".spr"));
		frameOffsets = new int[in.readUnsignedByte()][];
		int columns = 1;
		for (int s = 0; s < frameOffsets.length; s++) {
			frameOffsets[s] = new int[in.readUnsignedByte()];
			for (int f = 0; f < frameOffsets[s].length; f++) {
				frameOffsets[s][f] = in.readShort();
			}
			columns = Math.max(columns, frameOffsets[s].length);
		}
		in.close();
		frameCount = frameOffsets[0].length;
		width = image.getWidth() / columns;
		height = image.getHeight() / frameOffsets.length;
	}

	public void draw(Graphics g, int x, int y, int strip, int frame, int anchor) {
		draw(g, x, y, strip, 0, anchor, frame);
	}

	/**
	 * Draws frame of strip at (x, y) with a MIDP Sprite transform, placed by anchor.
	 */
	public void draw(Graphics g, int x, int y, int strip, int transform, int anchor, int frame) {
		g.drawRegion(image, frame * width, strip * height, width, height, transform, x, y, anchor);
	}
}
