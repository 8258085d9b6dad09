// Stands in for the device's MMS sending (JSR-205 "mms://" connections), which MicroEmulator 2.0.4 lacks.
// MicroEmulator's Connector opens "<protocol>://..." through org.microemu.cldc.<protocol>.Connection.
// send() accepts the message and records it: one text file per message in the folder named by the
// system property mms.outbox (default "mms-outbox"), giving recipient, subject, and each part's type
// and size, with each part's bytes beside it; it also logs a line to stdout. An address that is
// neither a phone number (optional +, 3 to 20 digits) nor an e-mail address is refused.
package org.microemu.cldc.mms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static int count;
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        String to = name.substring("mms://".length());
        if (!to.matches("\\+?[0-9]{3,20}") && !to.matches("[^@\\s]+@[^@\\s]+")) {
            throw new IllegalArgumentException("invalid MMS address: " + to);
        }
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        if (!MULTIPART_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("message type " + type);
        }
        return new MmsMessage(address);
    }

    public void send(Message msg) throws IOException {
        MultipartMessage m = (MultipartMessage) msg;
        File dir = new File(System.getProperty("mms.outbox", "mms-outbox"));
        dir.mkdirs();
        int n;
        synchronized (Connection.class) {
            n = ++count;
        }
        String base = System.currentTimeMillis() + "-" + n;
        try (PrintWriter w = new PrintWriter(new File(dir, base + ".txt"), "UTF-8")) {
            w.println("to: " + m.getAddress());
            w.println("subject: " + m.getSubject());
            MessagePart[] parts = m.getMessageParts();
            for (int i = 0; i < parts.length; i++) {
                w.println("part " + i + ": " + parts[i].getMIMEType() + " " + parts[i].getLength() + " bytes, id "
                        + parts[i].getContentID());
                try (FileOutputStream o = new FileOutputStream(new File(dir, base + "-" + i + ".part"))) {
                    o.write(parts[i].getContent());
                }
            }
        }
        System.out.println("[mms] sent to " + m.getAddress() + ", " + m.getMessageParts().length + " parts, recorded as "
                + new File(dir, base + ".txt"));
    }

    public void close() {
    }
}
