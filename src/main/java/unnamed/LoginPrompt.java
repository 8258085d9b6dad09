package unnamed;

import javax.microedition.lcdui.TextField;

import Main.MORANGE;

/**
 * Asks for the user name, then the password (TextPrompt), and logs in with them. An empty answer is refused.
 */
public class LoginPrompt implements ChangeListener {

  private static final Object USER = "user";
  private static final Object PASSWORD = "password";

  private String user;

  static void ask(String user) {
    new TextPrompt(Localization.translate("Username"), user, 64, TextField.ANY, USER).show(new LoginPrompt());
  }

  public void onPropertyChanged(String text, Object tag) {
    if (StringUtil.isEmpty(text)) {
      DataUtil.showMessage(Application.instance.notifier,
                           Localization.translate("Please enter your user name and password."), true);
    } else if (tag == USER) {
      user = text;
      new TextPrompt(Localization.translate("Password"), "", 64, TextField.PASSWORD, PASSWORD)
          .show(this);
    } else {
      MORANGE.instance.login(user, text, true);
    }
  }
}
