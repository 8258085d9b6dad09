package unnamed;

import Main.MORANGE;

/**
 * Loads a typed address into a tab. A blank address is refused; one without a scheme gets
 * "http://".
 */
public final class PageLoader implements Runnable {
    private final Tab tab;
    private final String url;

    public PageLoader(Tab tab, String url, Object unused) {
        this.tab = tab;
        this.url = url;
    }

    public static String normalize(String url) {
        if (url == null)
            return null;
        url = url.trim();
        if (url.length() == 0)
            return null;
        if (url.indexOf(':') < 0)
            url = "http://" + url;
        return url;
    }

    public final void run() {
        String address = normalize(url);
        if (address == null) {
            MORANGE.log("No address entered");
            return;
        }
        tab.open(address);
    }
}
