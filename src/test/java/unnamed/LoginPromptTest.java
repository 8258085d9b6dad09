/*
 * Starts the MIDlet with the ServerHarness properties plus InternetOnly, with no stored
 * credentials, and waits for the home screen. answer() waits for a TextBox with the expected
 * title, sets its text and fires its OK command through the emulator's display access. Each test
 * presses FIRE for Login and then answers the Username and Password prompts this way. Results are
 * checked through the connection state, the attempt counter and the server's session table.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.EmulatorHarness.*;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import Main.MORANGE;

/** Login from the home screen with no stored credentials, over the TCP transport. */
public class LoginPromptTest {

  static ServerHarness server;
  static MORANGE app;

  @BeforeClass
  public static void start() throws Exception {
    server = new ServerHarness();
    server.server.addAccount("alice", "wonder1");
    Map<String, String> p = server.props();
    p.put("InternetOnly", "1");
    app = EmulatorHarness.start(p);
    assertTrue(waitFor(() -> EmulatorHarness.currentScreen() instanceof HomeScreen, 10000));
  }

  @AfterClass
  public static void stop() {
    EmulatorHarness.stop();
    server.stop();
  }

  /** Types text into the prompt on screen and presses OK. */
  static void answer(String title, String text) throws Exception {
    assertTrue(waitFor(() -> current() instanceof TextBox && title.equals(current().getTitle()), 10000));
    TextBox box = (TextBox) current();
    box.setString(text);
    // getCommands is reached by reflection with access forced. Every command of type OK on the box
    // is fired, and then sync() waits until the UI thread has handled it.
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    for (Object c : (Vector<?>) m.invoke(box)) {
      if (((Command) c).getCommandType() == Command.OK) {
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction((Command) c, box);
      }
    }
    EmulatorHarness.sync();
  }

  static Displayable current() {
    return app.display.getCurrent();
  }

  @Test
  public void emptyNameIsRefusedBeforeSending() throws Exception {
    EmulatorHarness.key(EmulatorHarness.FIRE); // Login
    // An empty name brings up a message without connecting: the state stays 0 and the server holds
    // no session for "".
    answer("Username", "");
    assertEquals("Please enter your user name and password.", message());
    assertEquals(0, app.connection.state);
    assertNull(server.server.findSession(""));
  }

  @Test
  public void wrongPasswordShowsRefusalThenPromptLogsIn() throws Exception {
    EmulatorHarness.key(EmulatorHarness.FIRE);
    answer("Username", "alice");
    // A wrong password brings the refusal message, state 0 and one counted attempt. The correct
    // retry must connect over TCP, create alice's session on the server, store the user name and
    // reset the attempt count to 0.
    answer("Password", "nope");
    assertEquals("Invalid user name or password.", message());
    assertEquals(0, app.connection.state);
    assertEquals(1, app.loginAttempts);

    EmulatorHarness.key(EmulatorHarness.FIRE);
    answer("Username", "alice");
    answer("Password", "wonder1");
    assertTrue(waitFor(() -> app.connection.isReady(), 10000));
    assertEquals("TCP", app.connection.connectionType);
    assertNotNull(server.server.findSession("alice"));
    assertEquals("alice", app.userName);
    assertEquals(0, app.loginAttempts);
  }
}
