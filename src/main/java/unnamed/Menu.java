/*
 * Builds a popup command list and draws it over the canvas. setItems measures the box from each
 * label, icon, sub-menu arrow and the wrapped title, so it must run after title is set. drawMenu
 * keeps the box on screen and paints it. It shares row geometry (firstRowTop, rowTop, rowHeight)
 * with pointer hit-testing, so drawn rows and tapped rows line up. Keys and taps go to an open
 * sub-menu first. Otherwise choose either opens a SubMenu with this menu as parent, or resets the
 * menu and passes the command to owner.commandChosen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A popup list of commands drawn on the MainCanvas, with an optional title (a question for
 * confirmations). A "-" command is a separator; a MenuCommand with sub-commands opens a SubMenu.
 */
public class Menu {

	public String title;
	public int left, top, width, height;
	public boolean open;
	/** True: the cancel key closes the whole menu; false: only this level. */
	public boolean autoClose = true;
	/**
	 * Rows in display order, holding Commands and MenuCommands; setItems replaces it, and a null
	 * argument there becomes an empty Vector.
	 */
	public Vector items = new Vector();
	/**
	 * Index into items of the highlighted row; setItems resets it to 0 when it falls past the end.
	 */
	public int selectedIndex;
	public MainCanvas owner;

	/** The open sub-menu, or null. */
	private Menu sub;

	/**
	 * Title wrapped into TextSegments by setItems; null when there is no title, which makes
	 * firstRowTop skip the title band.
	 */
	private Vector titleLines;

	public Menu(MainCanvas owner) {
		this.owner = owner;
	}

	private static int rowHeight() {
		return Fonts.lineHeight + 4;
	}

	private static int rowHeight(Command c) {
		// Separator rows are a fixed 5 pixels; every other row is the font line plus 4.
		return MenuCommand.isSeparator(c) ? 5 : rowHeight();
	}

	private static String labelOf(Command c) {
		return c instanceof MenuCommand ? ((MenuCommand) c).label : c.getLabel();
	}

	private static Image iconOf(Command c) {
		if (!(c instanceof MenuCommand)) {
			return null;
		}
		Image icon = ((MenuCommand) c).getIcon();
		// The default, placeholder and loading images count as no icon, so they neither widen the
		// row nor get drawn.
		return icon == Fonts.defaultImage || icon == Fonts.placeholder || icon == Fonts.loadingImage ? null : icon;
	}

	/** Takes the commands and measures the menu. */
	public void setItems(Vector commands) {
		items = commands == null ? new Vector() : commands;
		int maxWidth = MainCanvas.width - 16;
		int w = 60;
		// Starts at 4: 2 pixels above the first row (see firstRowTop) and 2 below the last.
		int h = 4;
		for (int i = 0; i < items.size(); i++) {
			Command c = (Command) items.elementAt(i);
			Image icon = iconOf(c);
			// Row width is the label plus 16 of padding, the icon plus a 4 gap, and 12 for the ">"
			// mark; e.g. a 40-wide label with a 16-wide icon and sub-commands needs 40+16+20+12 =
			// 88.
			int cw = Fonts.defaultFont.stringWidth(StringUtil.nullToEmpty(labelOf(c))) + 16 + (icon == null ? 0 : icon.getWidth() + 4)
				+ (c instanceof MenuCommand && ((MenuCommand) c).hasSubCommands() ? 12 : 0);
			w = Math.max(w, cw);
			h += rowHeight(c);
		}
		titleLines = null;
		if (title != null) {
			titleLines = new Vector();
			w = Math.max(w, Math.min(maxWidth, Fonts.defaultFont.stringWidth(title) + 8));
			// Wraps to the final width minus 8, the same width drawMenu gives each title line.
			TextSegment.wrap(title, titleLines, Fonts.defaultFont, Math.min(w, maxWidth) - 8, Math.min(w, maxWidth) - 8, -1, -1, -1);
			// The extra 4 matches the title band height used in firstRowTop and drawMenu.
			h += titleLines.size() * Fonts.lineHeight + 4;
		}
		width = Math.min(w, maxWidth);
		height = h;
		if (selectedIndex >= items.size()) {
			selectedIndex = 0;
		}
	}

	private int firstRowTop() {
		return top + 2 + (titleLines == null ? 0 : titleLines.size() * Fonts.lineHeight + 4);
	}

	private int rowTop(int index) {
		int y = firstRowTop();
		for (int i = 0; i < index; i++) {
			y += rowHeight((Command) items.elementAt(i));
		}
		return y;
	}

	public void drawMenu(Graphics g) {
		int shadow = Fonts.shadowColors.length;
		// Clamps the box so the box plus its shadow fits above the bottom bar and inside the
		// screen; top may come from paintAt.
		top = Math.max(0, Math.min(top, MainCanvas.height - Application.getBarHeight() - height - shadow));
		left = Math.max(0, Math.min(left, MainCanvas.width - width - shadow));
		// Shadow layers are drawn farthest first, each shifted one more pixel right and down,
		// before the box covers them.
		for (int i = shadow - 1; i >= 0; i--) {
			g.setColor(Fonts.shadowColors[i]);
			g.fillRect(left + i + 1, top + i + 1, width, height);
		}
		g.setColor(0xffffff);
		g.fillRect(left, top, width, height);
		g.setColor(Fonts.border);
		g.drawRect(left, top, width - 1, height - 1);
		g.setFont(Fonts.defaultFont);
		if (titleLines != null) {
			g.setColor(Fonts.titleColor);
			g.fillRect(left + 1, top + 1, width - 2, titleLines.size() * Fonts.lineHeight + 4);
			for (int i = 0; i < titleLines.size(); i++) {
				TextSegment s = (TextSegment) titleLines.elementAt(i);
				TextSegment.paintSegment(g, title, s.start, s.start + s.length(), left + 4, top + 3 + i * Fonts.lineHeight, Fonts.titleTextColor, -1, -1, 0, width - 8);
			}
		}
		int y = firstRowTop();
		// Stays at the first row if selectedIndex points at a separator, so an open sub-menu still
		// has a place to go.
		int selectedTop = y;
		for (int i = 0; i < items.size(); i++) {
			Command c = (Command) items.elementAt(i);
			int rh = rowHeight(c);
			if (MenuCommand.isSeparator(c)) {
				g.setColor(Fonts.border);
				g.drawLine(left + 4, y + rh / 2, left + width - 5, y + rh / 2);
			} else {
				if (i == selectedIndex) {
					selectedTop = y;
					g.setColor(Fonts.selectedButtonColor);
					g.fillRect(left + 2, y, width - 4, rh);
				}
				int x = left + 4;
				Image icon = iconOf(c);
				if (icon != null) {
					g.drawImage(icon, x, y + (rh - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
					x += icon.getWidth() + 4;
				}
				g.setColor(Fonts.defaultColor);
				g.drawString(StringUtil.nullToEmpty(labelOf(c)), x, y + 2, Graphics.TOP | Graphics.LEFT);
				if (c instanceof MenuCommand && ((MenuCommand) c).hasSubCommands()) {
					g.drawString(">", left + width - 4, y + 2, Graphics.TOP | Graphics.RIGHT);
				}
			}
			y += rh;
		}
		Menu s = sub;
		if (s != null && s.open) {
			// SubMenu.paintAt puts its top at y + lineHeight - topOffset + 8: aligned with the row
			s.paintAt(g, selectedTop - Fonts.lineHeight + MainCanvas.topOffset - 8);
		}
	}

	/** Draws the menu with its top at y. */
	public void paintAt(Graphics g, int y) {
		top = y;
		drawMenu(g);
	}

	/** UP and DOWN move the selection, skipping separators and wrapping round. */
	public boolean handleNavigation(int keyCode) {
		int action = owner.getKeyAction(keyCode);
		if ((action != Canvas.UP && action != Canvas.DOWN) || items.isEmpty()) {
			return false;
		}
		int step = action == Canvas.UP ? -1 : 1;
		int n = items.size();
		int i = selectedIndex;
		for (int k = 0; k < n; k++) {
			// Adding n keeps the index non-negative: with 4 items, UP from 0 gives (0-1+4)%4 = 3
			// and DOWN from 3 gives 0. If all rows are separators, n steps bring it back to the
			// start.
			i = (i + step + n) % n;
			if (!MenuCommand.isSeparator((Command) items.elementAt(i))) {
				break;
			}
		}
		selectedIndex = i;
		owner.invalidate();
		return true;
	}

	/**
	 * FIRE, the left soft key or RIGHT on a sub-menu entry choose; the right soft key cancels.
	 * action is the key's game action.
	 */
	public boolean handleKey(int keyCode, int action, String keyName) {
		Menu s = sub;
		if (s != null && s.open) {
			// An open sub-menu takes every key, using its own owner's game action.
			return s.handleKey(keyCode, s.owner.getKeyAction(keyCode), keyName);
		}
		if (handleNavigation(keyCode)) {
			return true;
		}
		Command c = selectedIndex >= 0 && selectedIndex < items.size() ? (Command) items.elementAt(selectedIndex) : null;
		boolean hasSub = c instanceof MenuCommand && ((MenuCommand) c).hasSubCommands();
		// FIRE and the left soft key choose any row; RIGHT chooses only a row that opens a
		// sub-menu.
		if (action == Canvas.FIRE || keyCode == MainCanvas.LEFT_SOFT || (action == Canvas.RIGHT && hasSub)) {
			choose(c);
			return true;
		}
		if (keyCode == MainCanvas.RIGHT_SOFT || action == Canvas.LEFT) {
			// reset closes the whole menu; close shuts only this level and invalidates. The
			// repaint below covers the reset case.
			if (autoClose) {
				reset();
			} else {
				close();
			}
			owner.invalidate();
			return true;
		}
		return false;
	}

	private void choose(Command c) {
		// Separators and a missing selection do nothing, so FIRE on an empty menu is harmless.
		if (c == null || MenuCommand.isSeparator(c)) {
			return;
		}
		if (c instanceof MenuCommand && ((MenuCommand) c).hasSubCommands()) {
			sub = new SubMenu(owner, (MenuCommand) c, this);
		} else {
			// The menu closes before commandChosen runs, so that command may open another menu or
			// screen.
			reset();
			owner.commandChosen(c);
		}
		owner.invalidate();
	}

	/** A tap chooses the row under it; a tap outside cancels. */
	public void handlePointer(int x, int y) {
		Menu s = sub;
		// Taps inside an open sub-menu's box go to it; a tap outside both boxes cancels the whole
		// menu below.
		if (s != null && s.open && x >= s.left && x < s.left + s.width && y >= s.top && y < s.top + s.height) {
			s.handlePointer(x, y);
			return;
		}
		if (x < left || x >= left + width || y < top || y >= top + height) {
			reset();
			owner.invalidate();
			return;
		}
		// Taps on the title band or margins match no row and are ignored.
		for (int i = 0; i < items.size(); i++) {
			int rt = rowTop(i);
			if (y >= rt && y < rt + rowHeight((Command) items.elementAt(i))) {
				selectedIndex = i;
				choose((Command) items.elementAt(i));
				return;
			}
		}
	}

	public void close() {
		open = false;
		sub = null;
		owner.invalidate();
	}

	/** This menu takes the keys again (its sub-menu closed). */
	public void focus() {
		// Unlike reset, focus leaves open unchanged, so this level stays up and takes keys again.
		sub = null;
	}

	public synchronized void reset() {
		open = false;
		sub = null;
	}
}
