package unnamed;

import java.util.Vector;

/**
 * Interface for objects that may be notified when a list is received.
 * 
 *
 */
public interface ListListener {

	/**
	 * Called when the list is received and ready for processing.
	 * 
	 * @param lines
	 *            list data
	 */
	void onListReceived(Vector lines);
}
