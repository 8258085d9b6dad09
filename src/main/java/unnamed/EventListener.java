package unnamed;

/**
 * confirm returns the decision; onEvent delivers data with the text shown for it and its status.
 */
public interface EventListener {
	boolean confirm(boolean allow);
	void onEvent(String data, String shown, int status, boolean isReceiver);
}
