package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full screen of items laid out top to bottom in rows, scrolled vertically, with one focused
 * item. The right soft key opens the options menu built by buildMenu; chosen commands go to
 * handleCommand. A page stream (loadStream) fills it from the server.
 */
public abstract class Screen extends ScreenBase implements CommandHandler, ResultHandler, Commandable {

	public static final Command backCommand = new Command(Localization.translate("Back"), Command.BACK, 1000);

	/** Canvas size. */
	public static int screenWidth;
	public static int screenHeight;
	/** Height of the loading bar. */
	public static int barHeight;

	/** Handlers of item keys by prefix ("$" for "$:NAME"). */
	private static final Hashtable handlers = new Hashtable();

	private static final int PADDING = 2;

	public final Vector items = new Vector();
	/** Page-level form fields: submitted, not shown. */
	public final Vector components = new Vector();
	/** Context commands from the page; their tag is an Item. */
	public final Vector contextCommands = new Vector();

	/** Commands of the last options menu. */
	public Vector menuCache;

	/** Content y shown at the top of the viewport. */
	public int scrollPosition;
	/** Smooth scroller for this screen (optional). */
	public ScrollHelper helper;

	/** Viewport size. */
	public int width;
	public int height;

	public Font font = Fonts.defaultFont;
	public Image icon;
	public String ownerId;
	/** Page id sent first with a form submit. */
	public String pageId;

	private String url;
	private boolean reloadable;
	private String linkTarget;
	private String message;

	private int contentHeight;
	private int focusIndex = -1;
	/** True once the user moved the focus; until then it follows the first item in view. */
	private boolean focusChosen;
	private boolean held;
	private boolean dirty;
	private boolean fullscreen;
	private Screen backTo;

	private int pressX, pressY, pressScroll;
	private boolean dragged;

	public Screen(String title, Image icon, boolean fullscreen) {
		super(title);
		this.icon = icon;
		this.fullscreen = fullscreen;
		width = screenWidth;
		height = screenHeight - MainCanvas.topOffset - Application.getBarHeight();
	}

	// ------------------------------------------------------------------ statics

	public static void register(String prefix, ApplicationListener handler) {
		handlers.put(prefix, handler);
	}

	/** The handler of key's prefix (the text before ':'), or null. */
	public static ApplicationListener findHandler(String key) {
		int colon = key == null ? -1 : key.indexOf(':');
		return colon <= 0 ? null : (ApplicationListener) handlers.get(key.substring(0, colon));
	}

	/** The widest image a screen shows. */
	public static int getImageWidth() {
		return screenWidth - 4 * PADDING - Fonts.scrollBarWidth;
	}

	/** Draws the loading bar's moving part: width w at x + offset. */
	public static void drawSpinner(Graphics g, int x, int w, int offset) {
		g.setColor(Fonts.selection);
		g.fillRect(x + offset, screenHeight - barHeight - Application.getBarHeight(), w, barHeight);
	}

	// ------------------------------------------------------------------ items

	public Item addItem(Item item) {
		insertItem(item, items.size());
		return item;
	}

	/** Inserts item at index; items added by code are activated by FIRE. */
	public void insertItem(Item item, int index) {
		item.screen = this;
		if (item instanceof ButtonItem) {
			((ButtonItem) item).addFlags(1);
		}
		synchronized (items) {
			if (index < 0 || index > items.size()) {
				index = items.size();
			}
			items.insertElementAt(item, index);
			if (focusIndex >= index) {
				focusIndex++;
			}
		}
		updateLayout();
	}

	public void removeItem(Item item) {
		if (item == null) {
			return;
		}
		synchronized (items) {
			int i = items.indexOf(item);
			if (i < 0) {
				return;
			}
			items.removeElementAt(i);
			if (focusIndex > i || focusIndex >= items.size()) {
				focusIndex--;
			}
		}
		updateLayout();
	}

	public void replaceItem(Item old, Item item) {
		synchronized (items) {
			int i = items.indexOf(old);
			if (i < 0) {
				return;
			}
			item.screen = this;
			items.setElementAt(item, i);
		}
		updateLayout();
	}

	/** Removes every item and scrolls to the top. */
	public void removeAll() {
		synchronized (items) {
			items.removeAllElements();
			focusIndex = -1;
			focusChosen = false;
		}
		scrollTo(0);
		updateLayout();
	}

	/** Drops the focus and selection before a batch of changes to the same items. */
	public void clearFocus() {
		synchronized (items) {
			focusIndex = -1;
		}
	}

	public Item getFocusedItem() {
		synchronized (items) {
			return focusIndex >= 0 && focusIndex < items.size() ? (Item) items.elementAt(focusIndex) : null;
		}
	}

	public WrappedText createText(String text, int layout, int color, int backColor) {
		return new WrappedText(this, text, layout, color, backColor);
	}

	// ------------------------------------------------------------------ layout

	/** false holds painting and layout while items change; true resumes and lays out. */
	public void setLocked(boolean enabled) {
		held = !enabled;
		if (enabled) {
			updateLayout();
		}
	}

	/** The page changed since it was loaded. */
	public void beginUpdate() {
		dirty = true;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Full layout after a change of all items: resume (ends a setLocked(false) hold), measure
	 * every item again, and optionally start at the top.
	 */
	public void updateLayout(boolean resume, boolean toTop) {
		if (resume) {
			held = false;
		}
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				((Item) items.elementAt(i)).markLayoutDirty();
			}
		}
		if (toTop) {
			scrollTo(0);
			focusIndex = -1;
		}
		updateLayout();
	}

	private int contentWidth() {
		return width - 2 * PADDING - (isScrollable() ? Fonts.scrollBarWidth + 1 : 0);
	}

	/** Lays the items out in rows (see Item) and keeps the scroll position and focus valid. */
	public void updateLayout() {
		if (held) {
			return;
		}
		width = screenWidth;
		height = screenHeight - MainCanvas.topOffset - Application.getBarHeight();
		font = Fonts.defaultFont;
		synchronized (items) {
			int maxX = contentWidth();
			int curX = 0, curY = 0, lineY = 0;
			Item previous = null;
			for (int i = 0; i < items.size(); i++) {
				Item item = (Item) items.elementAt(i);
				if (item.isHidden()) {
					continue;
				}
				if (item instanceof ButtonItem) {
					Item next = nextShown(i);
					((ButtonItem) item).hasHeader = !(previous instanceof ButtonItem);
					((ButtonItem) item).hasFooter = !(next instanceof ButtonItem);
				}
				if ((item.flags & 1) != 0) {
					curX = 0;
					curY = lineY;
				}
				item.layout(font, curX, curY, 0, lineY, maxX);
				curX = item.right;
				curY = item.bottom;
				lineY = Math.max(lineY, item.limit);
				previous = item;
			}
			contentHeight = lineY;
			if (!focusChosen || focusIndex >= items.size() || (focusIndex >= 0 && !canFocus((Item) items.elementAt(focusIndex)))) {
				focusIndex = -1;
			}
			if (linkTarget != null) {
				for (int i = 0; i < items.size(); i++) {
					if (linkTarget.equals(((Item) items.elementAt(i)).label)) {
						scrollPosition = ((Item) items.elementAt(i)).y;
						linkTarget = null;
						break;
					}
				}
			}
			if (focusIndex < 0) {
				for (int i = 0; i < items.size(); i++) {
					Item item = (Item) items.elementAt(i);
					if (canFocus(item) && item.y >= scrollPosition && item.limit <= scrollPosition + height) {
						focusIndex = i;
						break;
					}
				}
			}
		}
		scrollTo(scrollPosition);
		redraw();
	}

	private Item nextShown(int i) {
		for (int j = i + 1; j < items.size(); j++) {
			Item next = (Item) items.elementAt(j);
			if (!next.isHidden()) {
				return (next.flags & 1) != 0 && !(next instanceof ButtonItem) ? null : next;
			}
		}
		return null;
	}

	private static boolean canFocus(Item item) {
		return !item.isHidden() && item.hasContent() && item.limit > item.y;
	}

	public int getContentHeight() {
		return contentHeight;
	}

	/** Scrolls so content y is at the top of the viewport (kept within the content). */
	public void scrollTo(int y) {
		scrollPosition = Math.max(0, Math.min(y, contentHeight - height));
		redraw();
	}

	/** Lays out again and repaints (after a setting or state change). */
	public void refresh() {
		refreshItems();
		updateLayout(true, false);
	}

	/** Hook: bring the screen's own items or commands up to date. */
	public void refreshItems() {
	}

	public void refreshMenu() {
		menuCache = null;
		redraw();
	}

	public boolean isCompact() {
		return false;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** Extra y offset of the row at index (animations). */
	public int getScrollOffset(int index) {
		return 0;
	}

	/** True if the screen shows a scroll bar (and leaves room for it). */
	public boolean isScrollable() {
		return true;
	}

	// ------------------------------------------------------------------ page

	public String getUrl() {
		return url;
	}

	/** Resolves a link against the page URL; null stays null. */
	public String resolveUrl(String link) {
		if (link == null || url == null) {
			return link;
		}
		return StringUtil.resolve(url, link);
	}

	/** Remembers the #fragment of the URL: after layout the item of that name is scrolled to. */
	public void cacheLinkTarget(String url) {
		int hash = url == null ? -1 : url.indexOf('#');
		linkTarget = hash < 0 ? null : url.substring(hash + 1);
	}

	public boolean canReload() {
		return reloadable;
	}

	/** The title for lists and tabs. */
	public String getPageText() {
		return title;
	}

	public Image getIcon() {
		return icon;
	}

	/**
	 * Reads a page: properties (1 url, 2 title, 3 icon image, 4 owner id, 5 page id, 6 reload
	 * allowed), a U16 count of items (Item.read each), a U16 count of components, then the
	 * context commands (MenuCommand.readCommands). reset replaces the current items.
	 */
	public void loadStream(InputStream in, boolean reset) throws IOException {
		DataUtil.readProperties(in, this);
		Vector read = new Vector();
		for (int n = DataUtil.readCount(in); n > 0; n--) {
			read.addElement(Item.read(this, in));
		}
		Vector fields = new Vector();
		for (int n = DataUtil.readCount(in); n > 0; n--) {
			fields.addElement(Item.read(this, in));
		}
		Vector commands = new Vector();
		MenuCommand.readCommands(this, in, commands, 0);
		synchronized (items) {
			if (reset) {
				items.removeAllElements();
				components.removeAllElements();
				contextCommands.removeAllElements();
				focusIndex = -1;
				focusChosen = false;
				scrollPosition = 0;
				dirty = false;
				message = null;
			}
			for (int i = 0; i < read.size(); i++) {
				items.addElement(read.elementAt(i));
			}
			for (int i = 0; i < fields.size(); i++) {
				components.addElement(fields.elementAt(i));
			}
			for (int i = 0; i < commands.size(); i++) {
				contextCommands.addElement(commands.elementAt(i));
			}
		}
	}

	public void readProperty(byte key, byte[] data) throws IOException {
		switch (key) {
			case 1:
				url = StringUtil.fromBytes(data);
				break;
			case 2:
				title = StringUtil.fromBytes(data);
				break;
			case 3:
				icon = data == null ? null : ImageDecoder.decode(data, 0, data.length);
				break;
			case 4:
				ownerId = StringUtil.fromBytes(data);
				break;
			case 5:
				pageId = StringUtil.fromBytes(data);
				break;
			case 6:
				reloadable = data != null && data[0] == 1;
				break;
		}
	}

	/** Opens url through the web interface; key names the item that asked for it. */
	public void openUrl(String key, String url) {
		WebInterface web = (WebInterface) Registry.lookup("WebInterface");
		if (web != null) {
			web.handle(null, url, key);
		}
	}

	/** A hint in the middle of the viewport; null clears it. */
	public void showMessage(String text) {
		message = text;
		redraw();
	}

	public int getBannerColor() {
		return Fonts.titleColor;
	}

	public int getBackgroundColor() {
		return Fonts.background;
	}

	public int getTextColor() {
		return Fonts.defaultColor;
	}

	/** True if the screen's content area is the whole canvas. */
	public boolean isFullscreen(Graphics g) {
		return fullscreen;
	}

	// ------------------------------------------------------------------ item callbacks

	/**
	 * An item was activated. Default: a key with a registered prefix goes to its handler
	 * (toggleSetting), else a link is opened.
	 */
	public boolean submitForm(Item item) {
		String key = item.label;
		ApplicationListener handler = findHandler(key);
		if (handler != null) {
			return handler.toggleSetting(key);
		}
		if (!StringUtil.isEmpty(item.href)) {
			openUrl(key, resolveUrl(item.href));
			return true;
		}
		return false;
	}

	public boolean canActivate(Item item) {
		return !held;
	}

	/** An item lacks an image: load it. */
	public void requestContent(Item item) {
	}

	public void itemUpdated(Item item) {
		updateLayout();
	}

	/** True if image items keep their raw bytes. */
	public boolean keepImageData() {
		return false;
	}

	/** True if button labels are expanded through ItemBuilder. */
	public boolean usesRichText() {
		return false;
	}

	/** A toggle item changed. */
	public void saveState() {
	}

	public void onItemChecked(Item item) {
	}

	public void onItemDismissed(Item item) {
		removeItem(item);
	}

	// ------------------------------------------------------------------ menus

	/** Opens a titled popup of commands (a question with Yes/No); the choice goes to handleCommand. */
	public void showMenu(String title, Image icon, Vector commands, int selected) {
		Menu menu = new Menu(Application.instance.canvas);
		menu.title = title;
		menu.setItems(commands);
		menu.selectedIndex = selected;
		menu.left = (MainCanvas.width - menu.width) / 2;
		menu.top = (MainCanvas.height - menu.height) / 2;
		Application.instance.canvas.openMenu(menu, this);
	}

	private static final String[] ALERT_LABELS = { "OK", "Yes", "No", "Cancel" };

	/**
	 * Asks text with the commands of mask's bits (1 << 1 OK, 1 << 2 Yes, 1 << 3 No, 1 << 4
	 * Cancel); OK and Yes carry tag.
	 */
	public void showAlert(String text, int mask, Object tag) {
		Vector commands = new Vector();
		for (int type = 1; type <= 4; type++) {
			if ((mask & (1 << type)) != 0) {
				commands.addElement(new MenuCommand(type, Localization.translate(ALERT_LABELS[type - 1]), Command.SCREEN, type, type <= 2 ? tag : null));
			}
		}
		showMenu(text, null, commands, 0);
	}

	/** Fills the options menu: Back where the screen can be left, and the page's commands. */
	public void buildMenu(Vector commands) {
		if (Application.instance.canClose(this)) {
			addMenuItem(commands, backCommand);
		}
		for (int i = 0; i < contextCommands.size(); i++) {
			addMenuItem(commands, (Command) contextCommands.elementAt(i));
		}
	}

	/** Inserts command by priority (lower first); a command already there is not added again. */
	public void addMenuItem(Vector commands, Command command) {
		if (command == null || commands.contains(command)) {
			return;
		}
		int i = 0;
		while (i < commands.size() && ((Command) commands.elementAt(i)).getPriority() <= command.getPriority()) {
			i++;
		}
		commands.insertElementAt(command, i);
	}

	public String getRightSoftLabel() {
		return Localization.translate("Menu");
	}

	public void handleRightSoft() {
		Vector commands = new Vector();
		buildMenu(commands);
		menuCache = commands;
		if (commands.isEmpty()) {
			return;
		}
		Menu menu = new Menu(Application.instance.canvas);
		menu.setItems(commands);
		// bottom left, so sub-menus open to its right
		menu.left = 2;
		menu.top = MainCanvas.height;
		Application.instance.canvas.openMenu(menu, this);
	}

	/** Handles the screen's own commands; false leaves the command to the defaults. */
	public boolean handleCommand(Command command) {
		return false;
	}

	/** A command was chosen: handleCommand, then the defaults (Back, Yes on an item, context commands). */
	public final void commandChosen(Command command) {
		if (handleCommand(command)) {
			return;
		}
		if (command == backCommand) {
			if (backTo != null && backTo != this) {
				backTo.show();
			}
			close();
		} else if (command instanceof MenuCommand) {
			MenuCommand mc = (MenuCommand) command;
			if (mc.tag instanceof Item) {
				if (contextCommands.contains(mc)) {
					((Item) mc.tag).onSelect();
				} else if (mc.type == 1 || mc.type == 2) {
					submitForm((Item) mc.tag);
				}
			}
		}
	}

	public boolean handleLeftSoft() {
		return false;
	}

	// ------------------------------------------------------------------ life cycle

	/** Shows this screen; back (if not null) is where Back returns to. */
	public void show(Screen back) {
		backTo = back;
		show();
	}

	public void onStart() {
		refreshItems();
		updateLayout();
	}

	/** Takes the screen off the display for good. */
	public void dispose() {
		close();
	}

	public void onResult(int status, Object source) {
		if (source == helper) {
			scrollTo(scrollPosition + status);
		}
	}

	public void onResult(ActionDispatcher dispatcher, Object result) {
	}

	// ------------------------------------------------------------------ keys and pointer

	/** UP/DOWN move the focus to the next item in view, or scroll; FIRE activates. */
	public boolean handleKey(int keyCode) {
		int action = getKeyAction(keyCode);
		if (action == Canvas.FIRE) {
			Item item = getFocusedItem();
			if (item != null) {
				item.onSelect();
				redraw();
				return true;
			}
			return false;
		}
		if (action != Canvas.UP && action != Canvas.DOWN) {
			return false;
		}
		moveFocus(action == Canvas.DOWN ? 1 : -1);
		return true;
	}

	private void moveFocus(int dir) {
		int step = Math.max(Fonts.lineHeight, height / 3);
		synchronized (items) {
			int i = focusIndex;
			Item current = getFocusedItem();
			if (current == null) {
				// search from the view: after the items above it, or before those below it
				i = dir > 0 ? -1 : items.size();
				for (int k = 0; k < items.size(); k++) {
					Item item = (Item) items.elementAt(k);
					if (dir > 0 ? item.y < scrollPosition : item.limit > scrollPosition + height && i == items.size()) {
						i = k;
					}
				}
			}
			for (i += dir; i >= 0 && i < items.size(); i += dir) {
				Item item = (Item) items.elementAt(i);
				if (canFocus(item) && (current == null || item.y != current.y || item.x != current.x)) {
					break;
				}
			}
			Item next = i >= 0 && i < items.size() ? (Item) items.elementAt(i) : null;
			int viewTop = scrollPosition;
			int viewBottom = scrollPosition + height;
			if (next != null && (dir > 0 ? next.y < viewBottom + step : next.limit > viewTop - step)) {
				focusIndex = i;
				focusChosen = true;
				if (next.limit > viewBottom) {
					scrollTo(Math.min(next.y, next.limit - height));
				} else if (next.y < viewTop) {
					scrollTo(Math.max(next.limit - height, next.y));
				}
			} else {
				scrollTo(scrollPosition + dir * step);
				if (current != null && (current.limit <= scrollPosition || current.y >= scrollPosition + height)) {
					focusIndex = -1;
				}
			}
		}
		redraw();
	}

	private Item itemAt(int x, int y) {
		int cx = x - PADDING;
		int cy = y - MainCanvas.topOffset + scrollPosition;
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Item item = (Item) items.elementAt(i);
				if (canFocus(item) && item.hitTest(cx, cy)) {
					focusIndex = i;
					focusChosen = true;
					return item;
				}
			}
		}
		return null;
	}

	public void onPointerPressed(int x, int y) {
		pressX = x;
		pressY = y;
		pressScroll = scrollPosition;
		dragged = false;
		itemAt(x, y);
		redraw();
	}

	public void onPointerDragged(int x, int y) {
		if (Math.abs(y - pressY) > 4 || Math.abs(x - pressX) > 4) {
			dragged = true;
		}
		if (dragged) {
			scrollTo(pressScroll + pressY - y);
		}
	}

	public void onPointerReleased(int x, int y) {
		if (!dragged) {
			Item item = itemAt(x, y);
			if (item != null) {
				item.onSelect();
			}
		}
		dragged = false;
		redraw();
	}

	// ------------------------------------------------------------------ paint

	public void paint(Graphics g, int top, int w, int h) {
		int bg = getBackgroundColor();
		if (bg >= 0) {
			g.setColor(bg);
			g.fillRect(0, top, w, h);
		}
		if (background != null) {
			g.drawImage(background, w / 2, top + h / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (!held) {
			g.setClip(0, top, w, h);
			paintItems(g, top, h);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		if (message != null) {
			g.setFont(Fonts.defaultFont);
			g.setColor(Fonts.secondaryTextColor);
			g.drawString(message, w / 2, top + h / 2, Graphics.TOP | Graphics.HCENTER);
		}
		paintOverlay(g);
	}

	private void paintItems(Graphics g, int top, int h) {
		int maxX = contentWidth();
		Item focused = getFocusedItem();
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Item item = (Item) items.elementAt(i);
				int offset = item.y - scrollPosition + getScrollOffset(i);
				if (item.isHidden() || offset >= h || offset + (item.limit - item.y) < 0) {
					continue;
				}
				g.setFont(font);
				item.paint(g, PADDING, top, maxX, h, offset, item == focused, 0);
			}
		}
		if (isScrollable() && contentHeight > h) {
			int x = width - Fonts.scrollBarWidth;
			g.setColor(Fonts.border);
			g.fillRect(x, top, Fonts.scrollBarWidth, h);
			int thumb = Math.max(Fonts.scrollBarHeight, h * h / contentHeight);
			int thumbTop = top + (h - thumb) * scrollPosition / Math.max(1, contentHeight - h);
			g.setColor(Fonts.selection);
			g.fillRect(x, thumbTop, Fonts.scrollBarWidth, thumb);
		}
	}

	/** Drawn after the items. */
	public void paintOverlay(Graphics g) {
	}
}
