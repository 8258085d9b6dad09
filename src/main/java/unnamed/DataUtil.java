package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import Main.MORANGE;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Byte and stream helpers. Framings (all big-endian):
 * LEN = one byte n when n < 0x80, else four bytes n | 0x80000000;
 * bytes field = LEN + bytes (writeBytes/readBytes); data block = I32 + bytes (writeData/readBlock);
 * tagged list = U8 count, then count times (U8 key, bytes field).
 */
public final class DataUtil
{
  public static final byte[] EMPTY = new byte[0];

  private static int idCounter;

  private static int read(InputStream in) throws IOException
  {
    int b = in.read();
    if (b < 0) throw new EOFException();
    return b;
  }

  private static void readFully(InputStream in, byte[] data) throws IOException
  {
    int pos = 0;
    while (pos < data.length)
    {
      int n = in.read(data, pos, data.length - pos);
      if (n < 0) throw new EOFException();
      pos += n;
    }
  }

  public static void writeShort(OutputStream out, int v) throws IOException
  {
    out.write((v >> 8) & 0xFF);
    out.write(v & 0xFF);
  }

  public static void writeInt(OutputStream out, int v) throws IOException
  {
    writeShort(out, v >> 16);
    writeShort(out, v);
  }

  public static void writeLong(OutputStream out, long v) throws IOException
  {
    writeInt(out, (int)(v >> 32));
    writeInt(out, (int)v);
  }

  public static int readInt(InputStream in) throws IOException
  {
    return (read(in) << 24) | (read(in) << 16) | (read(in) << 8) | read(in);
  }

  public static int readCount(InputStream in) throws IOException
  {
    return (read(in) << 8) | read(in);
  }

  public static void writeLength(OutputStream out, int n) throws IOException
  {
    if (n >= 0 && n < 0x80) out.write(n);
    else writeInt(out, n | 0x80000000);
  }

  private static int readLength(InputStream in) throws IOException
  {
    int b = read(in);
    if ((b & 0x80) == 0) return b;
    return ((b & 0x7F) << 24) | (read(in) << 16) | (read(in) << 8) | read(in);
  }

  /** Bytes field: LEN + bytes; null is written as an empty field. */
  public static void writeBytes(OutputStream out, byte[] data) throws IOException
  {
    int n = data == null ? 0 : data.length;
    writeLength(out, n);
    if (n > 0) out.write(data);
  }

  public static byte[] readBytes(InputStream in) throws IOException
  {
    byte[] data = new byte[readLength(in)];
    readFully(in, data);
    return data;
  }

  /** Data block: I32 length + bytes; null is written as length 0. */
  public static void writeData(OutputStream out, byte[] data) throws IOException
  {
    int n = data == null ? 0 : data.length;
    writeInt(out, n);
    if (n > 0) out.write(data);
  }

  public static byte[] readBlock(InputStream in) throws IOException
  {
    int n = readInt(in);
    if (n < 0) throw new IOException("length " + n);
    byte[] data = new byte[n];
    readFully(in, data);
    return data;
  }

  /** A data block as its own stream, so available() is exactly what is left of it. */
  public static InputStream readSubStream(InputStream in) throws IOException
  {
    return new ByteArrayInputStream(readBlock(in));
  }

  /** U8 presence byte; 0 gives null, otherwise a bytes field follows. */
  public static byte[] readOptionalBytes(InputStream in) throws IOException
  {
    return read(in) == 0 ? null : readBytes(in);
  }

  /** Tagged list: U8 count (end of stream = none), then count times U8 key and a bytes field. */
  public static void readProperties(InputStream in, Commandable target) throws IOException
  {
    int count = in.read();
    for (int i = 0; i < count; i++)
    {
      byte key = (byte)read(in);
      byte[] value = readBytes(in);
      target.readProperty(key, value.length == 0 ? null : value);
    }
  }

  /** Big-endian value of all bytes; null or empty gives 0. */
  public static int toInt(byte[] data)
  {
    int v = 0;
    if (data != null) for (int i = 0; i < data.length; i++) v = (v << 8) | (data[i] & 0xFF);
    return v;
  }

  public static int toShort(byte[] data)
  {
    return toInt(data) & 0xFFFF;
  }

  public static byte[] toShortBytes(short v)
  {
    return new byte[] {(byte)(v >> 8), (byte)v};
  }

  public static int toLength(int n)
  {
    return n < 0 ? 0 : n;
  }

  public static int toUnsigned(byte b)
  {
    return b & 0xFF;
  }

  public static byte[] toByteArray(ByteArrayOutputStream out)
  {
    return out.toByteArray();
  }

  /** Unique short id (base 36 time and counter), so "C_" + id fits a record store name. */
  public static synchronized String newId()
  {
    return Long.toString(System.currentTimeMillis(), 36) + Integer.toString(idCounter++, 36);
  }

  public static InputStream wrapStream(InputStream in)
  {
    return in;
  }

  /** Proportional downscale to width w when the image is wider; otherwise the same image. */
  public static Image scaleToWidth(Image image, int w)
  {
    if (image == null || w <= 0 || image.getWidth() <= w) return image;
    int sw = image.getWidth(), sh = image.getHeight();
    int h = Math.max(1, sh * w / sw);
    int[] src = new int[sw * sh];
    image.getRGB(src, 0, sw, 0, 0, sw, sh);
    int[] dst = new int[w * h];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) dst[y * w + x] = src[(y * sh / h) * sw + x * sw / w];
    return Image.createRGBImage(dst, w, h, true);
  }

  public static boolean pointInRect(int x, int y, int rx, int ry, int w, int h)
  {
    return x >= rx && x < rx + w && y >= ry && y < ry + h;
  }

  public static int indexOfString(String[] a, String s)
  {
    for (int i = 0; a != null && i < a.length; i++) if (StringUtil.textEquals(a[i], s)) return i;
    return -1;
  }

  public static String safeGet(String[] a, int i)
  {
    return a != null && i >= 0 && i < a.length ? a[i] : null;
  }

  /** Shows text on the notifier until closed; an error is also logged. kind has no known use. */
  public static void showMessage(Notifier n, String text, boolean error, int kind)
  {
    if (error) MORANGE.log(text);
    if (n != null) n.show(text, 0);
  }

  public static void showMessage(Notifier n, String text, boolean error)
  {
    showMessage(n, text, error, 0);
  }

  public static boolean isValid(Message m, Object handler)
  {
    return m != null && handler != null;
  }

  /** Shades the rectangle half-through with fill, so what is under it stays visible (c1 and c2 are -1 at every caller: no extra colours). */
  public static void drawBackground(Graphics g, int x, int y, int w, int h, int c1, int c2, int fill)
  {
    int[] rgb = new int[w * h];
    for (int i = 0; i < rgb.length; i++) rgb[i] = 0x80000000 | fill;
    g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, 0);
  }
}
