package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A coloured band across the screen that opens (position 1) or closes (position 2) a section of
 * the home screen, with an optional centred text.
 */
public final class SectionBanner extends Item {
  private String text;
  private int color;
  private boolean rounded;
  private byte position;
  private boolean compact;
  private Font font;

  public SectionBanner(Screen screen, String text, int color, boolean rounded, byte position) {
    super(screen, 3);
    this.text = text;
    this.color = color;
    this.rounded = rounded;
    this.position = position;
  }

  /** A compact banner is half as tall. */
  public final void setCompact(boolean compact) {
    this.compact = compact;
  }

  public final int getPreferredHeight() {
    int h = compact ? 4 : 8;
    if (!StringUtil.isEmpty(text) && font != null) {
      h += font.getHeight();
    }
    return h;
  }

  public final void layout(Font font, int x, int y, int lineX, int lineY, int maxX) {
    this.font = font;
    this.x = x;
    this.y = y;
    this.right = lineX;
    this.limit = this.bottom = y + getPreferredHeight();
  }

  public final void paint(Graphics g, int left, int top, int width, int visibleHeight, int offsetY, boolean selected, int padding) {
    int h = getPreferredHeight();
    int y0 = top + offsetY;
    int x0 = left + padding;
    int w = width - 2 * padding;
    g.setColor(color);
    if (rounded) {
      int r = h < 8 ? h : 8;
      g.fillRoundRect(x0, y0, w, h, r * 2, r * 2);
      // square off the side that joins the section
      g.fillRect(x0, position == 1 ? y0 + h / 2 : y0, w, h - h / 2);
    } else {
      g.fillRect(x0, y0, w, h);
    }
    if (!StringUtil.isEmpty(text) && font != null) {
      g.setFont(font);
      g.setColor(~color & 0xffffff);
      g.drawString(text, x0 + w / 2, y0 + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }
  }
}
