/*
 * A horizontal rule item whose style, thickness and colour come from a property stream; layout
 * reserves its height and paint draws one line at a style-dependent offset.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Separator extends Item implements Commandable, Sizable {

	/**
	 * Separator style.
	 */
	private int style;

	/**
	 * Separator color.
	 */
	private int color = -1;

	/**
	 * Size property.
	 */
	private int thickness;

	private int measuredWidth;

	public Separator(Screen screen, int style) {
		super(screen, 3);
		this.style = style;
	}

	public final void layout(Font font, int draftX, int draftY, int draftRight, int draftBottom, int measuredWidth) {
		this.x = draftX;
		this.y = draftY;
		this.right = draftRight;
		// The height depends only on style, so limit and bottom coincide.
		this.limit = this.bottom = this.y + getPreferredHeight();
		this.measuredWidth = measuredWidth;
	}

	public final int getPreferredHeight() {
		// Styles 3 and 5 take 1 pixel; every other style takes 5.
		return (style != 3 && style != 5 ? 5 : 1);
	}

	/**
	 * Returns width passed to last layout.
	 */
	public final int getMeasuredWidth() {
		return measuredWidth;
	}

	/**
	 * Returns size property.
	 */
	public final int size() {
		return thickness;
	}

	public final void paint(Graphics graphics, int left, int top, int width, int visibleHeight, int offsetY, boolean selected, int padding) {
		// Styles 4 and 5 reserve space but draw nothing.
		if (style != 4 && style != 5) {
			graphics.setColor(color < 0 ? 13421772 : color);
			// Style 0 draws at the middle (5 / 2 = 2 pixels down), style 1 at the top, any other
			// style at the bottom edge.
			int lineY = top + offsetY + (style == 0 ? getPreferredHeight() / 2 : (style == 1 ? 0 : getPreferredHeight()));
			graphics.drawLine(left + padding, lineY, left + width - padding, lineY);
		}
	}

	public Separator(Screen screen, InputStream stream) throws IOException {
		this(screen, 0);
		super.setLayout(Item.defaultLayout);
		DataUtil.readProperties(stream, this);
	}

	public final void readProperty(byte key, byte[] data) throws IOException {
		// Key 1 is style, 2 thickness, 3 colour; other keys go to Item.
		switch (key) {
			case 1: {
				style = DataUtil.toInt(data);
			}
			break;

			case 2: {
				thickness = DataUtil.toInt(data);
			}
			break;

			case 3: {
				color = DataUtil.toInt(data);
			}
			break;

			default: {
				super.readProperty(key, data);
			}
		}
	}
}
