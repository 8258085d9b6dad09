package unnamed;

/**
 * Handles the settings keys of one prefix (Screen.register): "$:" keys for MORANGE.
 */
public interface ApplicationListener {
  /** The text shown for a key's value. */
  String translateValue(String key);

  /** Changes a key's value, or opens its chooser. */
  boolean toggleSetting(String key);

  /** A chooser tagged with key was closed with OK. */
  void applyChoice(String key, OptionChooser chooser);
}
