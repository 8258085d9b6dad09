package unnamed;

/**
 * A screen filled from the web interface (the home screen): told when it is entered or refreshed,
 * when the user changes, when it closes, and when its page arrives.
 */
public interface ScreenLifecycle {
	void onEnter();

	void onRefresh();

	void onUserChanged(String userName);

	void onClose();

	/** The page for this screen arrived: homepage holds its items, serializedPage its bytes. */
	void loadHomepage(Screen homepage, byte[] serializedPage);
}
