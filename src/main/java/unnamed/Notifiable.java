package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receives the session frames of the message types it is registered for (ConnectionManager.listeners).
 */
public interface Notifiable {

  /** Reads one frame's payload; the stream holds exactly that payload. */
  Message parseData(int type, InputStream in) throws IOException;

  void onNotify(String path, Message msg);
}
