/*
 * Shows an add-bookmark Form and a bookmark List and keeps bookmarks in one record store. add
 * remembers the shown Displayable, fills the form and shows it. commandAction handles commands
 * from both screens: it saves through save, which rewrites the whole store, or opens a chosen
 * address with Settings.open. Saving, cancelling and opening a bookmark go back to the remembered
 * Displayable.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Add bookmark: shows the page's title (editable) and address; Save keeps the bookmark in the
 * record store "Bookmarks". Bookmarks lists the kept ones; choosing one opens its page in a tab.
 */
public final class BookmarkDialog implements CommandListener {
    private static final String STORE = "Bookmarks";
    private static final Command saveCommand = new Command(Localization.translate("Save"), Command.OK, 1);
    private static final Command cancelCommand = new Command(Localization.translate("Cancel"), Command.BACK, 2);
    private static final Command listCommand = new Command(Localization.translate("Bookmarks"), Command.SCREEN, 3);
    private static final Command openCommand = new Command(Localization.translate("Open"), Command.OK, 1);

    private final Display display = Display.getDisplay(MORANGE.instance);
    /**
     * The screen shown before add; it is restored on save, cancel or open.
     */
    private Displayable previous;
    private Form form;
    private TextField titleField;
    private List list;
    private Bookmark bookmark;
    private Vector kept;

    public final void add(Bookmark bookmark) {
        this.bookmark = bookmark;
        previous = display.getCurrent();
        form = new Form(Localization.translate("Add bookmark"));
        // The title starts as the page's title and can be edited up to 256 characters; the address
        // is shown read-only.
        titleField = new TextField(Localization.translate("Title"), bookmark.title, 256, TextField.ANY);
        form.append(titleField);
        form.append(new StringItem(Localization.translate("Address"), bookmark.url));
        form.addCommand(saveCommand);
        form.addCommand(cancelCommand);
        form.addCommand(listCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public static Vector load() {
        Vector v = new Vector();
        byte[] data = RecordStoreWrapper.read(STORE);
        // No store gives an empty Vector; a read error keeps the bookmarks read before it.
        if (data == null)
            return v;
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        try {
            while (in.available() > 0)
                v.addElement(new Bookmark(in));
        } catch (IOException e) {
            MORANGE.log("Bookmarks: " + e);
        }
        return v;
    }

    /** Keeps b; an older bookmark of the same address is replaced. */
    public static void save(Bookmark b) {
        Vector v = load();
        // Runs backwards so a removal doesn't shift the next candidate past i. The new bookmark
        // then goes to the end.
        for (int i = v.size() - 1; i >= 0; --i) {
            if (StringUtil.textEquals(((Bookmark)v.elementAt(i)).url, b.url))
                v.removeElementAt(i);
        }
        v.addElement(b);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < v.size(); ++i)
                ((Bookmark)v.elementAt(i)).writeTo(out);
        } catch (IOException e) {
            // On a write error the store is left untouched, so the older list stays.
            return;
        }
        RecordStoreWrapper.write(STORE, out.toByteArray());
    }

    private void showList() {
        // kept is reloaded each time the list is shown and the rows follow its order, so the
        // selected index picks the same bookmark in commandAction.
        kept = load();
        list = new List(Localization.translate("Bookmarks"), List.IMPLICIT);
        for (int i = 0; i < kept.size(); ++i) {
            Bookmark b = (Bookmark)kept.elementAt(i);
            list.append(StringUtil.orDefault(b.title, b.url), null);
        }
        list.addCommand(openCommand);
        list.addCommand(cancelCommand);
        list.setSelectCommand(openCommand);
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == list) {
            if (c == openCommand && list.getSelectedIndex() >= 0) {
                Bookmark b = (Bookmark)kept.elementAt(list.getSelectedIndex());
                // The previous screen comes back before the page opens. Any other list command
                // returns to the add form.
                display.setCurrent(previous);
                Settings.getInstance().open(b.url, false);
            } else {
                display.setCurrent(form);
            }
        } else if (c == saveCommand) {
            bookmark.title = StringUtil.orDefault(titleField.getString(), bookmark.url);
            save(bookmark);
            display.setCurrent(previous);
        } else if (c == listCommand) {
            showList();
        } else {
            // Cancel leaves without saving.
            display.setCurrent(previous);
        }
    }
}
