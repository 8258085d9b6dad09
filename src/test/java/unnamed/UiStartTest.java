/*
 * Starts the MIDlet once in the emulator and waits up to 20 s for the home screen with its Exit
 * button. It then checks the home screen's contents and focus, arrow and soft-key handling, a
 * sub-menu on a custom screen, and the title-bar clock repainting when the minute changes. The
 * static helpers text, texts and focused read item text from the current screen and are also used
 * by UiExitTest and UiHideTest. The tests share one MIDlet and its screen state, so the menu tests
 * return focus to Login.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;

/** Start, the home screen, focus keys, the options menu and sub-menus, the clock. */
public class UiStartTest {

	@BeforeClass
	public static void start() throws Exception {
		EmulatorHarness.start();
		assertTrue(EmulatorHarness.waitFor(() -> EmulatorHarness.top() instanceof HomeScreen && texts().contains("Exit"), 20000));
	}

	@AfterClass
	public static void stop() {
		EmulatorHarness.stop();
	}

	/** Text of a button (its laid-out labels) or of a WrappedText. */
	static String text(Item item) throws Exception {
		if (item instanceof WrappedText) {
			return ((WrappedText) item).text;
		}
		if (!(item instanceof ButtonItem)) {
			return "";
		}
		// children is private, so it is read by reflection. A button's text is the concatenation
		// of its child items' texts, and a null vector gives "".
		Field f = ButtonItem.class.getDeclaredField("children");
		f.setAccessible(true);
		Vector children = (Vector) f.get(item);
		StringBuilder b = new StringBuilder();
		for (int i = 0; children != null && i < children.size(); i++) {
			b.append(text((Item) children.elementAt(i)));
		}
		return b.toString();
	}

	static Vector<String> texts() {
		Vector<String> v = new Vector<String>();
		Screen s = EmulatorHarness.currentScreen();
		// The walk holds the lock on s.items. Reflection failures are rethrown unchecked because
		// texts() is called inside waitFor lambdas, which cannot throw checked exceptions.
		synchronized (s.items) {
			for (int i = 0; i < s.items.size(); i++) {
				try {
					v.addElement(text((Item) s.items.elementAt(i)));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return v;
	}

	static String focused() throws Exception {
		return text(EmulatorHarness.currentScreen().getFocusedItem());
	}

	@Test
	public void startShowsHomeScreen() throws Exception {
		HomeScreen home = (HomeScreen) EmulatorHarness.top();
		assertEquals(Localization.homeTitle, home.title);
		assertNotNull(MORANGE.instance.clock);
		Vector<String> t = texts();
		assertEquals(Localization.translate("Welcome"), t.firstElement());
		// After the Welcome text, the Login, Register Now, Feel It and Exit buttons must follow
		// each other in exactly that order.
		int login = t.indexOf("Login");
		assertTrue(login > 0);
		assertEquals(login + 1, t.indexOf("Register Now"));
		assertEquals(login + 2, t.indexOf("Feel It"));
		assertEquals(login + 3, t.indexOf("Exit"));
		assertEquals("Login", focused());
		// The home screen also serves as the application's notifier, and the single MainCanvas is
		// the displayable shown.
		assertSame(EmulatorHarness.top(), Application.instance.notifier);
		assertSame(Application.instance.canvas, Display.getDisplay(MORANGE.instance).getCurrent());
	}

	@Test
	public void arrowsMoveFocusAndMenuOpens() throws Exception {
		EmulatorHarness.key(EmulatorHarness.DOWN);
		assertEquals("Register Now", focused());
		EmulatorHarness.key(EmulatorHarness.UP);
		assertEquals("Login", focused());
		MainCanvas canvas = Application.instance.canvas;
		EmulatorHarness.key(EmulatorHarness.RIGHT_SOFT);
		assertTrue(canvas.isMenuOpen());
		// menuCache holds the commands built for the open menu: Settings comes first, Exit last,
		// and the home screen has no Back.
		Vector menu = EmulatorHarness.currentScreen().menuCache;
		assertEquals(Localization.translate("Settings"), ((Command) menu.firstElement()).getLabel());
		assertEquals(Localization.translate("Exit"), ((Command) menu.lastElement()).getLabel());
		assertFalse(menu.contains(Screen.backCommand));
		// RIGHT_SOFT toggles the menu, so a second press closes it and leaves focus where it was.
		EmulatorHarness.key(EmulatorHarness.RIGHT_SOFT);
		assertFalse(canvas.isMenuOpen());
		assertEquals("Login", focused());
	}

	/** A screen whose menu has a sub-menu. */
	static class MenuScreen extends Screen {
		Command chosen;
		/**
		 * More has two sub-commands, Other then Leaf. handleCommand records every command it gets
		 * but reports only Leaf as handled.
		 */
		final MenuCommand more = new MenuCommand(0, "More", Command.SCREEN, 5, null);
		final Command leaf = new Command("Leaf", Command.SCREEN, 1);

		MenuScreen() {
			super("Menus", null, false);
			more.addSubCommand(new Command("Other", Command.SCREEN, 0));
			more.addSubCommand(leaf);
		}

		public void buildMenu(Vector commands) {
			// Although More is added after the base commands, it ends up first in menuCache and
			// Back ends up last, as the test asserts.
			super.buildMenu(commands);
			addMenuItem(commands, more);
		}

		public boolean handleCommand(Command c) {
			chosen = c;
			return c == leaf;
		}
	}

	@Test
	public void subMenuOpensClosesAndChooses() throws Exception {
		MenuScreen s = new MenuScreen();
		s.show(null);
		EmulatorHarness.sync();
		MainCanvas canvas = Application.instance.canvas;
		EmulatorHarness.key(EmulatorHarness.RIGHT_SOFT);
		assertEquals(Screen.backCommand, s.menuCache.lastElement());
		assertEquals(s.more, s.menuCache.firstElement());
		// RIGHT enters the More sub-menu and LEFT backs out of it again, leaving the main menu
		// open with nothing chosen.
		EmulatorHarness.key(EmulatorHarness.RIGHT);
		EmulatorHarness.key(EmulatorHarness.LEFT);
		assertTrue(canvas.isMenuOpen());
		assertNull(s.chosen);
		// FIRE opens More, DOWN moves from Other to Leaf, and FIRE chooses Leaf, after which the
		// menu is closed.
		EmulatorHarness.key(EmulatorHarness.FIRE, EmulatorHarness.DOWN, EmulatorHarness.FIRE);
		assertSame(s.leaf, s.chosen);
		assertFalse(canvas.isMenuOpen());
		// LEFT_SOFT sends Back to handleCommand, which returns false for it, and the home screen
		// is shown again.
		EmulatorHarness.key(EmulatorHarness.LEFT_SOFT);
		assertSame(Screen.backCommand, s.chosen);
		assertTrue(EmulatorHarness.top() instanceof HomeScreen);
	}

	/**
	 * Paints the canvas into an offscreen image and returns the ARGB pixels of the top topOffset
	 * rows, where the title bar and clock are drawn.
	 */
	private static int[] titleBar() {
		MainCanvas c = Application.instance.canvas;
		Image img = Image.createImage(MainCanvas.width, MainCanvas.height);
		Graphics g = img.getGraphics();
		c.paint(g);
		int[] px = new int[MainCanvas.width * MainCanvas.topOffset];
		img.getRGB(px, 0, MainCanvas.width, 0, 0, MainCanvas.width, MainCanvas.topOffset);
		return px;
	}

	@Test
	public void clockChangesOnScreenWhenTheMinuteDoes() throws Exception {
		int[] before = titleBar();
		String old = MORANGE.instance.clock;
		// Shifting the offset by 61 minutes always changes the HH:mm text, so one run of the timer
		// task must change the clock string and the painted title bar. The finally block undoes
		// the shift and reruns the task, so later tests see the real time.
		TimeUtil.setOffset(TimeUtil.getOffset() + 61 * 60 * 1000);
		try {
			new GcTimerTask().run();
			assertFalse(old.equals(MORANGE.instance.clock));
			assertFalse(java.util.Arrays.equals(before, titleBar()));
		} finally {
			TimeUtil.setOffset(TimeUtil.getOffset() - 61 * 60 * 1000);
			new GcTimerTask().run();
		}
	}
}
