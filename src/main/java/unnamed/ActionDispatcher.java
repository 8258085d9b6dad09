package unnamed;

import Main.MORANGE;

import java.util.Vector;

/**
 * Runs listener callbacks one at a time on its own worker thread, so tab switches and image
 * decoding leave the key and paint threads. A pair already waiting is not queued twice.
 */
public final class ActionDispatcher implements Runnable {
    private final Vector queue = new Vector();
    private Thread worker;

    public final void dispatch(ResultListener listener, Object arg) {
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i += 2) {
                if (queue.elementAt(i) == listener && queue.elementAt(i + 1) == arg)
                    return;
            }
            queue.addElement(listener);
            queue.addElement(arg);
            if (worker == null) {
                worker = new Thread(this);
                worker.start();
            }
        }
    }

    public final void run() {
        while (true) {
            ResultListener listener;
            Object arg;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    worker = null;
                    return;
                }
                listener = (ResultListener)queue.elementAt(0);
                arg = queue.elementAt(1);
                queue.removeElementAt(0);
                queue.removeElementAt(0);
            }
            try {
                listener.onResult(this, arg);
            } catch (Throwable e) {
                MORANGE.log("Dispatch: " + e);
            }
        }
    }
}
