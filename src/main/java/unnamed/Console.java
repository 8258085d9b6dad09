package unnamed;

/**
 * The program's log: echoes each line to standard output.
 */
public final class Console
{
  public void log(String s)
  {
    System.out.println(s);
  }

  public void log(Object o)
  {
    log(String.valueOf(o));
  }
}
