/*
 * Pairs an item with a status code and a count.
 */
package unnamed;

public final class ProgressItem
{
  public Item item;
  public byte status;
  public int count;

  public ProgressItem(Item item, byte status, int count)
  {
    this.item = item;
    this.status = status;
    this.count = count;
  }
}
