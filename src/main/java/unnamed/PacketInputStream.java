package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * One gateway reply packet: an I32 payload length, then the payload. available() is what is left
 * of the payload, and reading stops at its end.
 */
public final class PacketInputStream extends InputStream {
    private InputStream source;
    private int remaining;

    public PacketInputStream(InputStream source) {
        this.source = source;
    }

    public final void readHeader() throws IOException {
        remaining = DataUtil.readInt(source);
        if (remaining < 0)
            throw new IOException("packet " + remaining);
    }

    public final int available() {
        return remaining;
    }

    public final int read() throws IOException {
        if (remaining <= 0)
            return -1;
        int b = source.read();
        if (b < 0)
            throw new IOException("packet cut");
        --remaining;
        return b;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0)
            return -1;
        int n = source.read(b, off, Math.min(len, remaining));
        if (n < 0)
            throw new IOException("packet cut");
        remaining -= n;
        return n;
    }

    public final void close() throws IOException {
        source.close();
    }
}
