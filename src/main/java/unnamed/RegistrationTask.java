package unnamed;

import Main.MORANGE;

/**
 * Registers a new account on the server (MORANGE.registerAccount) off the UI thread.
 */
public class RegistrationTask implements Runnable {

  public void run() {
    MORANGE app = MORANGE.instance;
    app.registrationDialog = new RegistrationDialog();
    try {
      app.registerAccount();
    } finally {
      app.registrationDialog = null;
    }
  }
}
