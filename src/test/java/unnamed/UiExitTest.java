/*
 * Drives the home screen's Exit through emulated keys. Exit on the button opens a Yes/No menu, and
 * answering No keeps the MIDlet running. The options menu's Exit followed by Yes ends the MIDlet
 * and stores the visited URLs. The second half relies on the first leaving focus on Exit with the
 * menu closed.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import Main.MORANGE;

/** Exit asks Yes/No from the button and the menu; Yes saves the visited URLs and ends the MIDlet. */
public class UiExitTest {

	@BeforeClass
	public static void start() throws Exception {
		EmulatorHarness.start();
	}

	@AfterClass
	public static void stop() {
		EmulatorHarness.stop();
	}

	private static void focus(String text) throws Exception {
		// Presses DOWN at most ten times until the focused text matches, so a missing item fails
		// the assertion below instead of looping forever.
		for (int i = 0; i < 10 && !text.equals(UiStartTest.focused()); i++) {
			EmulatorHarness.key(EmulatorHarness.DOWN);
		}
		assertEquals(text, UiStartTest.focused());
	}

	@Test
	public void exitAsksThenEnds() throws Exception {
		Screen home = EmulatorHarness.currentScreen();
		MainCanvas canvas = Application.instance.canvas;
		focus("Exit");
		EmulatorHarness.key(EmulatorHarness.FIRE);
		assertTrue(canvas.isMenuOpen());
		// No returns to the screen
		EmulatorHarness.key(EmulatorHarness.DOWN, EmulatorHarness.FIRE);
		assertFalse(canvas.isMenuOpen());
		assertSame(home, EmulatorHarness.top());
		assertEquals("Exit", UiStartTest.focused());
		assertNotNull(MIDletBridge.getMIDletContext(MORANGE.instance));

		// the menu's Exit (its last entry), then Yes
		MORANGE.instance.addVisitedUrl("http://example.org/seen");
		EmulatorHarness.key(EmulatorHarness.RIGHT_SOFT, EmulatorHarness.UP, EmulatorHarness.FIRE);
		assertTrue(canvas.isMenuOpen());
		// No was reached with DOWN earlier, so FIRE here picks Yes; the MIDlet context turns null
		// once the MIDlet has ended, which the wait polls for.
		EmulatorHarness.key(EmulatorHarness.FIRE);
		assertTrue(EmulatorHarness.waitFor(() -> MIDletBridge.getMIDletContext(MORANGE.instance) == null, 5000));
		// The URL added before exiting is saved followed by a newline in the VisitedUrls record.
		assertEquals("http://example.org/seen\n", StringUtil.fromBytes(RecordStoreWrapper.read("VisitedUrls")));
	}
}
