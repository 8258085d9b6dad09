/*
 * Turns a byte range into an Image through Image.createImage, giving null instead of an exception,
 * and tests for the four-byte PNG signature at an offset.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Decodes image bytes; bytes that do not decode give null.
 */
public final class ImageDecoder {
    public static Image decode(byte[] data, int offset, int length) {
        try {
            return Image.createImage(data, offset, length);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isPng(byte[] data, int offset) {
        return data != null && data.length >= offset + 4 && data[offset] == (byte)0x89
                && data[offset + 1] == 'P' && data[offset + 2] == 'N' && data[offset + 3] == 'G';
    }
}
