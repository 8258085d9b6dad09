package unnamed;

/**
 * A group of list entries whose state a ResponseHandler sets.
 */
public interface Group {
}
