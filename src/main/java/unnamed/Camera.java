/*
 * Takes a still picture with the phone's camera for an ImageItem, using the Mobile Media API.
 * capture opens a capture player, puts its video control on a Form with Capture and Cancel, and
 * starts it. commandAction takes the snapshot in the encoding from CameraSettings and hands it to
 * the item; for a BrowserPage it also marks the item as the pending upload. close then releases
 * the player and the earlier screen comes back. The single instance and the CameraSettings are
 * created when first needed.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The phone's camera (JSR-135 video capture): a viewfinder form whose Capture command takes a
 * snapshot for a form's snapshot field, which the page then uploads with its next form submit.
 */
public final class Camera implements CommandListener {
    private static Camera instance;
    private static CameraSettings settings;

    private final Command captureCommand = new Command(Localization.translate("Capture"), Command.OK, 1);
    private final Command cancelCommand = new Command(Localization.translate("Cancel"), Command.BACK, 2);

    private Player player;
    private VideoControl video;
    private ImageItem item;
    private Displayable previous;

    public static boolean isSupported() {
        // Needs both the app's supportCamera flag and the platform property
        // "supports.video.capture" equal to "true".
        return MORANGE.instance.supportCamera && "true".equals(System.getProperty("supports.video.capture"));
    }

    /** The resolution setting, or null when the phone has no camera or lists no encodings. */
    public static synchronized CameraSettings getSettings() {
        String encodings = System.getProperty("video.snapshot.encodings");
        // Built once and then cached. While the phone is unsupported or lists no encodings it
        // stays null and is tried again on the next call.
        if (settings == null && isSupported() && !StringUtil.isEmpty(encodings)) {
            settings = new CameraSettings(encodings);
        }
        return settings;
    }

    public static synchronized Camera getInstance() {
        if (instance == null) {
            instance = new Camera();
        }
        return instance;
    }

    /** Shows the viewfinder; Capture hands the picture to item.setSnapshot. */
    public final void capture(ImageItem item) {
        try {
            player = Manager.createPlayer("capture://video");
            // The player must be realized before getControl can return its VideoControl.
            player.realize();
            video = (VideoControl) player.getControl("VideoControl");
            Form form = new Form(Localization.translate("Take a snapshot"));
            form.append((javax.microedition.lcdui.Item) video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
            form.addCommand(captureCommand);
            form.addCommand(cancelCommand);
            form.setCommandListener(this);
            this.item = item;
            Display display = Display.getDisplay(MORANGE.instance);
            previous = display.getCurrent();
            display.setCurrent(form);
            player.start();
        } catch (Exception e) {
            MORANGE.instance.console.log("Camera: " + e);
            // Any failure is logged, and close releases a player that was created.
            close();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        try {
            if (c == captureCommand) {
                CameraSettings s = getSettings();
                // A null encoding asks getSnapshot for the platform's default format.
                byte[] data = video.getSnapshot(s == null ? null : s.getEncoding());
                item.setSnapshot(data, Image.createImage(data, 0, data.length));
                // uploaded by the page's next form submit
                if (item.screen instanceof BrowserPage) {
                    ((BrowserPage) item.screen).pendingUpload = item;
                }
            }
        } catch (Exception e) {
            MORANGE.instance.console.log("Camera: " + e);
        }
        // Runs after either command and after a failed capture, so the player is always released
        // and the earlier screen restored.
        close();
        Display.getDisplay(MORANGE.instance).setCurrent(previous);
    }

    private void close() {
        if (player != null) {
            player.close();
        }
        player = null;
        video = null;
        item = null;
    }
}
