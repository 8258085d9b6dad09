package unnamed;

/**
 * Something the user can activate by FIRE, a context command or a tap.
 */
public interface Pressable {
	void onSelect();
}
