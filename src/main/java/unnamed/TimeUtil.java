package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Clock texts. The user's clock correction (offset, in ms) is added to every time formatTime shows.
 */
public final class TimeUtil
{
  /** Kept in the preferences (CLOCK_OFFSET) so the user's clock survives a restart. */
  private static int offset = StringUtil.parseInt(Preferences.get("CLOCK_OFFSET"), 10, 0);

  public static int getOffset()
  {
    return offset;
  }

  public static void setOffset(int ms)
  {
    offset = ms;
    Preferences.set("CLOCK_OFFSET", String.valueOf(ms));
  }

  private static Calendar calendar(long t)
  {
    Calendar c = Calendar.getInstance();
    c.setTime(new Date(t));
    return c;
  }

  private static String twoDigits(int n)
  {
    return n < 10 ? "0" + n : String.valueOf(n);
  }

  /** "HH:MM" (24 hours) of t plus the user offset. */
  public static String formatTime(long t)
  {
    Calendar c = calendar(t + offset);
    return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
  }

  /** "YYYY-MM-DD HH:MM:SS" of t, for the log. */
  public static String formatDate(long t)
  {
    Calendar c = calendar(t);
    return c.get(Calendar.YEAR) + "-" + twoDigits(c.get(Calendar.MONTH) + 1) + "-" + twoDigits(c.get(Calendar.DAY_OF_MONTH)) + " "
        + twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE)) + ":" + twoDigits(c.get(Calendar.SECOND));
  }

  public static boolean sameMinute(long a, long b)
  {
    return a / 60000 == b / 60000;
  }
}
