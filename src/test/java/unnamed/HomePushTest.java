/*
 * Drives the home screen from the server side. push() posts button lines to the server's admin
 * endpoint, and the tests poll home.items until buttons appear, move or disappear. System.out is
 * copied into serverLog, so log() and count() can see page requests and clicks that the server
 * prints in this JVM. button() and anchor() find items by order and by separator size, and index()
 * gives their positions. menu() lists the soft-key menu labels. Each test starts with loggedIn(),
 * which calls server.loggedIn() and waits until the size-1 separator of the home page is on
 * screen.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.EmulatorHarness.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;

/** Buttons the server pushes through its admin entry, their clicks, Apps, Refresh, the home screen's states. */
public class HomePushTest {

  static ServerHarness server;
  static MORANGE app;
  static HomeScreen home;
  static final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
  static final Vector sounds = new Vector();

  @BeforeClass
  public static void start() throws Exception {
    final PrintStream out = System.out;
    // Each byte goes both to the real console and to serverLog. Writes and reads lock serverLog
    // because output and the test's reads can come from different threads.
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        out.write(b);
        synchronized (serverLog) {
          serverLog.write(b);
        }
      }
    }, true));
    server = new ServerHarness();
    app = server.start("demo", "demo123");
    // The app's notifier is replaced by one that records only sound paths, so the tests can count
    // alerts; status calls do nothing.
    app.notifier = new Notifier() {
      public void show(String path, int volume) {
        sounds.addElement(path);
      }
      public void setStatus(String text) {
      }
      public void hideStatus() {
      }
    };
    home = HomeScreen.getInstance();
    loggedIn();
  }

  @AfterClass
  public static void stop() {
    EmulatorHarness.stop();
    server.stop();
  }

  static void loggedIn() {
    server.loggedIn();
    assertTrue(waitFor(() -> index(anchor(1)) >= 0, 10000)); // the home page is on screen
  }

  static String log() {
    synchronized (serverLog) {
      return serverLog.toString();
    }
  }

  static int count(String s) {
    String l = log();
    int n = 0;
    // The search restarts one character after each hit, so overlapping matches are counted too:
    // "aa" is found twice in "aaa".
    for (int i = l.indexOf(s); i >= 0; i = l.indexOf(s, i + 1)) {
      n++;
    }
    return n;
  }

  static void push(String query, String body) throws Exception {
    // The query always carries user=demo plus the test's action parameters. The body is sent as
    // UTF-8, a status other than 200 fails the test, and the reply stream is closed afterwards.
    HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.host + ":8080/admin/home?user=demo&" + query).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.getOutputStream().write(body.getBytes("UTF-8"));
    assertEquals(200, c.getResponseCode());
    c.getInputStream().close();
  }

  static ButtonItem button(int order) {
    // Vector's own methods lock on the Vector, so holding that lock here keeps the items from
    // changing between size() and elementAt().
    synchronized (home.items) {
      for (int i = 0; i < home.items.size(); i++) {
        Object o = home.items.elementAt(i);
        if (o instanceof ButtonItem && ((ButtonItem) o).order == order) {
          return (ButtonItem) o;
        }
      }
    }
    return null;
  }

  static Separator anchor(int size) {
    synchronized (home.items) {
      for (int i = 0; i < home.items.size(); i++) {
        Object o = home.items.elementAt(i);
        if (o instanceof Separator && ((Separator) o).size() == size) {
          return (Separator) o;
        }
      }
    }
    return null;
  }

  static int index(Object o) {
    return o == null ? -1 : home.items.indexOf(o);
  }

  static String menu() {
    Vector v = new Vector();
    // buildMenu fills the vector with Commands, and their labels are joined with ';' so a test can
    // look for whole entries such as "Logout;".
    home.buildMenu(v);
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < v.size(); i++) {
      b.append(((javax.microedition.lcdui.Command) v.elementAt(i)).getLabel()).append(';');
    }
    return b.toString();
  }

  @Test
  public void pushedButtonsReplaceAddRemoveSurviveReloadAndGoAtLogout() throws Exception {
    loggedIn();
    sounds.removeAllElements();
    // Each line is "button:" followed by five '|'-separated fields; the fourth is the order that
    // button() matches and the fifth is the group used for placement.
    push("action=101", "button: Story | http://morange/story | story | 7 | 1\nbutton: Gallery | http://morange/gallery | gal | 8 | 2\n");
    assertTrue(waitFor(() -> button(7) != null && button(8) != null, 10000));
    // each in the place its group gives: before the first separator at least that large
    assertTrue(index(button(7)) < index(anchor(1)));
    assertTrue(index(anchor(1)) < index(button(8)) && index(button(8)) < index(anchor(2)));
    // Of the three actions, only 101 plays the home alert, and it plays once for the two buttons.
    assertEquals(1, sounds.size());
    assertEquals(HomeScreen.alertPath, sounds.elementAt(0));

    // Action 103 adds order 9 and replaces order 7 with a new object, which is detected by
    // comparing identity with old.
    push("action=103", "button: Forms | http://morange/forms | frm | 9 | 1\nbutton: Story 2 | http://morange/story | story | 7 | 1\n");
    ButtonItem old = button(7);
    assertTrue(waitFor(() -> button(9) != null && button(7) != old, 10000));
    push("action=103", "button: Loose | http://morange/story | loose | 10 | 0\n"); // group 0: no slot, goes last
    assertTrue(waitFor(() -> index(button(10)) == home.items.size() - 1, 10000));
    // Action 102 removes the orders listed in ids.
    push("action=102&ids=8,10", "");
    assertTrue(waitFor(() -> button(8) == null && button(10) == null, 10000));
    assertEquals(1, sounds.size()); // only 101 alerts

    // A reload issues a new home page request, and buttons 9 and 7 must come back, with 7 still
    // before the first separator. The 101 push that follows drops 9, because 101 replaces the
    // whole pushed set.
    int pages = count("page request from demo: http://morange/home");
    home.loadWebInterface(true);
    assertTrue(waitFor(() -> count("page request from demo: http://morange/home") > pages, 10000));
    assertTrue(waitFor(() -> button(9) != null && button(7) != null && index(button(7)) < index(anchor(1)), 10000));
    push("action=101", "button: Story | http://morange/story | story | 7 | 1\n"); // replaces the pushed ones
    assertTrue(waitFor(() -> button(9) == null && button(7) != null, 10000));

    home.show();
    sync();
    // The right soft key opens the menu, the two DOWN presses move to Logout and FIRE picks it.
    // Once the connection is at state 0, the pushed buttons must be gone, and they must stay gone
    // after logging in again.
    key(RIGHT_SOFT, DOWN, DOWN, FIRE); // Logout
    key(FIRE); // Yes
    assertTrue(waitFor(() -> app.connection.state == 0 && button(9) == null && button(7) == null, 5000));
    loggedIn();
    Thread.sleep(500);
    assertNull(button(9));
    assertNull(button(7));
  }

  @Test
  public void clickOnPushedButtonOpensItAndIsReported() throws Exception {
    loggedIn();
    push("action=103", "button: Story | http://morange/story | story | 11 | 1\n");
    assertTrue(waitFor(() -> button(11) != null, 10000));
    home.show();
    sync();
    // submitForm returns true for a pushed button; the server then logs the click with its order,
    // and the top screen shows the button's URL.
    assertTrue(home.submitForm(button(11)));
    assertTrue(waitFor(() -> log().contains("home: demo clicked pushed button order=11"), 10000));
    assertTrue(waitFor(() -> "http://morange/story".equals(currentScreen().getUrl()), 10000));
  }

  @Test
  public void appsSoftKeyOpensAppsAndRefreshReloads() {
    loggedIn();
    home.show();
    sync();
    assertEquals("Apps", home.getLeftSoftLabel());
    key(LEFT_SOFT);
    // The Apps screen is recognised by its internal URL and by holding more than three items.
    assertTrue(waitFor(() -> "moapp:mohomepage:ShowApps".equals(currentScreen().getUrl())
        && currentScreen().items.size() > 3, 10000));
    currentScreen().close();

    home.show();
    sync();
    int pages = count("page request from demo: http://morange/home");
    // Refresh is counted by a new home page request in the server log, not by anything on screen.
    key(RIGHT_SOFT, FIRE); // Refresh, the menu's first entry
    assertTrue(waitFor(() -> count("page request from demo: http://morange/home") > pages, 10000));
  }

  @Test
  public void homeFollowsLoginLogoutAndOffline() {
    loggedIn();
    assertTrue(menu().contains("Logout;"));
    // While offline the menu offers "Go online" and Refresh, and the left soft key no longer says
    // Apps. Coming back online and logging in restores Apps; logout removes Logout and the home
    // page separators. The final loggedIn() leaves the shared MIDlet logged in.
    app.setOnline(false);
    assertTrue(waitFor(() -> menu().contains("Go online;"), 5000));
    assertTrue(menu().contains("Refresh;"));
    assertNotEquals("Apps", home.getLeftSoftLabel());
    app.setOnline(true);
    loggedIn();
    assertTrue(waitFor(() -> menu().contains("Refresh;") && "Apps".equals(home.getLeftSoftLabel()), 5000));
    app.logout();
    assertTrue(waitFor(() -> !menu().contains("Logout;") && index(anchor(1)) < 0, 5000));
    loggedIn();
  }
}
