/*
 * Declares the width and height that an implementer reports.
 */
package unnamed;

public interface Measurable
{
  public abstract int getWidth();
  public abstract int getHeight();
}
