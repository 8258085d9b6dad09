package unnamed;

import Main.MORANGE;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Makes the alert notifier; its instances play a sound resource through the media API.
 */
public final class NotifierFactory implements Notifier {
  private Player player;

  private NotifierFactory() {
  }

  /** The sound notifier, or null where the device has no media API. */
  public static Notifier createNotifier() {
    try {
      Class.forName("javax.microedition.media.Manager");
      return new NotifierFactory();
    } catch (Throwable e) {
      return null;
    }
  }

  private static String contentType(String path) {
    String p = path.toLowerCase();
    if (p.endsWith(".wav")) {
      return "audio/x-wav";
    } else if (p.endsWith(".mid")) {
      return "audio/midi";
    } else if (p.endsWith(".mp3")) {
      return "audio/mpeg";
    } else if (p.endsWith(".au")) {
      return "audio/basic";
    }
    return "audio/amr";
  }

  /**
   * Plays the class-path resource at the volume (0-100); a sound the device cannot play is
   * skipped.
   */
  public final synchronized void show(String path, int volume) {
    if (player != null) {
      player.close();
      player = null;
    }
    try {
      InputStream in = getClass().getResourceAsStream(path);
      if (in == null) {
        MORANGE.log("sound missing: " + path);
        return;
      }
      player = Manager.createPlayer(in, contentType(path));
      if (player == null) {
        MORANGE.log("sound skipped: " + path);
        return;
      }
      player.realize();
      VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
      if (vc != null) {
        vc.setLevel(volume);
      }
      player.start();
    } catch (Throwable e) {
      MORANGE.log("sound skipped: " + path + " " + e);
      if (player != null) {
        player.close();
        player = null;
      }
    }
  }

  public final void setStatus(String text) {
  }

  public final void hideStatus() {
  }
}
