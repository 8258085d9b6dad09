/*
 * Runs the application's lifecycle as a MIDlet: the constructor reads descriptor properties into
 * flags, startApp starts a background thread, and run loads settings, components and stored
 * credentials before logging in. Login goes two ways: a local check against the stored password
 * that activates components with no server session, and a server login through the
 * ConnectionManager. Loaded components are shared through the components vector and are moved
 * together by activateComponents, pauseComponents and resumeComponents. Alerts, visited URLs,
 * pending saves and the "$:" settings values shown on screens are also handled here. The rest of
 * the program reaches this object through the static instance field.
 */
package Main;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.CacheManager;
import unnamed.Camera;
import unnamed.CameraSettings;
import unnamed.Component;
import unnamed.ComponentProvider;
import unnamed.Connection;
import unnamed.ConnectionManager;
import unnamed.Console;
import unnamed.DataUtil;
import unnamed.Fonts;
import unnamed.Application;
import unnamed.GcTimerTask;
import unnamed.GeneralSettingsScreen;
import unnamed.HomeInterface;
import unnamed.Localization;
import unnamed.MessageDialog;
import unnamed.NotifierFactory;
import unnamed.Notifier;
import unnamed.OptionChooser;
import unnamed.Preferences;
import unnamed.ChooserModes;
import unnamed.ProgressScreen;
import unnamed.RecordStoreWrapper;
import unnamed.Registry;
import unnamed.RegistrationDialog;
import unnamed.RegistrationTask;
import unnamed.Request;
import unnamed.Saveable;
import unnamed.Screen;
import unnamed.StartupTask;
import unnamed.StringUtil;
import unnamed.TimeUtil;
import unnamed.Tokenizer;
import unnamed.ApplicationListener;
import unnamed.WebInterface;

/**
 * Implements Runnable so the startup work in run goes onto its own thread, started from startApp
 * through startBackground, rather than blocking the lifecycle callback.
 */
public class MORANGE extends MIDlet
    implements Runnable, ApplicationListener {

  /**
   * Set in the constructor, so static helpers such as qualifyUser and log work only after the
   * MIDlet has been built.
   */
  public static MORANGE instance;

  /**
   * Stays null from the constructor until run creates it; log() checks for null, but
   * createComponent calls it directly, so run must create it before loadComponents.
   */
  public Console console;

  public ConnectionManager connection;

  public String userName;

  public String password;

  /**
   * isLoggedIn treats 1 as logged in, and logout resets it to 0.
   */
  public int loginState;

  public int loginAttempts;

  public Display display;

  /**
   * Tells a first startApp apart from a later one after pauseApp.
   */
  private boolean started;

  /**
   * Set by activateComponents and cleared by reconnect and logout; while it is true, login skips
   * the local password check.
   */
  public boolean sessionReady;

  public Notifier notifier;

  public Timer scheduler;

  /**
   * Holds at most 1000 entries, read from and written to the "VisitedUrls" record as
   * newline-separated text.
   */
  public Vector visitedUrls = new Vector();

  /**
   * Every component loaded from the "C" property, in load order; addComponent keeps it free of
   * duplicates and nulls.
   */
  private Vector components;

  /**
   * Starts at 0, so the first alert always gets past the 10-second window in alert.
   */
  private long lastAlertTime = 0;

  public static boolean vibrationEnabled;
  public static boolean audioAlertEnabled;
  public static boolean flashBacklightEnabled;
  public static boolean bringToForegroundEnabled;

  public boolean hashedPassword = true;

  public boolean showPtr = true;

  /**
   * Once set, holds the Domain property with a leading "@" added by the constructor.
   */
  public String domain = null;

  public boolean ptrKeepEmail = false;

  public boolean supportCamera = true;

  public String subVersion = null;

  public String verTag = null;

  public boolean numericUsername = false;

  public long keepAliveMillis;

  public String bsu;

  public boolean wapOnly = false;

  public boolean internetOnly = false;

  public boolean noReg = false;

  public boolean noAutoReg = false;

  public int maxImageSize = 400;

  public boolean fullScreenSplash = false;

  public boolean noApps = false;

  public boolean forceAlertBanner = false;

  /**
   * Platform info.
   */
  public String platformInfo = null;

  public boolean showGoOffline = true;

  public boolean hideDetailedSettings = false;

  public boolean noStandby = false;

  public boolean enableHide = false;

  public boolean defaultOffline = false;

  public boolean doNotShowOffline = false;

  public boolean titleGradientHighlight = false;

  public boolean menuBottomGradientHighlight = false;

  public boolean defaultUseProxy = true;

  public boolean noImageShadow = false;

  public boolean hideGoOnline = false;

  public boolean noConnectionTypeBeforeLogin = false;

  /**
   * Replaced by the TcpPort property, or by the same "4018" when the property is missing or empty.
   */
  public String tcpPort = "4018";

  public boolean needActivate = false;

  public boolean showOnlineSettings = true;

  public String vipUpgradeUrl = null;

  /**
   * Matches volumeBars index for index, so volumeLevel must stay in 0 to 4; the default of 4 gives
   * 100 and "+++++".
   */
  public static final int[] volumeLevels = {20, 40, 60, 80, 100};

  public static final String[] volumeBars = {
      "+----", "++---", "+++--", "++++-", "+++++"
  };

  public int volumeLevel = 4;

  /**
   * Volatile because run and updateClock write it from threads other than the screens that read it
   * through translateValue.
   */
  public volatile String clock;

  private GcTimerTask clockTask;

  /**
   * Components already given the current activeUser and shown, so activateComponents does not call
   * onShow twice for the same user.
   */
  private Vector activeComponents = new Vector();

  private String activeUser = null;

  public static void log(String s) {
    if (instance != null && instance.console != null) {
      instance.console.log(s);
    }
  }

  /**
   * Flags read below become true only on the exact text "1". An absent or empty property takes the
   * default passed to getPropertyOr, which replaces the field initializer. For example,
   * showGoOffline starts true but ends false when ShowGoOffline is unset.
   */
  public MORANGE() {
    MORANGE.instance = this;
    sessionReady = false;
    userName = "";
    password = "";
    started = false;

    // True unless HashedPassword is "0", so a missing property keeps hashed passwords.
    hashedPassword = !StringUtil.textEquals(instance.getAppProperty("HashedPassword"), "0");
    domain = getAppProperty("Domain");
    // Storing the "@" here lets qualifyUser append domain as it is.
    if (!StringUtil.isEmpty(domain)) {
      domain = "@" + domain;
    }
    ptrKeepEmail = "1".equals(getAppProperty("PtrKeepEmail"));
    showPtr = getPropertyOr("ShowPtr", "1").equals("1");
    keepAliveMillis = StringUtil.parseIntRange(super.getAppProperty("KeepAlive"), 10, 840000);
    getAppProperty("WAPPortalUrl");
    getAppProperty("WAPPortalText");
    getPropertyOr("AddCredit", "0").equals("1");
    getPropertyOr("ShowExp", "0").equals("1");
    getPropertyOr("ShowStartHelp", "0").equals("1");
    getPropertyOr("ShowStartRegLater", "1").equals("1");
    supportCamera = getPropertyOr("SupportCamera", "1").equals("1");
    verTag = getAppProperty("VerTag");
    subVersion = getPropertyOr("SubV", "");
    getPropertyOr("UpgradeAccount", "1").equals("1");
    numericUsername = getPropertyOr("NumericU", "0").equals("1");
    getPropertyOr("Recommend", "1").equals("1"); //if not set, enable as default
    bsu = getAppProperty("BSU");
    wapOnly = getPropertyOr("WapOnly", "0").equals("1");
    internetOnly = getPropertyOr("InternetOnly", "0").equals("1");
    noReg = StringUtil.textEquals(getAppProperty("NoReg"), "1");
    noAutoReg = StringUtil.textEquals(getAppProperty("NoAutoReg"), "1");
    fullScreenSplash = getPropertyOr("FullScreenSplash", "0").equals("1");
    noApps = getPropertyOr("NoApps", "0").equals("1");
    forceAlertBanner = getPropertyOr("ForceAlertBanner", "0").equals("1");
    showGoOffline = getPropertyOr("ShowGoOffline", "0").equals("1");
    hideDetailedSettings = getPropertyOr("HideDetailedSettings", "0").equals("1");
    getPropertyOr("HideCameraSettings", "0").equals("1");
    getPropertyOr("HideAudioSettings", "0").equals("1");
    noStandby = getPropertyOr("NoStandby", "0").equals("1");
    enableHide = getPropertyOr("EnableHide", "0").equals("1");
    defaultOffline = getPropertyOr("DefaultOffline", "0").equals("1");
    doNotShowOffline = getPropertyOr("DoNotShowOffline", "0").equals("1");
    titleGradientHighlight = getPropertyOr("TitleGradientHighlight", "0").equals("1");
    menuBottomGradientHighlight = getPropertyOr("MenuBottomGradientHighlight", "0").equals("1");
    defaultUseProxy = getPropertyOr("DefaultUseProxy", "1").equals("1");
    noImageShadow = getPropertyOr("NoImageShadow", "0").equals("1");
    hideGoOnline = getPropertyOr("HideGoOnline", "0").equals("1");
    noConnectionTypeBeforeLogin = getPropertyOr("NoConnectionTypeBeforeLogin", "0").equals("1");
    tcpPort = getPropertyOr("TcpPort", "4018");
    needActivate = getPropertyOr("NeedActivate", "0").equals("1");
    showOnlineSettings = getPropertyOr("ShowOnlineSettings", "1").equals("1");
    vipUpgradeUrl = getAppProperty("VipUpgradeUrl");

    instance.getClass().getName();

    // Initialize localization.
    Localization.init();

    new RegistrationDialog();

    // The display must exist before restoreScreen, alert or pauseApp run.
    display = Display.getDisplay(this);

    connection = new ConnectionManager(this);
    components = new Vector();
    notifier = NotifierFactory.createNotifier();
    clockTask = new GcTimerTask();
    console = null;
    scheduler = new Timer();

    // Registers this object with Screen under "$", the same prefix that starts the values handled
    // by translateValue, toggleSetting and applyChoice.
    Screen.register("$", this);
  }

  /**
   * Treats an empty property the same as a missing one, so "Key:" with no value still yields the
   * default.
   */
  public final String getPropertyOr(String name, String defaultValue) {
    String value = getAppProperty(name);
    if (StringUtil.isEmpty(value)) {
      return defaultValue;
    }
    return value;
  }

  /**
   * The first call starts the loader thread; later calls, after pauseApp, only put the current
   * screen back.
   */
  public void startApp() {
    if (started) {
      restoreScreen();
    } else {
      started = true;

      startBackground();
    }
  }

  private void notifyUser(String message) {
    if (notifier != null) {
      notifier.show(message, volumeLevels[volumeLevel]);
    }
  }

  public final int getVolume() {
    return volumeLevels[volumeLevel];
  }

  public final boolean isLoggedIn() {
    return loginState == 1;
  }

  public static boolean isMobileUrl(String url) {
    return !StringUtil.isEmpty(url) && url.startsWith("m.");
  }

  /**
   * Returns early while less than timeInterval ms have passed since the last alert. Otherwise
   * alert still applies its own 10-second window: with the last alert 4000 ms ago and timeInterval
   * 3000, this gets through, but alert only brings the app forward and does not vibrate, flash or
   * notify.
   */
  public final void alertThrottled(int timeInterval, int timeout, boolean bringToForeground, boolean vibrate, boolean backlight,
                                   String message) {
    long timeSinceLastAlert = System.currentTimeMillis() - lastAlertTime;
    if (timeSinceLastAlert < timeInterval) {
      return;
    }
    alert(timeout, bringToForeground, vibrate, backlight, message);
  }

  /**
   * Does nothing unless there is something to signal. Bringing the app forward is not throttled,
   * but vibration, backlight and the notifier sound share one 10-second window, and lastAlertTime
   * is updated only when they fire.
   */
  public final void alert(int timeout, boolean bringToForeground, boolean vibrate, boolean backlight, String message) {
    if (vibrate || !StringUtil.isEmpty(message) || backlight) {
      //bring to foreground if we aren't already in foreground
      if (bringToForeground) {
        Displayable currentDisplayable = display.getCurrent();
        if (currentDisplayable != null && !currentDisplayable.isShown()) {
          restoreScreen();
        }
      }

      if (System.currentTimeMillis() - lastAlertTime >= 10000) {
        if (vibrate) {
          display.vibrate(timeout);
        }
        if (backlight) {
          display.flashBacklight(timeout);
        }
        if (!StringUtil.isEmpty(message)) {
          notifyUser(message);
        }
        lastAlertTime = System.currentTimeMillis();
      }
    }

  }

  /**
   * If the user has changed since the last call, clearing activeComponents makes every component
   * get the new name and onShow again. For the same user, only components added since then are
   * shown.
   */
  public final synchronized void activateComponents() {
    sessionReady = true;

    if (!StringUtil.textEquals(activeUser, userName)) {
      activeComponents.removeAllElements();
      activeUser = userName;
    }

    for (int i = 0; i < components.size(); ++i) {
      Component c = (Component) components.elementAt(i);
      if (!activeComponents.contains(c)) {
        activeComponents.addElement(c);
        c.setUserName(userName);
        c.onShow();
      }
    }
  }

  /**
   * Unlike activateComponents, this and resumeComponents reach every loaded component, shown or
   * not.
   */
  public final synchronized void pauseComponents() {
    for (int i = 0; i < components.size(); ++i) {
      Component c = (Component) components.elementAt(i);
      c.onPause();
    }
  }

  public final void resumeComponents() {
    for (int i = 0; i < components.size(); ++i) {
      Component c = (Component) components.elementAt(i);
      c.onResume();
    }
  }

  /**
   * When domain is set it is appended even if the address already holds an '@'. Without it, the
   * default domain is added only to addresses with no '@'.
   */
  public static String qualifyUser(String address) {
    if (!StringUtil.isEmpty(MORANGE.instance.domain)) {
      return address + MORANGE.instance.domain;
    } else if (address.indexOf('@') < 0) {
      return address + Localization.defaultDomain;
    }
    return address;
  }

  /**
   * Uses the configured domain only when the Ptr display is off; addressFor below uses it whenever
   * it is set.
   */
  public final String getUserAddress() {
    String address = StringUtil.withDomain(userName, Localization.defaultDomain);
    if (!StringUtil.isEmpty(domain) && !MORANGE.instance.showPtr) {
      address = StringUtil.withDomain(userName, domain);
    }
    return address;
  }

  public final String addressFor(String username) {
    String address = StringUtil.withDomain(username, Localization.defaultDomain);
    if (!StringUtil.isEmpty(domain)) {
      address = StringUtil.withDomain(username, domain);
    }
    return address;
  }

  public final String getAddress() {
    return addressFor(userName);
  }

  public static void sendRequest(String url, String parameters) {
    new Request(url, parameters).send();
  }

  public RegistrationDialog registrationDialog;
  /**
   * Runs at most while no registration dialog is open. If the RegInfo property has text, it is
   * shown in a dialog and no account is created.
   */
  public final void startRegistration() {
    if (registrationDialog != null) {
      return;
    }

    String registrationInfo = getAppProperty("RegInfo");
    if (!StringUtil.isEmpty(registrationInfo)) {
      MessageDialog md = new MessageDialog(Localization.translate("Registration"), null);
      md.setMessage(registrationInfo);
    } else {
      new Thread(new RegistrationTask()).start();
    }
  }

  /**
   * A ready connection only needs the home screen and the paused components back. Otherwise a
   * connection in state 1 is dropped before connect so the new attempt starts clean.
   */
  public final void refreshConnection() {
    if (connection.isReady()) {
      homeShow();
      resumeComponents();
      return;
    }

    if (connection.state == 1) {
      connection.disconnect();
    }
    connection.connect();
  }

  /**
   * Clearing sessionReady first lets the next login run the local password check again; pending
   * saves are written before the home screen is refreshed.
   */
  public final void reconnect() {
    sessionReady = false;
    refreshConnection();
    flushPendingTasks(true);
    homeRefresh();
  }

  /** Signed in locally without a server session (Go offline, or a DefaultOffline start). */
  public boolean offline;

  /** Each hides the welcome banners of the home screen. */
  public boolean hideBanner;
  public boolean kiosk;
  public boolean demo;

  /** MMS centre sent with page requests; none known on this device. */
  public String mmsCenter;

  /**
   * Going online clears offline and logs in with the stored or default credentials. Going offline
   * saves pending tasks before disconnecting, then pauses the components.
   */
  public final void setOnline(boolean online) {
    if (online) {
      offline = false;
      loginWithStored(true);
    } else {
      offline = true;
      flushPendingTasks(true);
      connection.disconnect();
      pauseComponents();
      homeRefresh();
    }
  }

  /**
   * Keeps userName and password in memory, so a later loginWithStored can sign the same user in
   * again.
   */
  public final void logout() {
    connection.disconnect();
    loginState = 0;
    sessionReady = false;
    offline = false;
    pauseComponents();
    homeRefresh();
  }

  /** "Feel It": a new account without the RegInfo text. */
  public final void activate() {
    if (registrationDialog == null) {
      new Thread(new RegistrationTask()).start();
    }
  }

  public String defaultUser;

  /**
   * Reuses an account created earlier on this device when both its name and password are stored.
   * Otherwise it asks the server for a new one: a GET to /register5 on SERVER port 8080 returns
   * the URL to POST the form to.
   */
  public final void registerAccount() {
    String unregisteredUser = Preferences.get("UNREGISTERED_USERNAME");
    String unregisteredPassword;
    if (!StringUtil.isEmpty(unregisteredUser) &&
        !StringUtil.isEmpty(unregisteredPassword = Preferences.get("PASSWORD_" + unregisteredUser))) {
      MORANGE.instance.userName = unregisteredUser;
      MORANGE.instance.password = unregisteredPassword;
      Preferences.set("DEFAULT_USER", unregisteredUser);
      Preferences.set("LAST_USER", unregisteredUser);
      MORANGE.instance.loginWithStored(true);
      return;
    }

    Application.instance.notifier.setStatus(Localization.translate("Initializing")+"... ");
    String path = "gen";
    Connection conn = new Connection();
    try {
      String sessionId = MORANGE.instance.connection.getSessionId();
      String url = StringUtil.fromBytes((byte[]) conn.request(sessionId,MORANGE.instance.getAppProperty("SERVER") + ":8080",
          "/register5", "GET", null, null, null));

      StringBuffer buffer = new StringBuffer();
      // Builds a form body such as "a=gen&l=<language>&p=m.&d=<encoded domain>", where the domain
      // falls back to the localized default.
      buffer.append("a=").append(path).append("&");
      buffer.append("l=").append(StringUtil.language).append("&");
      buffer.append("p=").append("m.").append("&");
      buffer.append("d=").append(StringUtil.encode(StringUtil.orDefault(
                                                      MORANGE.instance.domain, Localization.defaultDomain)));
      byte[] response = (byte[]) conn.request(sessionId,url, "POST", null, StringUtil.toBytes(buffer.toString()),
                                              null);

      // Reads the reply line by line; "r=" is the result code and "e=" and "p=" the new name and
      // password. A code that is not a number throws and ends in the catch below.
      Tokenizer tokenized = new Tokenizer(StringUtil.fromBytes(response), "\r\n");

      String userName = null, password = null;
      int r = -1;
      while (tokenized.hasMoreElements()) {
        String token = tokenized.nextToken();
        if (token.startsWith("r=")) {
          r = Integer.parseInt(token.substring(2));
        } else if (token.startsWith("e=")) {
          userName = token.substring(2);
        } else if (token.startsWith("p=")) {
          password = token.substring(2);
        }
      }
      Application.instance.notifier.hideStatus();

      // Only code 0 is acted on: the account is saved as default, last and unregistered user,
      // logged in, and its details shown once. Any other code just returns with the status hidden.
      switch (r) {
        case 0: {
          MORANGE.instance.userName = userName;
          MORANGE.instance.password = password;
          Preferences.set("DEFAULT_USER", defaultUser = userName);
          Preferences.set("LAST_USER", userName);
          Preferences.set("UNREGISTERED_USERNAME", userName);
          Preferences.set("PASSWORD_" + userName, password);
          MORANGE.instance.loginWithStored(true);
          buffer.setLength(0);
          buffer.append(Localization.translate("Please take note")).append(":\n");
          buffer.append(Localization.translate("Username")).append(": ").append(getUserAddress()).append("\n");
          buffer.append(Localization.translate("Password")).append(": ").append(password);
          DataUtil.showMessage(Application.instance.notifier, buffer.toString(), false, 1);
        }
        break;
        default:
          break;
      }
    }
    catch (Exception e) {
      Application.instance.notifier.hideStatus();
      MORANGE.instance.console.log(e);
      DataUtil.showMessage(Application.instance.notifier,
                           Localization.translate("Unable to connect to server.")+" "+
                           Localization.translate("Please check network connection."), true);
    }
  }

  /**
   * Uses the credentials already in memory first, then DEFAULT_USER with its stored password. With
   * neither, it resets and shows the current screen so the user can sign in by hand.
   */
  public final void loginWithStored(boolean doLogin) {
    if (!StringUtil.isEmpty(userName) && !StringUtil.isEmpty(password)) {
      login(userName, password, doLogin);
    }
    else {
      defaultUser = Preferences.get("DEFAULT_USER");
      String defaultUserPassword = Preferences.get("PASSWORD_" + defaultUser);
      if (!StringUtil.isEmpty(defaultUser) && !StringUtil.isEmpty(defaultUserPassword)) {
        login(defaultUser, defaultUserPassword, doLogin);
      }
      else {
        Application.instance.setScreen(Application.instance.currentScreen(), 0);
        Application.instance.currentScreen().show(null);
      }
    }
  }

  /**
   * Signs the user in locally with no server round trip, but only when the given password is
   * non-empty and equals the one stored for that name; a name with no stored password never
   * matches.
   */
  private void loginIfPasswordMatches(String userName, String password) {
    String storedPassword = Preferences.get("PASSWORD_" + userName);

    if (!StringUtil.isEmpty(password) && StringUtil.textEquals(storedPassword, password)) {
      instance.userName = userName;
      instance.password = password;

      activateComponents();
      Application.instance.currentScreen().redraw();
    }
  }

  /**
   * The local check runs only until a session is ready. doLogin false, as with DefaultOffline at
   * startup, stops after that local step.
   */
  public final void login(String userName, String password, boolean doLogin) {
    if (!sessionReady) {
      loginIfPasswordMatches(userName, password);
    }
    if (doLogin) {
      connection.login(userName, password);
      connection.startSession();
    }
  }

  /**
   * Loads "morange.component." plus the name by reflection, so "home.I" becomes class
   * morange.component.home.I. A missing class, a failed instantiation or a wrong type is logged
   * and gives null.
   */
  private Component createComponent(String componentName, boolean primary) {
    try {
      Class c = Class.forName("morange.component." + componentName);
      ComponentProvider provider = (ComponentProvider) c.newInstance();
      if (primary) {
        return provider.createPrimary();
      } else {
        return provider.createSecondary();
      }
    } catch (Exception e) {
      console.log("[" + componentName + "] not supported.");
    }
    return null;
  }

  /**
   * Ignores null from a failed createComponent and keeps each component once.
   */
  public final void addComponent(Component c) {
    if (c == null) {
      return;
    }
    if (!components.contains(c)) {
      components.addElement(c);
    }
  }

  /**
   * Loads the components in the order listed in the "C" property and logs how long each takes. A
   * home or web component gets the remembered user at once, and home also sets the first screen,
   * so those two appear before the others finish loading.
   */
  private void loadComponents(Vector names) {
    Preferences.open();
    for (int i = 0; i < names.size(); ++i) {
      //load primary
      String compName = (String) names.elementAt(i);
      long start = System.currentTimeMillis();
      Component c = createComponent(compName + ".I", true);
      addComponent(c);
      long end = System.currentTimeMillis();
      console.log(compName + ": " + (end - start));

      //check for home or web in order to show home screen
      if ("home".equals(compName) || "web".equals(compName)) {
        boolean wasLoggedIn = false;
        if (c != null && !StringUtil.isEmpty(userName)) {
          wasLoggedIn = true;
          activeUser = userName;
          c.setUserName(userName);
          activeComponents.addElement(c);
        }

        //set the first screen
        if ("home".equals(compName)) {

          //reload home, if not already logged in
          if (!wasLoggedIn) {
            // Without a remembered user, the home component is reloaded to its signed-out state
            // before the first screen is shown.
            HomeInterface hi = (HomeInterface) Registry.lookup("HomeInterface");
            if (hi != null) {
              hi.reload();
            }
          }

          Application.instance.setScreen(Application.instance.currentScreen(), 0);
          Application.instance.currentScreen().show(null);
        }
        if (wasLoggedIn) {
          c.onShow();
        }
      }
    }
    // The progress screen is added last, so it follows every named component in activate, pause
    // and resume.
    ProgressScreen.getInstance().setVisible(true);
    addComponent(ProgressScreen.getInstance());
    Preferences.close();
    // Catches a login that finished while the components were still loading, so they are shown
    // without another login.
    if (sessionReady) {
      activateComponents();
    }
    if (connection.state == 1) {
      pauseComponents();
    }
  }

  /**
   * Splits the "C" property on ";", so "home;web" gives ["home", "web"] in that order.
   */
  public final Vector getComponentNames() {
    Vector names = new Vector();
    String components = getAppProperty("C");
    Tokenizer tokenizer = new Tokenizer(components, ";");
    while (tokenizer.hasMoreElements()) {
      names.addElement(tokenizer.nextToken());
    }
    return names;
  }

  public final boolean isConnected() {
    return connection != null &&
        connection.state == 1;
  }

  public final void updateClock() {
    clock = TimeUtil.formatTime(System.currentTimeMillis());
  }

  public static void homeShow() {
    HomeInterface hi = (HomeInterface) Registry.lookup("HomeInterface");
    if (hi != null) {
      hi.show();
    }
  }

  public static void homeHide() {
    HomeInterface hi = (HomeInterface) Registry.lookup("HomeInterface");
    if (hi != null) {
      hi.hide();
    }
  }

  public static void homeUpdate() {
    HomeInterface hi = (HomeInterface) Registry.lookup("HomeInterface");
    if (hi != null) {
      hi.update();
    }
  }

  public static void homeRefresh() {
    HomeInterface hi = (HomeInterface) Registry.lookup("HomeInterface");
    if (hi != null) {
      hi.refresh();
    }
  }

  /**
   * Moves old per-component flags into one global key. If any old key is "1", the global key
   * becomes "1", and every old key not already "0" is set to "0". For example EMAIL "1", CHAT "0",
   * HOME "0" writes EMAIL=0 and the global key 1, and later runs change nothing.
   */
  private static void syncSetting(String key, String[] keysToSync) {
    boolean oldValueFound = false;

    for (int i = 0; i < keysToSync.length; ++i) {
      String v = Preferences.get(keysToSync[i]);
      oldValueFound = oldValueFound || v.equals("1");
      if (!"0".equals(v)) {
        Preferences.set(keysToSync[i], "0");
      }
    }

    if (oldValueFound) {
      Preferences.set(key, "1");
    }
  }

  /**
   * Polls every 100 ms until Application reports ready, since screens and the notifier are used
   * below.
   */
  public void run() {
    while (Application.ready == 0) {
      try {
        Thread.sleep(100);
      } catch (Exception e) {
      }
    }

    Preferences.open();

    // merge the old per-component settings into the global ones
    syncSetting("ENABLE_VIBRATION", new String[] {"EMAIL_ENABLE_VIBRATION", "CHAT_ENABLE_VIBRATION", "HOME_ENABLE_VIBRATION"});
    // Each global alert flag defaults to enabled when no preference has been stored.
    vibrationEnabled = Preferences.getOrDefault("ENABLE_VIBRATION", "1").equals("1");

    syncSetting("ENABLE_AUDIO_ALERT", new String[] {"EMAIL_ENABLE_AUDIO_ALERT", "CHAT_ENABLE_AUDIO_ALERT", "HOME_ENABLE_AUDIO_ALERT"});
    audioAlertEnabled = Preferences.getOrDefault("ENABLE_AUDIO_ALERT", "1").equals("1");

    syncSetting("FLASH_BACKLIGHT", new String[] {"EMAIL_ENABLE_BACKLIGHT", "CHAT_ENABLE_BACKLIGHT", "HOME_ENABLE_BACKLIGHT"});
    flashBacklightEnabled = Preferences.getOrDefault("FLASH_BACKLIGHT", "1").equals("1");

    syncSetting("BRING_TO_FOREGROUND", new String[] {"EMAIL_BRING_TO_FOREGROUND", "CHAT_BRING_TO_FOREGROUND", "HOME_BRING_TO_FOREGROUND"});
    bringToForegroundEnabled = Preferences.getOrDefault("BRING_TO_FOREGROUND", "1").equals("1");

    Preferences.close();

    //extract platform info from properties
    String[] possibleTokens = new String[] {
        System.getProperty("microedition.platform"),
        System.getProperty("device.model"),
    System.getProperty("device.name"), System.getProperty("software.version")};
    StringBuffer ts = new StringBuffer();
    String platformName = "Unknown Platform";
    // The platform name is the first non-empty of the four properties, in order, and falls back to
    // "Unknown Platform".
    for (int j = 0; j < possibleTokens.length; ++j) {
      if (!StringUtil.isEmpty(possibleTokens[j])) {
        platformName = possibleTokens[j];
        break;
      }
    }
    // Gives a string like "<platform> Configuration/<cfg> Profiles/<p> Encoding/<e> Locale/<l>"
    // followed by the app version, with ".verTag" appended when VerTag is set.
    ts.append(platformName);
    ts.append(' ').append("Configuration/").append(
        StringUtil.orDefault(System.getProperty("microedition.configuration"), "Unknown"));
    ts.append(' ').append("Profiles/").append(
        StringUtil.orDefault(System.getProperty("microedition.profiles"), "Unknown"));
    ts.append(' ').append("Encoding/").append(
        StringUtil.orDefault(System.getProperty("microedition.encoding"), "Unknown"));
    ts.append(' ').append("Locale/").append(
        StringUtil.orDefault(System.getProperty("microedition.locale"), "Unknown"));

    ts.append(' ').append("Pomelo/").append(Localization.appVersion);
    if (!StringUtil.isEmpty(verTag)) {
      ts.append('.').append(verTag);
    }
    platformInfo = ts.toString();

    clock = TimeUtil.formatTime(System.currentTimeMillis());
    // The clock task runs at once and then every 1000 ms on the shared scheduler.
    scheduler.schedule(clockTask, 0, 1000);

    homeShow();

    if (console == null) {
      console = new Console();
    }

    // The stored VOLUME preference defaults to "4", the loudest of the five levels.
    volumeLevel = StringUtil.parseIntRange(Preferences.getOrDefault("VOLUME", "4"), 10, 4);

    MORANGE.instance.console.log("Started at " + TimeUtil.formatDate(System.currentTimeMillis()));
    MORANGE.instance.console.log("Version: " + Localization.versionName);

    ProgressScreen.getInstance().setTitle(Localization.translate("Loading"));

    // Only loads the remembered user into memory here; the login itself waits until the components
    // are loaded.
    defaultUser = Preferences.get("DEFAULT_USER");
    String defaultUserPassword = Preferences.get("PASSWORD_" + defaultUser);
    if (!StringUtil.isEmpty(defaultUser) && !StringUtil.isEmpty(defaultUserPassword)) {
      MORANGE.instance.userName = defaultUser;
      MORANGE.instance.password = defaultUserPassword;
    }

    // Reads back the newline-separated list that destroyApp writes.
    byte[] v = RecordStoreWrapper.read("VisitedUrls");
    if (v != null) {
      String urlString = StringUtil.fromBytes(v);
      Tokenizer tokenizer = new Tokenizer(urlString, "\n");
      while (tokenizer.hasMoreElements()) {
        visitedUrls.addElement(tokenizer.nextToken());
      }
    }

    loadComponents(getComponentNames());

    //use auto-login info from the app properties,
    //but only if we do not already have a stored credential
    if (StringUtil.isEmpty(Preferences.get("LAST_USER"))) {
      String autoLoginUser = StringUtil.nullToEmpty(MORANGE.instance.getAppProperty("USERNAME"));
      String autoLoginPassword = StringUtil.nullToEmpty(MORANGE.instance.getAppProperty("PASSWORD"));

      if (!StringUtil.isEmpty(autoLoginUser) && !StringUtil.isEmpty(autoLoginPassword)) {
        userName = autoLoginUser;
        password = autoLoginPassword;
        Preferences.set("DEFAULT_USER", defaultUser = userName);
        Preferences.set("LAST_USER", userName);
        Preferences.set("PASSWORD_" + userName, password);
      }
    }

    // With DefaultOffline set, only the local password check runs and no server login starts.
    loginWithStored(!defaultOffline);

    ProgressScreen.getInstance().setTitle(null);

    // The task is started while holding its lock, so a notify from the task cannot come before
    // wait releases that lock; run then blocks until the task notifies.
    StartupTask st = new StartupTask();
    synchronized (st) {
      new Thread(st).start();
      try {
        st.wait();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Adds each URL once; past 1000 entries the oldest, at index 0, are dropped.
   */
  public final void addVisitedUrl(String url) {
    if (StringUtil.isEmpty(url)) {
      return;
    }

    synchronized (visitedUrls) {
      if (!visitedUrls.contains(url)) {
        visitedUrls.addElement(url);
      }

      while (visitedUrls.size() > 1000) {
        visitedUrls.removeElementAt(0);
      }
    }
  }

  public final boolean isVisited(String url) {
    if (StringUtil.isEmpty(url)) {
      return false;
    }
    return visitedUrls.contains(url);
  }

  private Vector pendingTasks = new Vector();

  /**
   * The progress screen is shown before the loader thread starts, so the user sees it while run
   * waits and loads.
   */
  private void startBackground() {
    ProgressScreen.getInstance().setVisible(false);
    ProgressScreen.getInstance().show();
    new Thread(this).start();
  }

  public void pauseApp() {
    display.setCurrent(null);
    notifyPaused();
  }

  /**
   * Setting the current displayable again asks the device to bring this MIDlet back to the
   * foreground.
   */
  public final void restoreScreen() {
    display.setCurrent(display.getCurrent());
  }

  /**
   * Keeps each task once; flushPendingTasks does not remove tasks, so every flush saves all tasks
   * added so far.
   */
  public final void addPendingTask(Saveable task) {
    synchronized (pendingTasks) {
      if (!pendingTasks.contains(task)) {
        pendingTasks.addElement(task);
      }
    }
  }

  /**
   * The status text is always set but only hidden when notify is true, so on exit (false) it
   * stays.
   */
  public final void flushPendingTasks(boolean notify) {
    Application.instance.notifier.setStatus(Localization.translate("Please wait")+"...");

    synchronized (pendingTasks) {
      for (int i = 0; i < pendingTasks.size(); i++) {
        Saveable task = (Saveable) pendingTasks.elementAt(i);
        task.save();
      }
    }

    if (notify) {
      Application.instance.notifier.hideStatus();
    }
  }

  /**
   * Saves pending tasks and the visited URL list before clearing record stores through
   * CacheManager, then tells the platform the MIDlet has ended.
   */
  public void destroyApp(boolean unconditional) {
    flushPendingTasks(false);

    synchronized (visitedUrls) {
      StringBuffer vt = new StringBuffer();
      for (int i = 0; i < visitedUrls.size(); ++i) {
        vt.append((String) visitedUrls.elementAt(i)).append("\n");
      }
      RecordStoreWrapper.write("VisitedUrls", StringUtil.toBytes(vt.toString()));
    }

    CacheManager.deleteStores(RecordStore.listRecordStores(), false);
    notifyDestroyed();
  }

  /**
   * Maps a "$:" key to the text a settings screen shows, for example "$:VOLUME" at level 2 gives
   * "+++--". Values without the prefix, and unknown keys, come back unchanged.
   */
  public final String translateValue(String v) {
    if (!StringUtil.startsWith(v, "$:")) {
      return v;
    }

    if ("$:VER".equals(v)) {
      return Localization.appVersion;
    }
    else if ("$:AUTO_LOGIN".equals(v)) {
      // Checked when the remembered default user is the user now signed in.
      if (StringUtil.textEquals(defaultUser, userName)) {
        return "\u2713";
      }
      return "";
    }
    else if ("$:CONNECTION".equals(v)) {
      return connection.connectionType;
    }
    else if ("$:PHONE_MODEL".equals(v)) {
      return StringUtil.nullToEmpty(System.getProperty("microedition.platform"));
    }
    else if ("$:CLOCK".equals(v)) {
      return clock;
    }
    else if ("$:VOLUME".equals(v)) {
      return volumeBars[volumeLevel];
    }
    else if ("$:VIBRATION".equals(v)) {
      if (vibrationEnabled) {
        return "\u2713";
      }
      return "";
    }
    else if ("$:AUDIO_ALERT".equals(v)) {
      if (audioAlertEnabled) {
        return "\u2713";
      }
      return "";
    }
    else if ("$:FLASH_BACKLIGHT".equals(v)) {
      if (flashBacklightEnabled) {
        return "\u2713";
      }
      return "";
    }
    else if ("$:BRING_TO_FOREGROUND".equals(v)) {
      if (bringToForegroundEnabled) {
        return "\u2713";
      }
      return "";
    }
    else if ("$:CAMERA_RESOLUTION".equals(v)) {
      CameraSettings cameraSettings = Camera.getSettings();
      if (cameraSettings == null) {
        return "";
      }
      return cameraSettings.resolutionLabel();
    }
    else if ("$:FONT_SIZE".equals(v)) {
      return GeneralSettingsScreen.fontSizeLabels[Fonts.fontSize];
    }
    else if ("$:IMAGE_QUALITY".equals(v)) {
      WebInterface webInterface = (WebInterface) Registry.lookup("WebInterface");
      if (webInterface != null) {
        return webInterface.imageQualityLabel();
      }
      return "";
    }
    return v;
  }

  /**
   * Returns false only for values without the "$:" prefix; any "$:" key, including the read-only
   * VER and PHONE_MODEL, returns true. Keys with a list of choices open an OptionChooser tagged
   * with the same key that applyChoice dispatches on.
   */
  public final boolean toggleSetting(String v) {
    if (!StringUtil.startsWith(v, "$:")) {
      return false;
    }

    Screen screen = null;
    if (Application.instance.notifier instanceof Screen) {
      screen = (Screen) Application.instance.notifier;
    }

    if ("$:VER".equals(v)) {
      //nothing to do
    }
    else if ("$:AUTO_LOGIN".equals(v)) {
      // Switches auto-login off ("") if the current user is the default, otherwise makes the
      // current user the default.
      defaultUser = (StringUtil.textEquals(defaultUser, userName) ? "" : userName);
      Preferences.set("DEFAULT_USER", defaultUser);
    }
    else if ("$:CONNECTION".equals(v)) {
      // Alternates between connectionTypes[1] and [0]: switching to [1] stores "1", and switching
      // to [0] stores "2".
      int nextType = 1;
      if (connection.connectionType.equals(ConnectionManager.connectionTypes[1])) {
        nextType = 2;
      }
      Preferences.set("CONNECTION_TYPE", String.valueOf(nextType));
      connection.connectionType = ConnectionManager.connectionTypes[(nextType == 1 ? 1 : 0)];
    }
    else if ("$:PHONE_MODEL".equals(v)) {
    }
    else if ("$:CLOCK".equals(v)) {
      OptionChooser chooser = GeneralSettingsScreen.createClockChooser();
      chooser.setTag("$:CLOCK");
      chooser.mode = ChooserModes.MODE_DEFAULT;
      chooser.show();
    }
    else if ("$:VOLUME".equals(v)) {
      OptionChooser chooser = GeneralSettingsScreen.createVolumeChooser();
      chooser.setTag("$:VOLUME");
      chooser.mode = ChooserModes.MODE_DEFAULT;
      chooser.show();
    }
    else if ("$:VIBRATION".equals(v)) {
      // Each switch flips the static flag and saves it under the same global key run reads at
      // startup.
      vibrationEnabled = !vibrationEnabled;
      Preferences.set("ENABLE_VIBRATION", vibrationEnabled ? "1" : "0");
    }
    else if ("$:AUDIO_ALERT".equals(v)) {
      audioAlertEnabled = !audioAlertEnabled;
      Preferences.set("ENABLE_AUDIO_ALERT", audioAlertEnabled ? "1" : "0");
    }
    else if ("$:FLASH_BACKLIGHT".equals(v)) {
      flashBacklightEnabled = !flashBacklightEnabled;
      Preferences.set("FLASH_BACKLIGHT", flashBacklightEnabled ? "1" : "0");
    }
    else if ("$:BRING_TO_FOREGROUND".equals(v)) {
      bringToForegroundEnabled = !bringToForegroundEnabled;
      Preferences.set("BRING_TO_FOREGROUND", bringToForegroundEnabled ? "1" : "0");
    }
    else if ("$:CAMERA_RESOLUTION".equals(v)) {
      CameraSettings cameraSettings = Camera.getSettings();
      if (cameraSettings == null) {
        Application.instance.notifier.show(Localization.translate("Your device does not support this function."),
                                           0);
      }
      else {
        if (cameraSettings != null) {
          cameraSettings.choose();
        }
      }
    }
    else if ("$:FONT_SIZE".equals(v)) {
      OptionChooser chooser = GeneralSettingsScreen.createFontSizeChooser();
      chooser.setTag("$:FONT_SIZE");
      chooser.mode = ChooserModes.MODE_DEFAULT;
      chooser.show();
    }
    else if ("$:IMAGE_QUALITY".equals(v)) {
      WebInterface webInterface = (WebInterface) Registry.lookup("WebInterface");
      if (webInterface != null) {
        OptionChooser chooser = webInterface.imageQualityChooser();
        chooser.setTag("$:IMAGE_QUALITY");
        chooser.mode = ChooserModes.MODE_DEFAULT;
        chooser.show();
      }
    }

    // Redraws the notifier screen, if it is one, so the value shown by translateValue matches the
    // new setting.
    if (screen != null) {
      screen.refresh();
    }

    return true;
  }

  /**
   * Applies the value picked in a chooser opened by toggleSetting, dispatching on its key; the
   * camera choice applies only when the device has camera settings.
   */
  public final void applyChoice(String v, OptionChooser chooser) {
    if ("$:CLOCK".equals(v)) {
      GeneralSettingsScreen.applyClock(chooser);
    }
    else if ("$:VOLUME".equals(v)) {
      GeneralSettingsScreen.applyVolume(chooser);
    }
    else if ("$:FONT_SIZE".equals(v)) {
      GeneralSettingsScreen.applyFontSize(chooser);
    }
    else if ("$:IMAGE_QUALITY".equals(v)) {
      WebInterface webInterface = (WebInterface) Registry.lookup("WebInterface");
      if (webInterface != null) {
        webInterface.setImageQuality(chooser.selectedIndex);
      }
    }
    else if ("$:CAMERA_RESOLUTION".equals(v) && Camera.getSettings() != null) {
      Camera.getSettings().apply(chooser);
    }
    if (Application.instance.notifier instanceof Screen) {
      ((Screen) Application.instance.notifier).refresh();
    }
  }
}
