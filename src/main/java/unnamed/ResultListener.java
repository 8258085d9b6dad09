package unnamed;

/**
 * Callback receiving a finished task and its result data.
 */
public interface ResultListener {
	void onResult(ActionDispatcher task, Object data);
}
