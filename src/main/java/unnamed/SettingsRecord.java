/*
 * Encodes one settings request as a type byte followed by params fields in order, with each string
 * normalized first. Type 1 writes a string, a byte, a string and a long. Type 2 writes a string
 * and a long, type 3 two strings, a byte and a long, and other types write only the type byte.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class SettingsRecord extends Message
{
  public final void write(OutputStream output) throws IOException
  {
    output.write(type);
    switch (type)
    {
      case 1:
        DataUtil.writeData(output, StringUtil.toBytes(StringUtil.normalize((String)params.elementAt(0))));
        // Each params element must be the wrapper type cast here, or the write ends with a
        // ClassCastException.
        output.write(((Byte)params.elementAt(1)).byteValue());
        DataUtil.writeBytes(output, StringUtil.toBytes(StringUtil.normalize((String)params.elementAt(2))));
        DataUtil.writeLong(output, ((Long)params.elementAt(3)).longValue());
        break;
      case 2:
        DataUtil.writeData(output, StringUtil.toBytes(StringUtil.normalize((String)params.elementAt(0))));
        DataUtil.writeLong(output, ((Long)params.elementAt(1)).longValue());
        break;
      case 3:
        DataUtil.writeData(output, StringUtil.toBytes(StringUtil.normalize((String)params.elementAt(0))));
        DataUtil.writeBytes(output, StringUtil.toBytes(StringUtil.normalize((String)params.elementAt(1))));
        output.write(((Byte)params.elementAt(2)).byteValue());
        DataUtil.writeLong(output, ((Long)params.elementAt(3)).longValue());
    }
  }
}
