import java.util.Comparator;
import java.util.Vector;

/**
 * Orders the rows of a table model (each a Vector of cell values) by the value in one column,
 * ascending or descending. Empty (null) cells come after every value in ascending order.
 */
class ColumnSorter implements Comparator<Object>
{
	int colIndex;
	boolean ascending;

	ColumnSorter(int colIndex, boolean ascending)
	{
		this.colIndex = colIndex;
		this.ascending = ascending;
	}

	@Override
	@SuppressWarnings("unchecked")
	public int compare(Object a, Object b)
	{
		Object o1 = ((Vector<?>) a).get(colIndex);
		Object o2 = ((Vector<?>) b).get(colIndex);
		int res;
		if (o1 == null || o2 == null)
			res = (o1 == null ? 1 : 0) - (o2 == null ? 1 : 0);
		else
			res = ((Comparable<Object>) o1).compareTo(o2);
		return ascending ? res : -res;
	}
}
