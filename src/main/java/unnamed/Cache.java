package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The browser's receiver of page-protocol replies (frame type ListRecord.BSI_ID), from the session
 * and from the HTTP gateway. Every request gets an id, sent as the frame path; the reply under that
 * id goes to the Tab that asked.
 */
public final class Cache implements Notifiable {
    private static Cache instance;
    private final Hashtable pending = new Hashtable();
    private int counter;

    public static synchronized Cache getInstance() {
        if (instance == null) {
            instance = new Cache();
            MORANGE.instance.connection.listeners.addListener(ListRecord.BSI_ID, instance);
        }
        return instance;
    }

    /** A new request id whose reply goes to tab. */
    public final synchronized String expect(Tab tab) {
        String id = "r" + (++counter);
        pending.put(id, tab);
        return id;
    }

    /** Tabs whose request waits for the session. */
    private final Vector waiting = new Vector();

    public final synchronized void waitForSession(Tab tab) {
        if (!waiting.contains(tab))
            waiting.addElement(tab);
    }

    /** The session is up: waiting requests go out. */
    public final void resume() {
        Vector tabs;
        synchronized (this) {
            tabs = new Vector();
            for (int i = 0; i < waiting.size(); ++i)
                tabs.addElement(waiting.elementAt(i));
            waiting.removeAllElements();
        }
        for (int i = 0; i < tabs.size(); ++i)
            ((Tab)tabs.elementAt(i)).resend();
    }

    /** Replies still owed to tab are dropped. */
    public final synchronized void cancel(Tab tab) {
        Enumeration ids = pending.keys();
        while (ids.hasMoreElements()) {
            Object id = ids.nextElement();
            if (pending.get(id) == tab)
                pending.remove(id);
        }
    }

    public final Message decode(int type, InputStream in) throws IOException {
        return new ListRecord().read(in);
    }

    public final void put(String id, Message message) {
        Tab tab;
        synchronized (this) {
            tab = id == null ? null : (Tab)pending.remove(id);
        }
        if (tab == null || !(message instanceof ListRecord)) {
            MORANGE.log("Cache: no tab for " + id);
            return;
        }
        tab.onReply(id, (ListRecord)message);
    }

    public final Message parseData(int type, InputStream in) throws IOException {
        return decode(type, in);
    }

    public final void onNotify(String path, Message message) {
        put(path, message);
    }
}
