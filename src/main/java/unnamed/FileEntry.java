package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A file-space entry, as a request and as a listed row. Strings: 0 name (the space's id in
 * requests), 1 label, 2 path, 3 owner ("." for the current user), 4 owner's name. Int 0: the
 * command (Engine.LS_ROOT ...). Byte 0: kind, 1 for a folder or space. Boolean 0: the entry had
 * no label of its own and shows "MoSpace".
 */
public final class FileEntry extends BaseRecord {

    public final byte getStringCount() {
        return 5;
    }

    public final byte getIntCount() {
        return 1;
    }

    public final byte getByteCount() {
        return 1;
    }

    public final byte getBooleanCount() {
        return 1;
    }

    public final void setPath(String path) {
        setString((byte) 2, path);
    }

    public final String getPath() {
        return getString((byte) 2);
    }

    /**
     * Reads an "ls" row: the name as a bytes field, then the kind byte.
     */
    public final void readFrom(InputStream in) throws IOException {
        String name = StringUtil.fromBytes(DataUtil.readBytes(in));
        setString((byte) 0, name);
        setString((byte) 1, name);
        setByte((byte) 0, (byte) in.read());
    }

    /**
     * The document icon for a file name, chosen by its extension.
     */
    public static Image loadImage(String name) {
        String ext = "";
        if (name != null && name.lastIndexOf('.') >= 0) {
            ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        }
        Object icon = DocumentIcons.docIcon;
        if (ext.equals("txt")) {
            icon = DocumentIcons.txtIcon;
        } else if (ext.equals("xls") || ext.equals("csv")) {
            icon = DocumentIcons.xlsIcon;
        } else if (ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif")
                || ext.equals("bmp")) {
            icon = DocumentIcons.imgIcon;
        }
        return Fonts.getImage(icon);
    }
}
