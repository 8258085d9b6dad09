package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The look: fonts and their metrics, images registered by key (loaded on first use from the
 * class path), and colours. Subclasses register their own images.
 */
public class Fonts {

	/** Font size index 0 (small) to 2 (large). */
	public static int fontSize = 1;

	public static Font defaultFont;
	public static Font small;
	public static int smallHeight;
	/** Height of a line of body text. */
	public static int lineHeight;
	/** drawString y correction for text centred in a box. */
	public static int textOffset = 0;

	public static final int scrollBarWidth = 4;
	/** Smallest scroll bar thumb. */
	public static final int scrollBarHeight = 8;

	// colours; negative means none
	public static int defaultColor = 0x000000;
	public static int highlightColor = 0xcce0ff;
	public static int border = 0x999999;
	public static int focusFill = 0xcce0ff;
	public static int focusBorder = 0x3366cc;
	public static int background = 0xffffff;
	public static int selection = 0x3366cc;
	public static int WELCOME = 0x336699;
	public static int titleColor = 0x336699;
	public static int titleTextColor = 0xffffff;
	public static int barColor = 0x224466;
	public static int buttonColor = 0xe8eef6;
	public static int buttonTextColor = 0x000000;
	public static int checkableTextColor = 0x000000;
	public static int secondaryTextColor = 0x555555;
	public static int selectedButtonColor = 0xffd466;
	public static int buttonBorderColor = 0xb0c0d8;
	public static int checkableButtonColor = 0xffffff;
	/** Shadow lines under menus, darkest first. */
	public static int[] shadowColors = { 0x666666, 0x999999, 0xcccccc };

	// image keys
	public static final Object blankIcon = new Object();
	public static final Object HOME_ICON = new Object();
	public static final Object primaryCommandIcon = new Object();
	public static final Object secondaryCommandIcon = new Object();
	public static final Object IMG_CHECKED = new Object();
	public static final Object IMG_UNCHECKED = new Object();
	public static final Object IMG_TOGGLE_ON = new Object();
	public static final Object IMG_TOGGLE_OFF = new Object();
	public static final Object IMG_TICK = new Object();
	public static final Object DEFAULT_ICON = new Object();
	public static final Object SPLASH = new Object();

	/** Not loaded yet, or empty. */
	public static final Image defaultImage = Image.createImage(1, 1);
	/** Being loaded. */
	public static final Image loadingImage = Image.createImage(1, 1);
	/** Missing or broken. */
	public static final Image placeholder = Image.createImage(1, 1);

	/** key -> path, then key -> Image once loaded. */
	private static final Hashtable images = new Hashtable();

	public static final Image arrowImage;

	static {
		register(blankIcon, "/ui/blank.png");
		register(HOME_ICON, "/home/_icon.png");
		register(primaryCommandIcon, "/ui/ok.png");
		register(secondaryCommandIcon, "/ui/cancel.png");
		register(IMG_CHECKED, "/ui/checked.png");
		register(IMG_UNCHECKED, "/ui/unchecked.png");
		register(IMG_TOGGLE_ON, "/ui/on.png");
		register(IMG_TOGGLE_OFF, "/ui/off.png");
		register(IMG_TICK, "/ui/tick.png");
		register(DEFAULT_ICON, "/web/_icon.png");
		register(SPLASH, "/ui/splash.png");
		Object arrow = new Object();
		register(arrow, "/ui/arrow.png");
		arrowImage = getImage(arrow);
		fontSize = Math.max(0, Math.min(2, StringUtil.parseInt(Preferences.get("FONT_SIZE_IDX"), 10, 1)));
		reload();
	}

	protected Fonts() {
	}

	public static void register(Object key, String path) {
		images.put(key, path);
	}

	/** The image for key; placeholder when the key or its file is missing. */
	public static Image getImage(Object key) {
		Object o = key == null ? null : images.get(key);
		if (o instanceof Image) {
			return (Image) o;
		}
		Image image = placeholder;
		if (o instanceof String) {
			try {
				image = Image.createImage((String) o);
			} catch (Exception e) {
				Main.MORANGE.log("image missing: " + o);
			}
			images.put(key, image);
		}
		return image;
	}

	/** Makes the fonts for fontSize and measures them. */
	public static void reload() {
		int size = fontSize == 0 ? Font.SIZE_SMALL : (fontSize == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
		defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
		small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		smallHeight = small.getHeight();
		lineHeight = defaultFont.getHeight();
	}
}
