/*
 * Checks the settings store's batching and the record-store wrapper on an in-memory record store
 * that MicroEmulator's bridge is pointed at before any test runs. The batch cases show that writes
 * between nested open and close calls reach storage only at the outermost close, while a set
 * outside any batch is stored at once. The other cases cover missing keys and their defaults, the
 * range parsing VOLUME goes through, and replacing, keeping and deleting a record whose name is
 * long.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** The settings store and record stores, on MicroEmulator's in-memory RMS. */
public class PreferencesTest {

    @BeforeClass
    public static void memoryRms() {
        // One manager for the whole class, so records written by one test stay visible to the
        // next.
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        // The proxy answers getRecordStoreManager with the in-memory manager and every other
        // MicroEmulator method with null.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                PreferencesTest.class.getClassLoader(), new Class[] {MicroEmulator.class},
                (proxy, m, args) -> m.getName().equals("getRecordStoreManager") ? rms : null));
    }

    @Test
    public void valuesSurviveAReopen() {
        Preferences.open();
        Preferences.set("VOLUME", "2");
        Preferences.open(); // nested batch: nothing written until the outer close
        Preferences.set("LAST_USER", "ann");
        Preferences.close();
        // The inner close has not written anything yet, so the Settings record is still absent
        // here.
        assertNull(RecordStoreWrapper.read("Settings"));
        Preferences.close();
        assertNotNull(RecordStoreWrapper.read("Settings"));
        Preferences.open();
        assertEquals("2", Preferences.get("VOLUME"));
        assertEquals("ann", Preferences.get("LAST_USER"));
        Preferences.close();
    }

    @Test
    public void setOutsideABatchIsWrittenAtOnce() {
        // No open is in progress, so this set reaches the record store straight away.
        Preferences.set("ENABLE_VIBRATION", "1");
        Preferences.open();
        Preferences.close(); // drops what was loaded
        // The value is still found after the close dropped the loaded copy, so it comes back from
        // the record store.
        assertEquals("1", Preferences.get("ENABLE_VIBRATION"));
    }

    @Test
    public void missingKeyGivesEmptyAndDefault() {
        assertEquals("", Preferences.get("NO_SUCH_KEY"));
        assertEquals("4", Preferences.getOrDefault("NO_SUCH_KEY", "4"));
        // A null value counts as missing for getOrDefault, the same as a key that was never set.
        Preferences.set("EMPTY_KEY", null);
        assertEquals("x", Preferences.getOrDefault("EMPTY_KEY", "x"));
        // MORANGE loads VOLUME through parseIntRange: a bad stored value falls back to the maximum
        assertEquals(4, StringUtil.parseIntRange("9", 10, 4));
        // Unparsable text falls back to the maximum 4 just as the out-of-range 9 does, while 3 is
        // in range and kept.
        assertEquals(4, StringUtil.parseIntRange("x", 10, 4));
        assertEquals(3, StringUtil.parseIntRange("3", 10, 4));
    }

    @Test
    public void recordStoreReplaceDeleteAndLongNames() {
        // The name is 44 characters long, more than the 32 that MIDP allows for a record store
        // name.
        String name = "homepage" + "someone.with.a.long.name@example.org";
        assertNull(RecordStoreWrapper.read(name));
        RecordStoreWrapper.write(name, new byte[] {1, 2});
        // A second write replaces the record instead of adding to it, so only {3} is read back.
        RecordStoreWrapper.write(name, new byte[] {3});
        assertArrayEquals(new byte[] {3}, RecordStoreWrapper.read(name));
        // Opening and closing with no write leaves the stored bytes as they were.
        RecordStoreWrapper.open(name).close();
        assertArrayEquals(new byte[] {3}, RecordStoreWrapper.read(name));
        RecordStoreWrapper.delete(name);
        assertNull(RecordStoreWrapper.read(name));
        RecordStoreWrapper.open(null).close(); // CacheManager may pass an unknown name
    }
}
