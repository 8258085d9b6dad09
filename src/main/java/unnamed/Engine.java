package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Carries FilesInterface's requests to the server's file space (frame type 6; each request has its
 * own frame path, which the reply carries back). Each reply, read as a FileResponse, goes to the
 * request's screen (a ListListener gets the items, another screen shows the text) and to the
 * listener: onEvent(a fetched file's text or else the text, the text, status code, true).
 */
public final class Engine implements Notifiable {

    /** Command numbers (FileEntry int 0): indexes of COMMANDS. */
    public static final int LS_ROOT = 0, LS = 1, GET = 2, GET_PARTIAL = 3, GET_PARTIAL_NEXT = 4, LINK = 5, QUOTA = 6;

    public static final String[] COMMANDS = {"ls -root", "ls", "get -c", "getPartial", "getPartial -c", "ln", "quota"};

    private static Engine instance;

    private EventListener listener;

    /** Queued requests {entry, screen, queued} in order; the first is on its way. */
    private final Vector queue = new Vector();

    /** Requests sent and not answered, by frame path. */
    private final Hashtable pending = new Hashtable();

    private int lastId;

    public static synchronized Engine getInstance() {
        if (instance == null) {
            instance = new Engine();
            MORANGE.instance.connection.listeners.addListener(6, instance);
            MORANGE.instance.connection.listeners.addListener(16, instance);
        }
        return instance;
    }

    public final void handle(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Sends the request now, or if queued, once the queued ones before it are answered.
     */
    public final void request(FileEntry entry, boolean queued, Screen screen) {
        Object[] r = {entry, screen, queued ? Boolean.TRUE : null};
        synchronized (this) {
            if (queued) {
                queue.addElement(r);
                if (queue.size() > 1) {
                    return;
                }
            }
        }
        send(r);
    }

    public final void enqueue(FileEntry entry) {
        request(entry, true, null);
    }

    private void send(Object[] r) {
        FileEntry entry = (FileEntry) r[0];
        int command = entry.getInt((byte) 0);
        Vector args = new Vector();
        if (command != LS_ROOT && command != QUOTA) {
            args.addElement(entry.getString((byte) 3));
            args.addElement(entry.getString((byte) 0));
            args.addElement(entry.getPath());
        }
        String path;
        synchronized (this) {
            path = "files/" + (++lastId);
            pending.put(path, r);
        }
        if (!MORANGE.instance.connection.sendRequest(path, 6, 0, new FileResponse((byte) 1, COMMANDS[command], args), null)) {
            pending.remove(path);
            Object[] next = next(r);
            if (next != null) {
                send(next);
            }
        }
    }

    /** Takes a queued request off the queue; returns the one to send next, if any. */
    private synchronized Object[] next(Object[] r) {
        if (r[2] == null) {
            return null;
        }
        queue.removeElement(r);
        return queue.isEmpty() ? null : (Object[]) queue.firstElement();
    }

    public final Message parseData(int type, InputStream in) throws IOException {
        return new FileResponse(type, in);
    }

    public final void onNotify(String path, Message msg) {
        Object[] r = (Object[]) pending.remove(path);
        if (r == null) {
            return;
        }
        Object[] next = next(r);
        FileResponse response = (FileResponse) msg;
        String text = describe(response);
        if (r[1] instanceof ListListener) {
            ((ListListener) r[1]).onListReceived(response.items);
        } else if (r[1] != null) {
            ((Screen) r[1]).show(text, 0);
        }
        if (listener != null) {
            boolean fetched = StringUtil.startsWith(response.command, "get") && !response.items.isEmpty();
            listener.onEvent(fetched ? StringUtil.fromBytes((byte[]) response.items.elementAt(0)) : text, text,
                    response.status, true);
        }
        if (next != null) {
            send(next);
        }
    }

    /** The listing's labels one a line, the quota figures ("used/quota files/most") or the status. */
    static String describe(FileResponse response) {
        Vector items = response.items;
        StringBuffer sb = new StringBuffer();
        if (StringUtil.startsWith(response.command, "ls")) {
            for (int i = 0; i < items.size(); i++) {
                sb.append(i == 0 ? "" : "\n").append(((FileEntry) items.elementAt(i)).getString((byte) 1));
            }
        } else if (StringUtil.textEquals(response.command, "quota")) {
            sb.append(items.elementAt(0)).append('/').append(items.elementAt(1)).append(' ')
                    .append(items.elementAt(2)).append('/').append(items.elementAt(3));
        } else {
            sb.append(response.getStatusMessage());
        }
        return sb.toString();
    }
}
