package unnamed;

/**
 * Sends a text message (SMS); loaded by MessagingSupport where the messaging API exists.
 */
public interface MessagingSender {
    boolean send(String address, String text);
}
