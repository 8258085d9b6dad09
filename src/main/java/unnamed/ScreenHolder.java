package unnamed;

/**
 * Receives the result of a TransferQueue request sent to another host.
 */
public interface ScreenHolder {
    void onReceived(String id, byte[] data, BrowserPage page);
}
