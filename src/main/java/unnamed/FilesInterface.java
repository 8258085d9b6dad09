package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Provides file operations through the engine.
 *
 */
public final class FilesInterface implements Provider {

    /**
     * Registered instance.
     */
    public static FilesInterface instance;

    /**
     * Every construction registers itself. Use register() to keep a single instance.
     */
    public FilesInterface() {
        Registry.add(this);
    }

    /**
     * Clears the instance so that register() can create a new one.
     */
    public static void unregister() {
        Registry.remove(instance);
        instance = null;
    }

    /**
     * Does nothing if an instance exists. There is no lock, so concurrent calls may create two.
     */
    public static void register() {
        if (instance != null) {
            return;
        }
        instance = new FilesInterface();
    }

    /**
     * @see Provider#getInterfaceName()
     */
    public final String getInterfaceName() {
        return "FilesInterface";
    }

    /**
     * @see Provider#handle(EventListener)
     */
    public final void handle(EventListener listener) {
        Engine.getInstance().handle(listener);
    }

    /**
     * Prepares a request for a remote resource.
     * 
     * @param command
     *            command ID
     */
    private static FileEntry buildRequest(String nodeID, String path,
            int command) {
        FileEntry e = new FileEntry();
        e.setString((byte) 3, ".");
        e.setString((byte) 0, nodeID);
        e.setPath(path);
        e.setInt((byte) 0, command);
        return e;
    }

    /**
     * Issues a remote request.
     * 
     * @param command
     *            command ID
     */
    public final void sendRequest(String nodeID, String path, int command) {
        // Sent at once, with the main screen receiving the result. queueRequest defers it to the
        // engine's queue instead.
        Engine.getInstance().request(buildRequest(nodeID, path, command), false,
                Application.instance.mainScreen);
    }

    /**
     * Queues a remote request.
     * 
     * @param command
     *            command ID
     */
    public final void queueRequest(String nodeID, String path, int command) {
        Engine.getInstance().enqueue(
                buildRequest(nodeID, path, command));
    }

    /**
     * Loads an image, given only its name.
     * 
     * @param resource
     *            relative path to the image
     * @return the image
     */
    public final Image loadImage(String resource) {
        // Delegates to FileEntry, so both paths load images the same way.
        return FileEntry.loadImage(resource);
    }
}
