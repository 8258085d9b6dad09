package unnamed;

/**
 * Callback receiving a finished task and its result data.
 */
public interface ResultListener {
	void onResult(Task task, Object data);
}
