package unnamed;

import java.util.Vector;

import Main.MORANGE;

/**
 * The home screen's subscription to home messages: HomeMessage action 1 (start) and 2 (stop) to the server,
 * and start again on each new session.
 */
public class Session {

  private static boolean started;

  public static void start() {
    started = true;
    send(1);
  }

  public static void stop() {
    started = false;
    send(2);
  }

  /** Called by ConnectionManager when a session comes up. */
  static void resume() {
    if (started) {
      send(1);
    }
  }

  private static void send(int action) {
    ConnectionManager c = MORANGE.instance.connection;
    if (c != null && c.state == 1) {
      c.sendRequest(null, HomeMessage.TYPE, 0, new HomeMessage().setData((byte) action, new Vector()), null);
    }
  }
}
