/*
 * Orders Visitable objects by ascending getPriority; compare ignores basePoint and geo, which are
 * only stored and exposed. The untyped compare casts both arguments to Visitable and delegates. If
 * the cast or the typed compare throws, it prints the stack trace and returns 0, so the pair
 * counts as equal.
 */
package pt.jalsavo.jitt.geotools;

import java.util.Comparator;

public class PriorityComparator implements Comparator {
	
	Visitable basePoint = null;
	GeoTools geo = null;
	
	public PriorityComparator()
	{
		geo = new GeoTools();
	}
	
	public PriorityComparator(Visitable o)
	{
		basePoint = o;
		geo = new GeoTools();
	}
	/**
	 * @return the basePoint
	 */
	public Visitable getBasePoint() {
		return basePoint;
	}
	/**
	 * @param basePoint the basePoint to set
	 */
	public void setBasePoint(Visitable basePoint) {
		this.basePoint = basePoint;
	}
	/**
	 * @return the geo
	 */
	public GeoTools getGeo() {
		return geo;
	}
	/**
	 * @param geo the geo to set
	 */
	public void setGeo(GeoTools geo) {
		this.geo = geo;
	}


	public int compare(Visitable o1, Visitable o2) throws Exception{
		return o1.getPriority() == o2.getPriority() ? 0 : o1.getPriority() < o2.getPriority() ? -1 : 1 ;
	}

	@Override
	public int compare(Object o1, Object o2) {
		int res = 0;
			try
			{
				res = compare((Visitable)o1,(Visitable)o2);
			}
			catch (Exception e)
			{
				e.printStackTrace();	
			}
		return res;
	}
	

}
