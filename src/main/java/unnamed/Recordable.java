package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A record that writes itself to a stream.
 */
public interface Recordable
{
  void writeTo(OutputStream out) throws IOException;
}
