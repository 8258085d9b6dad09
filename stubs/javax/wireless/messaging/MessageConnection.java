// Stands in for the Wireless Messaging API (JSR-120/205), a device API MicroEmulator 2.0.4 lacks.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    String MULTIPART_MESSAGE = "multipart";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
