/*
 * Starts the client against a ServerHarness with the DefaultOffline and RegInfo descriptor
 * properties, and checks two things. At startup the client signs in locally but opens no server
 * session until setOnline(true). Starting registration shows the RegInfo text instead of a
 * registration form. Both tests share one app started in start(), and stop() shuts down the
 * emulator before the server.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.EmulatorHarness.waitFor;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;

/** Descriptor properties: DefaultOffline (signed in locally, no session until Go online) and RegInfo. */
public class StartupPropertiesTest {

  static ServerHarness server;
  static MORANGE app;

  @BeforeClass
  public static void start() throws Exception {
    server = new ServerHarness();
    app = server.start("carol", "pw4567", "DefaultOffline", "1", "RegInfo", "Send JOIN to 12345 to register.");
  }

  @AfterClass
  public static void stop() {
    EmulatorHarness.stop();
    server.stop();
  }

  @Test
  public void startsOfflineAndGoOnlineLogsIn() throws Exception {
    assertTrue(waitFor(() -> app.offline, 10000));
    assertTrue(app.sessionReady);
    assertEquals("carol", app.userName);
    // The half-second pause leaves time for any connection attempt to show, so the state and
    // session checks below would catch one made just after startup.
    Thread.sleep(500);
    assertEquals(0, app.connection.state);
    assertNull(server.server.findSession("carol"));

    app.setOnline(true);
    assertFalse(app.offline);
    assertTrue(waitFor(() -> app.connection.isReady(), 15000));
    assertNotNull(server.server.findSession("carol"));
  }

  @Test
  public void registerNowShowsRegInfoInstead() {
    app.startRegistration();
    assertEquals("Send JOIN to 12345 to register.", EmulatorHarness.message());
    assertEquals("", Preferences.get("UNREGISTERED_USERNAME"));
  }
}
