/*
 * Exercises the file space through the MIDlet's FilesInterface against ServerHarness, with ann
 * logged in and bob as a second account. up() registers a listener whose onEvent puts each reply's
 * data, shown text and status into a blocking queue. next() takes one entry at a time with a
 * ten-second limit, so each test pairs the replies with its requests in the order they were sent.
 * confirm() returns its argument unchanged. The last two tests work without the server: one picks
 * icons by file name, the other parses hand-built reply bytes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The file space through FilesInterface, against the server stand-in. */
public class FilesTest {
    static ServerHarness server;
    static FilesInterface files;
    static final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    @BeforeClass
    public static void up() throws Exception {
        server = new ServerHarness();
        server.server.addAccount("bob", "pw");
        server.start("ann", "pw");
        // The interface is looked up by name in the Registry and cast.
        files = (FilesInterface) Registry.lookup("FilesInterface");
        files.handle(new EventListener() {
            public boolean confirm(boolean allow) {
                return allow;
            }

            // The receiver flag is dropped; the status is boxed so it fits in the Object[]
            // alongside the strings.
            public void onEvent(String data, String shown, int status, boolean isReceiver) {
                events.add(new Object[] {data, shown, new Integer(status)});
            }
        });
    }

    @AfterClass
    public static void down() {
        EmulatorHarness.stop();
        server.stop();
    }

    static Object[] next() throws InterruptedException {
        // poll returns null on timeout, and the assertion turns that into a failure labelled
        // "reply" instead of a hang.
        Object[] e = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("reply", e);
        return e;
    }

    @Test
    public void listRootAndFolder() throws Exception {
        // LS_ROOT with an empty path answers with the root name. LS answers with the entry names
        // joined by newlines.
        files.sendRequest("ann", "", Engine.LS_ROOT);
        assertEquals("MoSpace", next()[0]);
        files.sendRequest("ann", "/Documents", Engine.LS);
        assertEquals("budget.xls\nnotes.doc\nreadme.txt", next()[0]);
        files.sendRequest("ann", "/", Engine.LS);
        assertTrue(((String) next()[0]).startsWith("Documents\nPictures"));
    }

    @Test
    public void getWholeAndInPartsInQueueOrder() throws Exception {
        // Four queued requests are answered in queue order: the first part, the remaining part,
        // the missing file with shown text "Not found." and status 2, and then the second file.
        files.queueRequest("ann", "/Documents/readme.txt", Engine.GET_PARTIAL);
        files.queueRequest("ann", "/Documents/readme.txt", Engine.GET_PARTIAL_NEXT);
        files.queueRequest("ann", "/Documents/nothere.txt", Engine.GET);
        files.queueRequest("ann", "/Documents/notes.doc", Engine.GET);
        String first = (String) next()[0];
        String rest = (String) next()[0];
        // The first part is 64 characters long, and joined to the second part it must equal the
        // whole file text.
        assertEquals(64, first.length());
        assertEquals("Welcome to your MoSpace.\nFiles kept here can be listed, fetched whole or in parts, and linked.\n",
                first + rest);
        Object[] missing = next();
        assertEquals("Not found.", missing[1]);
        assertEquals(new Integer(2), missing[2]);
        assertTrue(((String) next()[0]).startsWith("Notes: call the office"));
    }

    @Test
    public void queuedRequestNotSentLeavesTheQueue() throws Exception {
        ConnectionManager c = Main.MORANGE.instance.connection;
        // The state is set to 2 and back to 1 under the connection's monitor, so the QUOTA request
        // is queued while the session counts as not up. The LS reply arriving first shows that the
        // unsent request left the queue instead of being answered later.
        synchronized (c) {
            c.state = 2; // the session is not up: the frame is dropped
            files.queueRequest("ann", "", Engine.QUOTA);
            c.state = 1;
        }
        files.queueRequest("ann", "/Documents", Engine.LS);
        assertEquals("budget.xls\nnotes.doc\nreadme.txt", next()[0]);
    }

    @Test
    public void linkCountsAgainstQuota() throws Exception {
        files.queueRequest("ann", "", Engine.QUOTA);
        String before = (String) next()[0];
        // A successful link replies "Done" in the data slot, while the denied and not-found cases
        // below are read from the shown text at index 1.
        files.queueRequest("ann", "/Documents/budget.xls", Engine.LINK);
        assertEquals("Done", next()[0]);
        files.queueRequest("ann", "/Documents/budget.xls", Engine.LINK);
        assertEquals("Failed.", next()[0]); // already linked
        files.queueRequest("bob", "/x", Engine.LINK);
        assertEquals("Denied.", next()[1]); // another account's space
        files.queueRequest("nobody", "/x", Engine.LINK);
        assertEquals("Not found.", next()[1]);
        files.queueRequest("ann", "", Engine.QUOTA);
        // Each QUOTA reply split on '/' and ' ' gives four numbers. After one successful link the
        // first must rise by 36 and the third by 1, while the second and fourth stay the same.
        String[] b = before.split("[/ ]"), a = ((String) next()[0]).split("[/ ]");
        assertEquals(Integer.parseInt(b[0]) + 36, Integer.parseInt(a[0]));
        assertEquals(Integer.parseInt(b[2]) + 1, Integer.parseInt(a[2]));
        assertEquals(b[1], a[1]);
        assertEquals(b[3], a[3]);
    }

    @Test
    public void documentIconByFileName() {
        // The icon is picked by extension regardless of case, jpeg gives the image icon and a name
        // without an extension gives the doc icon; assertSame demands the very object
        // Fonts.getImage returns.
        assertSame(Fonts.getImage(DocumentIcons.xlsIcon), files.loadImage("budget.XLS"));
        assertSame(Fonts.getImage(DocumentIcons.txtIcon), files.loadImage("readme.txt"));
        assertSame(Fonts.getImage(DocumentIcons.imgIcon), files.loadImage("a.jpeg"));
        assertSame(Fonts.getImage(DocumentIcons.docIcon), files.loadImage("noextension"));
        assertNotNull(files.loadImage("notes.doc"));
    }

    @Test
    public void rootRowsOfOthersKeepOwnerAndLabelInMode1Only() throws Exception {
        // Builds one root row: "share", then the owner "bob", an empty string, a flag byte 1 and
        // the label "Bob's". Below, this row is placed after the "ls -root" command as a single
        // data field.
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        DataUtil.writeBytes(rows, StringUtil.toBytes("share"));
        DataUtil.writeBytes(rows, StringUtil.toBytes("bob"));
        DataUtil.writeBytes(rows, StringUtil.toBytes(""));
        rows.write(1);
        DataUtil.writeBytes(rows, StringUtil.toBytes("Bob's"));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataUtil.writeBytes(reply, StringUtil.toBytes("ls -root"));
        DataUtil.writeData(reply, rows.toByteArray());
        // Parsed as type 6, fields 3 and 4 both hold the owner, field 1 holds the label and
        // boolean field 0 is false.
        FileEntry share = (FileEntry) new FileResponse(6, new ByteArrayInputStream(reply.toByteArray())).items.elementAt(0);
        assertEquals("bob", share.getString((byte) 3));
        assertEquals("bob", share.getString((byte) 4));
        assertEquals("Bob's", share.getString((byte) 1));
        assertFalse(share.getBoolean((byte) 0));
        FileEntry own = (FileEntry) new FileResponse(16, new ByteArrayInputStream(reply.toByteArray())).items.elementAt(0);
        assertEquals(".", own.getString((byte) 3));
        assertEquals("ann", own.getString((byte) 4)); // mode 2: the user's own, before "." replaces the owner
    }
}
