/*
 * Runs the trial account path against an in-process server: activate makes an account, logs it in,
 * stores its name under UNREGISTERED_USERNAME and shows the name and password in a message. After
 * a logout, startRegistration must log that same account back in rather than make a new one.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.EmulatorHarness.waitFor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;

/** Feel It and Register Now against the stand-in. */
public class RegistrationTest {

  /**
   * Shared by the class: one server and one MIDlet run for its single test.
   */
  static ServerHarness server;
  static MORANGE app;

  @BeforeClass
  public static void start() throws Exception {
    server = new ServerHarness();
    app = EmulatorHarness.start(server.props());
    // The MIDlet must reach its home screen before activate is called.
    assertTrue(waitFor(() -> EmulatorHarness.currentScreen() instanceof HomeScreen, 10000));
  }

  @AfterClass
  public static void stop() {
    EmulatorHarness.stop();
    server.stop();
  }

  @Test
  public void feelItMakesAccountLogsInAndShowsIt() {
    app.activate();
    assertTrue(waitFor(() -> app.connection.isReady(), 15000));
    String user = app.userName;
    assertTrue(user.length() > 0);
    assertNotNull(server.server.findSession(user));
    assertEquals(user, Preferences.get("UNREGISTERED_USERNAME"));
    String note = EmulatorHarness.message();
    assertTrue(note, note.startsWith("Please take note:\nUsername: " + user));
    assertTrue(note, note.endsWith("Password: " + app.password));

    // Register Now afterwards logs the same trial account in again instead of making another
    app.logout();
    // The session must be gone first, so the later findSession proves that a new login took place.
    assertTrue(waitFor(() -> server.server.findSession(user) == null, 10000));
    app.startRegistration();
    assertTrue(waitFor(() -> app.connection.isReady(), 15000));
    assertEquals(user, app.userName);
    assertNotNull(server.server.findSession(user));
  }
}
