package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line of wrapped text: a range of the text it was cut from. Also the wrapping itself.
 */
public final class TextSegment {

	/** An explicit line break with no text (an empty line). */
	public static final TextSegment LINE_BREAK = new TextSegment(0, 0);

	public int start;

	private int end;

	public TextSegment(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int length() {
		return end - start;
	}

	public void paint(Graphics g, String text, int x, int y, int color, int bg, int focusColor, int flags, int width) {
		paintSegment(g, text, start, end, x, y, color, bg, focusColor, flags, width);
	}

	/**
	 * Draws text[start, end) in a box of the given width: flag 4 centres, 8 right-aligns, 0x40
	 * underlines; focusColor >= 0 fills the text's box first, bg >= 0 the whole width.
	 */
	public static void paintSegment(Graphics g, String text, int start, int end, int x, int y, int color, int bg, int focusColor, int flags, int width) {
		if (end <= start) {
			return;
		}
		Font font = g.getFont();
		int w = font.substringWidth(text, start, end - start);
		int h = font.getHeight();
		if (bg >= 0) {
			g.setColor(bg);
			g.fillRect(x, y, width, h);
		}
		if ((flags & 4) != 0) {
			x += (width - w) / 2;
		} else if ((flags & 8) != 0) {
			x += width - w;
		}
		if (focusColor >= 0) {
			g.setColor(focusColor);
			g.fillRect(x - 1, y, w + 2, h);
		}
		g.setColor(color < 0 ? Fonts.defaultColor : color);
		g.drawSubstring(text, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
		if ((flags & 0x40) != 0) {
			g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		}
	}

	/**
	 * Cuts text (or its range selStart..selEnd) into lines: the first at most firstWidth wide, the
	 * others lineWidth, breaking at spaces where possible. A leading newline or an empty line
	 * gives LINE_BREAK. maxLines < 0 means no limit.
	 */
	public static void wrap(String text, Vector out, Font font, int firstWidth, int lineWidth, int maxLines, int selStart, int selEnd) {
		int pos = 0;
		int stop = text.length();
		if (selStart >= 0 && selEnd > selStart && selEnd <= stop) {
			pos = selStart;
			stop = selEnd;
		}
		int width = firstWidth;
		while (pos < stop && (maxLines < 0 || out.size() < maxLines)) {
			if (text.charAt(pos) == '\n') {
				out.addElement(LINE_BREAK);
				pos++;
				width = lineWidth;
				continue;
			}
			int nl = text.indexOf('\n', pos);
			int paraEnd = nl < 0 || nl > stop ? stop : nl;
			int end = pos;
			int lastSpace = -1;
			int w = 0;
			while (end < paraEnd) {
				char c = text.charAt(end);
				int cw = font.charWidth(c);
				if (w + cw > width && end > pos) {
					break;
				}
				if (c == ' ') {
					lastSpace = end;
				}
				w += cw;
				end++;
			}
			int next = end;
			if (end < paraEnd && lastSpace > pos) {
				end = lastSpace;
				next = lastSpace + 1;
			} else if (end < paraEnd && width < lineWidth && out.isEmpty()) {
				// a word that does not fit the first line's remaining room goes to the next line
				out.addElement(LINE_BREAK);
				width = lineWidth;
				continue;
			}
			out.addElement(new TextSegment(pos, end));
			pos = next;
			if (pos == paraEnd && paraEnd < stop) {
				pos++; // the newline ends this line
			}
			width = lineWidth;
		}
	}
}
