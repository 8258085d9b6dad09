package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Something shown on the MainCanvas: a Screen, or a dialog drawn over the screen below it. It is
 * also the status surface the program tells the user through (Application.instance.notifier).
 */
public abstract class ScreenBase implements Notifier {

	public String title;

	public Image background;

	public ScreenBase(String title) {
		this.title = title;
	}

	public void setTitle(String title) {
		this.title = title;
		redraw();
	}

	public void setBackground(Image background) {
		this.background = background;
		redraw();
	}

	/** Brings this on top of the display. */
	public void show() {
		Application.instance.show(this);
	}

	/** Takes this off the display; what was below comes back. */
	public void close() {
		Application.instance.close(this);
	}

	public final boolean isShown() {
		return Application.instance.notifier == this;
	}

	public void redraw() {
		Application.instance.repaint();
	}

	/** True if this covers the whole screen; otherwise the screen below is painted first. */
	public boolean isOpaque() {
		return true;
	}

	/** Paints this into the canvas area between the title bar and the soft-key bar. */
	public abstract void paint(Graphics g, int top, int width, int height);

	/** Called when this comes on top. */
	public void onStart() {
	}

	/** Called when something else comes on top, or this is closed. */
	public void onPause() {
	}

	/** Handles a key other than the soft keys; true if used. */
	public boolean handleKey(int keyCode) {
		return false;
	}

	public final int getKeyAction(int keyCode) {
		return Application.instance.canvas.getKeyAction(keyCode);
	}

	/** Left soft-key label; null for the default ("Back"). */
	public String getLeftSoftLabel() {
		return null;
	}

	/** Left soft key; false runs the default (close). */
	public boolean handleLeftSoft() {
		return false;
	}

	public String getRightSoftLabel() {
		return null;
	}

	public void handleRightSoft() {
	}

	public void onPointerPressed(int x, int y) {
	}

	public void onPointerDragged(int x, int y) {
	}

	public void onPointerReleased(int x, int y) {
	}

	// the status surface

	public void setStatus(String text) {
		Application.instance.status = text;
		redraw();
	}

	public void hideStatus() {
		Application.instance.status = null;
		redraw();
	}

	/** Shows text in a message box, closed by a key or after ms milliseconds (0 = by a key only). */
	public void show(String text, int ms) {
		MessageDialog box = new MessageDialog(title, null);
		box.timeout = ms;
		box.setMessage(text);
	}
}
