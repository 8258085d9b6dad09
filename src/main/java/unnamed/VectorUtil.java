package unnamed;

import java.util.Vector;

public final class VectorUtil
{
  /** Adds o unless it is null or already in v. */
  public static void addTo(Vector v, Object o)
  {
    if (o != null && !v.contains(o)) v.addElement(o);
  }
}
