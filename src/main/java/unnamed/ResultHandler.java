package unnamed;

/**
 * Receives the steps and results of work done for it (ScrollHelper: the pixels scrolled).
 */
public interface ResultHandler {
	void onResult(int status, Object source);
}
