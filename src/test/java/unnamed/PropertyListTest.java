package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** The tagged property lists items and menus are read from (DataUtil.readProperties). */
public class PropertyListTest {

    @BeforeClass
    public static void device() {
        DeviceFactory.setDevice(new J2SEDevice()); // lcdui Commands need a device
    }

    private static void tag(ByteArrayOutputStream out, int key, byte[] value) throws Exception {
        out.write(key);
        DataUtil.writeBytes(out, value);
    }

    @Test
    public void separatorsReadTheirPropertiesBackToBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        tag(out, 1, new byte[] {3});       // style 3: one pixel tall
        tag(out, 2, new byte[] {1, 2});    // thickness 0x0102
        out.write(1);
        tag(out, 1, new byte[0]);          // empty value: style 0
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        Separator first = new Separator(null, in);
        Separator second = new Separator(null, in);
        assertEquals(1, first.getPreferredHeight());
        assertEquals(258, first.size());
        assertEquals(5, second.getPreferredHeight());
        assertEquals(0, in.available());
        // at the end of the stream the count is -1: no properties
        assertEquals(5, new Separator(null, in).getPreferredHeight());
    }

    @Test
    public void nestedMenuCommandsComeFromAPropertyValue() throws Exception {
        ByteArrayOutputStream nested = new ByteArrayOutputStream();
        nested.write(2);  // two commands, each with an empty property list
        nested.write(0);
        nested.write(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);     // one command
        out.write(1);     // with one property: 2 = sub-commands
        tag(out, 2, nested.toByteArray());
        Vector commands = new Vector();
        MenuCommand.readCommands(null, new ByteArrayInputStream(out.toByteArray()), commands, 7);
        assertEquals(1, commands.size());
        MenuCommand parent = (MenuCommand) commands.elementAt(0);
        assertEquals(7, parent.getPriority());
        assertEquals(2, parent.subCommands.size());
        assertEquals(8, ((MenuCommand) parent.subCommands.elementAt(1)).getPriority());
    }
}
