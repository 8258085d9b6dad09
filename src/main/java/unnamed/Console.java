package unnamed;

import java.util.Vector;

/**
 * The program's log: keeps the last lines and echoes each one to standard output.
 */
public final class Console
{
  private static final int MAX_LINES = 100;

  private final Vector lines = new Vector();

  public synchronized void log(String s)
  {
    if (lines.size() >= MAX_LINES) lines.removeElementAt(0);
    lines.addElement(s);
    System.out.println(s);
  }

  public void log(Object o)
  {
    log(String.valueOf(o));
  }
}
