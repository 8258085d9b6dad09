package unnamed;

/**
 * An entry attached to a ResponseHandler's list.
 */
public interface Entry {
}
