/*
 * Runs the browser against a ServerHarness serving pages under HOST. It checks image loading with
 * images off and the image cache, and GET and POST form submission with a required field. It also
 * adds and opens a bookmark through the MIDP screens the emulator shows. Finally it checks
 * CacheManager eviction and cleanup and TransferQueue retries and cancelling. The tests share one
 * MIDlet, its tabs and preferences; the images test switches the global image setting off and back
 * on.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import Main.MORANGE;

/** Images and the cache, forms, bookmarks, the gateway queue. */
public class WebImagesFormsTest {
	static final String HOST = "http://morange/";
	static ServerHarness server;

	@BeforeClass
	public static void up() throws Exception {
		server = new ServerHarness();
		server.start("bob", "pw");
	}

	@AfterClass
	public static void down() {
		EmulatorHarness.stop();
		server.stop();
	}

	static BrowserPage open(String path, String title) {
		// Opens the address, then waits through WebPagesTest.page until the page with that title
		// is shown and done loading.
		Settings.getInstance().open(HOST + path, false);
		return WebPagesTest.page(title);
	}

	/**
	 * Returns the first item of the given type whose label, or for WrappedText whose text, equals
	 * name; the test fails if none matches.
	 */
	static <T extends Item> T find(Screen s, Class<T> type, String name) {
		for (int i = 0; i < s.items.size(); i++) {
			Item it = (Item) s.items.elementAt(i);
			if (type.isInstance(it) && (name.equals(it.label) || it instanceof WrappedText && name.equals(((WrappedText) it).text)))
				return type.cast(it);
		}
		fail("no " + name);
		return null;
	}

	@Test
	public void imagesOffFetchAndCache() {
		// toggleImages flips the global setting and persists it, here as "0" under
		// WEB_SHOW_IMAGES; the second toggle near the end turns images back on.
		BrowserPage.toggleImages();
		assertFalse(Settings.showImages);
		assertEquals("0", Preferences.get("WEB_SHOW_IMAGES"));
		BrowserPage g = open("gallery", "Gallery");
		ImageItem sunset = null, missing = null;
		for (int i = 0; i < g.items.size(); i++) {
			Object o = g.items.elementAt(i);
			if (o instanceof ImageItem && ((ImageItem) o).sourceUrl.endsWith("sunset.png")) sunset = (ImageItem) o;
			if (o instanceof ImageItem && ((ImageItem) o).sourceUrl.endsWith("missing.png")) missing = (ImageItem) o;
		}
		// waitFor on a condition that is never true acts as a fixed 800 ms pause, long enough for
		// a wrongly started fetch to land before checking that none did.
		EmulatorHarness.waitFor(() -> false, 800);
		assertNull("images off: not fetched", sunset.image);
		Vector menu = new Vector();
		// buildMenu fills the More sub-menu, which must offer Fetch images while images are off.
		g.buildMenu(menu);
		assertTrue(BrowserPage.moreMenu.subCommands.contains(BrowserPage.fetchImagesCommand));
		g.commandChosen(BrowserPage.fetchImagesCommand);
		final ImageItem s = sunset;
		assertTrue("fetched", EmulatorHarness.waitFor(() -> s.image != null, 5000));
		assertEquals(48, sunset.image.getWidth());
		// The missing file keeps the placeholder, a null image. The fetched one is cached under
		// its full URL, so the second visit with images on shows it at once.
		assertNull("a missing image stays the placeholder", missing.image);
		assertTrue(CacheManager.isStored(HOST + "images/sunset.png"));
		BrowserPage.toggleImages();
		BrowserPage again = open("gallery", "Gallery");
		for (int i = 0; i < again.items.size(); i++) {
			Object o = again.items.elementAt(i);
			if (o instanceof ImageItem && ((ImageItem) o).sourceUrl.endsWith("sunset.png"))
				assertNotNull("next visit: from the cache at once", ((ImageItem) o).image);
		}
	}

	static void assertShows(BrowserPage p, String... lines) {
		for (String l : lines) find(p, WrappedText.class, l);
	}

	@Test
	public void getAndPostForms() {
		BrowserPage f = open("forms", "Forms");
		// Fills in q, ticks exact and selects where, which ends up sending news. The page's two
		// ImageItems are its submit buttons, the first sending by GET and the second by POST.
		find(f, FormField.class, "q").onPropertyChanged("phones case", null);
		find(f, ButtonItem.class, "exact").onSelect();
		find(f, FormField.class, "where").onSelect();
		ImageItem[] submits = new ImageItem[2];
		int n = 0;
		for (int i = 0; i < f.items.size(); i++)
			if (f.items.elementAt(i) instanceof ImageItem) submits[n++] = (ImageItem) f.items.elementAt(i);
		submits[0].onSelect();
		BrowserPage got = WebPagesTest.page("Form received");
		assertShows(got, "Received by GET at http://morange/result:", "q = phones case", "exact = on", "where = news", "submit = Search");
		// After each Back the submit buttons are looked up again on the Forms page then shown,
		// rather than reused from before.
		got.commandChosen(Screen.backCommand);
		f = WebPagesTest.page("Forms");
		for (int i = 0, k = 0; i < f.items.size(); i++)
			if (f.items.elementAt(i) instanceof ImageItem) submits[k++] = (ImageItem) f.items.elementAt(i);
		submits[1].onSelect();
		// The POST form has a required name field, so submitting it empty shows a Not sent page
		// naming the field instead of sending the form.
		assertShows(WebPagesTest.page("Not sent"), "Please fill in: Your name");
		WebPagesTest.page("Not sent").commandChosen(Screen.backCommand);
		f = WebPagesTest.page("Forms");
		find(f, FormField.class, "name").onPropertyChanged("Bob", null);
		for (int i = 0, k = 0; i < f.items.size(); i++)
			if (f.items.elementAt(i) instanceof ImageItem) submits[k++] = (ImageItem) f.items.elementAt(i);
		submits[1].onSelect();
		assertShows(WebPagesTest.page("Form received"), "Received by POST at http://morange/send:", "name = Bob", "message = Hello", "copy = on", "topic = question");
		StringBuffer q = new StringBuffer(); // a page with no fields adds nothing
		new Tab(true, null).display.appendQuery(q);
		assertEquals("", q.toString());
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MORANGE.instance).getDisplayAccess();
	}

	/**
	 * Fires the command with that label among those the emulator shows for the current
	 * displayable, as if the user chose it, then syncs the event queue; fails if no such command
	 * exists.
	 */
	static void choose(String label) {
		Displayable d = display().getCurrent();
		Vector cs = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < cs.size(); i++) {
			Command c = ((CommandUI) cs.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				display().commandAction(c, d);
				EmulatorHarness.sync();
				return;
			}
		}
		fail("no command " + label);
	}

	@Test
	public void addBookmarkAndOpenIt() {
		BrowserPage story = open("story", "Second story");
		story.commandChosen(BrowserPage.addBookmarkCommand);
		// Add bookmark shows a MIDP Form with the page title in an editable TextField and the URL
		// in a StringItem.
		assertTrue(EmulatorHarness.waitFor(() -> display().getCurrent() instanceof Form, 3000));
		Form form = (Form) display().getCurrent();
		assertEquals("Second story", ((TextField) form.get(0)).getString());
		assertEquals(HOST + "story", ((StringItem) form.get(1)).getText());
		((TextField) form.get(0)).setString("My story");
		choose("Save");
		assertEquals("My story", ((Bookmark) BookmarkDialog.load().lastElement()).title);
		// A second bookmark form is opened only to reach its Bookmarks command; the wait checks
		// that it is a new Form.
		open("news", "News").commandChosen(BrowserPage.addBookmarkCommand);
		assertTrue(EmulatorHarness.waitFor(() -> display().getCurrent() != form && display().getCurrent() instanceof Form, 3000));
		choose("Bookmarks");
		assertTrue(EmulatorHarness.waitFor(() -> display().getCurrent() instanceof List, 3000));
		List list = (List) display().getCurrent();
		assertEquals("My story", list.getString(0));
		// The saved title is the list's first entry, and selecting it and choosing Open shows the
		// bookmarked page again.
		list.setSelectedIndex(0, true);
		choose("Open");
		WebPagesTest.page("Second story");
	}

	@Test
	public void cacheRules() throws Exception {
		// An empty key is refused with null. A stored entry gets its own record store, and store
		// returns that store's name.
		assertNull(CacheManager.store("0", "", new byte[] { 1 }));
		String first = CacheManager.store("0", "k0", new byte[] { 7 });
		assertArrayEquals(new byte[] { 7 }, CacheManager.load("k0"));
		// After 151 entries in group "0", evict drops the oldest entry, k0, and deletes its record
		// store, while the newest entry remains.
		for (int i = 1; i <= 150; i++) CacheManager.store("0", "k" + i, new byte[] { 1 });
		CacheManager.evict("0");
		assertFalse("oldest dropped past the limit", CacheManager.isStored("k0"));
		assertTrue(CacheManager.isStored("k150"));
		for (String s : RecordStore.listRecordStores()) assertFalse("its store is deleted", s.equals(first));
		String kept = CacheManager.store("0", "keep", new byte[] { 1 });
		CacheManager.unlink("0", "keep", kept);
		String dropped = CacheManager.getFileName("k150");
		// The sweep over all record stores keeps the store unlinked from keep but deletes the one
		// getFileName gave for k150.
		CacheManager.deleteStores(RecordStore.listRecordStores(), false);
		Vector left = new Vector();
		for (String s : RecordStore.listRecordStores()) left.addElement(s);
		assertTrue(left.contains(kept));
		assertFalse("unknown stores deleted", left.contains(dropped));
	}

	@Test
	public void gatewayQueueRetriesAndCancels() throws Exception {
		final int[] calls = new int[1];
		// calls counts requests across both phases. The first two calls answer 500, the third
		// answers 200 with answer3 after a 400 ms delay, and a later call answers answer4.
		server.server.registerHttp("/flaky", x -> {
			int c = ++calls[0];
			byte[] b = ("answer" + c).getBytes();
			if (c == 3) try { Thread.sleep(400); } catch (InterruptedException e) { }
			x.sendResponseHeaders(c < 3 ? 500 : 200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		final Vector got = new Vector();
		// The holder records each delivery as "id:body", in the order the queue delivers them.
		ScreenHolder holder = (id, data, page) -> got.addElement(id + ":" + new String(data));
		String url = "http://" + server.host + ":8080/flaky";
		TransferQueue.enqueue(new CacheRequest(holder, "a", null, url, "GET", null, null, null));
		TransferQueue.enqueue(new CacheRequest(holder, "b", null, url, "GET", null, null, null));
		// b is cancelled while still queued, so it never reaches the server. a is retried after
		// each 500 until the third call succeeds.
		TransferQueue.cancel("b");
		assertTrue(EmulatorHarness.waitFor(() -> !TransferQueue.isBusy(), 8000));
		assertEquals("retried twice, then delivered; b cancelled", "[a:answer3]", got.toString());
		final int[] slow = new int[1];
		server.server.registerHttp("/slow", x -> {
			slow[0]++;
			try { Thread.sleep(1000); } catch (InterruptedException e) { }
			x.sendResponseHeaders(200, 1);
			x.getResponseBody().write('s');
			x.close();
		});
		TransferQueue.enqueue(new CacheRequest(holder, "c", null, url.replace("flaky", "slow"), "GET", null, null, null));
		// c is cancelled only after its request has reached the server. Its late reply is dropped
		// and it is not sent again, while d still goes through.
		assertTrue(EmulatorHarness.waitFor(() -> slow[0] == 1, 5000));
		TransferQueue.cancel("c");
		TransferQueue.enqueue(new CacheRequest(holder, "d", null, url, "GET", null, null, null));
		assertTrue(EmulatorHarness.waitFor(() -> !TransferQueue.isBusy(), 8000));
		assertEquals("running c cancelled, not sent again; d sent", "[a:answer3, d:answer4]", got.toString());
		assertEquals(1, slow[0]);
	}
}
