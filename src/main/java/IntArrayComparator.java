/*
 * Orders int arrays ascending by element 0 through Integer.compareTo; compare casts both
 * arguments, so non-int[] values throw ClassCastException and empty arrays throw on index 0.
 */
import java.util.Comparator;

/**
 * Orders int[] values by their first element.
 */
final class IntArrayComparator implements Comparator
{
	private Obscure obscure;
	private static int compareFirst(int[] a, int[] b)
	{
		Integer aa = Integer.valueOf(a[0]);
		Integer bb = Integer.valueOf(b[0]);
		return aa.compareTo(bb);
	}

	IntArrayComparator(Obscure parent)
	{
	}
	
	@Override
	public final int compare(Object arg0, Object arg1)
	{
		return compareFirst((int[]) arg0, (int[]) arg1);
	}
}
