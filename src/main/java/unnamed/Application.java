package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * The UI root: the one MainCanvas, the stack of what is shown on it (screens with dialogs on top)
 * and the status line.
 */
public final class Application {

	public static final Application instance = new Application();

	/** 0 until the canvas has been shown. */
	public static int ready = 0;

	public final MainCanvas canvas;

	/** What is on top of the display; the status surface. */
	public ScreenBase notifier;

	/** The root screen (level 0). */
	public Screen mainScreen;

	/** Status line text, or null. */
	public String status;

	/** Shown things, bottom first. */
	private final Vector stack = new Vector();

	private Application() {
		canvas = new MainCanvas();
	}

	/** Height of the soft-key bar at the bottom. */
	public static int getBarHeight() {
		return Fonts.lineHeight + 4;
	}

	/** The topmost Screen (dialogs skipped), else the root screen. */
	public Screen currentScreen() {
		synchronized (stack) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.elementAt(i) instanceof Screen) {
					return (Screen) stack.elementAt(i);
				}
			}
		}
		return mainScreen;
	}

	/**
	 * Puts screen at the given depth of the stack, dropping what was at or above it; level 0
	 * makes it the root screen. It is shown by its show().
	 */
	public void setScreen(Screen screen, int level) {
		synchronized (stack) {
			while (stack.size() > level) {
				stack.removeElementAt(stack.size() - 1);
			}
			stack.addElement(screen);
		}
		if (level == 0) {
			mainScreen = screen;
		}
	}

	/** Brings s to the top of the stack and the canvas to the display. */
	public void show(ScreenBase s) {
		ScreenBase old = notifier;
		synchronized (stack) {
			stack.removeElement(s);
			stack.addElement(s);
			notifier = s;
		}
		canvas.closeMenu();
		if (old != s) {
			if (old != null) {
				old.onPause();
			}
			s.onStart();
		}
		Display display = MORANGE.instance.display;
		if (display.getCurrent() != canvas) {
			display.setCurrent(canvas);
		}
		repaint();
	}

	/** Takes s off the stack; the one below it comes back on top. */
	public void close(ScreenBase s) {
		ScreenBase top;
		synchronized (stack) {
			if (!stack.contains(s) || !canClose(s)) {
				return;
			}
			stack.removeElement(s);
			if (stack.isEmpty()) {
				stack.addElement(mainScreen);
			}
			top = stack.isEmpty() ? null : (ScreenBase) stack.lastElement();
			notifier = top;
		}
		if (s == top) {
			return;
		}
		s.onPause();
		if (top != null) {
			canvas.closeMenu();
			top.onStart();
		}
		repaint();
	}

	/** False for the root screen when nothing else is there to show. */
	public boolean canClose(ScreenBase s) {
		synchronized (stack) {
			return stack.size() > 1 || (mainScreen != null && s != mainScreen);
		}
	}

	/** The things to paint: from the topmost opaque one up to the top. */
	Vector visible() {
		Vector v = new Vector();
		synchronized (stack) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				ScreenBase s = (ScreenBase) stack.elementAt(i);
				v.insertElementAt(s, 0);
				if (s.isOpaque()) {
					break;
				}
			}
		}
		return v;
	}

	/** Shows target (a screen) and hands it the action (a ResultHandler gets onResult(action, this)). */
	public void navigate(Object target, int action) {
		if (target instanceof ScreenBase) {
			((ScreenBase) target).show();
		}
		if (target instanceof ResultHandler) {
			((ResultHandler) target).onResult(action, this);
		}
	}

	/** After a font change: every shown screen measures and lays out again. */
	public static void refresh() {
		MainCanvas.setSize(instance.canvas.getWidth(), instance.canvas.getHeight());
		Vector v = new Vector();
		synchronized (instance.stack) {
			for (int i = 0; i < instance.stack.size(); i++) {
				v.addElement(instance.stack.elementAt(i));
			}
		}
		if (instance.mainScreen != null && !v.contains(instance.mainScreen)) {
			v.addElement(instance.mainScreen);
		}
		for (int i = 0; i < v.size(); i++) {
			if (v.elementAt(i) instanceof Screen) {
				((Screen) v.elementAt(i)).updateLayout(true, false);
			}
		}
		instance.repaint();
	}

	/** The clock text (MORANGE.clock) changed. */
	public void updateClock() {
		repaint();
	}

	public boolean isSessionReady() {
		return MORANGE.instance.sessionReady;
	}

	public void repaint() {
		canvas.repaint();
	}
}
