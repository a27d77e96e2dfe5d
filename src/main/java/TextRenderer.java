import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text with the phone's own font. '|' breaks a line; a Graphics anchor places the
 * whole block of lines, and each line is aligned within it.
 */
public final class TextRenderer {
	private static final char BREAK = '|';
	private final Font font;
	public int lineHeight;

	/**
	 * No glyph image ships, so name and style only stand for the font the game asks for.
	 */
	public TextRenderer(String name, int style) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = font.getHeight();
	}

	/**
	 * Width in pixels of the widest line.
	 */
	public int stringWidth(String text) {
		int widest = 0;
		int start = 0;
		for (int end = text.indexOf(BREAK); end >= 0; end = text.indexOf(BREAK, start)) {
			widest = Math.max(widest, font.stringWidth(text.substring(start, end)));
			start = end + 1;
		}
		return Math.max(widest, font.stringWidth(text.substring(start)));
	}

	/**
	 * Height in pixels of the lines, each a line height plus one pixel.
	 */
	public int textHeight(char[] text) {
		int lines = 1;
		for (int i = 0; i < text.length; i++) {
			if (text[i] == BREAK) {
				lines++;
			}
		}
		return lines * (lineHeight + 1);
	}

	/**
	 * Breaks text between words so that no line is wider than width; a word wider than that is
	 * split. Breaks already in the text stay.
	 */
	public char[] wrap(String text, int width) {
		StringBuffer out = new StringBuffer();
		String line = "";
		int start = 0;
		while (start <= text.length()) {
			int end = start;
			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != BREAK) {
				end++;
			}
			String word = text.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && font.stringWidth(joined) > width) {
				out.append(line).append(BREAK);
				joined = word;
			}
			while (joined.length() > 1 && font.stringWidth(joined) > width) {
				int cut = joined.length() - 1;
				while (cut > 1 && font.stringWidth(joined.substring(0, cut)) > width) {
					cut--;
				}
				out.append(joined.substring(0, cut)).append(BREAK);
				joined = joined.substring(cut);
			}
			line = joined;
			if (end < text.length() && text.charAt(end) == BREAK) {
				out.append(line).append(BREAK);
				line = "";
			}
			start = end + 1;
		}
		out.append(line);
		char[] result = new char[out.length()];
		out.getChars(0, out.length(), result, 0);
		return result;
	}

	/**
	 * Draws the lines of text as one block placed by anchor; white with a dark shadow, so it reads
	 * on any background.
	 */
	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		// MainCanvas paints the splash before its text is set
		if (text == null) {
			return;
		}
		int color = g.getColor();
		g.setFont(font);
		int top = y;
		if ((anchor & Graphics.VCENTER) != 0) {
			top = y - (textHeight(text.toCharArray()) >> 1);
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			top = y - textHeight(text.toCharArray());
		}
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf(BREAK, start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			int left = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				left = x - (font.stringWidth(line) >> 1);
			} else if ((anchor & Graphics.RIGHT) != 0) {
				left = x - font.stringWidth(line);
			}
			g.setColor(0);
			g.drawString(line, left + 1, top + 1, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xFFFFFF);
			g.drawString(line, left, top, Graphics.LEFT | Graphics.TOP);
			top += lineHeight + 1;
			start = end + 1;
		}
		g.setColor(color);
	}
}
