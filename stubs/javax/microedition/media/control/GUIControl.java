// Stands in for the phone camera part of the Mobile Media API (JSR-135), which MicroEmulator 2.0.4 lacks.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
