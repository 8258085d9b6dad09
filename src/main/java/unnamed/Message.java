package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A payload of the session protocol. type is the first payload byte and selects the layout; read
 * fills items, write sends params.
 */
public class Message
{
  public byte type;

  /** Values decoded by read. */
  public Vector items = new Vector();

  /** Arguments written by write. */
  public Vector params = new Vector();

  public Message read(InputStream in) throws IOException
  {
    return this;
  }

  public void write(OutputStream out) throws IOException
  {
  }
}
