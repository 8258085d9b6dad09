package unnamed;

import Main.MORANGE;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A message box over the screen: a title and a wrapped text. setMessage shows it; OK, FIRE or
 * the time-out closes it.
 */
public final class MessageDialog extends ScreenBase {
	private String text = "";

	private final Screen owner;

	/** Milliseconds until it closes by itself; 0 = only by a key. */
	public int timeout;

	/** owner: shown again when the box closes (null: what was below). */
	public MessageDialog(String title, Screen owner) {
		super(title);
		this.owner = owner;
	}

	/** Sets the text and shows the box. */
	public void setMessage(String text) {
		this.text = StringUtil.nullToEmpty(text);
		show();
		if (timeout > 0) {
			MORANGE.instance.scheduler.schedule(new TimerTask() {
				public void run() {
					close();
				}
			}, timeout);
		}
	}

	public String getMessage() {
		return text;
	}

	public boolean isOpaque() {
		return false;
	}

	public void close() {
		super.close();
		if (owner != null) {
			owner.show();
		}
	}

	public void paint(Graphics g, int top, int width, int height) {
		int w = width - 16;
		Vector lines = new Vector();
		TextSegment.wrap(text, lines, Fonts.defaultFont, w - 8, w - 8, -1, -1, -1);
		int lh = Fonts.lineHeight;
		int titleH = title == null ? 0 : lh + 4;
		int h = Math.min(height - 8, titleH + lines.size() * lh + 8);
		int x = 8;
		int y = top + (height - h) / 2;
		g.setColor(0xffffff);
		g.fillRect(x, y, w, h);
		g.setColor(Fonts.border);
		g.drawRect(x, y, w - 1, h - 1);
		g.setFont(Fonts.defaultFont);
		if (title != null) {
			g.setColor(Fonts.titleColor);
			g.fillRect(x + 1, y + 1, w - 2, titleH);
			g.setColor(Fonts.titleTextColor);
			g.drawString(title, x + 4, y + 3, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(x, y, w, h);
		for (int i = 0; i < lines.size(); i++) {
			TextSegment s = (TextSegment) lines.elementAt(i);
			TextSegment.paintSegment(g, text, s.start, s.start + s.length(), x + 4, y + titleH + 4 + i * lh, Fonts.defaultColor, -1, -1, 0, w - 8);
		}
	}

	public String getLeftSoftLabel() {
		return Localization.translate("OK");
	}

	public boolean handleLeftSoft() {
		close();
		return true;
	}

	public boolean handleKey(int keyCode) {
		if (getKeyAction(keyCode) == Canvas.FIRE) {
			close();
			return true;
		}
		return false;
	}
}
