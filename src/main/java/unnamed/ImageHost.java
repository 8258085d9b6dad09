package unnamed;

import java.util.Vector;

/**
 * A page whose images a Tab fetches: it lists the uncached image addresses, applies name/value
 * pairs, and applies what the caches already hold.
 */
public interface ImageHost {
    void cacheImages(Vector out);

    void loadImages(Vector nameValuePairs);

    boolean fetchMissingImages();
}
