package unnamed;

import java.util.Hashtable;

/**
 * Providers by interface name.
 */
public final class Registry
{
  private static final Hashtable providers = new Hashtable();

  public static void add(Provider p)
  {
    providers.put(p.getInterfaceName(), p);
  }

  /** Removes p if it is the one registered under its name; null is ignored. */
  public static void remove(Provider p)
  {
    if (p != null && providers.get(p.getInterfaceName()) == p) providers.remove(p.getInterfaceName());
  }

  /** The provider registered under that interface name, or null. */
  public static Object lookup(String name)
  {
    return providers.get(name);
  }
}
