/*
 * Pairs a label with an integer key; sorting orders by key only, and the label is what toString
 * shows.
 */
package miveren.hlibs.android.list;

public class SortableList implements Comparable<SortableList> {
	Integer sortKey;
	String label;

	public SortableList(Integer sortKey, String label) {
		this.sortKey = sortKey;
		this.label = label;
	}

	@Override
	public int compareTo(SortableList o) {
		return sortKey.compareTo(o.sortKey);
	}

	@Override
	public String toString() {
		return label;
	}
}
