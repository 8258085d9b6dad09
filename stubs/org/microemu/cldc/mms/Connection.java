// Stands in for the phone's MMS sending (JSR-205 "mms://" connections), which MicroEmulator 2.0.4 lacks; its
// Connector opens "<protocol>://..." through org.microemu.cldc.<protocol>.Connection. An address that is neither a
// phone number (optional +, 3 to 20 digits) nor an e-mail address is refused. send() records each message in the
// folder -Dmms.outbox (default "mms-outbox"): <n>.txt with recipient, subject and each part's type and size, and
// <n>-<i>.part with each part's bytes; it logs a line to stdout.
package org.microemu.cldc.mms;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static int count;
    private String address;

    public javax.microedition.io.Connection open(String name) {
        if (!name.matches("mms://(\\+?[0-9]{3,20}|[^@\\s]+@[^@\\s]+)")) throw new IllegalArgumentException("invalid address " + name);
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        if (!MULTIPART_MESSAGE.equals(type)) throw new IllegalArgumentException("message type " + type);
        return new MmsMessage(address);
    }

    public void send(Message msg) throws IOException {
        MmsMessage m = (MmsMessage) msg;
        File dir = new File(System.getProperty("mms.outbox", "mms-outbox"));
        dir.mkdirs();
        String base;
        synchronized (Connection.class) {
            base = System.currentTimeMillis() + "-" + ++count;
        }
        MessagePart[] parts = m.getMessageParts();
        try (PrintWriter w = new PrintWriter(new File(dir, base + ".txt"), "UTF-8")) {
            w.println("to: " + m.getAddress());
            w.println("subject: " + m.getSubject());
            for (int i = 0; i < parts.length; i++) {
                w.println("part " + i + ": " + parts[i].getMIMEType() + " " + parts[i].getLength() + " bytes, id " + parts[i].getContentID());
                Files.write(new File(dir, base + "-" + i + ".part").toPath(), parts[i].getContent());
            }
        }
        System.out.println("[mms] sent to " + m.getAddress() + ", " + parts.length + " parts: " + new File(dir, base + ".txt"));
    }

    public void close() {
    }
}
