package unnamed;

/**
 * Provider of MMS capabilities, like MessagingSupport: MmsSender is loaded by name, so the
 * MIDlet still loads where the messaging API (JSR-205) is missing.
 */
public final class MmsSupport {
    private static MmsService service;

    /** -1 until probed, then 1 or 0. */
    private static int availability = -1;

    public static boolean isSupported() {
        if (availability == -1) {
            availability = getService() != null ? 1 : 0;
        }
        return availability == 1;
    }

    /**
     * The MMS sender, or null when the messaging API is unavailable.
     */
    public static synchronized MmsService getService() {
        if (service == null) {
            try {
                Class.forName("javax.wireless.messaging.MultipartMessage");
                service = (MmsService) Class.forName("unnamed.MmsSender").newInstance();
            } catch (Throwable e) {
                service = null;
            }
        }
        return service;
    }
}
