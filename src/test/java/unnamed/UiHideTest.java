package unnamed;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;

/** With EnableHide the left soft key is Hide and pauses the MIDlet; a restart shows the screen again. */
public class UiHideTest {

	/** The MIDlet, counting its pauses. */
	public static class HideProbe extends MORANGE {
		static int pauses;

		public void pauseApp() {
			pauses++;
			super.pauseApp();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		Map<String, String> props = new HashMap<String, String>();
		props.put("EnableHide", "1");
		props.put("NoReg", "1");
		EmulatorHarness.start(props, HideProbe.class.getName());
	}

	@AfterClass
	public static void stop() {
		EmulatorHarness.stop();
	}

	@Test
	public void hidePausesAndStartRestores() throws Exception {
		Screen home = EmulatorHarness.currentScreen();
		assertEquals("Hide", home.getLeftSoftLabel());
		// NoReg: no Register Now, no Feel It
		assertFalse(UiStartTest.texts().contains("Register Now"));
		assertFalse(UiStartTest.texts().contains("Feel It"));
		assertTrue(UiStartTest.texts().contains("Login"));

		EmulatorHarness.key(EmulatorHarness.LEFT_SOFT);
		assertEquals(1, HideProbe.pauses);
		EmulatorHarness.resume();
		EmulatorHarness.sync();
		assertSame(home, EmulatorHarness.top());
		assertSame(Application.instance.canvas, Display.getDisplay(MORANGE.instance).getCurrent());
		assertTrue(Application.instance.canvas.isShown());
	}
}
