package unnamed;

/**
 * Marker of the list receivers (ResponseHandler).
 */
public interface BaseListener {
}
