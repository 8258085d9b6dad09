/*
 * Declares callbacks for clearing, checking, adding and removing entries, setting a group state
 * and attaching an entry.
 */
package unnamed;

public abstract interface ResponseHandler extends BaseListener
{
  public abstract void clearAll();
  public abstract boolean hasItem(String id);
  public abstract void addEntry(String text, String subtext, String id, String threadId, String time, boolean isNew);
  public abstract boolean removeItem(Item item);
  public abstract void setState(Group state, boolean defaultState);
  public abstract void attach(Entry item);
}
