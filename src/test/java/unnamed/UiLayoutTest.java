/*
 * Uses one bare Screen, created in start() and emptied by the tests with removeAll, to check row
 * layout, wrapping, focus and scrolling, prefix-handler dispatch, checkable buttons and layout
 * locking. Its handleCommand override keeps the last command in got, so an alert's answer can be
 * inspected. Tests read item geometry fields such as x, y, right and limit right after adding
 * items.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The layout, wrapping, focus and activation rules screens rest on. */
public class UiLayoutTest {
	static Screen s;
	static Command got;

	@BeforeClass
	public static void start() throws Exception {
		EmulatorHarness.start();
		// handleCommand reports every command as handled and records it in got for the alert test.
		s = new Screen("T", null, false) {
			public boolean handleCommand(Command c) {
				got = c;
				return true;
			}
		};
		s.show(null);
		EmulatorHarness.sync();
	}

	@AfterClass
	public static void stop() {
		EmulatorHarness.stop();
	}

	/**
	 * key is a handler-prefixed link key such as "$:ONE" or "T:X"; null gives plain text, which
	 * focus skips.
	 */
	static WrappedText text(String t, int layout, String key) {
		return (WrappedText) s.addItem(new WrappedText(s, t, layout, -1, -1, key));
	}

	@Test
	public void rowsAndButtonRuns() {
		s.removeAll();
		int lh = Fonts.lineHeight;
		// Layout 0 items share a row, so b starts at a's right edge at y 0. Layout 2 on c ends the
		// row, so d starts at x 0 one line height down.
		WrappedText a = text("a", 0, null), b = text("b", 0, null), c = text("c", 2, null), d = text("d", 0, null);
		ButtonItem b1 = (ButtonItem) s.addItem(new ButtonItem(s, "one", "", 1, null, null));
		ButtonItem b2 = (ButtonItem) s.addItem(new ButtonItem(s, "two", "", 1, null, null));
		Separator sep = (Separator) s.addItem(new Separator(s, 0));
		assertEquals(0, b.y);
		assertEquals(a.right, b.x);
		assertEquals(0, d.x);
		assertEquals(c.limit, d.y);
		// A run of buttons starts two pixels below the preceding text. Only the first button has a
		// header and only the last has a footer. The trailing separator's limit equals the content
		// height.
		assertEquals(d.limit + 2, b1.y);
		assertEquals(b1.limit, b2.y);
		assertTrue(b1.hasHeader && !b1.hasFooter && !b2.hasHeader && b2.hasFooter);
		assertEquals(b2.limit, sep.y);
		assertEquals(sep.limit, s.getContentHeight());
		assertEquals(lh, d.y);
	}

	@Test
	public void wrapping() {
		Font f = Fonts.defaultFont;
		Vector v = new Vector();
		String t = "aaa bbb\n\nccc";
		// The width fits "aaa bb" but not "aaa bbb", so the first line ends after "aaa" and "bbb"
		// starts at index 4. The empty line between the two newlines becomes the shared LINE_BREAK
		// marker, giving four entries.
		int w = f.stringWidth("aaa bb");
		TextSegment.wrap(t, v, f, w, w, -1, -1, -1);
		assertEquals(4, v.size());
		assertEquals("aaa", t.substring(((TextSegment) v.elementAt(0)).start, 3));
		assertEquals(4, ((TextSegment) v.elementAt(1)).start);
		assertSame(TextSegment.LINE_BREAK, v.elementAt(2));
		v.removeAllElements();
		// With the sixth argument set to 1 instead of -1, this text yields only its leading
		// LINE_BREAK.
		TextSegment.wrap("\nx y z", v, f, 1000, 1000, 1, -1, -1);
		assertEquals(1, v.size());
		assertSame(TextSegment.LINE_BREAK, v.elementAt(0));
		v.removeAllElements();
		// A word wider than the first width, a single "w", moves whole to a new line, where the
		// second width of 1000 holds all four characters.
		TextSegment.wrap("word", v, f, f.stringWidth("w"), 1000, -1, -1, -1);
		assertSame(TextSegment.LINE_BREAK, v.elementAt(0));
		assertEquals(4, ((TextSegment) v.elementAt(1)).length());
	}

	@Test
	public void focusSkipsPlainItemsAndScrollsToFarOnes() {
		s.removeAll();
		WrappedText l1 = text("link", 3, "$:ONE");
		text("plain", 3, null);
		s.addItem(new Separator(s, 0));
		assertSame(l1, s.getFocusedItem());
		// With no other link in view, DOWN keeps focus on the first link, because plain text and
		// separators take no focus.
		EmulatorHarness.key(EmulatorHarness.DOWN);
		assertSame(l1, s.getFocusedItem());
		for (int i = 0; i < 40; i++) {
			text("filler " + i, 3, null);
		}
		WrappedText far = text("far", 3, "$:TWO");
		// The far link lies below the visible area, so DOWN scrolls instead of jumping to it, and
		// focus is cleared while no link is visible.
		int before = s.scrollPosition;
		EmulatorHarness.key(EmulatorHarness.DOWN);
		assertTrue(s.scrollPosition > before);
		assertNull(s.getFocusedItem());
		for (int i = 0; i < 40 && s.getFocusedItem() != far; i++) {
			EmulatorHarness.key(EmulatorHarness.DOWN);
		}
		assertSame(far, s.getFocusedItem());
		// Once the last link is focused, the screen sits at its lowest scroll position, content
		// height minus view height, and scrollTo clamps a negative value to 0.
		assertEquals(s.getContentHeight() - s.height, s.scrollPosition);
		s.scrollTo(-50);
		assertEquals(0, s.scrollPosition);
	}

	@Test
	public void fireGoesToThePrefixHandlerAndAlertsAnswerWithTheTag() {
		final Vector toggled = new Vector();
		// Registering a listener under prefix "T" routes FIRE on an item keyed "T:X" to
		// toggleSetting with the whole key; a prefix with no listener finds no handler.
		Screen.register("T", new ApplicationListener() {
			public String translateValue(String key) {
				return key;
			}

			public boolean toggleSetting(String key) {
				toggled.addElement(key);
				return true;
			}

			public void applyChoice(String key, OptionChooser chooser) {
			}
		});
		s.removeAll();
		text("setting", 3, "T:X");
		EmulatorHarness.key(EmulatorHarness.FIRE);
		assertEquals("T:X", toggled.firstElement());
		assertNull(Screen.findHandler("U:X"));

		Object tag = new Object();
		// FIRE on the alert sends a MenuCommand of type 2 to the screen's handleCommand, carrying
		// the same tag object that was passed to showAlert.
		s.showAlert("Sure?", 12, tag);
		EmulatorHarness.key(EmulatorHarness.FIRE);
		MenuCommand yes = (MenuCommand) got;
		assertEquals(2, yes.type);
		assertSame(tag, yes.tag);
	}

	@Test
	public void checkableButtonReportsItsState() {
		ButtonItem box = (ButtonItem) s.addItem(new ButtonItem(s, "box", "", 1, null, null));
		// After addFlags(4), onSelect switches isChecked from false to true.
		box.addFlags(4);
		assertFalse(box.isChecked());
		box.onSelect();
		assertTrue(box.isChecked());
	}

	@Test
	public void lockHoldsLayoutUntilResumed() {
		s.removeAll();
		// With setLocked(false), a newly added item stays unlaid-out until updateLayout(true,
		// false) runs.
		s.setLocked(false);
		WrappedText t = text("held", 3, null);
		assertFalse(t.layoutValid);
		s.updateLayout(true, false);
		assertTrue(t.layoutValid);
	}
}
