/*
 * A text item that wraps its text, or a selected range of it, into TextSegment lines and then
 * paints and hit-tests them. layoutLines builds and caches the lines, works out height, bottom,
 * right and right-aligned anchor, and collapses a text that fits on one line into single-line mode
 * without a line list. paint and hitTest use that cached state, so layout must run first. Any text
 * change drops the cache. Properties can come from a stream; a labelled item also resolves its
 * label as a link for visited colouring.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText extends Item implements Commandable {

	/**
	 * Text property.
	 */
	public String text;

	/**
	 * Text color property.
	 */
	public int color = -1;

	/**
	 * Background color property.
	 */
	public int backColor = -1;

	/**
	 * Lines of wrapped text.
	 */
	private Vector lines;

	/**
	 * Layout mode: 0 when not laid out or laid out in several lines, 1 when the whole text fits one line.
	 */
	private byte layoutMode = 0;

	/**
	 * Height of laid out text.
	 */
	private int linesHeight;

	/**
	 * Width of last line.
	 */
	private int lastLineWidth;

	/**
	 * Index of first selected character, or <code>-1</code> if none is selected.
	 */
	private int selStart;

	/**
	 * End index (exclusive) of selected characters, or <code>-1</code> if none is selected.
	 */
	private int selEnd;

	/**
	 * Confirm text property.
	 */
	private String confirmText;

	/**
	 * Selectable property.
	 */
	public boolean selectable = false;

	/**
	 * Compact property.
	 */
	private boolean compact = false;

	/**
	 * The label resolved through the screen; paint uses it to check whether the link has been
	 * visited.
	 */
	private String resolvedLink;

	/**
	 * Defines padding between lines.
	 */
	private static final int textMarginY;

	static {
		// Extra spacing between lines, read once from the MoTextMarginY property, with 0 as the
		// default text.
		textMarginY = StringUtil.parseInt(MORANGE.instance.getPropertyOr("MoTextMarginY", "0"), 10, 0);
	}

	/**
	 * True if wrapped text started with a line break marker.
	 */
	private boolean leadingMarker = false;

	/**
	 * Start x of first line for right aligned text.
	 */
	public int anchorX = 0;

	/**
	 * Width of the text in single-line mode, kept for hit testing and compact painting.
	 */
	private int singleLineWidth = 0;

	public WrappedText(Screen screen, String text, int selStart, int selEnd, int layout, int color, int backColor, String label, boolean hyperlink) {
		super(screen, layout, hyperlink);
		setTextRange(text, selStart, selEnd);
		this.color = color;
		this.backColor = backColor;
		this.label = label;
	}

	public WrappedText(Screen screen, String text, int selStart, int selEnd, int layout, int color, int backColor, String label) {
		this(screen, text, selStart, selEnd, layout, color, backColor, label, true);
	}

	public WrappedText(Screen screen, String text, int layout, int color, int backColor, String label) {
		this(screen, text, -1, -1, layout, color, backColor, label);
	}

	public WrappedText(Screen screen, String text, int layout, int color, int backColor) {
		this(screen, text, layout, color, backColor, null);
	}

	public WrappedText(Screen screen, String text, int layout) {
		this(screen, text, layout, -1, -1);
	}

	public WrappedText(Screen screen, String text) {
		this(screen, text, -1, -1);
	}

	public WrappedText(Screen screen, String text, int selectStart, int selectEnd) {
		// Selections are start and exclusive end; -1 for both means the whole text.
		this(screen, text, selectStart, selectEnd, 0x0003, -1, -1, null);
	}

	public final WrappedText setCompact(boolean compact) {
		this.compact = compact;
		return this;
	}

	public final int getLineCount() {
		// Single-line mode keeps no line list but still counts as one line.
		return (layoutMode == 1 ? 1 : (lines == null ? 0 : lines.size()));
	}

	private WrappedText setConfirmText(String confirmText) {
		this.confirmText = confirmText;
		return this;
	}

	public final void setText(String text) {
		setTextRange(text, -1, -1);
	}

	/**
	 * Resets all layout caches so the next layout rewraps the new text.
	 */
	private void setTextRange(String text, int selStart, int selEnd) {
		this.text = StringUtil.nullToEmpty(text);
		lines = null;
		layoutMode = 0;
		linesHeight = 0;
		lastLineWidth = 0;
		this.selStart = selStart;
		this.selEnd = selEnd;
	}

	public final void markLayoutDirty() {
		lines = null;
		layoutMode = 0;
	}

	private int measureWidth(Font font) {
		// Measures only the selected range when it is valid, else the full text.
		return (selStart < 0 || selEnd <= selStart ? font.stringWidth(text) : font.substringWidth(text, selStart, selEnd - selStart));
	}

	public final void layout(Font font, int startX, int startY, int lineX, int lineY, int maxX) {
		layoutLines(font, startX, startY, lineX, lineY, -1, maxX, -1);
	}

	public final void layoutLines(Font font, int startX, int startY, int lineX, int lineY, int firstLineWidth, int maxX, int wrapMode) {
		// Every line takes the font height plus textMarginY.
		int lineHeight = font.getHeight() + textMarginY;
		layoutValid = false;
		right = startX;
		x = startX;
		anchorX = x;
		limit = startY;
		bottom = startY;
		y = startY;
		// Starts at the next line position when that lies more than two lines below, or when the
		// start x is already at or past the right edge.
		if (lineY > y + lineHeight * 2 || x >= maxX) {
			y = lineY;
			x = lineX;
			anchorX = lineX;
		}
		int availWidth = maxX - 0;
		if (lines == null && layoutMode == 0) {
			linesHeight = 0;
			lines = new Vector();
			// The first line gets firstLineWidth when given, else the room left after x; later
			// lines get the full width. Compact items force wrap mode 1.
			TextSegment.wrap(text, lines, font, firstLineWidth < 0 ? availWidth - x : firstLineWidth, availWidth, compact ? 0x0001 : wrapMode, selStart, selEnd);
			// A leading line break segment is dropped and remembered, so the text begins at the
			// next line position.
			if (!(lines.isEmpty() || lines.firstElement() != TextSegment.LINE_BREAK)) {
				leadingMarker = true;
				lines.removeElementAt(0);
			}
			else {
				leadingMarker = false;
			}
			// Height is lines times line height, plus any gap beyond one line between y and lineY:
			// 3 lines of 14 with lineY 20 below y gives 42 + 6 = 48.
			linesHeight = lineHeight * lines.size() + Math.max(0, lineY - y - lineHeight);
			// One segment covering the whole text switches to single-line mode and drops the list.
			if (lines.size() == 1 && text.length() == ((TextSegment) lines.firstElement()).length()) {
				layoutMode = 1;
				lines.removeAllElements();
				lines = null;
			}
		}
		if (leadingMarker) {
			y = lineY;
			x = lineX;
			anchorX = lineX;
		}
		else if ((flags & 8) != 0) {
			// With flag 8 the text is right aligned: anchorX = maxX + 2*lineX - x - width, so maxX
			// 200, lineX 0, x 0 and width 50 give 150.
			int segmentWidth = 0;
			if (!(lines == null || lines.isEmpty())) {
				TextSegment first;
				if ((first = (TextSegment) lines.firstElement()) != null) {
					segmentWidth = font.substringWidth(text, first.start, first.length());
				}
			}
			else if (layoutMode == 1) {
				singleLineWidth = segmentWidth = Math.min(availWidth, measureWidth(font));
			}
			if (segmentWidth > 0) {
				anchorX = maxX + lineX * 2 - x - 0 - segmentWidth;
			}
		}
		int lineCount = getLineCount();
		// limit never lies above lineY.
		limit = Math.max(lineY, y + linesHeight);
		// With flag 2 the item closes its row: the next item starts at lineX below limit.
		if ((flags & 2) != 0) {
			bottom = limit;
			right = lineX;
			singleLineWidth = lastLineWidth = maxX - x;
		}
		else if (lineCount > 0) {
			// bottom is the top of the last line: 3 lines of 14 with height 48 give y + 6 + 28 = y
			// + 34.
			bottom = y + (lineCount > 1 ? linesHeight - lineHeight * lineCount : 0) + lineHeight * (lineCount - 1);
			int segWidth = 0;
			if (lines != null) {
				TextSegment last = (TextSegment) lines.elementAt(lines.size() - 1);
				segWidth = font.substringWidth(text, last.start, last.length());
			}
			else if (layoutMode == 1) {
				singleLineWidth = segWidth = Math.min(availWidth, measureWidth(font));
			}
			// On a single line, right continues from x; otherwise from lineX, plus the last line's
			// width.
			right = (lineCount == 1 ? x : lineX) + segWidth;
			lastLineWidth = (lineCount == 1 ? segWidth : maxX - x);
		}
		layoutValid = true;
	}

	public final int getCharCount() {
		// Empty text still counts as one character; a selection counts only its range.
		return (StringUtil.isEmpty(text) ? 1 : (selStart < 0 || selEnd < 0 ? text.length() : selEnd - selStart));
	}

	public final int getPreferredHeight() {
		return linesHeight;
	}

	public final int getMeasuredWidth() {
		return lastLineWidth;
	}

	/**
	 * The line's left edge is anchorX with flag 8, screen-centred with flag 4, otherwise lineLeft;
	 * it spans one Fonts.lineHeight.
	 */
	private boolean hitTestLine(int x, int y, int lineLeft, int lineTop, int lineWidth) {
		int startX;
		if ((flags & 8) != 0) {
			startX = anchorX;
		}
		else {
			startX = (((flags & 4) != 0) ? ((Screen.screenWidth - lineWidth) / 2) : lineLeft);
		}
		return DataUtil.pointInRect(x, y, startX, lineTop, lineWidth, Fonts.lineHeight);
	}

	public final boolean hitTest(int x, int y) {
		// Lines after the first start at x 0 and are measured with the default font, one line
		// height apart.
		int top = this.y;
		if (layoutMode == 1) {
			return hitTestLine(x, y, this.x, top, singleLineWidth);
		}
		else {
			for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
				TextSegment segment = (TextSegment) lines.elementAt(lineIndex);
				if (hitTestLine(x, y, (lineIndex == 0 ? this.x : 0), top, Fonts.defaultFont.substringWidth(text, segment.start, segment.length()))) {
					return true;
				}
				top += Fonts.lineHeight;
			}
			return false;
		}
	}

	public final void onSelect() {
		// Without confirm text the item acts directly; otherwise a Yes/No menu appears, where only
		// Yes carries this item.
		if (StringUtil.isEmpty(confirmText)) {
			super.onSelect();
		}
		else {
			Vector vector = new Vector();
			MenuCommand yes = new MenuCommand(2, Localization.translate("Yes"), Command.SCREEN, 0, this);
			MenuCommand no = new MenuCommand(3, Localization.translate("No"), Command.SCREEN, 1, null);
			vector.addElement(yes);
			vector.addElement(no);
			screen.showMenu(confirmText, null, vector, 0);
		}
	}

	/**
	 * Paints visible lines from the cached layout, choosing colours from the label, selection and
	 * visited state.
	 */
	public final void paint(Graphics graphics, int left, int top, int width, int visibleHeight, int offsetY, boolean selected, int padding) {
		int lineCount = getLineCount();
		int lineTop = top + offsetY;
		int textColor = (this.color < 0 ? Fonts.defaultColor : this.color);
		int bg = this.backColor;
		int focusColor = -1;
		// A labelled item is drawn as a link: highlighted when selected, else, unless flag 0x200
		// is set, flagged 0x40 and coloured by visited state when no colour was given.
		if (!StringUtil.isEmpty(label)) {
			if (selected) {
				focusColor = Fonts.highlightColor;
			}
			else if ((flags & 0x200) == 0) {
				flags |= 0x40;
				if (this.color < 0) {
					textColor = MORANGE.instance.isVisited(resolvedLink) ? 8388736 : 255;
				}
			}
			else {
				flags &= ~0x40;
			}
		}
		// The background is filled over the full height only with flag 4, or with both flags 1 and
		// 2.
		if (this.backColor >= 0 && ((flags & 4) != 0 || (flags & 1) != 0 && (flags & 2) != 0)) {
			graphics.setColor(this.backColor);
			graphics.fillRect(left, lineTop, width, linesHeight);
		}
		// State 1 paints the background but no text.
		if (state == 1) {
			return;
		}
		int bottomLimit = top + visibleHeight;
		int lineHeight = graphics.getFont().getHeight() + textMarginY;
		int extra = linesHeight - lineHeight * lineCount;
		for (int line = Math.max(-lineTop / lineHeight, 0); line < lineCount; line++) {
			// Only an uncentred first line starts at the item's x; other lines start after the
			// padding.
			int segX = (line != 0 || (flags & 4) != 0 ? (left + padding + 0) : (left + this.x - 0));
			int segW = (width - padding * 2);
			if ((flags & 8) != 0) {
				segW += padding;
				segX = left - 0;
				if (line == 0) {
					segW = segW + padding - this.x;
				}
			}
			int segY = (lineTop + line * lineHeight);
			if (line > 0) {
				// Lines after the first shift down by the extra gap counted into linesHeight.
				segY += extra;
			}
			// Painting stops at the first line below the visible area.
			if (segY >= bottomLimit) {
				return;
			}
			// Flag 32 goes to every line but the last.
			if (lines != null) {
				((TextSegment) lines.elementAt(line))
					.paint(graphics, text, segX, segY, textColor, bg, focusColor, flags | (lineCount > 1 && line < lineCount - 1 ? 32 : 0), segW);
			}
			else if (layoutMode == 1) {
				int start = 0;
				int length = (text.length());
				if (selStart >= 0 && selEnd > selStart) {
					start = selStart;
					length = selEnd;
				}
				// Compact items draw plain text at singleLineWidth; others draw through
				// TextSegment.
				if (compact) {
					if (textColor >= 0) {
						graphics.setColor(textColor);
					}
					StringUtil.paintText(text, start, length, singleLineWidth, graphics, segX, segY, flags, segW);
				}
				else {
					TextSegment.paintSegment(graphics, text, start, length, segX, segY, textColor, bg, focusColor, flags
						| (lineCount > 1 && line < lineCount - 1 ? 32 : 0), segW);
				}
			}
		}
	}

	public WrappedText(Screen screen, InputStream stream) throws IOException {
		// Starts from empty text with layout 0, then applies the stored default layout before
		// reading properties.
		this(screen, (String) null, 0);
		super.setLayout(Item.defaultLayout);
		DataUtil.readProperties(stream, this);
		// Labels are resolved only with a screen and no explicit colour; an equal result reuses
		// the label string.
		if (!StringUtil.isEmpty(label)) {
			if (screen != null && color < 0) {
				resolvedLink = screen.resolveUrl(label);
				if (label.equals(resolvedLink)) {
					resolvedLink = label;
				}
			}
		}
	}

	public final void readProperty(byte key, byte[] data) throws IOException {
		// Keys: 1 item key, 2 text, 3 flag 0x20 when its byte is 1, 4 option bits, 5 confirm text,
		// 84 background, 85 text colour; others go to Item.
		switch (key) {
			case 1: {
				setKey(StringUtil.fromBytes(data));
			}
			break;

			case 2: {
				setText(StringUtil.fromBytes(data));
			}
			break;

			case 3: {
				if (data[0] == 1) {
					flags |= 0x20;
				}
			}
			break;

			case 4: {
				// Bits 1, 2 and 4 add flags 128, 256 and 512; bit 8 sets selectable and 0x10
				// compact. Byte 0x19 gives flag 128, selectable and compact.
				if ((data[0] & 1) != 0) {
					addFlags(128);
				}
				if ((data[0] & 2) != 0) {
					addFlags(256);
				}
				if ((data[0] & 4) != 0) {
					addFlags(512);
				}
				selectable = (data[0] & 8) != 0;
				compact = (data[0] & 0x10) != 0;
			}
			break;

			case 5: {
				// The read text passes through StringUtil.orDefault with the translated "Confirm?"
				// as the fallback.
				setConfirmText(StringUtil.orDefault(StringUtil.fromBytes(data), Localization.translate("Confirm?")));
			}
			break;

			case 84: {
				backColor = DataUtil.toInt(data);
			}
			break;

			case 85: {
				color = DataUtil.toInt(data);
			}
			break;

			default: {
				super.readProperty(key, data);
			}
		}
	}
}
