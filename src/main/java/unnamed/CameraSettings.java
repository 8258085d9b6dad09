package unnamed;

import java.util.Vector;

/**
 * The camera's snapshot resolution: one of the encodings the phone lists in
 * video.snapshot.encodings, kept as its index in the preference CAMERA_RESOLUTION.
 */
public final class CameraSettings {
    private final Vector encodings = new Vector();

    CameraSettings(String list) {
        Tokenizer t = new Tokenizer(list, " ");
        while (t.hasMoreElements()) {
            encodings.addElement(t.nextToken());
        }
    }

    private int index() {
        int i = StringUtil.parseInt(Preferences.get("CAMERA_RESOLUTION"), 10, 0);
        return i >= 0 && i < encodings.size() ? i : 0;
    }

    /** The encoding handed to VideoControl.getSnapshot. */
    public final String getEncoding() {
        return (String) encodings.elementAt(index());
    }

    public final String resolutionLabel() {
        return label(getEncoding());
    }

    /** "WIDTHxHEIGHT" from an encoding's width and height, or the encoding itself. */
    private static String label(String encoding) {
        String s = "&" + encoding + "&";
        int w = s.indexOf("&width="), h = s.indexOf("&height=");
        if (w < 0 || h < 0) {
            return encoding;
        }
        return s.substring(w + 7, s.indexOf('&', w + 1)) + "x" + s.substring(h + 8, s.indexOf('&', h + 1));
    }

    /** Opens the chooser; MORANGE.applyChoice hands the choice to apply. */
    public final void choose() {
        String[] labels = new String[encodings.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = label((String) encodings.elementAt(i));
        }
        OptionChooser chooser = new OptionChooser(null, Localization.translate("Camera"), null, labels, null, index());
        chooser.setTag("$:CAMERA_RESOLUTION");
        chooser.show();
    }

    public final void apply(OptionChooser chooser) {
        Preferences.set("CAMERA_RESOLUTION", String.valueOf(chooser.selectedIndex));
    }
}
