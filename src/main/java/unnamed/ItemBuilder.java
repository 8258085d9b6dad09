package unnamed;

import java.util.Vector;

/**
 * Expands a text into items, one WrappedText per line of the text, each starting its own row.
 * The items' y is preset to their row (line index times the line height), before any layout.
 */
public final class ItemBuilder {

	private ItemBuilder() {
	}

	public static void build(Screen screen, Vector out, String text, int selStart, int selEnd, int layout, int color, int backColor, String label, boolean hyperlink) {
		if (selStart >= 0 && selEnd > selStart && selEnd <= text.length()) {
			text = text.substring(selStart, selEnd);
		}
		int row = 0;
		int pos = 0;
		while (pos <= text.length()) {
			int nl = text.indexOf('\n', pos);
			int end = nl < 0 ? text.length() : nl;
			WrappedText line = new WrappedText(screen, text.substring(pos, end), -1, -1, layout | (row > 0 ? 1 : 0), color, backColor, label, hyperlink);
			line.y = row * Fonts.lineHeight;
			out.addElement(line);
			row++;
			pos = end + 1;
		}
	}
}
