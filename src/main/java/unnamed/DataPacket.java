/*
 * Reads and writes a typed binary packet in which a leading type byte selects the layout of the
 * body that follows. read() consumes the type byte, rebuilds the items vector and parses the body
 * for that type, then returns itself. write() emits the type byte and then serializes the params
 * vector, not items. The classes and order of the params elements must therefore match the case
 * for the type being written.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Object that can be serialized into a complex data protocol packet
 *
 */
public final class DataPacket extends Message {

    public final Message read(InputStream in) throws IOException {
        // At end of stream in.read() returns -1, which becomes byte -1 and matches no case, so
        // items stays empty.
        type = (byte) in.read();
        // A fresh vector on each call keeps repeated reads from piling values onto earlier ones.
        items = new Vector();
        byte count;
        InputStream f;
        switch (type) {
            case 1:
            case 2:
                count = (byte) in.read();
                items.addElement(new Byte(count));
                break;
            case 3:
                // The two strings and the EmailBody are read in this order from the sub-stream
                // returned by DataUtil.readSubStream, not from in directly.
                f = DataUtil.readSubStream(in);
                items.addElement(StringUtil.fromBytes(DataUtil.readBytes(f)));
                items.addElement(StringUtil.fromBytes(DataUtil.readBytes(f)));
                items.addElement(new EmailBody(f));
                break;
            case 6:
            case 8:
                // ListEntry records are read until available() reports nothing left, so the
                // entries must fill the rest of the stream.
                while (in.available() > 0) {
                    items.addElement(new ListEntry(in));
                }
                break;
            case 101:
                f = DataUtil.readSubStream(in);
                items.addElement(new FileDetail(f));
                break;
            case 104:
                items.addElement(new Integer(
                        DataUtil.readInt(in)));
                break;
        }
        return this;
    }

    public final void write(OutputStream out) throws IOException {
        // Any type without a case below writes only this byte. That includes 101 and 104, which
        // read() does parse.
        out.write(type); // Write the type
        switch (type) {
            case 1:
                ((FileDetail) params.elementAt(0)).writeTo(
                        out);
                break;
            case 2:
                // Expects params[0] to be a String and params[1] a FileDetail, written in that
                // order.
                DataUtil.writeBytes(out, StringUtil.toBytes((String) params.elementAt(0)));
                ((FileDetail) params.elementAt(1)).writeTo(
                        out);
                break;
            case 3:
                DataUtil.writeBytes(out, StringUtil.toBytes((String) params.elementAt(0)));
                DataUtil.writeBytes(out, StringUtil.toBytes((String) params.elementAt(1)));
                // For type 3, params holds two Strings followed by two Integers, each written with
                // DataUtil.writeInt.
                DataUtil.writeInt(out,
                        ((Integer) params.elementAt(2)).intValue());
                DataUtil.writeInt(out,
                        ((Integer) params.elementAt(3)).intValue());
                break;
            case 4:
                DataUtil.writeBytes(out, StringUtil.toBytes((String) params.elementAt(0)));
                DataUtil.writeBytes(out, StringUtil.toBytes((String) params.elementAt(1)));
                break;
            case 6:
                ((ListEntry) params.elementAt(0)).writeTo(out,
                        ListEntry.DEFAULT_FIELDS);
                // Types 6 and 7 both write params[0] as a ListEntry. Type 6 passes
                // ListEntry.DEFAULT_FIELDS and type 7 passes null.
                break;
            case 7:
                ((ListEntry) params.elementAt(0)).writeTo(out,
                        null);
                break;
            case 8:
                DataUtil.writeBytes(out, StringUtil.toBytes((String) params.elementAt(0)));
                break;
            case 11:
                DataUtil.writeInt(out,
                        ((Integer) params.elementAt(0)).intValue());
                DataUtil.writeInt(out,
                        ((Integer) params.elementAt(1)).intValue());
                break;
        }
    }

}
