/*
 * Caches byte arrays in record stores named "C_" plus a new id, and fileByKey maps each entry key
 * to its store name. Entry keys are also listed per group key in two indexes: recordIndex holds
 * keys written by store, and ownerIndex holds keys registered by put or moved there by unlink.
 * evict cuts each group list down to its newest 150 keys, dropping the oldest stores first.
 * deleteStores removes listed stores by name prefix, and every public method except deleteStores
 * synchronizes on the class.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class CacheManager
{
  private static final Hashtable ownerIndex = new Hashtable();

  private static final Hashtable recordIndex = new Hashtable();

  public static final Hashtable knownKeys = new Hashtable();
  public static final Hashtable fileByKey = new Hashtable();

  public static void deleteStores(String[] names, boolean sleep)
  {
    if (names == null) return;
    int remaining = names.length;
    MORANGE.instance.console.log("BC: " + remaining);
    for (int i = 0; i < names.length; i++)
    {
      // A name is deleted when it starts with "P_", or when it starts with "C_" and is absent from
      // knownKeys; empty names and all others are skipped.
      if (StringUtil.isEmpty(names[i]) || !(names[i].startsWith("P_") || names[i].startsWith("C_") && !knownKeys.containsKey(names[i])) ) continue;
      try
      {
        RecordStore.deleteRecordStore(names[i]);
        // This counts down once per successful delete, so the second log shows how many names were
        // not deleted.
        --remaining;
        // With sleep set, each deletion is followed by a one-second pause; a failed deletion is
        // logged and skips the pause.
        if (!sleep) continue;
        try {Thread.sleep(1000L);} catch (Exception ex) {}
      }
      catch (Exception ex)
      {
        MORANGE.instance.console.log("ClearCache: " + ex);
      }
    }
    MORANGE.instance.console.log("AC: " + remaining);
  }
    
  private static void addToIndex(Hashtable index, String groupKey, String entryKey)
  {
    if (!index.containsKey(groupKey)) index.put(groupKey, new Vector());
    Vector entries = (Vector)index.get(groupKey);
    // Duplicates are not added, so a key appears at most once per group list.
    if (!entries.contains(entryKey)) entries.addElement(entryKey);
  }
  
  private static void removeFromIndex(Hashtable index, String groupKey, String entryKey)
  {
    if (index.containsKey(groupKey)) ((Vector)index.get(groupKey)).removeElement(entryKey);
  }
  
  public static synchronized void put(String groupKey, String entryKey, String fileName)
  {
    if (StringUtil.isEmpty(entryKey) || StringUtil.isEmpty(groupKey) || StringUtil.isEmpty(fileName)) return;
    addToIndex(ownerIndex, groupKey, entryKey);
    fileByKey.put(entryKey, fileName);
    // Recording the name in knownKeys keeps deleteStores from removing that "C_" store.
    knownKeys.put(fileName, fileName);
  }
  
  public static synchronized String getFileName(String key)
  {
    if (StringUtil.isEmpty(key)) return null;
    return (String)fileByKey.get(key);
  }
    
  public static synchronized void unlink(String id, String key, String fileName)
  {
    if (StringUtil.isEmpty(fileName)) return;
    knownKeys.put(fileName, fileName);
    // The key moves from recordIndex to ownerIndex under the same group, and fileByKey is left
    // unchanged.
    removeFromIndex(recordIndex, id, key);
    addToIndex(ownerIndex, id, key);
  }
  
  private static final int LIMIT = 150;
  
  private static synchronized void trim(Vector entries)
  {
    if (entries == null) return;
    // Lists keep insertion order, so the oldest keys go first; with 153 entries the first three
    // are dropped, leaving 150.
    while (entries.size() > LIMIT)
    {
      String fileName = (String)fileByKey.remove(entries.firstElement());
      RecordStoreWrapper.open(fileName).close();
      knownKeys.remove(fileName);
      entries.removeElementAt(0);
      FileTracker.getInstance().remove(fileName);
    }
  }
  
  public static synchronized void evict(String groupKey)
  {
    trim((Vector)recordIndex.get(groupKey));
    trim((Vector)ownerIndex.get(groupKey));
  }
  
  public static synchronized String store(String groupKey, String entryKey, byte[] data)
  {
    if (StringUtil.isEmpty(entryKey) || data == null || data.length == 0) return null;
    String fileName = (String)fileByKey.get(entryKey);
    // A key already cached keeps its store name and is overwritten in place. Only a new key gets a
    // fresh name and a recordIndex entry, and that name is not added to knownKeys here.
    if (fileName == null)
    {
      fileName = "C_" + DataUtil.newId();
      addToIndex(recordIndex, groupKey, entryKey);
      fileByKey.put(entryKey, fileName);
    }
    RecordStoreWrapper.write(fileName, data);
    MORANGE.instance.console.log("S: " + groupKey + " " + (recordIndex.get(groupKey) == null ? -1 : ((Vector)recordIndex.get(groupKey)).size()) + " " + fileByKey.size() + " " + entryKey + " " + fileName);
    return fileName;
  }
  
  public static synchronized boolean isStored(String entryKey)
  {
    if (StringUtil.isEmpty(entryKey)) return false;
    if (!StringUtil.isEmpty((String)fileByKey.get(entryKey))) return true;
    return false;
  }
  
  public static synchronized byte[] load(String key)
  {
    if (StringUtil.isEmpty(key)) return null;
    String fileName = (String)fileByKey.get(key);
    if (fileName == null) return null;
    byte[] data = RecordStoreWrapper.read(fileName);
    // When a store cannot be read, the key's mapping and index entries are dropped and null is
    // returned.
    if (data == null)
    {
      MORANGE.instance.console.log("Invalid Cache. Deleted: " + key + " " + fileName);
      delete(key);
    }
    return data;
  }
  
  public static synchronized void delete(String entryKey)
  {
    if (StringUtil.isEmpty(entryKey)) return;
    String fileName = (String)fileByKey.remove(entryKey);
    if (fileName != null)
    {
      RecordStoreWrapper.open(fileName).close();
      knownKeys.remove(fileName);
      FileTracker.getInstance().remove(fileName);
    }
    // Only groups "1" and "0" are cleaned; the key stays in lists under any other group.
    removeFromIndex(recordIndex, "1", entryKey);
    removeFromIndex(recordIndex, "0", entryKey);
    removeFromIndex(ownerIndex, "1", entryKey);
    removeFromIndex(ownerIndex, "0", entryKey);
  }
}
