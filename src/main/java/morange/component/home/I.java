package morange.component.home;

import unnamed.Application;
import unnamed.Component;
import unnamed.ComponentProvider;
import unnamed.EventListener;
import unnamed.HomeInterface;
import unnamed.HomeScreen;
import unnamed.Registry;

/**
 * The home component: creates the home screen, makes it the first screen and serves
 * HomeInterface.
 */
public final class I implements ComponentProvider, Component, HomeInterface {

  public final Component createPrimary() {
    Application.instance.mainScreen = HomeScreen.getInstance();
    Registry.add(this);
    return this;
  }

  public final Component createSecondary() {
    return null;
  }

  public final String getInterfaceName() {
    return "HomeInterface";
  }

  public final void handle(EventListener listener) {
  }

  public final void setUserName(String userName) {
  }

  /** The user is signed in: the home page (the stored copy first, then the server's). */
  public final void onShow() {
    HomeScreen.getInstance().onEnter();
  }

  public final void onPause() {
    refresh();
  }

  /** The session is up again: the server's home page. */
  public final void onResume() {
    HomeScreen.getInstance().onEnter();
  }

  public final void show() {
    Application.instance.setScreen(HomeScreen.getInstance(), 0);
  }

  /** Detaches the home screen from the session's home messages. */
  public final void hide() {
    HomeScreen.detachInstance();
  }

  public final void update() {
    HomeScreen.getInstance().refreshItems();
  }

  public final void refresh() {
    HomeScreen.getInstance().onRefresh();
  }

  public final void reload() {
    HomeScreen.getInstance().loadHomeContent();
  }
}
