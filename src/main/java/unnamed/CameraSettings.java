package unnamed;

import java.util.Vector;

/**
 * The camera's snapshot resolution: one of the encodings the phone lists in
 * video.snapshot.encodings, kept as its index in the preference CAMERA_RESOLUTION.
 */
public final class CameraSettings {
    private final String[] encodings;

    CameraSettings(String list) {
        Tokenizer t = new Tokenizer(list, " ");
        Vector v = new Vector();
        while (t.hasMoreElements()) {
            v.addElement(t.nextToken());
        }
        encodings = new String[v.size()];
        v.copyInto(encodings);
    }

    private int index() {
        int i = StringUtil.parseInt(Preferences.get("CAMERA_RESOLUTION"), 10, 0);
        return i >= 0 && i < encodings.length ? i : 0;
    }

    /** The encoding string handed to VideoControl.getSnapshot. */
    public final String getEncoding() {
        return encodings[index()];
    }

    public final String resolutionLabel() {
        return label(getEncoding());
    }

    /** "WIDTHxHEIGHT" from an encoding's width and height, or the encoding itself. */
    static String label(String encoding) {
        String w = parameter(encoding, "width");
        String h = parameter(encoding, "height");
        return w == null || h == null ? encoding : w + "x" + h;
    }

    private static String parameter(String encoding, String name) {
        Tokenizer t = new Tokenizer(encoding, "&");
        while (t.hasMoreElements()) {
            String p = t.nextToken();
            if (p.startsWith(name + "=")) {
                return p.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** Opens the chooser; MORANGE.applyChoice hands the choice to apply. */
    public final void choose() {
        String[] labels = new String[encodings.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = label(encodings[i]);
        }
        OptionChooser chooser = new OptionChooser(null, Localization.translate("Camera resolution"), null, labels,
                null, index());
        chooser.setTag("$:CAMERA_RESOLUTION");
        chooser.mode = ChooserModes.MODE_DEFAULT;
        chooser.show();
    }

    public final void apply(OptionChooser chooser) {
        Preferences.set("CAMERA_RESOLUTION", String.valueOf(chooser.selectedIndex));
    }
}
