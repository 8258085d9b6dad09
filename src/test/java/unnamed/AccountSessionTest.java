/*
 * Tests the account session over the HTTP transport against a local server harness, driving the
 * app through its screens with keys and taps. The shared server, app and echoed counter are static
 * and set up once for the class. Each test first calls server.loggedIn(), since an earlier test
 * may leave the app logged out, as the banner test does. The server echoes every type 77 frame and
 * counts it, so tests can check whether a frame reached it.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.EmulatorHarness.waitFor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;

/** The account over the HTTP transport (the default): descriptor login, logout, offline, frames, banners. */
public class AccountSessionTest {

  static ServerHarness server;
  static MORANGE app;
  static int echoed;

  @BeforeClass
  public static void start() throws Exception {
    server = new ServerHarness("First banner\nSecond banner\n");
    // Sends each type 77 frame back with its type, id, path and payload; echoed counts the frames
    // that reached the server.
    server.server.register(77, (s, type, id, path, payload) -> {
      echoed++;
      s.send(type, id, path, payload);
    });
    app = server.start("demo", "demo123", "ShowGoOffline", "1");
  }

  @AfterClass
  public static void stop() {
    EmulatorHarness.stop();
    server.stop();
  }

  @Test
  public void descriptorCredentialsLogInAtStart() {
    server.loggedIn();
    assertEquals(1, app.loginState);
    assertTrue(app.sessionReady);
    assertEquals("demo", Preferences.get("LAST_USER"));
    assertEquals("HTTP", app.connection.connectionType);
    // the home page's buttons carry their label in the button's main label, drawn in the button text colour
    assertTrue(waitFor(() -> labelColor("news") == Fonts.buttonTextColor, 10000));
  }

  static int labelColor(String key) {
    try {
      // children is private, so reflection reads the button's first child, a WrappedText, and
      // returns its colour; -1 when no button has that label, which keeps waitFor polling.
      Field f = ButtonItem.class.getDeclaredField("children");
      f.setAccessible(true);
      for (Object o : HomeScreen.getInstance().items) {
        if (o instanceof ButtonItem && key.equals(((Item) o).label)) {
          return ((WrappedText) ((Vector<?>) f.get(o)).elementAt(0)).color;
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
    return -1;
  }

  @Test
  public void logoutEndsSessionAndLoginButtonLogsInAgain() {
    server.loggedIn();
    app.logout();
    assertEquals(0, app.connection.state);
    assertEquals(0, app.loginState);
    assertFalse(app.offline);
    assertTrue(waitFor(() -> server.server.findSession("demo") == null, 10000));
    // Moves focus down past banner rows until a button has it; this never ends if no button can
    // take focus.
    while (!(EmulatorHarness.currentScreen().getFocusedItem() instanceof ButtonItem)) {
      EmulatorHarness.key(EmulatorHarness.DOWN); // past a banner row
    }
    EmulatorHarness.key(EmulatorHarness.FIRE); // Login
    server.loggedIn();
  }

  @Test
  public void goOfflineDropsSessionAndFramesThenGoOnline() throws Exception {
    server.loggedIn();
    app.setOnline(false);
    assertTrue(app.offline);
    assertEquals(0, app.connection.state);
    assertTrue(waitFor(() -> server.server.findSession("demo") == null, 10000));
    // Takes the echo count before a type 77 frame is sent while offline; the same count after 500
    // ms shows no frame reached the server.
    int before = echoed;
    app.connection.sendRequest("x", 77, 0, new Bytes(new byte[] {1}), null);
    Thread.sleep(500);
    assertEquals(before, echoed);
    app.setOnline(true);
    assertFalse(app.offline);
    server.loggedIn();
  }

  @Test
  public void replyGoesToItsCallbackAndPushToListeners() throws Exception {
    server.loggedIn();
    Catcher listener = new Catcher(), callback = new Catcher();
    app.connection.listeners.addListener(77, listener);
    app.connection.sendRequest("ask", 77, 42, new Bytes(new byte[] {7, 8}), callback);
    assertTrue(waitFor(() -> callback.got.size() == 1, 10000));
    assertEquals("ask", callback.paths.elementAt(0));
    assertArrayEquals(new byte[] {7, 8}, (byte[]) callback.got.elementAt(0));
    // A reply goes only to the request's own callback, never to the type 77 listener.
    assertEquals(0, listener.got.size());

    // A server push with id 0 has no waiting callback, so it reaches the listener.
    server.server.findSession("demo").send(77, 0, "push", new byte[] {9});
    assertTrue(waitFor(() -> listener.got.size() == 1, 10000));
    assertEquals("push", listener.paths.elementAt(0));
    app.connection.listeners.removeListener(77, listener);
  }

  @Test
  public void bannerTextFromServerIsDismissedByKeyAndTap() {
    server.loggedIn();
    BannerItem b = BannerFactory.item;
    assertTrue(waitFor(() -> "First banner".equals(b.text), 10000));
    // Logging out shows the home screen without a session, where the banner row takes focus.
    app.logout(); // the banner row is on the home screen without a session
    Screen home = EmulatorHarness.currentScreen();
    EmulatorHarness.sync();
    assertSame(b, home.getFocusedItem());
    // FIRE dismisses the first banner and shows the second.
    EmulatorHarness.key(EmulatorHarness.FIRE);
    assertEquals("Second banner", b.text);
    // Screen point inside the banner row: canvas top offset plus the item's y, less the scroll,
    // with a few pixels of margin.
    EmulatorHarness.tap(b.x + 4, MainCanvas.topOffset + b.y - home.scrollPosition + 2);
    assertTrue(b.isHidden());
    assertTrue(home.getFocusedItem() instanceof ButtonItem); // Login
    // Two dismissals, the key one and the tap one, reach the server for this user.
    assertTrue(waitFor(() -> server.server.dismissed.get("demo").size() == 2, 10000));
  }

  /** A message carrying raw bytes. */
  static class Bytes extends Message {
    byte[] data;

    Bytes(byte[] data) {
      this.data = data;
    }

    public void write(OutputStream out) throws IOException {
      out.write(data);
    }
  }

  static class Catcher implements Notifiable {
    final Vector<Object> got = new Vector<Object>();
    final Vector<String> paths = new Vector<String>();

    public Message parseData(int type, InputStream in) throws IOException {
      // Reads the bytes available now as the whole payload.
      byte[] b = new byte[in.available()];
      in.read(b);
      return new Bytes(b);
    }

    public void onNotify(String path, Message msg) {
      paths.addElement(path);
      got.addElement(((Bytes) msg).data);
    }
  }
}
