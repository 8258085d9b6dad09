/*
 * Represents a file command, either built locally for sending or parsed from a received packet.
 * The local constructor keeps the command name and String arguments. write() emits the name, then
 * each argument as a byte string, then extraData if set. The stream constructor maps the packet
 * type to mode, and readResponse then dispatches on the command name read from the stream. It
 * fills items with FileEntry rows, a data block or four quota integers, and sets status only for
 * the commands that carry one.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * File command.
 * <p>
 * Built locally with arguments, or read from a received packet.
 *
 */
public final class FileResponse extends Message {

    /**
     * File status messages
     */
    public static final String[] statusMessages = {
            Localization.translate("Done"),
            Localization.translate("Invalid file."),
            Localization.translate("Not found."),
            Localization.translate("Denied."),
            Localization.translate("Failed."),
            Localization.translate("Quota exceeded."),
    };

    /**
     * Operation mode
     */
    public byte mode;

    /**
     * Status code
     */
    public byte status;

    /**
     * Extra data written after the arguments
     */
    private byte[] extraData;

    /**
     * Command name
     */
    public String command;

    /**
     * Creates a local response
     */
    public FileResponse(byte mode, String cmd,
            Vector data) {
        this.mode = mode;
        command = cmd;
        params = data;
    }

    /**
     * Creates a new response based on a received packet
     */
    public FileResponse(int type, InputStream in)
            throws IOException {
        // Translate the operation mode from the packet type
        switch (type) {
            // Type 6 gives mode 1, type 16 gives mode 2, and every other type gives mode 0. Mode 2
            // changes how the "ls -root" rows below set their owner.
            case 6:
                mode = 1;
                break;
            case 16:
                mode = 2;
                break;
            default:
                mode = 0;
                break;
        }
        // Mode has to be set before this call, because the "ls -root" branch reads it.
        readResponse(in);
    }

    /**
     * status indexes statusMessages, where 0 means "Done". If the stream ended, read() leaves status
     * at -1.
     */
    public final String getStatusMessage() {
        // Commands that read no status byte leave status at its default of 0, so they report
        // "Done".
        return DataUtil
                .safeGet(statusMessages, status);
    }

    private Message readResponse(InputStream in)
            throws IOException {
        // Every response starts with the command name, which selects how the rest of the stream is
        // parsed.
        command = StringUtil
                .fromBytes(DataUtil.readBytes(in));
        items = new Vector();
        if (StringUtil.textEquals(command, "ls -root")) {
            // Each root row holds three byte strings (name, owner, owner name) followed by an
            // optional byte field that carries the label.
            InputStream bin = DataUtil.readSubStream(in);
            while (bin.available() > 0) {
                String name = StringUtil
                        .fromBytes(DataUtil.readBytes(bin));
                String owner = StringUtil
                        .fromBytes(DataUtil.readBytes(bin));
                String ownerName = StringUtil
                        .fromBytes(DataUtil.readBytes(bin));
                String label = null;
                FileEntry f = new FileEntry();
                byte[] data = DataUtil.readOptionalBytes(bin);
                // A missing label field gets the localized "MoSpace" label and sets boolean slot 0
                // of the entry.
                if (data == null) {
                    label = Localization
                            .translate("MoSpace");
                    f.setBoolean((byte) 0, true);
                } else {
                    label = StringUtil.fromBytes(data);
                }
                // Process the row
                if (mode == 2) {
                    // In mode 2 every row is treated as owned by the current user, so the check
                    // below turns the owner into ".".
                    owner = MORANGE.instance.userName;
                }
                // The owner-name fallback runs before owner may become ".". For example, with user
                // "bob" in mode 2 and an empty owner name, ownerName becomes "bob" while owner
                // becomes ".".
                if (StringUtil.isEmpty(ownerName)) {
                    ownerName = owner;
                }
                if (StringUtil.textEquals(owner,
                        MORANGE.instance.userName)) {
                    owner = ".";
                }
                // An empty name falls back to the label, which is never null at this point.
                if (StringUtil.isEmpty(name)) {
                    name = label;
                }
                f.setString((byte) 0, name);
                f.setString((byte) 1, label);
                // Byte slot 0 is set to 1 for every root row, whether or not its label was
                // present.
                f.setByte((byte) 0, (byte) 1);
                f.setString((byte) 3, owner);
                f.setString((byte) 4, ownerName);
                items.addElement(f);
            }
        } else if (StringUtil.textEquals(command, "ls")) {
            InputStream bin = DataUtil.readSubStream(in);
            while (bin.available() > 0) {
                FileEntry f = new FileEntry();
                // Plain "ls" rows are parsed by FileEntry.readFrom itself, one after another,
                // until the sub-stream reports no bytes left.
                f.readFrom(bin);
                items.addElement(f);
            }
        } else if (StringUtil.textEquals(command, "getPartial")
                || StringUtil
                        .textEquals(command, "getPartial -c")
                || StringUtil.textEquals(command, "get -c")) {
            // The data block follows only when status is 0, so a failed fetch leaves items empty.
            // At end of stream status becomes -1.
            status = (byte) in.read();
            if (status == 0) {
                items.addElement(DataUtil.readBlock(in));
            }
        } else if (StringUtil.textEquals(command, "ln")) {
            status = (byte) in.read();
        } else if (StringUtil.textEquals(command, "quota")) {
            // The four quota integers are stored in stream order as items 0 to 3.
            items.addElement(new Integer(DataUtil
                    .readInt(in)));
            items.addElement(new Integer(DataUtil
                    .readInt(in)));
            items.addElement(new Integer(DataUtil
                    .readInt(in)));
            items.addElement(new Integer(DataUtil
                    .readInt(in)));
        }
        return this;
    }

    public final void write(OutputStream out) throws IOException {
        DataUtil.writeBytes(out, StringUtil.toBytes(command));
        // Write arguments (if any)
        if (params != null) {
            // Each argument is cast to String, so params may hold only Strings, written in vector
            // order after the command name.
            for (int i = 0; i < params.size(); i++) {
                DataUtil
                        .writeBytes(out, StringUtil.toBytes(((String) params
                                .elementAt(i))));
            }
        }
        // Extra
        if (extraData != null) {
            out.write(extraData);
        }
    }
}
