/*
 * A text item read from a property stream, holding a key and a text value; its layout reserves
 * only its preferred height.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

public final class TextLabel extends Item implements Commandable {

	/**
	 * Text property.
	 */
	private String text;

	public final void layout(Font font, int x, int y, int maxWidth, int maxHeight, int measuredWidth) {
		this.x = x;
		this.y = y;
		// Right is reset to 0, so nothing after this item continues on its line.
		right = 0;
		limit = bottom = this.y + getPreferredHeight();
	}

	public final String getValue() {
		// A text that was never read comes back as an empty string.
		return StringUtil.nullToEmpty(text);
	}

	private TextLabel(Screen screen) {
		super(screen, 0);
	}

	public TextLabel(Screen screen, InputStream stream) throws IOException {
		this(screen);
		super.setLayout(Item.defaultLayout);
		DataUtil.readProperties(stream, this);
	}

	public final void readProperty(byte key, byte[] data) throws IOException {
		// Key 1 sets the item key, key 2 the text; other keys go to Item.
		switch (key) {
			case 1: {
				setKey(StringUtil.fromBytes(data));
			}
			break;

			case 2: {
				text = StringUtil.fromBytes(data);
			}
			break;

			default: {
				super.readProperty(key, data);
			}
		}
	}
}
