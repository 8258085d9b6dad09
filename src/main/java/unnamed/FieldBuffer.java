package unnamed;

/**
 * Holds one owner's field values in typed slot arrays sized by the owner. Each type has a bitmask
 * with bit i set once slot i is written, so only slots 0 to 31 are tracked apart.
 */
public final class FieldBuffer {

	public String[] strings;

	public int[] ints;

	public long[] longs;

	public byte[] bytes;

	public boolean[] bools;

	public int stringMask;

	public int intMask;

	public int longMask;

	public int byteMask;

	public int boolMask;

	public int lockDepth;

	private ItemKind owner;

	public FieldBuffer(ItemKind owner) {
		strings = new String[owner.getStringCount()];
		ints = new int[owner.getIntCount()];
		longs = new long[owner.getLongCount()];
		bytes = new byte[owner.getByteCount()];
		bools = new boolean[owner.getBooleanCount()];
		clear();
		lockDepth = 0;
		this.owner = owner;
	}

	/**
	 * Locks buffer for write.
	 */
	public final synchronized void lock() {
		// Raises nesting without resetting the owner. The matching endEdit still flushes when
		// depth returns to 0.
		lockDepth++;
	}

	/**
	 * Locks buffer for write; resets owner on first lock.
	 */
	public final synchronized void beginEdit() {
		lockDepth++;
		
		// Only the outermost beginEdit resets the owner. Nested calls just deepen the count.
		if (lockDepth == 1) {
			owner.reset();
		}
	}

	/**
	 * Unlocks buffer (flush if nesting level is 0).
	 */
	public final synchronized void endEdit() {
		lockDepth--;
		
		// An unmatched endEdit clamps at 0, so every extra call flushes the owner again.
		if (lockDepth < 0) {
			lockDepth = 0;
		}
		
		if (lockDepth == 0) {
			owner.flush();
		}
	}

	/**
	 * Clears buffer.
	 */
	public final void clear() {
		// Loop counters are bytes, so each array must stay under 128 entries.
		for (byte i = 0; i < strings.length; i++) {
			strings[i] = null;
		}
		
		for (byte i = 0; i < ints.length; i++) {
			ints[i] = 0;
		}
		
		for (byte i = 0; i < longs.length; i++) {
			longs[i] = 0;
		}
		
		for (byte i = 0; i < bytes.length; i++) {
			bytes[i] = 0;
		}
		
		for (byte i = 0; i < bools.length; i++) {
			bools[i] = false;
		}
		
		boolMask = 0;
		byteMask = 0;
		longMask = 0;
		intMask = 0;
		stringMask = 0;
	}

	/**
	 * Copies all fields from another buffer.
	 */
	public final void copyFrom(FieldBuffer from) {
		// Iterates over this buffer's lengths, so the source arrays must be at least as long.
		// Masks are replaced, not merged.
		for (byte i = 0; i < strings.length; i++) {
			strings[i] = from.strings[i];
		}
		
		for (byte i = 0; i < ints.length; i++) {
			ints[i] = from.ints[i];
		}
		
		for (byte i = 0; i < longs.length; i++) {
			longs[i] = from.longs[i];
		}
		
		for (byte i = 0; i < bytes.length; i++) {
			bytes[i] = from.bytes[i];
		}
		
		for (byte i = 0; i < bools.length; i++) {
			bools[i] = from.bools[i];
		}
		
		stringMask = from.stringMask;
		intMask = from.intMask;
		longMask = from.longMask;
		byteMask = from.byteMask;
		boolMask = from.boolMask;
	}

	/**
	 * Copies fields with set masks from another buffer.
	 */
	public final void mergeFrom(FieldBuffer from) {
		// Copies only the slots marked in the source masks. Slots unset there keep this buffer's
		// values.
		for (byte i = 0; i < strings.length; i++) {
			if ((from.stringMask & 1 << i) != 0) {
				strings[i] = from.strings[i];
			}
		}
		
		for (byte i = 0; i < ints.length; i++) {
			if ((from.intMask & 1 << i) != 0) {
				ints[i] = from.ints[i];
			}
		}
		
		for (byte i = 0; i < longs.length; i++) {
			if ((from.longMask & 1 << i) != 0) {
				longs[i] = from.longs[i];
			}
		}
		
		for (byte i = 0; i < bytes.length; i++) {
			if ((from.byteMask & 1 << i) != 0) {
				bytes[i] = from.bytes[i];
			}
		}
		
		for (byte i = 0; i < bools.length; i++) {
			if ((from.boolMask & 1 << i) != 0) {
				bools[i] = from.bools[i];
			}
		}
		
		// Masks are combined after the copy, so a slot marked in either buffer stays marked.
		stringMask |= from.stringMask;
		intMask |= from.intMask;
		longMask |= from.longMask;
		byteMask |= from.byteMask;
		boolMask |= from.boolMask;
	}

	/**
	 * Returns String value at specified index, or empty String if the value is <code>null</code>.
	 */
	public final String getString(byte key) {
		return StringUtil.nullToEmpty(strings[key]);
	}

	/**
	 * Sets String value at specified index and marks value as set.
	 */
	public final void setString(byte key, String value) {
		// A null value is stored as an empty string but still marks the slot as set.
		strings[key] = StringUtil.nullToEmpty(value);
		stringMask |= 1 << key;
	}

	/**
	 * Returns <code>int</code> value at specified index.
	 */
	public final int getInt(byte key) {
		return ints[key];
	}

	/**
	 * Sets <code>int</code> value at specified index and marks value as set.
	 */
	public final void setInt(byte key, int value) {
		ints[key] = value;
		intMask |= 1 << key;
	}

	/**
	 * Returns <code>long</code> value at specified index.
	 */
	public final long getLong(byte key) {
		return longs[key];
	}

	/**
	 * Sets <code>long</code> value at specified index and marks value as set.
	 */
	public final void setLong(byte key, long value) {
		longs[key] = value;
		longMask |= 1 << key;
	}

	/**
	 * Returns <code>byte</code> value at specified index.
	 */
	public final byte getByte(byte key) {
		return bytes[key];
	}

	/**
	 * Sets <code>byte</code> value at specified index and marks value as set.
	 */
	public final void setByte(byte key, byte value) {
		bytes[key] = value;
		byteMask |= 1 << key;
	}

	/**
	 * Returns <code>boolean</code> value at specified index.
	 */
	public final boolean getBoolean(byte key) {
		return bools[key];
	}

	/**
	 * Sets <code>boolean</code> value at specified index and marks value as set.
	 */
	public final void setBoolean(byte key, boolean value) {
		bools[key] = value;
		boolMask |= 1 << key;
	}
}
