package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The start screen: the splash image and what is being done (its title, e.g. "Loading"), with a
 * progress bar while visible. It is also a component, so it hears of the session.
 */
public final class ProgressScreen extends ScreenBase implements Component {
	private static ProgressScreen instance;

	private boolean visible;

	private ProgressScreen() {
		super(null);
	}

	public static synchronized ProgressScreen getInstance() {
		if (instance == null) {
			instance = new ProgressScreen();
		}
		return instance;
	}

	/** Shows or hides the progress bar. */
	public void setVisible(boolean visible) {
		this.visible = visible;
		redraw();
	}

	public void paint(Graphics g, int top, int width, int height) {
		g.setColor(Fonts.background);
		g.fillRect(0, top, width, height);
		Image splash = Fonts.getImage(Fonts.SPLASH);
		int y = top + height / 2;
		if (splash != Fonts.placeholder) {
			g.drawImage(splash, width / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (title != null) {
			g.setFont(Fonts.defaultFont);
			g.setColor(Fonts.defaultColor);
			g.drawString(title + "...", width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
		}
		if (visible) {
			int barY = y + Fonts.lineHeight + 8;
			g.setColor(Fonts.border);
			g.drawRect(width / 4, barY, width / 2, 6);
			int pos = (int) (System.currentTimeMillis() / 100 % 10);
			g.setColor(Fonts.selection);
			g.fillRect(width / 4 + 1 + pos * (width / 2 - 2) / 10, barY + 1, (width / 2 - 2) / 10, 5);
		}
	}

	public boolean handleLeftSoft() {
		return true;
	}

	public String getLeftSoftLabel() {
		return " ";
	}

	public void setUserName(String userName) {
	}

	public void onShow() {
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
