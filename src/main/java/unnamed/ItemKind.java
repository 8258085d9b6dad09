package unnamed;

/**
 * Implementers report how many String, int, long, byte and boolean fields they hold, and support
 * reset and flush.
 */
public abstract interface ItemKind
{
  public abstract byte getStringCount();
  public abstract byte getIntCount();  
  public abstract byte getLongCount();
  public abstract byte getByteCount();
  public abstract byte getBooleanCount();

  public abstract void reset();
  public abstract void flush();
}
