/*
 * Declares a size count that an implementer reports.
 */
package unnamed;

public interface Sizable
{
  public abstract int size();
}
