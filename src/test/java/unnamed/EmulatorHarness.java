package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Main.MORANGE;

/**
 * Runs Main.MORANGE under MicroEmulator headless, in this JVM (one MIDlet per JVM: surefire runs
 * each test class in its own JVM). The JAD is MORANGE.jad with the given properties put over it.
 * Keys go through the emulator's display, as the device would send them.
 */
public final class EmulatorHarness {

	// key codes of MicroEmulator's default device
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static final int LEFT_SOFT = MainCanvas.LEFT_SOFT, RIGHT_SOFT = MainCanvas.RIGHT_SOFT;

	private static MORANGE midlet;

	private EmulatorHarness() {
	}

	/** Starts with MORANGE.jad as it is. */
	public static MORANGE start() throws Exception {
		return start(new LinkedHashMap<String, String>());
	}

	/**
	 * Starts the MIDlet with MORANGE.jad plus props (a null value removes a property), waits until
	 * the start thread has shown the first screen and returns the MIDlet.
	 */
	public static MORANGE start(Map<String, String> props) throws Exception {
		return start(props, "Main.MORANGE");
	}

	/** As start(props), with a MIDlet class of the test's own (a subclass of MORANGE). */
	public static synchronized MORANGE start(Map<String, String> props, String midletClass) throws Exception {
		if (midlet != null) {
			throw new IllegalStateException("one MIDlet per JVM");
		}
		File jad = writeJad(props);
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getAbsolutePath(), midletClass });
		// the start thread is done with the screens once the first screen is up and the
		// progress screen's title ("Loading") is cleared
		if (!waitFor(() -> MORANGE.instance != null && Application.ready != 0 && Application.instance.notifier instanceof Screen
				&& ProgressScreen.getInstance().title == null, 30000)) {
			throw new IllegalStateException("MIDlet did not start");
		}
		midlet = MORANGE.instance;
		return midlet;
	}

	private static File writeJad(Map<String, String> props) throws IOException {
		Map<String, String> all = new LinkedHashMap<String, String>();
		File base = new File("MORANGE.jad");
		if (!base.exists()) {
			base = new File("/work/main/MORANGE.jad");
		}
		try (BufferedReader in = new BufferedReader(new FileReader(base))) {
			String line;
			while ((line = in.readLine()) != null) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					all.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
		}
		for (Map.Entry<String, String> e : props.entrySet()) {
			if (e.getValue() == null) {
				all.remove(e.getKey());
			} else {
				all.put(e.getKey(), e.getValue());
			}
		}
		File jad = File.createTempFile("morange", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			for (Map.Entry<String, String> e : all.entrySet()) {
				out.write(e.getKey() + ": " + e.getValue() + "\n");
			}
		}
		return jad;
	}

	public static MORANGE midlet() {
		return midlet;
	}

	/** What is on top of the canvas (a Screen or a dialog). */
	public static ScreenBase top() {
		return Application.instance.notifier;
	}

	/** The topmost Screen. */
	public static Screen currentScreen() {
		return Application.instance.currentScreen();
	}

	/** Waits until cond holds or ms pass; true if it holds. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			try {
				if (cond.getAsBoolean()) {
					return true;
				}
			} catch (RuntimeException e) {
				// not ready yet
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Waits for a message box on top, closes it and returns its text. */
	public static String message() {
		if (!waitFor(() -> top() instanceof MessageDialog, 10000)) {
			throw new IllegalStateException("no message");
		}
		MessageDialog d = (MessageDialog) top();
		d.close();
		return d.getMessage();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Waits until the UI thread has handled the events queued so far. */
	public static void sync() {
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Presses and releases keys (key codes), each handled before the next. */
	public static void key(int... codes) {
		for (int code : codes) {
			display().keyPressed(code);
			display().keyReleased(code);
			sync();
		}
	}

	/** A tap at canvas coordinates. */
	public static void tap(int x, int y) {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		sync();
	}

	/** Pauses the MIDlet the way the device does. */
	public static void pause() {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
	}

	/** Starts the MIDlet again after a pause. */
	public static void resume() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).startApp();
	}

	/** Ends the MIDlet (destroyApp) if it is still running. */
	public static synchronized void stop() {
		if (midlet != null) {
			try {
				MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
			} catch (Exception e) {
				// already gone
			}
		}
	}
}
