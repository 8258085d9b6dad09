package unnamed;

/**
 * Makes the banner row of the home screen.
 */
public final class BannerFactory {
  /** The banner row made last; the connection puts the server's first banner text in it. */
  static BannerItem item;

  public static BannerItem create(Screen screen) {
    item = new BannerItem(screen);
    return item;
  }
}
