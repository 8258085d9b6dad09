/*
 * Round-trip tests for the byte layouts that contacts, mail bodies, address records, settings
 * records and data packets write and read back. Each test writes through the class's writer, reads
 * back with its stream constructor, and usually checks available() so that each reader is shown to
 * take exactly its own bytes and leave the rest. Two cases read raw bytes with DataInputStream
 * instead, pinning the exact layout, and one checks that BufferedInput refills from a single read
 * call.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

/** Round trips of the framings the records and messages write and read back. */
public class RecordFramingTest {

    /**
     * Repeats a three-character unit (2, 1 and 3 bytes in UTF-8) until there are at least n
     * characters; for n = 200 the loop ends at 201 characters, which is 402 bytes.
     */
    private static String longText(int n) {
        StringBuffer sb = new StringBuffer();
        while (sb.length() < n) sb.append("\u00e9x\u4e2d");
        return sb.toString();
    }

    private static ByteArrayInputStream in(ByteArrayOutputStream out) {
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    public void emailContactRoundTrip() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // At 402 bytes the name is long enough to need the long length prefix.
        String name = longText(200); // UTF-8 over 127 bytes: long length prefix
        new EmailContact("ann@example.org", name).writeTo(out);
        new EmailContact("b@c", "").writeTo(out);
        ByteArrayInputStream in = in(out);
        EmailContact first = new EmailContact(in);
        EmailContact second = new EmailContact(in);
        assertEquals("ann@example.org", first.getString((byte) 0));
        assertEquals(name, first.getString((byte) 1));
        // With an empty name, the display string is the address alone, set in angle brackets.
        assertEquals("<b@c>", second.getDisplayString());
        // Nothing is left over, so neither reader ran into the other's bytes.
        assertEquals(0, in.available());
    }

    @Test
    public void emptyContactIsOneZeroBytePerField() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeEmpty and a default-constructed contact must both produce one zero byte per field.
        EmailContact.writeEmpty(out);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        new EmailContact().writeTo(written);
        assertArrayEquals(new byte[] {0, 0}, out.toByteArray());
        assertArrayEquals(out.toByteArray(), written.toByteArray());
        assertTrue(new EmailContact(in(out)).isEmpty());
    }

    @Test
    public void emailBodyRoundTrip() {
        EmailBody body = new EmailBody();
        body.setString((byte) 0, "Subject \u00fc");
        body.setString((byte) 1, "to@x");
        // 1000 characters become 1002, which is 2004 UTF-8 bytes, long enough to need the long
        // length prefix.
        body.body = longText(1000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.writeTo(out);
        EmailBody.writeEmpty(out);
        ByteArrayInputStream in = in(out);
        EmailBody back = new EmailBody(in);
        assertEquals("Subject \u00fc", back.getString((byte) 0));
        assertEquals("to@x", back.getString((byte) 1));
        assertEquals(body.body, back.body);
        // The three bytes left are what EmailBody.writeEmpty wrote, so an empty body takes three
        // bytes.
        assertEquals(3, in.available());
        EmailBody empty = new EmailBody(in);
        assertEquals("", empty.getString((byte) 0));
        assertEquals("", empty.body);
        assertEquals(0, in.available());
    }

    @Test
    public void bufferedInputRefillTakesWhatIsReady() throws Exception {
        // The first bulk read supplies one byte and any later one throws, so read() passes only if
        // BufferedInput takes what a single call returns instead of looping to fill its buffer.
        BufferedInput in = new BufferedInput(new java.io.InputStream() {
            int calls;
            public int read() { return -1; }
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                if (calls++ > 0) throw new java.io.IOException("would wait for the peer");
                b[off] = 7;
                return 1;
            }
        });
        assertEquals(7, in.read());
    }

    @Test
    public void addressRecordChainRoundTrip() throws Exception {
        // toBytes writes the whole chain, and each record is read back in order from the same
        // stream.
        AddressRecord chain = new AddressRecord(7, new AddressRecord(9, null));
        ByteArrayInputStream in = new ByteArrayInputStream(chain.toBytes());
        AddressRecord first = new AddressRecord(in);
        AddressRecord second = new AddressRecord(in);
        assertTrue(first.isZero());
        assertEquals(7, first.getValue());
        assertEquals(9, second.getValue());
        assertEquals(0, in.available());
    }

    @Test
    public void addressRecordTextIsDataBlockAndTrimmed() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        byte[] text = StringUtil.toBytes("-Failed.");
        // Layout: three I32 values (3, 4, 0), then the text's I32 length (8 here) and its bytes.
        d.writeInt(3); d.writeInt(4); d.writeInt(0); d.writeInt(text.length); d.write(text);
        AddressRecord r = new AddressRecord(in(out));
        assertFalse(r.isZero());
        // This record reads back as not zero, with value -1, the text without its leading dash and
        // final period, and the flag set.
        assertEquals(-1, r.getValue());
        assertEquals("Failed", r.getString((byte) 0));
        assertTrue(r.getBoolean((byte) 0));
        // written back in the same layout: 3 ints then an I32-length text
        DataInputStream back = new DataInputStream(new ByteArrayInputStream(r.toBytes()));
        assertEquals(3, back.readInt());
        assertEquals(4, back.readInt());
        assertEquals(0, back.readInt());
        // The length written back is 6, the trimmed text, not the 8 that was read.
        assertEquals(6, back.readInt());
    }

    @Test
    public void settingsRecordFirstStringIsDataBlockLaterOnesAreFields() throws Exception {
        // For type 1 the first String goes out as an I32-length block, a Byte as one byte, the
        // null as one zero byte and a Long as eight big-endian bytes.
        SettingsRecord m = new SettingsRecord();
        m.type = 1;
        m.params.addElement("name");
        m.params.addElement(new Byte((byte) 5));
        m.params.addElement(null);
        m.params.addElement(new Long(0x0102030405060708L));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out);
        DataInputStream d = new DataInputStream(in(out));
        assertEquals(1, d.read());
        assertEquals(4, d.readInt());
        byte[] s = new byte[4];
        d.readFully(s);
        assertEquals("name", new String(s, "UTF-8"));
        assertEquals(5, d.read());
        assertEquals(0, d.read()); // null string: empty field, one byte
        assertEquals(0x0102030405060708L, d.readLong());
        // End of stream right after the long, so nothing else was written.
        assertEquals(-1, d.read());
    }

    @Test
    public void settingsRecordOtherTypeWritesTypeOnly() throws Exception {
        SettingsRecord m = new SettingsRecord();
        m.type = 9;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out);
        // Type 9 writes only its type byte.
        assertArrayEquals(new byte[] {9}, out.toByteArray());
    }

    @Test
    public void dataPacketReadsMailInItsOwnSection() throws Exception {
        // The section holds two length-prefixed strings and then a body, which the packet reads
        // into items in that order.
        ByteArrayOutputStream section = new ByteArrayOutputStream();
        DataUtil.writeBytes(section, StringUtil.toBytes("from@x"));
        DataUtil.writeBytes(section, StringUtil.toBytes("Hi"));
        EmailBody body = new EmailBody();
        body.body = "text";
        body.writeTo(section);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(3);
        DataUtil.writeData(out, section.toByteArray());
        out.write(104); // the next packet, left for the next read
        DataUtil.writeInt(out, -5);
        ByteArrayInputStream in = in(out);
        DataPacket p = new DataPacket();
        // read returns the packet it was called on.
        assertSame(p, p.read(in));
        Vector items = p.items;
        assertEquals("from@x", items.elementAt(0));
        assertEquals("Hi", items.elementAt(1));
        assertEquals("text", ((EmailBody) items.elementAt(2)).body);
        // The first read stopped at the end of its section, so the second read starts at byte 104
        // and reads -5 as an Integer item.
        DataPacket next = (DataPacket) new DataPacket().read(in);
        assertEquals(104, next.type & 0xFF);
        assertEquals(new Integer(-5), next.items.elementAt(0));
    }

    @Test
    public void fieldBufferMergeKeepsUnsetSlots() {
        // a's name slot is unset (null), so the merge fills it from b and leaves a's address as it
        // was.
        EmailContact a = new EmailContact("a@x", null);
        EmailContact b = new EmailContact();
        b.setString((byte) 1, "Bea");
        a.fields.mergeFrom(b.fields);
        assertEquals("a@x", a.getString((byte) 0));
        assertEquals("Bea", a.getString((byte) 1));
        // One mask bit for each string slot that holds a value: 3 is slots 0 and 1.
        assertEquals(3, a.fields.stringMask);
        // The merge does not change b; its unset address still reads as empty.
        assertEquals("", b.getString((byte) 0));
    }
}
