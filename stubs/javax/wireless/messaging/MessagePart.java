// Stands in for the Wireless Messaging API (JSR-120/205), a device API MicroEmulator 2.0.4 lacks.
package javax.wireless.messaging;

public class MessagePart {
    private final byte[] content;
    private final String mimeType, contentId;

    /**
     * Ignores contentLocation and enc and never throws SizeExceededException, unlike JSR-205.
     */
    public MessagePart(byte[] contents, int offset, int length, String mimeType, String contentId,
            String contentLocation, String enc) throws SizeExceededException {
        content = new byte[length];
        System.arraycopy(contents, offset, content, 0, length);
        this.mimeType = mimeType;
        this.contentId = contentId;
    }

    public byte[] getContent() { return content; }
    public int getLength() { return content.length; }
    public String getMIMEType() { return mimeType; }
    public String getContentID() { return contentId; }
}
