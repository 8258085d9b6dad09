// Stands in for MicroEmulator 2.0.4's javax.microedition.media.Manager (it comes first on the class path and
// hides that one), adding the phone camera MicroEmulator lacks: createPlayer("capture://video") gives a
// CapturePlayer. Its other createPlayer calls do what MicroEmulator's do (sampled audio, MIDI).
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import org.microemu.MIDletBridge;
import org.microemu.midp.media.capture.CapturePlayer;

public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        return locator != null && locator.startsWith("capture://video") ? new CapturePlayer() : null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer p = new SampledAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer p = new MidiAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        return null;
    }
}
