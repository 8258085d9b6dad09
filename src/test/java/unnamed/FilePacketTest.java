/*
 * Checks byte layouts by writing packets into memory with DataPacket and FileResponse and parsing
 * them back. write() builds a packet with a type byte and one or two parameters, read() parses
 * bytes as a DataPacket, and reply() puts a command string in front of raw bytes and parses them
 * as a FileResponse of a given type. Several tests rely on a packet beginning with a single type
 * byte: they drop it or replace it so that one packet's body can be read as another kind.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.Test;

/** Layouts of DataPacket's file and list packets and of FileResponse's replies. */
public class FilePacketTest {

    private static ListEntry entry(String id, String subject) {
        ListEntry e = new ListEntry();
        e.setString(ListEntry.ID, id);
        e.setString(ListEntry.THREAD_ID, "t" + id);
        e.setString(ListEntry.SUBJECT, subject);
        return e;
    }

    /**
     * b may be null; a single-parameter packet then carries no second entry at all.
     */
    private static byte[] write(int type, Object a, Object b) throws Exception {
        DataPacket p = new DataPacket();
        p.type = (byte) type;
        p.params.addElement(a);
        if (b != null) p.params.addElement(b);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.write(out);
        return out.toByteArray();
    }

    private static DataPacket read(byte[] data) throws Exception {
        return (DataPacket) new DataPacket().read(new ByteArrayInputStream(data));
    }

    @Test
    public void listEntriesReadBackAsListPackets() throws Exception {
        // The same kind of entry is written as type 7 and as type 6; only the type 7 copy keeps
        // its subject when read back.
        byte[] all = write(7, entry("1", "Hello \u00e9t\u00e9"), null);
        byte[] ids = write(6, entry("2", "dropped"), null);
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        // Type byte 8 is followed by both bodies, each without its own leading type byte, and
        // reading this must yield two ListEntry items in that order.
        list.write(8);
        list.write(all, 1, all.length - 1);
        list.write(ids, 1, ids.length - 1);
        Vector items = read(list.toByteArray()).items;
        assertEquals(2, items.size());
        ListEntry a = (ListEntry) items.elementAt(0), b = (ListEntry) items.elementAt(1);
        assertEquals("1", a.getString(ListEntry.ID));
        assertEquals("t1", a.getString(ListEntry.THREAD_ID));
        assertEquals("Hello \u00e9t\u00e9", a.getString(ListEntry.SUBJECT));
        assertEquals("t2", b.getString(ListEntry.THREAD_ID));
        assertEquals("", b.getString(ListEntry.SUBJECT)); // DEFAULT_FIELDS carry no subject
    }

    @Test
    public void fileDetailReadsBackInAttachmentPacket() throws Exception {
        // A type 2 packet holds a recipient string and then a FileDetail.
        byte[] sent = write(2, "to@x", new FileDetail("a.jpg", "image/jpeg", 70000));
        // Offset 1 skips the type byte, so the first field read is the recipient.
        ByteArrayInputStream in = new ByteArrayInputStream(sent, 1, sent.length - 1);
        assertEquals("to@x", StringUtil.fromBytes(DataUtil.readBytes(in)));
        ByteArrayOutputStream section = new ByteArrayOutputStream();
        while (in.available() > 0) section.write(in.read());
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // The section is wrapped as one length-prefixed data field of a type 101 packet, which
        // must parse back to the same name, MIME type and a size of 70000, a value too large for
        // 16 bits.
        reply.write(101);
        DataUtil.writeData(reply, section.toByteArray());
        FileDetail d = (FileDetail) read(reply.toByteArray()).items.elementAt(0);
        assertEquals("a.jpg", d.name);
        assertEquals("image/jpeg", d.mimeType);
        assertEquals(70000, d.size);
    }

    private static FileResponse reply(int type, String command, byte[] rest) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataUtil.writeBytes(out, StringUtil.toBytes(command));
        out.write(rest);
        return new FileResponse(type, new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void statusOtherThanDoneCarriesNoData() throws Exception {
        // Status byte 5 followed by filler bytes yields no items and the quota message. Status 0
        // followed by one data field yields that data as the first item, and describe() gives
        // "Done".
        FileResponse r = reply(6, "getPartial -c", new byte[] {5, 9, 9});
        assertEquals(0, r.items.size());
        assertEquals("Quota exceeded.", r.getStatusMessage());
        ByteArrayOutputStream ok = new ByteArrayOutputStream();
        ok.write(0);
        DataUtil.writeData(ok, new byte[] {1, 2, 3});
        r = reply(6, "get -c", ok.toByteArray());
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) r.items.elementAt(0));
        assertEquals("Done", Engine.describe(r));
        assertNull(reply(6, "ln", new byte[0]).getStatusMessage()); // stream ended: status -1
    }

    @Test
    public void requestIsCommandThenEachArgumentAsField() throws Exception {
        Vector args = new Vector();
        args.addElement(".");
        args.addElement("ann");
        args.addElement("/Documents");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The written request must hold exactly the command and then each argument as its own
        // field; available() being 0 shows nothing trails them.
        new FileResponse((byte) 1, "ls", args).write(out);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals("ls", StringUtil.fromBytes(DataUtil.readBytes(in)));
        for (int i = 0; i < 3; i++) assertEquals(args.elementAt(i), StringUtil.fromBytes(DataUtil.readBytes(in)));
        assertEquals(0, in.available());
    }
}
