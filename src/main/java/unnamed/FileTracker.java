package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Drops the record stores the cache lets go of.
 */
public final class FileTracker {
    private static final FileTracker instance = new FileTracker();

    public static FileTracker getInstance() {
        return instance;
    }

    public final void remove(String storeName) {
        if (StringUtil.isEmpty(storeName))
            return;
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
            // already gone
        }
    }
}
