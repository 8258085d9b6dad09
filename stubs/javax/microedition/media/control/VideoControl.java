// Stands in for the phone camera part of the Mobile Media API (JSR-135), which MicroEmulator 2.0.4 lacks.
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
    byte[] getSnapshot(String imageType) throws MediaException;
}
