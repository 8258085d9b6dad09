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
import unnamed.ChooserModes;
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
 * The email component. It registers itself as "EmailInterface", handing mail to the phone's mail
 * application (mailto:), and a second instance as "ContactInterface", which offers the addresses
 * mailed so far (kept as EmailContacts in the record store EmailContacts) as MMS recipients.
 */
public class I implements ComponentProvider, EmailInterface, ContactInterface, ChangeListener, ApplicationListener {
    static final String STORE = "EmailContacts";

    /** Key prefix of this component's chooser (Screen.register). */
    static final String PREFIX = "email";

    private final String interfaceName;

    /** The message waiting for its recipient: subject, body. */
    private String subject;
    private String body;

    /** The page waiting for a picked recipient. */
    private BrowserPage page;
    private Vector choices;

    public I() {
        this("EmailInterface");
    }

    private I(String interfaceName) {
        this.interfaceName = interfaceName;
    }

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
        this.subject = subject;
        this.body = body;
        if (StringUtil.isEmpty(to)) {
            new TextPrompt(Localization.translate("E-mail address"), "", 100, TextField.EMAILADDR, STORE)
                    .show(this);
        } else {
            send(to);
        }
    }

    /** The recipient prompt's OK. */
    public void onPropertyChanged(String text, Object tag) {
        if (!StringUtil.isEmpty(text)) {
            send(text.trim());
        }
    }

    private void send(String to) {
        String url = "mailto:" + to + "?subject=" + encode(subject) + "&body=" + encode(body);
        try {
            MORANGE.instance.platformRequest(url);
            keep(to);
        } catch (Exception e) {
            MORANGE.instance.console.log("mailto: " + e);
            Application.instance.notifier.show(Localization.translate("Could not send e-mail to") + " " + to + ".", 0);
        }
    }

    /** URL-encoded, with spaces as %20 as mailto: wants them. */
    private static String encode(String s) {
        String e = StringUtil.encode(s);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < e.length(); i++) {
            char c = e.charAt(i);
            if (c == '+') {
                sb.append("%20");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The kept addresses. */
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
        chooser.mode = ChooserModes.MODE_DEFAULT;
        chooser.show();
        return true;
    }

    /** The recipient chooser's OK: the page's MMS goes to the picked address. */
    public void applyChoice(String key, OptionChooser chooser) {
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
