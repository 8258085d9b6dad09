/*
 * Keeps the canvas size and bar heights in static fields that Screen also reads. paint clears the
 * canvas and draws each screen the Application reports as visible into the area between the title
 * bar and the soft-key bar. It then draws the title, any open menu, the status strip and the soft
 * keys on top. Key and pointer events go to the open menu if there is one. Otherwise they go to
 * Application.instance.notifier. When a menu command is chosen, the menu closes first and then the
 * command goes to the screen that opened it.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen Canvas. Paints the title bar with the clock, what the Application shows,
 * the open menu, the status line and the soft-key bar; routes keys and pointer events to the
 * open menu or the top of the display.
 */
public final class MainCanvas extends Canvas {

	/**
	 * getKeyAction gives these two codes 0, so the soft keys never map to a game action.
	 */
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	/** Canvas size. */
	public static int width;
	public static int height;
	/** Height of the title bar: content starts below it. */
	public static int topOffset;

	/** The open options or confirmation menu, or null. */
	private Menu menu;

	/** Screen the open menu's commands go to. */
	private Screen menuTarget;

	MainCanvas() {
		// Full screen, so this canvas draws its own title and soft-key bars.
		setFullScreenMode(true);
		setSize(getWidth(), getHeight());
	}

	/** Sets the sizes that follow the canvas and the font. */
	static void setSize(int w, int h) {
		width = w;
		height = h;
		// Derived from Fonts.lineHeight at call time, so a font change leaves these stale until
		// setSize runs again.
		topOffset = Fonts.lineHeight + 4;
		Screen.screenWidth = w;
		Screen.screenHeight = h;
		Screen.barHeight = Fonts.lineHeight + 4;
	}

	protected void sizeChanged(int w, int h) {
		// Only passes the change on; w and h are not stored here.
		Application.refresh();
	}

	protected void showNotify() {
		Application.ready = 1;
	}

	public void invalidate() {
		repaint();
	}

	public boolean isMenuOpen() {
		return menu != null && menu.open;
	}

	/** Opens menu over the screen; chosen commands go to target.handleCommand. */
	public void openMenu(Menu menu, Screen target) {
		this.menu = menu;
		this.menuTarget = target;
		menu.open = true;
		menu.focus();
		repaint();
	}

	public void closeMenu() {
		if (menu != null) {
			menu.open = false;
			menu = null;
		}
		repaint();
	}

	/** A leaf command was chosen in the menu. */
	void commandChosen(Command c) {
		Screen target = menuTarget;
		// Closing before dispatch lets the command open a new menu without this close clearing it.
		closeMenu();
		if (target != null) {
			target.commandChosen(c);
		}
		repaint();
	}

	/** The game action of a key, 0 for keys without one. */
	public int getKeyAction(int keyCode) {
		if (keyCode == LEFT_SOFT || keyCode == RIGHT_SOFT) {
			return 0;
		}
		// getGameAction throws IllegalArgumentException for an invalid key code; that case gives
		// 0.
		try {
			return getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	protected void paint(Graphics g) {
		Application app = Application.instance;
		int barHeight = Application.getBarHeight();
		g.setClip(0, 0, width, height);
		g.setColor(Fonts.background);
		g.fillRect(0, 0, width, height);
		Vector shown = app.visible();
		ScreenBase top = app.notifier;
		// Screens paint in order, later over earlier. Clip, translation and font are reset for
		// each one. The content height is height - topOffset - barHeight, for example 320 - 16 -
		// 20 = 284.
		for (int i = 0; i < shown.size(); i++) {
			ScreenBase s = (ScreenBase) shown.elementAt(i);
			g.setClip(0, 0, width, height);
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setFont(Fonts.defaultFont);
			s.paint(g, topOffset, width, height - topOffset - barHeight);
		}
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, width, height);
		// Drawn after the screens so it stays on top. The title comes from the first visible
		// screen.
		paintTitle(g, shown.isEmpty() ? null : (ScreenBase) shown.elementAt(0));
		if (menu != null && menu.open) {
			menu.drawMenu(g);
		}
		g.setClip(0, 0, width, height);
		String status = app.status;
		if (status != null) {
			// The status strip sits just above the soft-key bar, one line plus 2 pixels tall.
			int y = height - barHeight - Fonts.lineHeight - 2;
			g.setColor(Fonts.selectedButtonColor);
			g.fillRect(0, y, width, Fonts.lineHeight + 2);
			g.setColor(Fonts.defaultColor);
			g.setFont(Fonts.defaultFont);
			g.drawString(status, 2, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		paintSoftKeys(g, top, barHeight);
	}

	private void paintTitle(Graphics g, ScreenBase s) {
		g.setColor(Fonts.titleColor);
		g.fillRect(0, 0, width, topOffset);
		g.setFont(Fonts.defaultFont);
		g.setColor(Fonts.titleTextColor);
		String clock = MORANGE.instance == null ? null : MORANGE.instance.clock;
		int clockWidth = 0;
		if (clock != null) {
			// Reserves room for the clock, and the title is clipped to the width left over.
			clockWidth = Fonts.defaultFont.stringWidth(clock) + 4;
			g.drawString(clock, width - 2, 2, Graphics.TOP | Graphics.RIGHT);
		}
		String title = s == null ? null : s.title;
		if (title != null) {
			g.setClip(0, 0, width - clockWidth, topOffset);
			g.drawString(title, 2, 2, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, width, height);
		}
	}

	private void paintSoftKeys(Graphics g, ScreenBase top, int barHeight) {
		int y = height - barHeight;
		g.setColor(Fonts.barColor);
		g.fillRect(0, y, width, barHeight);
		String left;
		String right;
		if (menu != null && menu.open) {
			left = Localization.translate("Select");
			right = Localization.translate("Back");
		} else {
			left = top == null ? null : top.getLeftSoftLabel();
			right = top == null ? null : top.getRightSoftLabel();
			// A closable screen with no left label of its own still shows Back.
			if (left == null && top != null && Application.instance.canClose(top)) {
				left = Localization.translate("Back");
			}
		}
		g.setFont(Fonts.defaultFont);
		g.setColor(0xffffff);
		if (left != null) {
			g.drawString(left, 2, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		if (right != null) {
			g.drawString(right, width - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
		}
	}

	protected void keyPressed(int keyCode) {
		Menu m = menu;
		ScreenBase top = Application.instance.notifier;
		if (m != null && m.open) {
			m.handleKey(keyCode, getKeyAction(keyCode), getKeyName(keyCode));
			// The menu may close itself during handleKey. It is cleared only if it is still the
			// current menu, so a menu opened by that key stays open.
			if (!m.open && menu == m) {
				closeMenu();
			}
		} else if (top == null) {
			return;
		} else if (keyCode == LEFT_SOFT) {
			// Tries the screen's own handler first, then the back command for a Screen, then
			// closes anything else.
			if (top.handleLeftSoft()) {
				// handled by the screen
			} else if (top instanceof Screen) {
				((Screen) top).commandChosen(Screen.backCommand);
			} else {
				top.close();
			}
		} else if (keyCode == RIGHT_SOFT) {
			top.handleRightSoft();
		} else {
			top.handleKey(keyCode);
		}
		repaint();
	}

	protected void pointerPressed(int x, int y) {
		if (y >= height - Application.getBarHeight()) {
			// A tap on the bottom bar becomes a soft-key press: the left half is the left key, the
			// right half the right key.
			keyPressed(x < width / 2 ? LEFT_SOFT : RIGHT_SOFT);
			return;
		}
		if (menu != null && menu.open) {
			menu.handlePointer(x, y);
			repaint();
			return;
		}
		ScreenBase top = Application.instance.notifier;
		if (top != null) {
			top.onPointerPressed(x, y);
		}
		repaint();
	}

	protected void pointerDragged(int x, int y) {
		ScreenBase top = Application.instance.notifier;
		if (top != null && !isMenuOpen()) {
			top.onPointerDragged(x, y);
			repaint();
		}
	}

	protected void pointerReleased(int x, int y) {
		ScreenBase top = Application.instance.notifier;
		// Releases on the bar are skipped, since the press was already handled as a key.
		if (top != null && !isMenuOpen() && y < height - Application.getBarHeight()) {
			top.onPointerReleased(x, y);
			repaint();
		}
	}
}
