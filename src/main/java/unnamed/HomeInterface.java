package unnamed;

/**
 * The home component as the rest of the program reaches it (Registry name "HomeInterface").
 */
public interface HomeInterface extends Provider {
  /** Makes the home screen current. */
  void show();

  /** Leaves the home screen. */
  void hide();

  /** Rebuilds the home screen's menu. */
  void update();

  /** Rebuilds the rows for the connection state. */
  void refresh();

  /** Loads the home page. */
  void reload();
}
