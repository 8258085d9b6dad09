package unnamed;

/**
 * The browser as other parts reach it (registered as "WebInterface"): pages loaded for a screen
 * (the home screen's web interface), addresses opened for keyed buttons, and the image quality.
 * A state is the Tab that holds such a page.
 */
public final class WebInterface implements Provider {
    private static final String[] qualityLabels = { "Low", "Medium", "High" };

    public final String getInterfaceName() {
        return "WebInterface";
    }

    public final void handle(EventListener listener) {
        // The browser takes no file-transfer events.
    }

    /** Loads url for target: from the page cache first unless force, then from the server. */
    public final Object load(Object state, String url, Screen target, boolean force) {
        Tab tab = state instanceof Tab ? (Tab)state : new Tab(true, target);
        if (tab.pageData == null)
            tab.pageData = DataUtil.EMPTY;
        if (StringUtil.isEmpty(url))
            return tab;
        if (!force)
            tab.showCached(url);
        tab.open(url);
        return tab;
    }

    public final Object load(Object state, String url, Screen target) {
        return load(state, url, target, false);
    }

    /** An empty state: a standalone tab with no page yet. */
    public final Object load(Object state, String url, boolean force, boolean keep) {
        return state instanceof Tab ? state : new Tab(true, null);
    }

    /**
     * Opens url in the state's tab and shows it; false when there is nothing to open. Without a
     * state (a link followed on a screen) it follows the link from the current screen.
     */
    public final boolean handle(Object state, String url, String key) {
        if (StringUtil.isEmpty(url))
            return false;
        if (!(state instanceof Tab)) {
            Settings.getInstance().openLink(Application.instance.currentScreen(), url);
            return true;
        }
        Tab tab = (Tab)state;
        tab.open(url);
        tab.show();
        return true;
    }

    public final String imageQualityLabel() {
        return Localization.translate(qualityLabels[Settings.imageQualityIndex]);
    }

    public final OptionChooser imageQualityChooser() {
        String[] labels = new String[qualityLabels.length];
        for (int i = 0; i < labels.length; ++i)
            labels[i] = Localization.translate(qualityLabels[i]);
        return new OptionChooser(null, Localization.translate("Image quality"), null, labels, null, Settings.imageQualityIndex);
    }

    /** Applies and keeps the chosen image quality. */
    public final void setImageQuality(int index) {
        if (index < 0 || index >= Settings.imageQualities.length)
            return;
        Settings.imageQualityIndex = index;
        Preferences.set("WEB_IMAGE_QUALITY", String.valueOf(index));
    }
}
