/*
 * Runs the client against a ServerHarness and checks pages and tabs. Covered are the home page on
 * the home screen, links in the same or a new tab, history, refresh and stop, entered addresses,
 * and tab switching by menu and keys. It also checks visited links and the byte framing of page
 * requests and image replies. noTabs closes every tab and turns openInTab off before each test.
 * page and item wait for a loaded page by title and find its text items; WebImagesFormsTest reuses
 * page.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;

/** Pages and tabs, the client against the server stand-in; the page protocol framings. */
public class WebPagesTest {
	static final String HOST = "http://morange/";
	static ServerHarness server;

	@BeforeClass
	public static void up() throws Exception {
		server = new ServerHarness();
		server.start("alice", "secret");
	}

	@AfterClass
	public static void down() {
		EmulatorHarness.stop();
		server.stop();
	}

	@Before
	public void noTabs() {
		Settings s = Settings.getInstance();
		// Closes from the end, so each close leaves the remaining tabs' positions unchanged.
		while (!s.tabs.isEmpty())
			s.close((Tab) s.tabs.lastElement());
		Settings.openInTab = false;
	}

	/** Waits until the shown screen is the page titled title, loaded. */
	static BrowserPage page(String title) {
		// The wait needs both the matching page text and an idle tab, so a page still loading or
		// showing another title keeps it polling for up to 10 s.
		assertTrue("page " + title, EmulatorHarness.waitFor(() -> {
			Screen s = EmulatorHarness.currentScreen();
			return s instanceof BrowserPage && title.equals(((BrowserPage) s).getPageText()) && !((BrowserPage) s).tab.isLoading();
		}, 10000));
		return (BrowserPage) EmulatorHarness.currentScreen();
	}

	static Item item(Screen s, String text) {
		for (int i = 0; i < s.items.size(); i++) {
			Object o = s.items.elementAt(i);
			if (o instanceof WrappedText && text.equals(((WrappedText) o).text))
				return (Item) o;
		}
		fail("no item " + text);
		return null;
	}

	static BrowserPage openTab(String path, String title) {
		Settings.getInstance().open(HOST + path, false);
		return page(title);
	}

	@Test
	public void homePageOnHomeScreenAndKeyedButton() {
		HomeScreen home = HomeScreen.getInstance();
		assertTrue("home page", EmulatorHarness.waitFor(() -> {
			for (int i = 0; i < home.items.size(); i++)
				if (home.items.elementAt(i) instanceof WrappedText && ((WrappedText) home.items.elementAt(i)).text.startsWith("Hello alice"))
					return true;
			return false;
		}, 15000));
		// The home page is kept in a record store named "homepage" plus the user name. After its
		// cache entry is deleted, loadHomeContent puts it back in the cache.
		assertNotNull("kept in the record store", RecordStoreWrapper.read("homepage" + "alice"));
		CacheManager.delete(WebPaths.INTERFACE);
		home.loadHomeContent();
		assertTrue("next start renders from the kept copy", CacheManager.isStored(WebPaths.INTERFACE));
		ButtonItem news = null;
		for (int i = 0; i < home.items.size(); i++)
			if (home.items.elementAt(i) instanceof ButtonItem && "news".equals(((Item) home.items.elementAt(i)).label))
				news = (ButtonItem) home.items.elementAt(i);
		assertNotNull(news);
		// Submitting the keyed news button opens the News page in a tab whose closed flag is set.
		home.submitForm(news);
		assertTrue(page("News").tab.closed);
	}

	@Test
	public void linkInSameTabOrNewTab() {
		BrowserPage news = openTab("news", "News");
		Tab tab = news.tab;
		item(news, "Second story").onSelect();
		assertSame(tab, page("Second story").tab);
		assertEquals(1, Settings.getInstance().tabs.size());
		// The toggle sets openInTab and stores "1" under WEB_ALWAYS_OPEN_IN_TAB; after that,
		// following a link opens a second tab.
		news.commandChosen(BrowserPage.openInTabToggleCommand);
		assertTrue(Settings.openInTab);
		assertEquals("1", Preferences.get("WEB_ALWAYS_OPEN_IN_TAB"));
		item(page("Second story"), "News").onSelect();
		assertNotSame(tab, page("News").tab);
		assertEquals(2, Settings.getInstance().tabs.size());
	}

	@Test
	public void backAndGoForward() {
		BrowserPage news = openTab("news", "News");
		item(news, "Second story").onSelect();
		page("Second story").commandChosen(Screen.backCommand);
		BrowserPage back = page("News");
		// Back leaves the story in forward history, and going forward to it leaves nothing further
		// ahead.
		assertTrue(back.tab.canGoForward());
		back.commandChosen(BrowserPage.goForwardCommand);
		assertFalse(page("Second story").tab.canGoForward());
	}

	@Test
	public void refreshAndStop() {
		BrowserPage news = openTab("news", "News");
		news.commandChosen(BrowserPage.refreshCommand);
		assertTrue(news.tab.isLoading());
		page("News");
		// Opening a new URL and then choosing Stop ends loading and sets reloadPendingFlag. The
		// late reply is discarded, so the page still reads News after a 1.5 s pause.
		news.tab.open(HOST + "story");
		assertTrue(news.tab.isLoading());
		news.commandChosen(BrowserPage.stopCommand);
		assertFalse(news.tab.isLoading());
		assertTrue(news.tab.reloadPendingFlag);
		EmulatorHarness.waitFor(() -> false, 1500);
		assertEquals("the stopped reply is not shown", "News", news.getPageText());
	}

	@Test
	public void homepageAndEnteredAddress() {
		BrowserPage news = openTab("news", "News");
		news.commandChosen(BrowserPage.homepageCommand);
		BrowserPage home = page("Welcome alice");
		// A blank address is ignored, leaving the URL at the interface page. An address without a
		// scheme is completed to HOST plus its path.
		home.onPropertyChanged("  ", null);
		EmulatorHarness.waitFor(() -> false, 500);
		assertEquals("blank address refused", WebPaths.INTERFACE, home.getUrl());
		home.onPropertyChanged("morange/nowhere", null);
		BrowserPage nf = page("Not found");
		assertEquals(HOST + "nowhere", nf.getUrl());
		// Copy page URL shows a MIDP TextBox holding the URL, and the canvas is put back on the
		// display afterwards so later tests see the screens again.
		nf.commandChosen(BrowserPage.copyPageUrlCommand);
		assertTrue("Copy page URL", EmulatorHarness.waitFor(() -> {
			Object d = javax.microedition.lcdui.Display.getDisplay(MORANGE.instance).getCurrent();
			return d instanceof javax.microedition.lcdui.TextBox && (HOST + "nowhere").equals(((javax.microedition.lcdui.TextBox) d).getString());
		}, 3000));
		javax.microedition.lcdui.Display.getDisplay(MORANGE.instance).setCurrent(Application.instance.canvas);
	}

	@Test
	public void tabsMenuKeysAndClose() {
		BrowserPage a = openTab("news", "News");
		BrowserPage b = openTab("story", "Second story");
		BrowserPage c = openTab("gallery", "Gallery");
		// Each open tab adds one entry to the tabs sub-menu, and choosing the first entry switches
		// to the first tab.
		assertEquals(3, BrowserPage.tabsMenu.subCommands.size());
		c.commandChosen((MenuCommand) BrowserPage.tabsMenu.subCommands.elementAt(0));
		assertSame(a, page("News"));
		// LEFT and RIGHT switch tabs and wrap at both ends; key 0 turns this off and pressing it
		// again turns it back on.
		EmulatorHarness.key(EmulatorHarness.LEFT);
		assertSame("wraps to the last", c, page("Gallery"));
		EmulatorHarness.key(EmulatorHarness.RIGHT);
		assertSame("wraps to the first", a, page("News"));
		EmulatorHarness.key(Canvas.KEY_NUM0);
		EmulatorHarness.key(EmulatorHarness.RIGHT);
		assertSame("0 turns switching off", a, page("News"));
		EmulatorHarness.key(Canvas.KEY_NUM0);
		// Closing a tab shows the next one, and closing the last tab shows the home screen.
		a.commandChosen(BrowserPage.closeCommand);
		assertSame(b, page("Second story"));
		b.commandChosen(BrowserPage.closeCommand);
		c.commandChosen(BrowserPage.closeCommand);
		assertTrue(Settings.getInstance().tabs.isEmpty());
		assertTrue("the last tab closed shows the home screen", EmulatorHarness.waitFor(() -> EmulatorHarness.currentScreen() == HomeScreen.getInstance(), 3000));
	}

	@Test
	public void visitedLinks() {
		openTab("story", "Second story");
		assertTrue(MORANGE.instance.isVisited(HOST + "story"));
		assertFalse(MORANGE.instance.isVisited(HOST + "never"));
	}

	@Test
	public void pageRequestFraming() throws Exception {
		// Builds a type-1 request and reads its bytes back. The layout is the type byte, the URL,
		// a tag count of 6, then each tag byte followed by a value read with DataUtil.readBytes,
		// and nothing after. Tag 1 carries the page id, tag 3 the selected image quality byte and
		// tag 4 the byte 1 added last.
		ListRecord r = new ListRecord();
		r.type = 1;
		r.params.addElement(HOST + "x");
		r.params.addElement("p7");
		r.params.addElement(new Byte((byte) 1));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		r.write(out);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals(1, in.read());
		assertEquals(HOST + "x", StringUtil.fromBytes(DataUtil.readBytes(in)));
		assertEquals("6 tags with a page id", 6, in.read());
		int[] tags = { 1, 2, 3, 4, 8, 9 };
		for (int t : tags) {
			assertEquals(t, in.read());
			byte[] v = DataUtil.readBytes(in);
			if (t == 1) assertEquals("p7", StringUtil.fromBytes(v));
			if (t == 3) assertEquals(Settings.imageQualities[Settings.imageQualityIndex], v[0]);
			if (t == 4) assertEquals(1, v[0]);
		}
		assertEquals(0, in.available());
	}

	@Test
	public void imageReplyFraming() throws Exception {
		// Builds a type-9 reply by hand. It holds the key r99, a count of 1 as a short, and one
		// section with an image URL and bytes that do not decode as an image.
		ByteArrayOutputStream sec = new ByteArrayOutputStream();
		DataUtil.writeBytes(sec, StringUtil.toBytes(HOST + "images/a.png"));
		DataUtil.writeData(sec, new byte[] { 0, 1, 0, 1, 9, 9 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(9);
		DataUtil.writeBytes(out, StringUtil.toBytes("r99"));
		new DataOutputStream(out).writeShort(1);
		DataUtil.writeData(out, sec.toByteArray());
		// r99 is put in pendingKeys first. After read, r99 has been removed, the URL is cached in
		// group 1 with a null image, and the test deletes that cache entry at the end.
		ListRecord.pendingKeys.addElement("r99");
		ListRecord r = (ListRecord) new ListRecord().read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("r99", r.items.elementAt(0));
		assertEquals(HOST + "images/a.png", r.items.elementAt(1));
		assertNull("undecodable image", r.items.elementAt(2));
		assertFalse(ListRecord.pendingKeys.contains("r99"));
		assertTrue("kept in group 1", CacheManager.isStored(HOST + "images/a.png"));
		CacheManager.delete(HOST + "images/a.png");
	}
}
