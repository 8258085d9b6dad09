package unnamed;

import static org.junit.Assert.*;
import static unnamed.EmulatorHarness.waitFor;

import java.util.Map;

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
    server.server.addAccount("carol", "pw4567");
    Map<String, String> p = server.props();
    p.put("USERNAME", "carol");
    p.put("PASSWORD", "pw4567");
    p.put("DefaultOffline", "1");
    p.put("RegInfo", "Send JOIN to 12345 to register.");
    app = EmulatorHarness.start(p);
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
    assertTrue(waitFor(() -> EmulatorHarness.top() instanceof MessageDialog, 10000));
    MessageDialog d = (MessageDialog) EmulatorHarness.top();
    assertEquals("Send JOIN to 12345 to register.", d.getMessage());
    d.close();
    assertEquals("", Preferences.get("UNREGISTERED_USERNAME"));
  }
}
