// Stands in for the phone's MMS message (JSR-205 MultipartMessage), which MicroEmulator 2.0.4 lacks.
package org.microemu.cldc.mms;

import java.util.ArrayList;
import java.util.List;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

public class MmsMessage implements MultipartMessage {
    private String address, subject;
    private final List<MessagePart> parts = new ArrayList<>();

    MmsMessage(String address) { this.address = address; }
    public String getAddress() { return address; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getSubject() { return subject; }
    /**
     * Never throws SizeExceededException, unlike JSR-205 when the message grows too large.
     */
    public void addMessagePart(MessagePart part) { parts.add(part); }
    public MessagePart[] getMessageParts() { return parts.toArray(new MessagePart[0]); }
}
