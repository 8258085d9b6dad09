package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Carries FilesInterface's requests to the server's file space (session frame type 6) and hands
 * each reply, read as a FileResponse, to the screen the request names (a ListListener gets the
 * items, another screen shows the listing, quota or status) and to the listener: onEvent(data,
 * shown text, status code, true), where data is a fetched file's text or else the shown text.
 * Each request goes out with its own frame path, which the reply carries back.
 */
public final class Engine implements Notifiable {

    /** Command numbers (FileEntry int 0), indexes of COMMANDS. */
    public static final int LS_ROOT = 0;
    public static final int LS = 1;
    public static final int GET = 2;
    public static final int GET_PARTIAL = 3;
    public static final int GET_PARTIAL_NEXT = 4;
    public static final int LINK = 5;
    public static final int QUOTA = 6;

    public static final String[] COMMANDS = {"ls -root", "ls", "get -c", "getPartial", "getPartial -c", "ln", "quota"};

    /** Frame type of file requests; replies come as 6 or 16. */
    public static final int TYPE = 6;

    private static Engine instance;

    private EventListener listener;

    /** Requests waiting for their turn, each {entry, screen}. */
    private final Vector queue = new Vector();

    /** Requests sent and not answered, {entry, screen, queued} by frame path. */
    private final Hashtable pending = new Hashtable();

    /** Whether a queued request is on its way. */
    private boolean queueBusy;

    private int lastId;

    public static synchronized Engine getInstance() {
        if (instance == null) {
            instance = new Engine();
            MORANGE.instance.connection.listeners.addListener(TYPE, instance);
            MORANGE.instance.connection.listeners.addListener(16, instance);
        }
        return instance;
    }

    /** The listener told of every reply. */
    public final void handle(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Sends the request now, or when queued, after the queued ones before it have been answered.
     * The reply goes to screen (which may be null).
     */
    public final void request(FileEntry entry, boolean queued, Screen screen) {
        Object[] r = {entry, screen, queued ? Boolean.TRUE : Boolean.FALSE};
        synchronized (this) {
            if (queued) {
                queue.addElement(r);
                if (queueBusy) {
                    return;
                }
                queueBusy = true;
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
        MORANGE.instance.connection.sendRequest(path, TYPE, 0,
                new FileResponse((byte) 1, COMMANDS[command], args), null);
    }

    public final Message parseData(int type, InputStream in) throws IOException {
        return new FileResponse(type, in);
    }

    public final void onNotify(String path, Message msg) {
        Object[] r;
        Object[] next = null;
        synchronized (this) {
            r = (Object[]) pending.get(path);
            if (r == null || !(msg instanceof FileResponse)) {
                return;
            }
            pending.remove(path);
            if (r[2] == Boolean.TRUE) {
                queue.removeElement(r);
                if (queue.isEmpty()) {
                    queueBusy = false;
                } else {
                    next = (Object[]) queue.firstElement();
                }
            }
        }
        FileResponse response = (FileResponse) msg;
        String text = describe(response);
        Screen screen = (Screen) r[1];
        if (screen instanceof ListListener) {
            ((ListListener) screen).onListReceived(response.items);
        } else if (screen != null) {
            screen.show(text, 0);
        }
        if (listener != null) {
            String data = text;
            if (StringUtil.startsWith(response.command, "get") && !response.items.isEmpty()) {
                data = StringUtil.fromBytes((byte[]) response.items.elementAt(0));
            }
            listener.onEvent(data, text, response.flag, true);
        }
        if (next != null) {
            send(next);
        }
    }

    /**
     * The listing's labels one per line, the quota figures, or the status message.
     */
    static String describe(FileResponse response) {
        Vector items = response.items;
        StringBuffer sb = new StringBuffer();
        if (StringUtil.startsWith(response.command, "ls")) {
            for (int i = 0; i < items.size(); i++) {
                sb.append(i == 0 ? "" : "\n").append(((FileEntry) items.elementAt(i)).getString((byte) 1));
            }
        } else if (StringUtil.textEquals(response.command, "quota") && items.size() == 4) {
            sb.append(items.elementAt(0)).append('/').append(items.elementAt(1)).append(' ')
                    .append(items.elementAt(2)).append('/').append(items.elementAt(3));
        } else {
            sb.append(response.getStatusMessage());
        }
        return sb.toString();
    }
}
