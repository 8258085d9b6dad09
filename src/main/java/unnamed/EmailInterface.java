package unnamed;

/**
 * Sends e-mail; registered in the Registry as "EmailInterface" by the email component.
 */
public interface EmailInterface extends Provider {
    /**
     * Hands a message to the phone's mail application, asking for the recipient when to is empty.
     * attachmentName, attachment and the last flag are accepted as callers pass them; the mail
     * application is given neither attachment nor flag.
     */
    void compose(String to, String cc, String subject, String body, String attachmentName, byte[] attachment,
            boolean flag);
}
