/*
 * Shows one option per row with a square marking selectedIndex and a highlighted cursor row, under
 * an optional icon. It scrolls only as far as needed to keep the cursor visible. UP/DOWN move only
 * the cursor. OK copies the cursor into selectedIndex and closes. It then passes the chooser to
 * the handler that Screen.findHandler returns for a String tag, and refreshes whatever screen is
 * current. Cancel closes without changing selectedIndex.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of options to choose one from. OK (FIRE or the left soft key) sets selectedIndex and, in
 * ChooserModes.MODE_DEFAULT, hands the chooser to the ApplicationListener of its tag's prefix.
 */
public final class OptionChooser extends ScreenBase {
	public final String[] options;

	public int selectedIndex;

	public int mode = ChooserModes.MODE_DEFAULT;

	private final Screen owner;
	private final Image icon;
	private final Image[] icons;
	private Object tag;
	/**
	 * Highlighted row; it becomes selectedIndex only on OK.
	 */
	private int cursor;
	/**
	 * Index of the first visible row, adjusted by paint.
	 */
	private int scroll;

	/** owner: shown again when the chooser closes (null: what was below). */
	public OptionChooser(Screen owner, String title, Image icon, String[] options, Image[] icons, int selected) {
		super(title);
		this.owner = owner;
		this.icon = icon;
		this.options = options;
		this.icons = icons;
		this.selectedIndex = selected;
		// Clamps the cursor into range: a selected of -1 starts it on row 0, and so does an empty
		// options array.
		this.cursor = Math.max(0, Math.min(selected, options.length - 1));
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	private static int rowHeight() {
		return Fonts.lineHeight + 4;
	}

	public void paint(Graphics g, int top, int width, int height) {
		g.setColor(Fonts.background);
		g.fillRect(0, top, width, height);
		int rh = rowHeight();
		int y = top;
		if (icon != null) {
			g.drawImage(icon, width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
			y += icon.getHeight() + 4;
		}
		// At least one row is shown even when the icon leaves no room. E.g. 100 pixels left with
		// rh 16 gives 6 rows; cursor 8 with scroll 0 then moves scroll to 3, showing rows 3 to 8.
		int rows = Math.max(1, (top + height - y) / rh);
		if (cursor < scroll) {
			scroll = cursor;
		} else if (cursor >= scroll + rows) {
			scroll = cursor - rows + 1;
		}
		g.setFont(Fonts.defaultFont);
		for (int i = scroll; i < options.length && i < scroll + rows; i++) {
			if (i == cursor) {
				g.setColor(Fonts.selectedButtonColor);
				g.fillRect(0, y, width, rh);
			}
			int x = 4;
			g.setColor(Fonts.defaultColor);
			g.drawRect(x, y + rh / 2 - 4, 8, 8);
			if (i == selectedIndex) {
				g.fillRect(x + 2, y + rh / 2 - 2, 5, 5);
			}
			x += 14;
			if (icons != null && i < icons.length && icons[i] != null) {
				g.drawImage(icons[i], x, y + 2, Graphics.TOP | Graphics.LEFT);
				x += icons[i].getWidth() + 4;
			}
			g.drawString(options[i], x, y + 2, Graphics.TOP | Graphics.LEFT);
			y += rh;
		}
	}

	public boolean handleKey(int keyCode) {
		int action = getKeyAction(keyCode);
		if (action == Canvas.UP || action == Canvas.DOWN) {
			int n = options.length;
			if (n > 0) {
				// UP adds n-1 instead of subtracting 1, so the result stays non-negative: with 5
				// options, UP from 0 gives 4.
				cursor = (cursor + (action == Canvas.UP ? n - 1 : 1)) % n;
			}
			redraw();
			return true;
		}
		if (action == Canvas.FIRE) {
			choose();
			return true;
		}
		return false;
	}

	public String getLeftSoftLabel() {
		return Localization.translate("OK");
	}

	public boolean handleLeftSoft() {
		choose();
		return true;
	}

	public String getRightSoftLabel() {
		return Localization.translate("Cancel");
	}

	public void handleRightSoft() {
		close();
	}

	public void close() {
		super.close();
		if (owner != null) {
			owner.show();
		}
	}

	private void choose() {
		selectedIndex = cursor;
		// Closes first, so the owner is shown again before the handler reads selectedIndex and the
		// current screen is refreshed.
		close();
		if (mode == ChooserModes.MODE_DEFAULT && tag instanceof String) {
			ApplicationListener handler = Screen.findHandler((String) tag);
			if (handler != null) {
				handler.applyChoice((String) tag, this);
			}
		}
		Screen shown = Application.instance.currentScreen();
		if (shown != null) {
			shown.refresh();
		}
	}
}
