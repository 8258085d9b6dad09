/*
 * Holds an email address in string slot 0 and an optional display name in slot 1. Both travel over
 * a stream as two byte-string fields, address first. The InputStream constructor and writeTo use
 * the same order, and writeEmpty writes two zero bytes in place of the two fields. Errors are
 * logged to the console and swallowed, so a failed read leaves any slot not yet set unchanged.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Record with two string slots: slot 0 holds the address and slot 1 the display name.
 */
public final class EmailContact extends BaseRecord {
    public final byte getStringCount() {
        return 2;
    }

    public EmailContact() {
    }

    public EmailContact(String email, String name) {
        setString((byte) 0, email);
        setString((byte) 1, name);
    }

    public EmailContact(InputStream in) {
        readFrom(in);
    }

    public final String getDisplayString() {
        StringBuffer result = new StringBuffer();
        // The name is prepended only when non-empty. For example, name "Ann" with address "a@b"
        // gives "Ann<a@b>", with no space, and an empty name gives "<a@b>".
        if (!StringUtil.isEmpty(getString((byte) 1)))
            result.append(getString((byte) 1));
        result.append("<").append(getString((byte) 0)).append(">");
        return result.toString();
    }

    public final boolean isEmpty() {
        // Only the address decides emptiness; a record with a name but no address still counts as
        // empty.
        return StringUtil.isEmpty(getString((byte) 0));
    }

    private void readFrom(InputStream in) {
        // Everything is encoded as a string
        try {
            setString((byte) 0, StringUtil.fromBytes(DataUtil.readBytes(in)));
            setString((byte) 1, StringUtil.fromBytes(DataUtil.readBytes(in)));
        } catch (Exception e) {
            MORANGE.instance.console
                    .log("EmailContact.fromBytes: " + e);
        }
    }

    public static void writeEmpty(OutputStream out) {
        try {
            out.write(0);
            out.write(0);
        } catch (Exception e) {
            MORANGE.instance.console
                    .log("EmailContact.emptyToBytes: " + e);
        }
    }

    public final void writeTo(OutputStream out) {
        try {
            DataUtil.writeBytes(out, StringUtil.toBytes(getString((byte) 0)));
            DataUtil.writeBytes(out, StringUtil.toBytes(getString((byte) 1)));

        } catch (Exception e) {
            MORANGE.instance.console
                    .log("EmailContact.toBytes: " + e);
        }
    }
}
