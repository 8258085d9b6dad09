/*
 * Declares accessors for a byte buffer with its offset and length, plus a shared one-byte array.
 */
package unnamed;

public interface BufferAccess
{
  static final byte[] ONE_BYTE = new byte[1];

  public void setSize(int len);
  public int getOffset();
  public int getLength();
  public void setOffset(int offset);
  public void setData(byte[] data);
  public byte[] getDataBytes();  
  public void setBuffer(byte[] buffer);
  public byte[] getBuffer();
}
