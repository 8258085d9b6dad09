package unnamed;

import Main.MORANGE;

/**
 * The detailed settings: one row for each settings screen the program has.
 */
public final class ScreenNavigator extends Screen {
  private static ScreenNavigator instance;

  private ButtonItem generalRow;
  private ButtonItem onlineRow;

  private ScreenNavigator() {
    super(Localization.translate("Settings"), null, false);
    // keyed, so the rows take the focus
    generalRow = (ButtonItem) addItem(new ButtonItem(this, Localization.translate("General Settings"), "", 1, null, null).setKey("general"));
    onlineRow = (ButtonItem) new ButtonItem(this, Localization.translate("Online Settings"), "", 1, null, null).setKey("online");
  }

  public static synchronized ScreenNavigator getInstance() {
    if (instance == null) {
      instance = new ScreenNavigator();
    }
    // the server's settings page is reachable only while the session is up
    if (MORANGE.instance.isConnected()) {
      if (!instance.items.contains(instance.onlineRow)) {
        instance.addItem(instance.onlineRow);
      }
    } else {
      instance.removeItem(instance.onlineRow);
    }
    return instance;
  }

  public final boolean submitForm(Item item) {
    if (item == generalRow) {
      new GeneralSettingsScreen().show();
    } else if (item == onlineRow) {
      openUrl(null, "moapp:mohomepage:ShowSettings");
    } else {
      return super.submitForm(item);
    }
    return true;
  }
}
