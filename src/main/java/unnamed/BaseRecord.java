package unnamed;

/**
 * A record whose values live in a FieldBuffer. The get...Count methods give the number of String, int,
 * long, byte and boolean slots (0 unless a subclass says otherwise).
 */
public abstract class BaseRecord implements ItemKind
{
  public final FieldBuffer fields = new FieldBuffer(this);

  public byte getStringCount() {return 0;}
  public byte getIntCount() {return 0;}
  public byte getLongCount() {return 0;}
  public byte getByteCount() {return 0;}
  public byte getBooleanCount() {return 0;}

  public void reset() {}
  public void flush() {}

  public final String getString(byte key) {return fields.getString(key);}
  public final void setString(byte key, String value) {fields.setString(key, value);}
  public final int getInt(byte key) {return fields.getInt(key);}
  public final void setInt(byte key, int value) {fields.setInt(key, value);}
  public final void setByte(byte key, byte value) {fields.setByte(key, value);}
  public final boolean getBoolean(byte key) {return fields.getBoolean(key);}
  public final void setBoolean(byte key, boolean value) {fields.setBoolean(key, value);}

  /** Sets string slot key from UTF-8 bytes. */
  public final void applyProperty(byte key, byte[] value) {setString(key, StringUtil.fromBytes(value));}

  /** String slot key as UTF-8 bytes. */
  public final byte[] getProperty(byte key) {return StringUtil.toBytes(getString(key));}
}
