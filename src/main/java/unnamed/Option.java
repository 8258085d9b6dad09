/*
 * Holds an option's value, position, caption and weight; two Options are equal when their value
 * texts match, and the value is also its string form.
 */
package unnamed;

public final class Option {

	public String value;

	public int index;

	public String caption;

	public int weight;

	public Option(String value, int index, String caption, int weight) {
		this.value = value;
		this.index = index;
		this.caption = caption;
		this.weight = weight;
	}

	public final String toString() {
		return value;
	}

	public final boolean equals(Object o) {
		if (o instanceof Option) {
			return StringUtil.textEquals(value, ((Option) o).value);
		}
		else {
			return super.equals(o);
		}
	}
}
