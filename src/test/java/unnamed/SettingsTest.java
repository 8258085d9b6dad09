/*
 * Drives the settings rows through MORANGE's toggleSetting and translateValue against one session
 * logged in as demo, checking both the label shown and the value stored in Preferences. Boolean
 * rows flip on each toggle, while the other rows open an OptionChooser that choose moves with DOWN
 * and closes with FIRE (OK) or the right soft key (Cancel). Tests share the app and global state
 * such as TimeUtil's offset and Fonts, which some of them reset. The last test reaches settings
 * from the home menu by each route the two display flags select.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.EmulatorHarness.*;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;

/** The settings rows through toggleSetting/translateValue, the choosers' OK and Cancel, the Settings menu. */
public class SettingsTest {

  /**
   * Started once for the class; all tests change the same app.
   */
  static ServerHarness server;
  static MORANGE app;

  @BeforeClass
  public static void start() throws Exception {
    server = new ServerHarness();
    app = server.start("demo", "demo123");
  }

  @AfterClass
  public static void stop() {
    EmulatorHarness.stop();
    server.stop();
  }

  /** Opens the row's chooser, moves the cursor and closes it with OK or Cancel. */
  static OptionChooser choose(String key, int down, boolean ok) {
    // The chooser opens through the display queue, so sync runs before top() can return it.
    app.toggleSetting(key);
    sync();
    OptionChooser c = (OptionChooser) top();
    for (int i = 0; i < down; i++) {
      key(DOWN);
    }
    // FIRE confirms the choice and the right soft key cancels it.
    key(ok ? FIRE : RIGHT_SOFT);
    // Whichever key was pressed, the chooser must be closed afterwards.
    assertNotSame(c, top());
    return c;
  }

  @Test
  public void autoLoginTicksOnAndOff() {
    // The session began with a saved user, so the row starts ticked; unticking clears DEFAULT_USER
    // and ticking it again stores the current user name.
    assertEquals("\u2713", app.translateValue("$:AUTO_LOGIN"));
    app.toggleSetting("$:AUTO_LOGIN");
    assertEquals("", app.translateValue("$:AUTO_LOGIN"));
    assertEquals("", Preferences.get("DEFAULT_USER"));
    app.toggleSetting("$:AUTO_LOGIN");
    assertEquals("\u2713", app.translateValue("$:AUTO_LOGIN"));
    assertEquals("demo", Preferences.get("DEFAULT_USER"));
  }

  @Test
  public void connectionTypeSwitchesAndIsStored() {
    // Two connection types: one toggle switches and a second one comes back.
    String before = app.translateValue("$:CONNECTION");
    app.toggleSetting("$:CONNECTION");
    String after = app.translateValue("$:CONNECTION");
    assertNotEquals(before, after);
    // the stored value selects the same type at the next start (ConnectionManager's reading)
    assertEquals(after, ConnectionManager.connectionTypes["1".equals(Preferences.get("CONNECTION_TYPE")) ? 1 : 0]);
    // Restores the original type for later tests.
    app.toggleSetting("$:CONNECTION");
    assertEquals(before, app.translateValue("$:CONNECTION"));
  }

  @Test
  public void volumeChooserOpensOnCurrentOkAppliesCancelKeeps() {
    app.volumeLevel = 4;
    // Level 4 is the last of five entries, so three DOWNs go 0, 1, 2.
    OptionChooser c = choose("$:VOLUME", 3, true); // wraps to index 2
    assertEquals(2, app.volumeLevel);
    assertEquals("+++--", app.translateValue("$:VOLUME"));
    assertEquals("2", Preferences.get("VOLUME"));
    // Cancel drops the moved cursor: selectedIndex and the level both stay at 2.
    c = choose("$:VOLUME", 1, false);
    assertEquals(2, c.selectedIndex);
    assertEquals(2, app.volumeLevel);
  }

  @Test
  public void clockChooserMovesTheClockByHalfHours() {
    // With the offset at zero the chooser starts on the current time, and two half-hour steps move
    // it one hour ahead.
    TimeUtil.setOffset(0);
    long now = System.currentTimeMillis();
    String later = TimeUtil.formatTime(now + 60 * 60 * 1000);
    choose("$:CLOCK", 2, true);
    // The modulo folds a wrapped offset back, e.g. -23 h gives (-23 h + 24 h) % 24 h = 1 h.
    int day = 24 * 60 * 60 * 1000, offset = TimeUtil.getOffset(); // a day less when the slots wrap past midnight
    assertEquals(60 * 60 * 1000, (offset + day) % day);
    assertEquals(String.valueOf(offset), Preferences.get("CLOCK_OFFSET"));
    assertEquals(later, app.translateValue("$:CLOCK"));
    assertEquals(later, app.clock);
    // Resets the offset and refreshes the clock so that later tests see real time.
    TimeUtil.setOffset(0);
    app.updateClock();
  }

  @Test
  public void fontSizeChooserReloadsFonts() {
    // Starts from the smallest size so that index 2 must give taller lines.
    Fonts.fontSize = 0;
    Fonts.reload();
    int small = Fonts.lineHeight;
    choose("$:FONT_SIZE", 2, true);
    assertEquals(2, Fonts.fontSize);
    assertEquals("2", Preferences.get("FONT_SIZE_IDX"));
    assertEquals(GeneralSettingsScreen.fontSizeLabels[2], app.translateValue("$:FONT_SIZE"));
    assertTrue(Fonts.lineHeight > small);
    // The home screen must have picked up the reloaded default font.
    assertSame(Fonts.defaultFont, HomeScreen.getInstance().font); // the shown screens lay out and draw in it
  }

  @Test
  public void imageQualityChooserSetsTheWebQuality() {
    int before = Settings.imageQualityIndex;
    // The modulo wraps to index 0 when the current quality is the last one.
    int next = (before + 1) % Settings.imageQualities.length;
    choose("$:IMAGE_QUALITY", 1, true);
    assertEquals(next, Settings.imageQualityIndex);
    assertEquals(String.valueOf(next), Preferences.get("WEB_IMAGE_QUALITY"));
    // Cancel leaves the index at its new value.
    choose("$:IMAGE_QUALITY", 1, false);
    assertEquals(next, Settings.imageQualityIndex);
  }

  @Test
  public void alertTicksFlipTheAlertSettings() {
    // keys[i] and prefs[i] are the same setting; the loop flips each one and checks its stored 0
    // or 1.
    String[] keys = {"$:AUDIO_ALERT", "$:VIBRATION", "$:FLASH_BACKLIGHT", "$:BRING_TO_FOREGROUND"};
    String[] prefs = {"ENABLE_AUDIO_ALERT", "ENABLE_VIBRATION", "FLASH_BACKLIGHT", "BRING_TO_FOREGROUND"};
    for (int i = 0; i < keys.length; i++) {
      boolean on = "\u2713".equals(app.translateValue(keys[i]));
      app.toggleSetting(keys[i]);
      assertEquals(on ? "" : "\u2713", app.translateValue(keys[i]));
      assertEquals(on ? "0" : "1", Preferences.get(prefs[i]));
    }
    // The static flag follows the AUDIO_ALERT tick that this loop left.
    assertEquals(!"\u2713".equals(app.translateValue("$:AUDIO_ALERT")), !MORANGE.audioAlertEnabled);
  }

  @Test
  public void cameraRowSaysUnsupportedWithoutCamera() {
    // This device has no camera, so the row opens a message in place of a chooser.
    app.toggleSetting("$:CAMERA_RESOLUTION");
    sync();
    assertTrue(top() instanceof MessageDialog);
    assertEquals("Your device does not support this function.", ((MessageDialog) top()).getMessage());
    // Closes the message so that later tests start with it gone.
    key(FIRE);
  }

  /** The home menu's Settings (after Refresh while the session is up). */
  static ScreenBase settingsFromMenu() {
    // Shows home, opens the right soft menu, moves one row down and selects it.
    HomeScreen.getInstance().show();
    sync();
    key(RIGHT_SOFT, DOWN, FIRE);
    return top();
  }

  @Test
  public void settingsMenuReachesSettingsByEachRoute() {
    // Hidden detailed settings lead to the local GeneralSettingsScreen.
    app.hideDetailedSettings = true;
    ScreenBase s = settingsFromMenu();
    assertTrue(s instanceof GeneralSettingsScreen);
    // a row of it toggles through MORANGE's "$" registration
    boolean vibration = MORANGE.vibrationEnabled;
    ((Screen) s).submitForm((Item) ((Screen) s).items.elementAt(7));
    // Row 7 is vibration, and submitting it toggles the flag.
    assertEquals(!vibration, MORANGE.vibrationEnabled);
    s.close();

    app.hideDetailedSettings = false;
    app.showOnlineSettings = false;
    // Detailed settings without the online page lead to the navigator screen.
    assertSame(ScreenNavigator.getInstance(), settingsFromMenu());
    top().close();

    // The online page loads from the server, so the test waits for its URL and for more than ten
    // rows.
    app.showOnlineSettings = true;
    settingsFromMenu();
    assertTrue(waitFor(() -> "moapp:mohomepage:ShowSettings".equals(currentScreen().getUrl())
        && currentScreen().items.size() > 10, 10000));
    Screen page = currentScreen();
    Item volume = null;
    for (int i = 0; i < page.items.size(); i++) {
      if ("$:VOLUME".equals(((Item) page.items.elementAt(i)).label)) {
        volume = (Item) page.items.elementAt(i);
      }
    }
    assertNotNull(volume);
    // Submitting the server's VOLUME row opens the client's own chooser, which the right soft key
    // then cancels.
    page.submitForm(volume); // the server's row opens the client's chooser
    sync();
    assertTrue(top() instanceof OptionChooser);
    key(RIGHT_SOFT);
  }
}
