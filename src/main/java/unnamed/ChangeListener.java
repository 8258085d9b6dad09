package unnamed;

public interface ChangeListener {

	/**
	 * Receives the id of the changed property and its new value.
	 */
	void onPropertyChanged(String propertyId, Object newValue);
}
