package unnamed;

public interface ChangeListener {

	/**
	 * Receives the entered text and the tag of what asked for it.
	 */
	void onPropertyChanged(String text, Object tag);
}
