package morange.component.web;

import java.util.Vector;

import unnamed.Cache;
import unnamed.Component;
import unnamed.ComponentProvider;
import unnamed.Registry;
import unnamed.Settings;
import unnamed.Tab;
import unnamed.WebInterface;

/**
 * The web component: the browser's switches, its page-protocol receiver, and WebInterface.
 */
public final class I implements ComponentProvider, Component {
    private String userName;

    public final Component createPrimary() {
        Settings.load();
        Cache.getInstance();
        Registry.add(new WebInterface());
        return this;
    }

    public final Component createSecondary() {
        return null;
    }

    /** Another user's session closes the open tabs. */
    public final void setUserName(String userName) {
        if (this.userName != null && !this.userName.equals(userName)) {
            Vector tabs = Settings.getInstance().tabs;
            while (!tabs.isEmpty())
                Settings.getInstance().close((Tab)tabs.lastElement());
        }
        this.userName = userName;
    }

    public final void onShow() {
        onResume();
    }

    public final void onPause() {
    }

    /** The session is back: requests that waited for it go out. */
    public final void onResume() {
        Cache.getInstance().resume();
    }
}
