package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Decoded images by address, in memory; past the limit the oldest is dropped. Null keys and
 * values are ignored.
 */
public final class ImageCache {
    private static final int LIMIT = 40;
    private static final Hashtable images = new Hashtable();
    private static final Vector order = new Vector();

    public static synchronized Image get(String key) {
        return key == null ? null : (Image)images.get(key);
    }

    public static synchronized void put(String key, Image image) {
        if (key == null || image == null)
            return;
        if (images.put(key, image) == null)
            order.addElement(key);
        while (order.size() > LIMIT) {
            images.remove(order.firstElement());
            order.removeElementAt(0);
        }
    }
}
