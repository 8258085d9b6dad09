package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * String helpers: null-safe tests, UTF-8 conversion, URL encoding, number parsing and one-line text
 * painting.
 */
public final class StringUtil
{
  /** Language code of the current locale, set by Localization.init. */
  public static String language = "en";

  public static boolean isEmpty(String s)
  {
    return s == null || s.length() == 0;
  }

  public static boolean textEquals(String a, String b)
  {
    return a == null ? b == null : a.equals(b);
  }

  public static String nullToEmpty(String s)
  {
    return s == null ? "" : s;
  }

  public static String orDefault(String s, String dflt)
  {
    return isEmpty(s) ? dflt : s;
  }

  public static boolean startsWith(String s, String prefix)
  {
    return s != null && prefix != null && s.startsWith(prefix);
  }

  /** Strings are sent as given; only null becomes "". */
  public static String normalize(String s)
  {
    return nullToEmpty(s);
  }

  public static byte[] toBytes(String s)
  {
    if (s == null) return new byte[0];
    try
    {
      return s.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      return s.getBytes();
    }
  }

  public static String fromBytes(byte[] data)
  {
    if (data == null || data.length == 0) return "";
    try
    {
      return new String(data, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      return new String(data);
    }
  }

  /** Parses s; a missing, invalid or out of 0..max value gives max. */
  public static int parseIntRange(String s, int radix, int max)
  {
    int value = parseInt(s, radix, max);
    return value < 0 || value > max ? max : value;
  }

  public static int parseInt(String s, int radix, int dflt)
  {
    if (isEmpty(s)) return dflt;
    try
    {
      return Integer.parseInt(s.trim(), radix);
    }
    catch (NumberFormatException e)
    {
      return dflt;
    }
  }

  /** user unchanged when it has a domain, else user + dom (dom starts with "@"). */
  public static String withDomain(String user, String dom)
  {
    user = nullToEmpty(user);
    return user.indexOf('@') >= 0 ? user : user + nullToEmpty(dom);
  }

  public static String encode(String s)
  {
    StringBuffer sb = new StringBuffer();
    appendEncoded(s, "UTF-8", sb);
    return sb.toString();
  }

  /** Appends s in application/x-www-form-urlencoded form, using the given charset. */
  public static void appendEncoded(String s, String charset, StringBuffer sb)
  {
    if (s == null) return;
    byte[] data;
    try
    {
      data = s.getBytes(charset);
    }
    catch (UnsupportedEncodingException e)
    {
      data = toBytes(s);
    }
    for (int i = 0; i < data.length; i++)
    {
      int c = data[i] & 0xFF;
      if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0)
        sb.append((char)c);
      else if (c == ' ')
        sb.append('+');
      else
        sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
    }
  }

  /** ref resolved against base: absolute refs win, "/x" keeps base's scheme and host. */
  public static String resolve(String base, String ref)
  {
    if (isEmpty(ref)) return base;
    if (isEmpty(base)) return ref;
    int colon = ref.indexOf(':');
    int slash = ref.indexOf('/');
    if (colon > 0 && (slash < 0 || colon < slash)) return ref;
    int hostStart = base.indexOf("://");
    hostStart = hostStart < 0 ? 0 : hostStart + 3;
    if (ref.startsWith("/"))
    {
      int pathStart = base.indexOf('/', hostStart);
      return (pathStart < 0 ? base : base.substring(0, pathStart)) + ref;
    }
    int last = base.lastIndexOf('/');
    return (last < hostStart ? base + "/" : base.substring(0, last + 1)) + ref;
  }

  /**
   * Draws text[start, end) on one line inside a box of width boxWidth at x; the text is cut to
   * maxWidth pixels. Flag 4 centres, 8 aligns right.
   */
  public static void paintText(String text, int start, int end, int maxWidth, Graphics g, int x, int y, int flags, int boxWidth)
  {
    if (text == null) return;
    if (end > text.length()) end = text.length();
    if (start < 0) start = 0;
    if (start >= end) return;
    Font font = g.getFont();
    String s = text.substring(start, end);
    while (s.length() > 0 && font.stringWidth(s) > maxWidth) s = s.substring(0, s.length() - 1);
    int textWidth = font.stringWidth(s);
    if ((flags & 4) != 0) x += (boxWidth - textWidth) / 2;
    else if ((flags & 8) != 0) x += boxWidth - textWidth;
    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
