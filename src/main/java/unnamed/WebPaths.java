package unnamed;

/**
 * Addresses of the service's own web pages.
 */
public final class WebPaths {
    /** The user's home page: the web interface shown on the home screen, and its cache key. */
    public static final String INTERFACE = "http://morange/home";
}
