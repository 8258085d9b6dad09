/*
 * Holds an address entry as two int slots, a string and a flag kept by the base record. It reads
 * or writes the entry as three ints plus a text block, and the text block is present only when int
 * slot 0 is non-zero. Reading strips a leading dash and a trailing dot from the text, and sets the
 * flag when a dot was removed. writeTo also writes any chained next record after this one.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AddressRecord extends BaseRecord implements Recordable
{
  public final byte getStringCount() {return 1;}
  public final byte getIntCount() {return 2;}  
  public final byte getBooleanCount() {return 1;}  

  public AddressRecord(InputStream input) throws IOException
  {      
    readFrom(input);
  }
  
  public AddressRecord() {}
  
  public AddressRecord(int domain, Recordable next)
  {    
    // Slot 0 is set to zero, so isZero is true and getValue returns domain.
    setInt((byte)0, 0);
    setInt((byte)1, domain);
    this.next = next;
  }

  public InputStream input;
  public Recordable next;
  
  public final boolean isZero() {return getInt((byte)0) == 0;}
  
  /**
   * Example: slot 0 = 0 and slot 1 = 42 gives 42, while any non-zero slot 0 gives -1.
   */
  public final int getValue() {return getInt((byte)0) == 0 ? getInt((byte)1) : -1;}

  private void readFrom(InputStream input) throws IOException
  {    
    this.input = input;
    setInt((byte)0, DataUtil.readInt(input));
    setInt((byte)1, DataUtil.readInt(input));
    // The third int is read and dropped; writeTo always writes 0 in its place.
    DataUtil.readInt(input);
    if (getInt((byte)0) != 0)
    {
      String description = StringUtil.fromBytes(DataUtil.readBlock(input));
      if (!StringUtil.isEmpty(description))
      {
        if (description.startsWith("-")) description = description.substring(1);
        if (description.endsWith("."))
        {
          description = description.substring(0, description.length() - 1);
          setBoolean((byte)0, true);
        }
      }
      setString((byte)0, description);
    }
  }
  
  public final void writeTo(OutputStream out) throws IOException
  {
    DataUtil.writeInt(out, getInt((byte)0));
    DataUtil.writeInt(out, getInt((byte)1));
    DataUtil.writeInt(out, 0);
    if (getInt((byte)0) != 0) DataUtil.writeData(out, StringUtil.toBytes(getString((byte)0)));
    if (next != null) next.writeTo(out);
  }

  public final byte[] toBytes()
  {
    try
    {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      writeTo(output);
      return DataUtil.toByteArray(output);
    }
    catch (Exception ex)
    {
      // Any write failure is logged, and null is returned instead of an exception.
      MORANGE.instance.console.log("MPTB: " + ex);
      return null;
    }    
  }
}
