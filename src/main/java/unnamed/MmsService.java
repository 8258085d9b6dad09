package unnamed;

import java.util.Vector;

/**
 * Sends an MMS: mimeTypes and data are its parts, paired by index.
 */
public interface MmsService {
    boolean send(String phone, String subject, Vector mimeTypes, Vector data);
}
