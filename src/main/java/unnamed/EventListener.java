package unnamed;

/**
 * confirm returns the decision; onEvent delivers data with a suggested alternative.
 */
public interface EventListener {
	boolean confirm(boolean allow);
	void onEvent(String data, String suggestedData, int message, boolean isReceiver);
}
