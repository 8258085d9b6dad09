package unnamed;

/**
 * Makes the banner row of the home screen.
 */
public final class BannerFactory {
  public static BannerItem create(Screen screen) {
    return new BannerItem(screen);
  }
}
