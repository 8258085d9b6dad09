package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The server's banner text on the home screen. Selecting it dismisses it (the screen's
 * onItemDismissed asks the connection for the next text); with no text it is hidden.
 */
public final class BannerItem extends Item {
  /** The banner text; "" hides the banner. */
  public String text = "";

  private WrappedText body;
  private String shownText;

  public BannerItem(Screen screen) {
    super(screen, 3);
    body = new WrappedText(screen, "");
  }

  public final int getPreferredHeight() {
    return body.getPreferredHeight();
  }

  public final void layout(Font font, int x, int y, int lineX, int lineY, int maxX) {
    if (!text.equals(shownText)) {
      shownText = text;
      body.setText(text);
    }
    body.layout(font, x, y, lineX, lineY, maxX);
    this.x = body.x;
    this.y = body.y;
    this.right = lineX;
    this.limit = this.bottom = body.limit;
  }

  public final void paint(Graphics g, int left, int top, int width, int visibleHeight, int offsetY, boolean selected, int padding) {
    if (selected) {
      g.setColor(Fonts.highlightColor);
      g.fillRect(left, top + offsetY, width, limit - y);
    }
    body.paint(g, left, top, width, visibleHeight, offsetY, selected, padding);
  }

  /** With a text it takes the focus, so FIRE or a tap dismisses it. */
  public final boolean hasContent() {
    return !StringUtil.isEmpty(text);
  }

  public final boolean isHidden() {
    return StringUtil.isEmpty(text);
  }

  public final void onSelect() {
    screen.onItemDismissed(this);
    screen.updateLayout();
  }
}
