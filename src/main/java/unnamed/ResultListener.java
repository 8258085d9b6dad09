package unnamed;

/**
 * Callback receiving a finished dispatcher and its result data.
 */
public interface ResultListener {
	void onResult(ActionDispatcher dispatcher, Object data);
}
