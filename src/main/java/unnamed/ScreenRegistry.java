package unnamed;

import java.util.Vector;

/**
 * The screens waiting for a page: from attach until detach (the page arrived, or the rows were
 * rebuilt) an empty screen shows "Loading...".
 */
public final class ScreenRegistry {
  private static final Vector waiting = new Vector();

  public static void attach(ScreenBase screen) {
    add(screen);
  }

  public static void attach(Measurable m) {
    add(m);
  }

  private static void add(Object o) {
    if (!waiting.contains(o)) {
      waiting.addElement(o);
    }
    if (o instanceof Screen && ((Screen) o).items.isEmpty()) {
      ((Screen) o).showMessage(Localization.translate("Loading") + "...");
    }
  }

  public static void detach(Object o) {
    if (waiting.removeElement(o) && o instanceof Screen) {
      ((Screen) o).showMessage(null);
    }
  }
}
