/*
 * Orders Visitable objects by geo.timeValueBetweenPoints measured from basePoint, smallest value
 * first. The no-argument constructor leaves basePoint null until setBasePoint is called. The
 * untyped compare casts and delegates; if anything throws, it prints the stack trace and returns
 * 0, which ties the pair.
 */
package pt.jalsavo.jitt.geotools;

import java.util.Comparator;

public class PriorityTimeComparator implements Comparator {
	
	Visitable basePoint = null;
	GeoTools geo = null;
	
	public PriorityTimeComparator()
	{
		geo = new GeoTools();
	}
	
	public PriorityTimeComparator(Visitable o)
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
		
		double val1 = geo.timeValueBetweenPoints(basePoint, o1);
		double val2 = geo.timeValueBetweenPoints(basePoint, o2);
		return Double.compare(val1, val2);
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
