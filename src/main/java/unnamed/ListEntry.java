package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A row of a mail or message list (DataPacket types 6 to 8). Its fields are text slots written as
 * a U8 count, then for each field its U8 key and a bytes field, so a reader takes whichever
 * fields the writer chose.
 */
public final class ListEntry extends BaseRecord {
    public static final byte ID = 0;
    public static final byte THREAD_ID = 1;
    public static final byte SENDER = 2;
    public static final byte SUBJECT = 3;
    public static final byte TIME = 4;
    public static final byte NEW = 5;

    /** The fields that identify an entry. */
    public static final byte[] DEFAULT_FIELDS = {ID, THREAD_ID};

    private static final byte[] ALL_FIELDS = {ID, THREAD_ID, SENDER, SUBJECT, TIME, NEW};

    public final byte getStringCount() {
        return (byte) ALL_FIELDS.length;
    }

    public ListEntry() {
    }

    public ListEntry(InputStream in) throws IOException {
        int count = in.read();
        for (int i = 0; i < count; i++) {
            int key = in.read();
            byte[] value = DataUtil.readBytes(in);
            if (key >= 0 && key < ALL_FIELDS.length) {
                applyProperty((byte) key, value);
            }
        }
    }

    /**
     * Writes the given fields, or all of them when fields is null.
     */
    public final void writeTo(OutputStream out, byte[] fields) throws IOException {
        if (fields == null) {
            fields = ALL_FIELDS;
        }
        out.write(fields.length);
        for (int i = 0; i < fields.length; i++) {
            out.write(fields[i]);
            DataUtil.writeBytes(out, getProperty(fields[i]));
        }
    }
}
