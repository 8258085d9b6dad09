package unnamed;

import javax.microedition.rms.RecordStore;

import Main.MORANGE;

/**
 * Housekeeping after start: marks a DefaultOffline sign-in as offline and deletes the cache stores left from the
 * last run (the cache index is empty at start). Wakes the start thread waiting on it.
 */
public class StartupTask implements Runnable {

  public void run() {
    MORANGE app = MORANGE.instance;
    if (app.defaultOffline && app.sessionReady && app.connection.state == 0) {
      app.offline = true;
      MORANGE.homeRefresh();
    }
    CacheManager.deleteStores(RecordStore.listRecordStores(), true);
    synchronized (this) {
      notifyAll();
    }
  }
}
