package unnamed;

/**
 * Finds a recipient for a page's MMS; registered in the Registry as "ContactInterface".
 */
public interface ContactInterface extends Provider {
    /**
     * Lets the user pick a recipient, who is then sent the page's MMS. False when there is
     * nobody to pick, so the page asks for a number.
     */
    boolean attach(BrowserPage page);
}
