/*
 * Tests sharing a browser page by MMS and e-mail, and camera snapshots, on one session logged in
 * as cy. The setup sets system properties for the MMS outbox folder, video capture and snapshot
 * sizes, and collects the text of each emulator message so that mailto requests can be checked.
 * Helpers open a page in a tab, press a display command by label through reflection, answer a
 * TextBox prompt, and read and dismiss a MessageDialog. MMS results are read from the outbox: a
 * .txt record of lines, plus one .part file for each part.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import Main.MORANGE;

/** Sharing a page by MMS and e-mail, and the camera, with the device stand-ins and the server. */
public class ShareTest {
    static ServerHarness server;
    static File outbox;
    /**
     * Filled by the message listener and read by the test's waits, so the list is synchronized.
     */
    static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void up() throws Exception {
        server = new ServerHarness();
        outbox = Files.createTempDirectory("outbox").toFile();
        // The .txt and .part files for each MMS sent are written to this folder.
        System.setProperty("mms.outbox", outbox.getPath());
        System.setProperty("supports.video.capture", "true");
        // Two snapshot sizes; the camera row lists them in this order.
        System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=160&height=120 encoding=jpeg&width=320&height=240");
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> platformRequests.add(text));
        server.start("cy", "pw");
    }

    @AfterClass
    public static void down() {
        EmulatorHarness.stop();
        server.stop();
    }

    /**
     * Waits until the tab has a display, has stopped loading and shows at least one item.
     */
    static BrowserPage open(String path) {
        Tab tab = Settings.getInstance().open("http://morange/" + path, false);
        assertTrue("page " + path, EmulatorHarness.waitFor(() -> tab.display != null && !tab.isLoading() && !tab.display.items.isEmpty(), 10000));
        return tab.display;
    }

    /** Presses the command of that label on what the display shows. */
    static void press(String label) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(EmulatorHarness.midlet()).getDisplayAccess();
        // getCommands is not public, so it is made accessible and called through reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        // Waits up to 5 s for the label to appear in the command list; after a timeout the search
        // below still runs and fails if the label is missing.
        EmulatorHarness.waitFor(() -> {
            try {
                return ((Vector<?>) m.invoke(d.getCurrent())).toString().contains(label);
            } catch (Exception e) {
                return false;
            }
        }, 5000);
        Displayable shown = d.getCurrent();
        for (Object c : (Vector<?>) m.invoke(shown)) {
            if (((Command) c).getLabel().equals(label)) {
                // Sends the command the way a key press would, then sync lets the resulting screen
                // show.
                d.commandAction((Command) c, shown);
                EmulatorHarness.sync();
                return;
            }
        }
        fail("no command " + label + " on " + shown);
    }

    /** Types text into the phone's editor the prompt shows, and presses OK. */
    static void answer(String title, String text) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(EmulatorHarness.midlet()).getDisplayAccess();
        // Only a TextBox with this exact title counts, so an earlier prompt cannot be answered by
        // mistake.
        assertTrue("prompt " + title, EmulatorHarness.waitFor(() -> d.getCurrent() instanceof TextBox && ((TextBox) d.getCurrent()).getTitle().equals(title), 5000));
        ((TextBox) d.getCurrent()).setString(text);
        press("OK");
    }

    static String shownMessage(String start) {
        assertTrue(start, EmulatorHarness.waitFor(() -> EmulatorHarness.top() instanceof MessageDialog
                && ((MessageDialog) EmulatorHarness.top()).getMessage().startsWith(start), 10000));
        String m = ((MessageDialog) EmulatorHarness.top()).getMessage();
        // The left soft key dismisses the dialog before the text is returned.
        EmulatorHarness.key(EmulatorHarness.LEFT_SOFT);
        return m;
    }

    /**
     * Path of the last record without .txt; part() appends -i.part to it.
     */
    static String sent;

    /** The stand-in's record of the message sent last (and forgets it), or null. */
    static String[] sentRecord() throws Exception {
        // Takes the first .txt file found and deletes it, so the next call sees only a message
        // sent later.
        for (File f : outbox.listFiles()) {
            if (f.getName().endsWith(".txt")) {
                sent = f.getPath().replace(".txt", "");
                String[] r = new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\n");
                f.delete();
                return r;
            }
        }
        return null;
    }

    static byte[] part(int i) throws Exception {
        return Files.readAllBytes(new File(sent + "-" + i + ".part").toPath());
    }

    @Test
    public void mmsSendsPageTextAndImagesAsParts() throws Exception {
        BrowserPage page = open("gallery");
        page.handleCommand(BrowserPage.mmsCommand);
        answer("MMS Recipient", "+15551234");
        // The recipient typed in is echoed in the confirmation message.
        assertEquals("MMS sent to +15551234.", shownMessage("MMS sent"));
        String[] r = sentRecord();
        assertEquals("to: mms://+15551234", r[0]);
        assertEquals("subject: " + Localization.appTitle, r[1]);
        // the page: title and address, text, image, text, an image the server lacks (an empty part), a link
        String text = new String(part(0), "UTF-8");
        assertTrue(text, text.startsWith("Gallery\n\nhttp://morange/gallery\n\nA picture of a sunset:"));
        // Record lines hold to, subject, then part i at index i + 2; part 1 must be a non-empty
        // image with id id1.
        assertTrue(r[3], r[3].matches("part 1: image/\\w+ [1-9]\\d* bytes, id id1"));
        assertNotNull("a picture", javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(part(1))));
        assertTrue(new String(part(2), "UTF-8").startsWith("An image the server does not have:"));
        // The image the server lacks still gets a part, with zero bytes.
        assertTrue(r[5], r[5].matches("part 3: image/\\w+ 0 bytes, id id3"));
        // Seven lines are to, subject and parts 0 to 4.
        assertEquals(7, r.length);

        page.handleCommand(BrowserPage.mmsCommand);
        // An empty recipient fails, and the outbox gets no record.
        answer("MMS Recipient", "");
        assertEquals("Could not send MMS to .", shownMessage("Could not"));
        assertNull(sentRecord());
    }

    @Test
    public void emailAsksRecipientThenMailtoAndKeepsAddressForMms() throws Exception {
        BrowserPage page = open("story");
        page.handleCommand(BrowserPage.emailCommand);
        answer("E-mail address", "dee@example.com");
        assertTrue(EmulatorHarness.waitFor(() -> !platformRequests.isEmpty(), 5000));
        String url = platformRequests.get(0);
        // The address, subject and body are all percent-encoded into one mailto request.
        assertTrue(url, url.contains("mailto:dee@example.com?subject=Check%20this%20out&body=Second%20story%0A%0Ahttp%3A%2F%2Fmorange%2Fstory"));

        page.handleCommand(BrowserPage.mmsCommand);
        assertTrue(EmulatorHarness.waitFor(() -> EmulatorHarness.top() instanceof OptionChooser, 5000));
        // The e-mail address given before is offered first, and the left soft key picks it.
        assertEquals("<dee@example.com>", ((OptionChooser) EmulatorHarness.top()).options[0]);
        EmulatorHarness.key(EmulatorHarness.LEFT_SOFT);
        assertEquals("MMS sent to dee@example.com.", shownMessage("MMS sent"));
        assertEquals("to: mms://dee@example.com", sentRecord()[0]);
    }

    @Test
    public void snapshotIsTakenShownAndUploadedAtResolutionChosen() throws Exception {
        // The first listed size is the default; DOWN then the left soft key picks the second one.
        assertEquals("160x120", MORANGE.instance.translateValue("$:CAMERA_RESOLUTION"));
        MORANGE.instance.toggleSetting("$:CAMERA_RESOLUTION");
        assertTrue(EmulatorHarness.waitFor(() -> EmulatorHarness.top() instanceof OptionChooser, 5000));
        EmulatorHarness.key(EmulatorHarness.DOWN, EmulatorHarness.LEFT_SOFT);
        assertEquals("320x240", MORANGE.instance.translateValue("$:CAMERA_RESOLUTION"));

        BrowserPage page = open("camera");
        ImageItem field = null;
        for (Object o : page.items) if (o instanceof ImageItem && "mosnapshot:picture".equals(((ImageItem) o).getId())) field = (ImageItem) o;
        assertNotNull(field);
        // With capture switched off, selecting the field brings a refusal that must still be
        // showing 300 ms later.
        System.setProperty("supports.video.capture", "false");
        field.onSelect();
        Thread.sleep(300);
        assertTrue("refusal stays until closed", EmulatorHarness.top() instanceof MessageDialog);
        assertEquals("Snapshot not permitted by phone", EmulatorHarness.message());
        System.setProperty("supports.video.capture", "true");
        field.onSelect();
        press("Capture");
        // After Capture the field holds the picture bytes, which decode 320 wide to match the
        // chosen size.
        byte[] picture = field.snapshotData;
        assertEquals(320, javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(picture)).getWidth());
        assertNotNull("shown", field.image);

        ImageItem upload = null;
        for (Object o : page.items) if (o instanceof ImageItem && "submit".equals(((ImageItem) o).getId())) upload = (ImageItem) o;
        upload.onSelect();
        Tab tab = Settings.getInstance().currentTab;
        // The server page must show a line that starts with the field id and ends with the
        // picture's byte count.
        String expected = " " + picture.length + " bytes";
        assertTrue("server page reports " + expected, EmulatorHarness.waitFor(() -> {
            for (Object o : tab.display.items)
                if (o instanceof WrappedText && ((WrappedText) o).text.startsWith("mosnapshot:picture")
                        && ((WrappedText) o).text.endsWith(expected)) return true;
            return false;
        }, 10000));
    }
}
