/*
 * Orders Visitable objects by geo.distanceValueBetweenPoints measured from basePoint, smallest
 * value first. basePoint comes from the one-argument constructor or setBasePoint; the no-argument
 * constructor leaves it null. The untyped compare casts and delegates, and returns 0 if anything
 * throws.
 */
package pt.jalsavo.jitt.geotools;

import java.util.Comparator;

public class PriorityDistanceComparator implements Comparator {
	
	Visitable basePoint = null;
	GeoTools geo = null;
	
	public PriorityDistanceComparator()
	{
		geo = new GeoTools();
	}
	
	public PriorityDistanceComparator(Visitable o)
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
		
		Double cost1 = geo.distanceValueBetweenPoints(basePoint, o1);
		Double cost2 = geo.distanceValueBetweenPoints(basePoint, o2);
		// Double.compare places NaN above every number and -0.0 below 0.0, so the ordering stays
		// total.
		return Double.compare(cost1, cost2);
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
