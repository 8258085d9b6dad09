package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Utility class for handling asynchronous cache connections.
 * 
 * @see CacheRequest
 */
public final class TransferQueue extends Thread {

    /**
     * Internal queue thread
     */
    private static TransferQueue instance = null;

    /**
     * List of planned requests
     */
    private static Vector queue = new Vector();

    /**
     * Marks the current transfer being handled
     */
    private static CacheRequest current;

    /**
     * Connection object for performing transfers on
     */
    private static Connection transport = new Connection();

    /**
     * Disabling contructor
     */
    private TransferQueue() {
    }

    /**
     * Gets the availability of the queue.
     * 
     * @return true if a request is pending or being performed
     */
    public static boolean isBusy() {
        // instance stays set while the worker thread lives, even between requests.
        if (queue.isEmpty() && current == null && instance == null) {
            return false;
        }
        return true;
    }

    /**
     * Schedules a new request
     * 
     * @param request
     *            request to attach
     */
    public static void enqueue(CacheRequest request) {
        // The worker clears instance under this same lock when the queue empties. A new request
        // therefore either reaches a live worker or starts a new one.
        synchronized (queue) {
            queue.addElement(request);
            if (instance == null) {
                instance = new TransferQueue();
                instance.start();
            }
        }
    }

    /**
     * Schedules cancellation.
     * <p>
     * Removes the first queued request with the given ID and cancels the
     * current transfer if it has that ID.
     * 
     * @param id
     *            cache ID
     */
    public static void cancel(String id) {
        if (StringUtil.isEmpty(id)) {
            return;
        }
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++) {
                CacheRequest request = (CacheRequest) queue
                        .elementAt(i);
                if (StringUtil.textEquals(request.id, id)) {
                    // Only the first match is removed. Duplicate ids stay queued.
                    queue.removeElementAt(i);
                    break;
                }
            }
            // The running request is only signalled. transfer sees transport.cancelled and caches
            // or delivers nothing.
            if (current != null && StringUtil.textEquals(id, current.id)) {
                transport.cancel();
            }
        }
    }

    /**
     * Processes a request
     * 
     * @param fetch
     *            fetch mode (otherwise send)
     */
    private static void transfer(boolean fetch) throws IOException {
        /* Get binary data and add it into cache */
        if (fetch) {
            /* Expect a stream response */
            transport.streaming = true;
            // Streaming mode makes execute return an InputStream. Send mode returns a byte array,
            // and the casts depend on this.
            InputStream response;
            try {
                response = (InputStream) transport.request(
                        MORANGE.instance.connection
                                .getSessionId(),
                        MORANGE.instance.connection.getAddress(),
                        current.method, current.headers,
                        current.body,
                        current.params);
            } catch (IOException e) {
                /* Reset the connection before rethrowing */
                MORANGE.instance.connection
                        .reset();
                // The connection is reset first, then the error goes to run's retry loop.
                throw e;
            }
            if (transport.cancelled) {
                return;
            }
            PacketInputStream data = new PacketInputStream(
                    response);
            data.readHeader();
            int packetSize = data.available();
            /* Log larger responses */
            if (packetSize > 14) {
                MORANGE
                        .log(">> " + packetSize + " bytes.");
            }
            AddressRecord entry = new AddressRecord(data);
            
            // The decoded result is cached under the request id, replacing any earlier entry with
            // that id.
            if (entry.isZero()) Cache.getInstance().put(current.id,
                    Cache.getInstance().decode(
                            ListRecord.BSI_ID, entry.input));
            
            data.close();
            transport.finish();
            return;
        }
        /* If we're here, the message was supposed to be sent */
        transport.streaming = false;
        // Send mode uses the request url as the target address.
        byte[] result = (byte[]) transport
                .request(
                        MORANGE.instance.connection
                                .getSessionId(), current.url, current.method,
                        current.headers,
                        current.body, current.params);
        if (transport.cancelled) {
            return;
        }
        /* Hand the result to the requester */
        current.parent.onReceived(current.id,
                result, current.meta);
    }

    /**
     * Provides cache request execution.
     */
    public final void run() {
        while (true) {
            synchronized (queue) {
                if (queue.isEmpty()) {
                    instance = null;
                    return;
                }
                /* Load the current one for cancellation */
                current = (CacheRequest) queue
                        .firstElement();
                queue.removeElementAt(0);
                /* Release the lock for further requests */
            }
            // Requests whose url matches the connection address are fetches, and all others are
            // sends.
            boolean fetch = StringUtil
                    .textEquals(current.url, MORANGE.instance.connection
                            .getAddress());
            // Up to 3 attempts, retrying only on IOException. After the third failure the request
            // is dropped and its parent is not called.
            for (int i = 0; i < 3; i++) {
                try {
                    /* Perform the transfer, retrying on failure */
                    transfer(fetch);
                    break;
                } catch (IOException e) {
                    /* Handle processing exceptions */
                    MORANGE.instance.console.log("THR: " + e);
                    transport.finish();
                }
            }
            // current is cleared under the lock, so cancel never signals a finished request.
            synchronized (queue) {
                /* Allow queueing further requests */
                current = null;
            }
        }
    }
}
