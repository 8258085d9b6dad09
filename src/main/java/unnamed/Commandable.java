package unnamed;

import java.io.IOException;

/**
 * Receives the entries of a property list (DataUtil.readProperties): a key and its value (null
 * when empty).
 */
public interface Commandable {
	void readProperty(byte key, byte[] data) throws IOException;
}
