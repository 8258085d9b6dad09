package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BufferedInput extends InputStream
{
  private byte[] buffer = new byte[5000];
  private InputStream source;
  private int length = 0, position = 0;

  public BufferedInput(InputStream source)
  {
    this.source = source;
  }

  /**
   * Bytes still held in the buffer and those the source has ready.
   */
  public final int available() throws IOException
  {
    return length - position + source.available();
  }

  public final int read() throws IOException
  {
    if (length == 0 || position == length)
    {
      position = 0; length = 0;
      int count; 
      // One read of up to 5000 bytes, so a refill returns what the source has ready.
      if ((count = source.read(buffer, 0, buffer.length)) >= 0)
        length += count;
      // nothing left in the source
      if (length == 0) return -1;
    }
    // Returned as 0 to 255 so a 0xFF byte is never mistaken for end of stream.
    return DataUtil.toUnsigned(buffer[position++]);
  }

  public final void close() throws IOException
  {
    if (source != null) source.close();
    source = null;
  }
}
