package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The session's listeners, kept per message type.
 */
public class ListenerTable {

  private Hashtable table = new Hashtable();

  public synchronized void addListener(int type, Notifiable listener) {
    Integer key = new Integer(type);
    Vector v = (Vector) table.get(key);
    if (v == null) {
      v = new Vector();
      table.put(key, v);
    }
    if (!v.contains(listener)) {
      v.addElement(listener);
    }
  }

  public synchronized void removeListener(int type, Notifiable listener) {
    Vector v = (Vector) table.get(new Integer(type));
    if (v != null) {
      v.removeElement(listener);
    }
  }

  /** A copy of the listeners of the type, so they may change while it is walked. */
  synchronized Vector get(int type) {
    Vector v = (Vector) table.get(new Integer(type));
    Vector copy = new Vector();
    for (int i = 0; v != null && i < v.size(); i++) {
      copy.addElement(v.elementAt(i));
    }
    return copy;
  }
}
