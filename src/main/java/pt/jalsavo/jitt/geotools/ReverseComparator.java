/*
 * Wraps another comparator and negates each result it returns, turning ascending order into
 * descending.
 */
package pt.jalsavo.jitt.geotools;

import java.util.Comparator;

public class ReverseComparator implements Comparator {
	Comparator comparator = null;
	
	public ReverseComparator(Comparator comparator)
	{
		this.comparator = comparator;
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		
		return comparator.compare(o1, o2) * -1;
	}

}
