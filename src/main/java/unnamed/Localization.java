package unnamed;

import Main.MORANGE;

/**
 * Texts of the user interface. The English text is the key and, with no other language shipped,
 * the text itself.
 */
public final class Localization
{
  /** Domain appended to bare user names, including the "@". */
  public static String defaultDomain = "@localhost";
  public static String appVersion = "1.0";
  public static String versionName = appVersion;
  public static String appTitle = "MORANGE";
  public static String homeTitle = appTitle;

  /** Takes the phone's language and the version, name and server from the app. */
  public static void init()
  {
    String locale = System.getProperty("microedition.locale");
    StringUtil.language = locale != null && locale.length() >= 2 ? locale.substring(0, 2).toLowerCase() : "en";
    MORANGE app = MORANGE.instance;
    if (app != null)
    {
      appVersion = app.getPropertyOr("MIDlet-Version", appVersion);
      versionName = appVersion;
      appTitle = app.getPropertyOr("MIDlet-Name", appTitle);
      homeTitle = appTitle;
      String server = app.getPropertyOr("SERVER", "localhost");
      int colon = server.indexOf(':');
      defaultDomain = "@" + (colon < 0 ? server : server.substring(0, colon));
    }
  }

  /** The text for key in the current language. */
  public static String translate(String key)
  {
    return key;
  }
}
