package unnamed;

import java.util.Vector;

/**
 * The browser's tab manager, and the browser's switches.
 */
public final class Settings implements ResultHandler {
    public static boolean showImages = true;
    public static boolean openInTab = false;
    public static boolean hideAddressBar = false;
    public static boolean showHomeScreen = false;
    /** Image-quality bytes sent with page and image requests, and the one chosen. */
    public static byte[] imageQualities = { 30, 60, 90 };
    public static int imageQualityIndex = 1;

    private static Settings instance;

    /** The open tabs (callers lock it). */
    public final Vector tabs = new Vector();
    public Tab currentTab;

    public static synchronized Settings getInstance() {
        if (instance == null)
            instance = new Settings();
        return instance;
    }

    /** Reads the kept switches and labels the menu toggles. */
    public static void load() {
        showImages = !"0".equals(Preferences.get("WEB_SHOW_IMAGES"));
        openInTab = "1".equals(Preferences.get("WEB_ALWAYS_OPEN_IN_TAB"));
        imageQualityIndex = StringUtil.parseIntRange(Preferences.get("WEB_IMAGE_QUALITY"), 10, imageQualities.length - 1);
        if (StringUtil.isEmpty(Preferences.get("WEB_IMAGE_QUALITY")))
            imageQualityIndex = 1;
        BrowserPage.updateImagesLabel();
        BrowserPage.updateOpenInTabLabel();
    }

    /** A new open tab loading url; shown unless background. */
    public final Tab open(String url, boolean background) {
        if (StringUtil.isEmpty(url))
            return null;
        Tab tab = new Tab(false, null);
        synchronized (tabs) {
            tabs.addElement(tab);
        }
        tab.open(url);
        if (!background)
            switchTo(currentTab, tab);
        BrowserPage.refreshTabsMenu();
        return tab;
    }

    /** A link followed from a page: into that page's open tab, or into a new tab. */
    public final void openLink(Screen from, String url) {
        if (StringUtil.isEmpty(url))
            return;
        Tab tab = from instanceof BrowserPage ? ((BrowserPage)from).tab : null;
        if (tab != null && !tab.closed && !openInTab)
            tab.open(url);
        else
            open(url, false);
    }

    public final void close(Tab tab) {
        Tab next = null;
        synchronized (tabs) {
            int index = tabs.indexOf(tab);
            tabs.removeElement(tab);
            if (!tabs.isEmpty())
                next = (Tab)tabs.elementAt(Math.max(0, Math.min(index, tabs.size() - 1)));
        }
        tab.stop();
        tab.closed = true;
        if (currentTab == tab)
            currentTab = null;
        BrowserPage.refreshTabsMenu();
        if (next != null)
            switchTo(null, next);
        else
            Application.instance.mainScreen.show();
    }

    public final void switchTo(Tab from, Tab to) {
        if (to == null || to == from)
            return;
        currentTab = to;
        to.show();
    }

    /** Application.navigate(this, 2): the Homepage command. */
    public final void onResult(int action, Object data) {
        if (action == 2)
            showHomepage();
    }

    /** The user's home page in the current tab. */
    public final void showHomepage() {
        if (currentTab != null)
            currentTab.open(WebPaths.INTERFACE);
        else
            open(WebPaths.INTERFACE, false);
    }
}
