package unnamed;

/**
 * A part of the program loaded by name from the app property C (see ComponentProvider).
 */
public interface Component {
  /** The user whose session the component serves. */
  void setUserName(String userName);

  /** A user session is active. */
  void onShow();

  /** The connection was lost. */
  void onPause();

  /** The connection is back. */
  void onResume();
}
