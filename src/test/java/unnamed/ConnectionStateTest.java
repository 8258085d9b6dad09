/*
 * Runs the MIDlet against a loopback listener that accepts TCP connections but never writes
 * anything back. start() binds that listener on a free port and keeps every accepted socket on a
 * daemon thread. It then launches the emulator with a JAD that points at that port and carries
 * credentials, so the MIDlet starts connecting at once. The tests share that one MIDlet and the
 * accepted list, and they observe connection, login and home-screen state through its fields.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.EmulatorHarness.*;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import Main.MORANGE;

/** Connection states and error paths, against a socket that never answers and no HTTP server at all. */
public class ConnectionStateTest {

  static final String UNREACHABLE = "Unable to connect to server. Please check network connection.";
  static ServerSocket silent;
  static Vector<Socket> accepted = new Vector<Socket>();
  static MORANGE app;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system choose a free port, which is read back below for the TcpPort
    // property.
    silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.66"));
    Thread t = new Thread(() -> {
      try {
        while (true) {
          // Sockets stay open and counted, so a test can see how many connection attempts the
          // MIDlet made and can close one to make the server side go away.
          accepted.add(silent.accept());
        }
      } catch (Exception e) {
        // closed
      }
    });
    // The accept loop blocks forever, so it runs as a daemon; it ends when stop() closes the
    // listener and accept() throws.
    t.setDaemon(true);
    t.start();
    Map<String, String> p = new HashMap<String, String>();
    p.put("SERVER", "127.0.0.66");
    p.put("TcpPort", String.valueOf(silent.getLocalPort()));
    p.put("InternetOnly", "1");
    p.put("USERNAME", "bob");
    p.put("PASSWORD", "secret");
    app = EmulatorHarness.start(p);
  }

  @AfterClass
  public static void stop() throws Exception {
    EmulatorHarness.stop();
    silent.close();
  }

  /**
   * The progress row is a private field, read by reflection; it counts as shown only while that
   * very object is in the home screen's items.
   */
  static boolean progressShown() throws Exception {
    Field f = HomeScreen.class.getDeclaredField("progressItem");
    f.setAccessible(true);
    HomeScreen home = HomeScreen.getInstance();
    return home.items.contains(f.get(home));
  }

  @Test
  public void progressRowWhileConnectingAndMessageWhenServerGoesAway() throws Exception {
    // Both conditions must hold together: exactly one socket accepted and connection state 2,
    // which stays put because the listener never answers.
    assertTrue(waitFor(() -> accepted.size() == 1 && app.connection.state == 2, 15000));
    assertTrue(waitFor(() -> {
      try {
        return progressShown();
      } catch (Exception e) {
        return false;
      }
    }, 5000));
    // After half a second the accepted count must still be 1, showing that this call opened no
    // second socket.
    app.login("bob", "secret", true); // a second start while connecting is ignored
    Thread.sleep(500);
    assertEquals(1, accepted.size());
    assertFalse(app.connection.isReady());

    // Closing the server end makes the pending connection fail; the asserts below then expect the
    // unreachable message, state and loginState back at 0, one counted attempt, no session id and
    // the progress row gone.
    accepted.elementAt(0).close();
    assertEquals(UNREACHABLE, message());
    assertEquals(0, app.connection.state);
    assertEquals(0, app.loginState);
    assertEquals(1, app.loginAttempts);
    assertNull(app.connection.getSessionId());
    assertFalse(progressShown());
  }

  @Test
  public void registrationWithoutServerSaysSo() {
    app.activate();
    assertEquals(UNREACHABLE, message());
    assertEquals("", Preferences.get("UNREGISTERED_USERNAME"));
    assertFalse(app.connection.isReady());
  }

  @Test
  public void refusedRegistrationKeepsTheCredentials() throws Exception {
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.66", 8080), 0);
    http.createContext("/", x -> {
      // A GET gets back a URL and any other request gets the r=2 body, which is the reply the test
      // name calls a refusal.
      byte[] b = (x.getRequestMethod().equals("GET") ? "http://127.0.0.66:8080/new" : "r=2\ne=intruder\np=x").getBytes();
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    http.start();
    try {
      app.registerAccount();
    } finally {
      // stop(0) runs in finally so port 8080 is released even when registerAccount throws.
      http.stop(0);
    }
    assertEquals("bob", app.userName);
    assertEquals("secret", app.password);
  }
}
