package unnamed;

import java.util.Vector;

/**
 * A page whose images a Tab fetches: it lists the uncached image addresses, applies name/value
 * pairs, and applies what the caches already hold.
 */
public interface ImageHost {
    void collectUncachedImageUrls(Vector out);

    void loadImages(Vector nameValuePairs);

    boolean applyCachedImages();
}
