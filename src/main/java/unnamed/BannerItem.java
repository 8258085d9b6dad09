package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The server's banner text on the home screen. Selecting it dismisses it (the screen's
 * onItemDismissed asks the connection for the next text); with no text it takes no room.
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
    return StringUtil.isEmpty(text) ? 0 : body.getPreferredHeight();
  }

  public final void layout(Font font, int x, int y, int lineX, int lineY, int maxX) {
    if (StringUtil.isEmpty(text)) {
      this.x = x;
      this.y = y;
      this.right = x;
      this.bottom = y;
      this.limit = lineY;
      return;
    }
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
    if (!StringUtil.isEmpty(text)) {
      body.paint(g, left, top, width, visibleHeight, offsetY, selected, padding);
    }
  }

  public final void onSelect() {
    if (!StringUtil.isEmpty(text)) {
      screen.onItemDismissed(this);
    }
  }
}
