package unnamed;

/**
 * Provider of SMS capabilities.
 *
 *
 */
public final class MessagingSupport {
    /**
     * Interface to access SMS capabilities.
     */
    private static MessagingSender instance;

    /**
     * Availability state.
     */
    private static int availability = -1;

    /**
     * Gets the availability of messaging capabilities.
     * @return true if calling {@link #getInstance()} will be successful, false otherwise
     */
    public static boolean isAvailable() {
        // -1 means not yet probed. The result is then fixed as 1 or 0, so a later change in
        // availability is not seen here.
        if (availability == -1) {
            availability = getInstance() != null ? 1 : 0;
        }
        return availability == 1;
    }

    /**
     * Gets an implementation of the messaging API, if available.
     * This is a factory method for pulling the messaging API implemented in the
     * optional package class hc into a MIDP
     * runtime, even if the optional package is not available. Use
     * {@link #isAvailable()} to check first.
     * @return an instance of the messaging API or null, if unavailable
     */
    public static synchronized MessagingSender getInstance() {
        // Cache and return the implementation
        if (instance == null) {
            try {
                // The API classes are checked before loading the implementation, so a runtime
                // without the optional package yields null instead of failing later.
                Class.forName("javax.wireless.messaging.MessageConnection");
                Class.forName("javax.wireless.messaging.TextMessage");
                instance = (MessagingSender) Class.forName("hc").newInstance();
            } catch (Throwable e) {
                instance = null;
            }
        }
        return instance;
    }
}
