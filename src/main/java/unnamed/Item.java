package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One element of a Screen, laid out in content coordinates (0,0 = top left of the content).
 * After layout: x,y is the top left, right/bottom the start of the next item on this row, and
 * limit the lowest pixel (the next row's y).
 */
public abstract class Item implements Commandable {

	/** Layout flags given to items read from a stream before their own properties. */
	public static final int defaultLayout = 0;

	/** Stream tags of the item types (Item.read). */
	public static final int TEXT = 1, LABEL = 2, SEPARATOR = 3, IMAGE = 4, BUTTON = 5, FORM = 6;

	public Screen screen;

	/** Name of the item: form field name, settings key or link. */
	public String label;

	/**
	 * Layout flags: 1 new row, 2 full width (line break after), 4 centre, 8 right, 0x20 justify,
	 * 0x40 underline, 0x80-0x200 text styles.
	 */
	public int flags;

	/** Render state: 1 draws only the background or placeholder. */
	public byte state;

	public int x, y, right, bottom, limit;

	public boolean layoutValid;

	/** Link target or form action. */
	public String href;

	/** Forms this item belongs to. */
	public String formId;

	/** Form encoding type. */
	public String encoding;

	/** True if the item can take the focus on its own. */
	public boolean hyperlink;

	public Item(Screen screen, int layout) {
		this(screen, layout, true);
	}

	public Item(Screen screen, int layout, boolean hyperlink) {
		this.screen = screen;
		this.flags = layout;
		this.hyperlink = hyperlink;
	}

	/**
	 * Reads one item: a type tag byte (TEXT, LABEL, SEPARATOR, IMAGE, BUTTON) followed by the
	 * item's property list. Returns null at the end of the stream.
	 */
	public static Item read(Screen screen, InputStream in) throws IOException {
		int type = in.read();
		switch (type) {
			case -1:
				return null;
			case TEXT:
				return new WrappedText(screen, in);
			case LABEL:
				return new TextLabel(screen, in);
			case SEPARATOR:
				return new Separator(screen, in);
			case IMAGE:
				return new ImageItem(screen, in);
			case BUTTON:
				return new ButtonItem(screen, in);
			case FORM:
				return new FormField(screen, in);
		}
		throw new IOException("item type " + type);
	}

	public void setLayout(int layout) {
		flags = layout;
	}

	public void addFlags(int flags) {
		this.flags |= flags;
	}

	public Item setKey(String key) {
		label = key;
		return this;
	}

	public String getId() {
		return label;
	}

	/** The form value. */
	public String getValue() {
		return "";
	}

	/** Writes this item as one form field: name and value. */
	public void writeTo(OutputStream out) throws IOException {
		if (StringUtil.isEmpty(getId())) {
			return;
		}
		DataUtil.writeBytes(out, StringUtil.toBytes(getId()));
		DataUtil.writeBytes(out, StringUtil.toBytes(getValue()));
	}

	/**
	 * Properties common to all items: 40 layout flags, 41 link, 42 form ids, 43 encoding.
	 */
	public void readProperty(byte key, byte[] data) throws IOException {
		switch (key) {
			case 40:
				flags = DataUtil.toInt(data);
				break;
			case 41:
				href = StringUtil.fromBytes(data);
				break;
			case 42:
				formId = StringUtil.fromBytes(data);
				break;
			case 43:
				encoding = StringUtil.fromBytes(data);
				break;
		}
	}

	public Font getFont() {
		return Fonts.defaultFont;
	}

	public abstract void layout(Font font, int x, int y, int lineX, int lineY, int maxX);

	/** Layout with the item's own font. */
	public void place(int x, int y, int lineX, int lineY, int maxX) {
		layout(getFont(), x, y, lineX, lineY, maxX);
	}

	/** Drops cached layout, so the next layout measures again. */
	public void markLayoutDirty() {
	}

	/**
	 * Paints at left + x; the item's top on screen is top + offsetY. Nothing is drawn below
	 * top + visibleHeight.
	 */
	public void paint(Graphics g, int left, int top, int width, int visibleHeight, int offsetY, boolean selected, int padding) {
	}

	public int getPreferredHeight() {
		return 0;
	}

	public int getMeasuredWidth() {
		return 0;
	}

	public boolean hitTest(int px, int py) {
		return px >= x && py >= y && py < limit;
	}

	/** True if the item can take the focus. */
	public boolean hasContent() {
		return hyperlink && (!StringUtil.isEmpty(label) || !StringUtil.isEmpty(href));
	}

	public boolean isHidden() {
		return false;
	}

	/** Activation: FIRE, the context command or a tap. */
	public void onSelect() {
		if (screen != null) {
			screen.submitForm(this);
		}
	}
}
