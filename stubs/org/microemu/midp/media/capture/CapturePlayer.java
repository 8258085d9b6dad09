// Stands in for the phone camera (JSR-135 "capture://video" player and its VideoControl), which MicroEmulator
// 2.0.4 lacks. The viewfinder and each snapshot show a generated picture (a gradient with the time) in the size
// the encoding asks for (width=, height=; encoding=png, else JPEG). Each snapshot is logged to stdout.
package org.microemu.midp.media.capture;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class CapturePlayer implements Player, VideoControl {
    private int state = UNREALIZED;

    public void realize() { if (state == UNREALIZED) state = REALIZED; }
    public void prefetch() { if (state < PREFETCHED) state = PREFETCHED; }
    /**
     * Sets STARTED from any state, even CLOSED, where JSR-135 throws IllegalStateException.
     */
    public void start() { state = STARTED; }
    public void stop() { if (state == STARTED) state = PREFETCHED; }
    public void deallocate() { if (state > REALIZED) state = REALIZED; }
    public void close() { state = CLOSED; }
    public long setMediaTime(long now) { return 0; }
    public long getMediaTime() { return TIME_UNKNOWN; }
    public int getState() { return state; }
    public long getDuration() { return TIME_UNKNOWN; }
    public String getContentType() { return "video/x-camera"; }
    public void setLoopCount(int count) { }
    /**
     * Listeners are dropped, so no PlayerListener event is ever sent, unlike JSR-135.
     */
    public void addPlayerListener(PlayerListener l) { }
    public void removePlayerListener(PlayerListener l) { }
    public Control[] getControls() { return new Control[] {this}; }
    public Control getControl(String type) { return type.endsWith("VideoControl") ? this : null; }

    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_GUI_PRIMITIVE) throw new IllegalArgumentException("display mode " + mode);
        byte[] preview = picture(160, 120, "png");
        // The item shows one still 160x120 picture made at this call, not a live viewfinder as on
        // a phone.
        return new ImageItem(null, Image.createImage(preview, 0, preview.length), ImageItem.LAYOUT_CENTER, "camera");
    }

    public byte[] getSnapshot(String type) {
        if (state == CLOSED || state == UNREALIZED) throw new IllegalStateException("player not realized");
        String enc = "&" + (type == null ? "" : type) + "&";
        int w = enc.contains("&width=") ? Integer.parseInt(enc.replaceAll(".*&width=(\\d+)&.*", "$1")) : 160;
        int h = enc.contains("&height=") ? Integer.parseInt(enc.replaceAll(".*&height=(\\d+)&.*", "$1")) : 120;
        String format = enc.contains("&encoding=png&") ? "png" : "jpeg";
        byte[] data = picture(w, h, format);
        System.out.println("[camera] snapshot " + w + "x" + h + " " + format + ", " + data.length + " bytes");
        return data;
    }

    private static byte[] picture(int w, int h, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.ORANGE, w, h, Color.BLUE));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawString(String.format("%tT", System.currentTimeMillis()), 4, h / 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
