package unnamed;

/**
 * Exposes an item's selected state and its display label.
 */
public interface Selectable {

	boolean isSelected();

	String getLabel();
}
