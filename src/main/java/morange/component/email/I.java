/*
 * Sends mail through the phone's mail application and remembers each address used. The
 * EmailInterface instance keeps the message from compose, prompts for an address when none is
 * given, and opens a mailto: URL with MORANGE.platformRequest. Only a request that returns
 * normally stores its address. The ContactInterface instance lists the stored addresses in a
 * chooser from attach, and applyChoice hands the pick to the waiting BrowserPage.
 */
package morange.component.email;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

import unnamed.Application;
import unnamed.ApplicationListener;
import unnamed.BrowserPage;
import unnamed.ChangeListener;
import unnamed.Component;
import unnamed.ComponentProvider;
import unnamed.ContactInterface;
import unnamed.EmailContact;
import unnamed.EmailInterface;
import unnamed.EventListener;
import unnamed.Localization;
import unnamed.OptionChooser;
import unnamed.RecordStoreWrapper;
import unnamed.Registry;
import unnamed.Screen;
import unnamed.StringUtil;
import unnamed.TextPrompt;

/**
 * The email component: registered as "EmailInterface" it hands mail to the phone's mail
 * application (mailto:) and keeps each address mailed (EmailContacts in a record store); a second
 * instance, "ContactInterface", offers those addresses as MMS recipients.
 */
public class I implements ComponentProvider, EmailInterface, ContactInterface, ChangeListener, ApplicationListener {
    /**
     * Record store read by contacts() and rewritten in full by keep(); its bytes are EmailContact
     * records back to back.
     */
    static final String STORE = "EmailContacts";

    /** Key prefix of the recipient chooser (Screen.register). */
    static final String PREFIX = "email";

    private final String interfaceName;

    /** The message waiting for its recipient. */
    private String cc, subject, body;

    /** The page waiting for a picked recipient, and the addresses offered. */
    private BrowserPage page;
    private Vector choices;

    public I() {
        this("EmailInterface");
    }

    private I(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /**
     * Registers this instance and a ContactInterface instance. Registering the second under PREFIX
     * lets the "email:CONTACT" chooser reach its applyChoice. No Component is returned.
     */
    public Component createPrimary() {
        Registry.add(this);
        I contacts = new I("ContactInterface");
        Registry.add(contacts);
        Screen.register(PREFIX, contacts);
        return null;
    }

    public Component createSecondary() {
        return null;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void handle(EventListener listener) {
    }

    public void compose(String to, String cc, String subject, String body, String attachmentName,
            byte[] attachment, boolean flag) {
        // The message is held in fields because, with no address, it is sent later from
        // onPropertyChanged when the prompt returns.
        this.cc = cc;
        this.subject = subject;
        this.body = body;
        if (StringUtil.isEmpty(to)) {
            // The prompt starts empty, takes at most 100 characters and uses the e-mail address
            // constraint; its text comes back to onPropertyChanged.
            new TextPrompt(Localization.translate("E-mail address"), "", 100, TextField.EMAILADDR)
                    .show(this);
        } else {
            send(to);
        }
    }

    public void onPropertyChanged(String text, Object tag) {
        if (!StringUtil.isEmpty(text)) {
            send(text.trim());
        }
    }

    private void send(String to) {
        String url = "mailto:" + to + "?subject=" + encode(subject) + "&body=" + encode(body)
                + (StringUtil.isEmpty(cc) ? "" : "&cc=" + encode(cc));
        try {
            // keep runs only after platformRequest returns normally, so an address whose request
            // throws is logged and reported but not stored.
            MORANGE.instance.platformRequest(url);
            keep(to);
        } catch (Exception e) {
            MORANGE.instance.console.log("mailto: " + e);
            Application.instance.notifier.show(Localization.translate("Could not send e-mail to") + " " + to + ".", 0);
        }
    }

    /** URL-encoded with spaces as %20, as mailto: wants them. */
    private static String encode(String s) {
        StringBuffer sb = new StringBuffer(StringUtil.encode(s));
        // Walks backwards so the three characters inserted at i lie past the cursor and are never
        // rescanned; "a+b" becomes "a%20b".
        for (int i = sb.length() - 1; i >= 0; i--) {
            if (sb.charAt(i) == '+') {
                sb.deleteCharAt(i).insert(i, "%20");
            }
        }
        return sb.toString();
    }

    static Vector contacts() {
        Vector v = new Vector();
        byte[] data = RecordStoreWrapper.read(STORE);
        if (data != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            while (in.available() > 0) {
                v.addElement(new EmailContact(in));
            }
        }
        return v;
    }

    /**
     * Synchronized on the class so two calls cannot both read the old list and overwrite each
     * other's addition. An address already kept (textEquals on string slot 0) returns early;
     * otherwise it is appended with an empty second field and the whole list is written back.
     */
    private static synchronized void keep(String address) {
        Vector v = contacts();
        for (int i = 0; i < v.size(); i++) {
            if (StringUtil.textEquals(((EmailContact) v.elementAt(i)).getString((byte) 0), address)) {
                return;
            }
        }
        v.addElement(new EmailContact(address, ""));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < v.size(); i++) {
            ((EmailContact) v.elementAt(i)).writeTo(out);
        }
        RecordStoreWrapper.write(STORE, out.toByteArray());
    }

    public boolean attach(BrowserPage page) {
        Vector v = contacts();
        // With no stored addresses nothing is shown, page stays as it was, and false is returned.
        if (v.isEmpty()) {
            return false;
        }
        String[] labels = new String[v.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((EmailContact) v.elementAt(i)).getDisplayString();
        }
        this.page = page;
        choices = v;
        OptionChooser chooser = new OptionChooser(null, Localization.translate("MMS Recipient"), null, labels, null, 0);
        chooser.setTag(PREFIX + ":CONTACT");
        chooser.show();
        return true;
    }

    /** The recipient chooser's OK: the page's MMS goes to the picked address. */
    public void applyChoice(String key, OptionChooser chooser) {
        // The index is checked against choices because it comes from the chooser. page is cleared
        // afterwards so a later OK without a new attach does nothing.
        if (page != null && chooser.selectedIndex >= 0 && chooser.selectedIndex < choices.size()) {
            page.onPropertyChanged(((EmailContact) choices.elementAt(chooser.selectedIndex)).getString((byte) 0),
                    BrowserPage.mmsCommand);
        }
        page = null;
    }

    public String translateValue(String key) {
        return "";
    }

    public boolean toggleSetting(String key) {
        return false;
    }
}
