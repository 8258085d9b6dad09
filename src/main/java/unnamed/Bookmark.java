/*
 * Holds a bookmark's address, title, owner id, icon, time and flag. Each bookmark is one record in
 * a byte stream: three UTF-8 byte blocks, then the time, then a flag byte. The icon is not part of
 * the stream, so a bookmark read back has a null icon.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * A kept page address with its title.
 */
public final class Bookmark {
    public String url;
    public String title;
    public String ownerId;
    public Image icon;
    public long time;
    public boolean flag;

    public Bookmark(String url, String title, String ownerId, Image icon, long time, boolean flag) {
        this.url = url;
        this.title = title;
        this.ownerId = ownerId;
        this.icon = icon;
        this.time = time;
        this.flag = flag;
    }

    public Bookmark(InputStream in) throws IOException {
        url = StringUtil.fromBytes(DataUtil.readBytes(in));
        title = StringUtil.fromBytes(DataUtil.readBytes(in));
        ownerId = StringUtil.fromBytes(DataUtil.readBytes(in));
        // The low int is masked with 0xffffffffL so its sign bit can't fill the upper half; a low
        // word of -1 adds 0xffffffff, not -1.
        time = ((long)DataUtil.readInt(in) << 32) | (DataUtil.readInt(in) & 0xffffffffL);
        flag = in.read() == 1;
    }

    public final void writeTo(OutputStream out) throws IOException {
        DataUtil.writeBytes(out, StringUtil.toBytes(url));
        DataUtil.writeBytes(out, StringUtil.toBytes(title));
        DataUtil.writeBytes(out, StringUtil.toBytes(ownerId));
        DataUtil.writeLong(out, time);
        out.write(flag ? 1 : 0);
    }
}
