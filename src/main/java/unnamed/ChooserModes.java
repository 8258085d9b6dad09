package unnamed;

/**
 * What an OptionChooser does with its choice.
 */
public final class ChooserModes {
  /** OK hands the choice to the ApplicationListener registered for the tag's prefix. */
  public static final int MODE_DEFAULT = 0;
}
