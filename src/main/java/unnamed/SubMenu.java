/*
 * A nested menu opened from a parent menu's command, listing that command's subcommands. The
 * constructor overlaps it with the right tenth of the parent and pulls it left if it would run off
 * the screen. paintAt places it vertically near the given row. close returns focus to the parent,
 * while reset also closes the parent.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SubMenu extends Menu {
	private Menu parent;
	public MenuCommand item;

	public SubMenu(MainCanvas screen, MenuCommand item, Menu parent) {
		super(screen);
		this.title = null;
		this.item = item;
		this.parent = parent;
		this.left = parent.left + parent.width - parent.width / 10;
		
		setItems(item.subCommands);
		
		// Pulls the submenu back so its right edge, plus the shadow width, stays inside the
		// screen.
		if (left + width + 4 > MainCanvas.width) {
			left = MainCanvas.width - width - 8 - Fonts.shadowColors.length;
		}
		
		open = true;
		autoClose = false;
		selectedIndex = items.isEmpty()? -1 : 0;
	}

	public final void paintAt(Graphics graphics, int y) {
		top = y + Fonts.lineHeight - height;
		if (y < top || y > top + height) {
			top = y;
		}
		top = top - MainCanvas.topOffset + height + 8;
		super.drawMenu(graphics);
	}

	public final boolean handleKey(int keyCode, int action, String keyName) {
		if (open && super.handleNavigation(keyCode)) {
			return true;
		}
		// LEFT closes only this submenu and returns focus to the parent.
		if (action == Canvas.LEFT) {
			close();
			return true;
		}
		return super.handleKey(keyCode, action, keyName);
	}
	
	public final void close() {
		open = false;
		parent.focus();
		owner.invalidate();
	}

	public final synchronized void reset() {
		super.reset();
		parent.close();
	}
}
