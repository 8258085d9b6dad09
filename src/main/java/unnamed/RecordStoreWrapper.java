package unnamed;

import Main.MORANGE;

import javax.microedition.rms.RecordStore;

/**
 * One blob per record store (record 1). Names longer than the 32 characters RMS allows are cut
 * and given a hash of the whole name.
 */
public final class RecordStoreWrapper
{
  private RecordStore store;

  private RecordStoreWrapper(RecordStore store)
  {
    this.store = store;
  }

  private static String storeName(String name)
  {
    if (name.length() <= 32) return name;
    return name.substring(0, 24) + Integer.toHexString(name.hashCode());
  }

  /** The content, or null when the store is missing or unreadable. */
  public static byte[] read(String name)
  {
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore(storeName(name), false);
      return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      new RecordStoreWrapper(rs).close();
    }
  }

  /** Creates the store if needed and replaces its content. */
  public static void write(String name, byte[] data)
  {
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore(storeName(name), true);
      if (data == null) data = DataUtil.EMPTY;
      if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
      else rs.setRecord(1, data, 0, data.length);
    }
    catch (Exception e)
    {
      MORANGE.log("RSW " + name + ": " + e);
    }
    finally
    {
      new RecordStoreWrapper(rs).close();
    }
  }

  /** Opens an existing store; never null: a missing store gives a wrapper with nothing to close. */
  public static RecordStoreWrapper open(String name)
  {
    try
    {
      return new RecordStoreWrapper(RecordStore.openRecordStore(storeName(name), false));
    }
    catch (Exception e)
    {
      return new RecordStoreWrapper(null);
    }
  }

  public void close()
  {
    try
    {
      if (store != null) store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
    store = null;
  }

  /** Deletes the store; a missing one is ignored. */
  public static void delete(String name)
  {
    try
    {
      RecordStore.deleteRecordStore(storeName(name));
    }
    catch (Exception e)
    {
    }
  }
}
