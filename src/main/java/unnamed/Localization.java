package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import Main.MORANGE;

/**
 * Texts of the user interface. The English text is the key; other languages come from the
 * resource /lang/<code>.txt (UTF-8 lines "English=Translation"), loaded by init.
 */
public final class Localization
{
  private static final Hashtable table = new Hashtable();

  /** Domain appended to bare user names, including the "@". */
  public static String defaultDomain = "@localhost";
  public static String appVersion = "1.0";
  public static String versionName = appVersion;
  public static String appTitle = "MORANGE";
  public static String homeTitle = appTitle;

  /** Loads the texts for the phone's locale and takes the version, name and server from the app. */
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
    table.clear();
    try
    {
      InputStream in = Localization.class.getResourceAsStream("/lang/" + StringUtil.language + ".txt");
      if (in == null) return;
      byte[] buf = new byte[1024];
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
      in.close();
      Tokenizer lines = new Tokenizer(StringUtil.fromBytes(out.toByteArray()), "\r\n");
      while (lines.hasMoreElements())
      {
        String line = lines.nextToken();
        int eq = line.indexOf('=');
        if (eq > 0) table.put(line.substring(0, eq), line.substring(eq + 1));
      }
    }
    catch (Exception e)
    {
      MORANGE.log("Localization: " + e);
    }
  }

  /** The text for key in the current language, or key itself. */
  public static String translate(String key)
  {
    String text = key == null ? null : (String)table.get(key);
    return text == null ? key : text;
  }
}
