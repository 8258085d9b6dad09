package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Detail of a file or mail attachment, as DataPacket carries it: name, MIME type and size in bytes.
 */
public final class FileDetail {
    public String name;
    public String mimeType;
    public int size;

    public FileDetail(String name, String mimeType, int size) {
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
    }

    public FileDetail(InputStream in) throws IOException {
        name = StringUtil.fromBytes(DataUtil.readBytes(in));
        mimeType = StringUtil.fromBytes(DataUtil.readBytes(in));
        size = DataUtil.readInt(in);
    }

    public final void writeTo(OutputStream out) throws IOException {
        DataUtil.writeBytes(out, StringUtil.toBytes(name));
        DataUtil.writeBytes(out, StringUtil.toBytes(mimeType));
        DataUtil.writeInt(out, size);
    }
}
