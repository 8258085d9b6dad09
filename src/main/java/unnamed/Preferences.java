package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import Main.MORANGE;

/**
 * The settings store: string values by key, kept in the record store "Settings". open/close
 * bracket a batch of changes, written once at the outermost close, which also releases the values;
 * get and set also work outside open/close (loading as needed; a set there is written at once).
 */
public final class Preferences
{
  private static final String STORE = "Settings";

  private static Hashtable values;
  private static int depth;
  private static boolean dirty;

  private static synchronized Hashtable values()
  {
    if (values == null)
    {
      values = new Hashtable();
      byte[] data = RecordStoreWrapper.read(STORE);
      if (data != null)
      {
        try
        {
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
          for (int n = in.readInt(); n > 0; n--) values.put(in.readUTF(), in.readUTF());
        }
        catch (Exception e)
        {
          MORANGE.log("Preferences: " + e);
        }
      }
    }
    return values;
  }

  private static synchronized void save()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(values().size());
      for (Enumeration e = values.keys(); e.hasMoreElements();)
      {
        String key = (String)e.nextElement();
        out.writeUTF(key);
        out.writeUTF((String)values.get(key));
      }
      RecordStoreWrapper.write(STORE, bytes.toByteArray());
      dirty = false;
    }
    catch (Exception e)
    {
      MORANGE.log("Preferences: " + e);
    }
  }

  public static synchronized void open()
  {
    values();
    depth++;
  }

  public static synchronized void close()
  {
    if (depth > 0) depth--;
    if (depth > 0) return;
    if (dirty) save();
    // Released: the next get reads the store again.
    values = null;
  }

  /** The value, or "" when the key is missing. */
  public static synchronized String get(String key)
  {
    String value = (String)values().get(key);
    return value == null ? "" : value;
  }

  /** The value, or dflt when it is missing or empty. */
  public static String getOrDefault(String key, String dflt)
  {
    return StringUtil.orDefault(get(key), dflt);
  }

  public static synchronized void set(String key, String value)
  {
    values().put(key, StringUtil.nullToEmpty(value));
    dirty = true;
    if (depth == 0) save();
  }
}
