package pt.jalsavo.jitt.geotools;

import java.util.Comparator;

/*
 *  When we want to sort relative to a given POI or other,
 *  we must:
 *  	a) create a new DistanceComparator object
 *  	b) set the basePoint to the required one
 *  	c) invoque the Collections.sort function with collection and comparator
 *  Example:
 *		DistanceComparator preferenceComparator = new DistanceComparator();
 *		preferenceComparator.setBasePoint(userSession.getLastStop());
 *		Collections.sort((ArrayList<DBPersistentObject>)possibleNext, preferenceComparator);
 */
public class DistanceComparator implements Comparator
{
	Visitable basePoint = null;
	GeoTools geo = null;
	
	public DistanceComparator()
	{
		geo = new GeoTools();
	}
	
	public DistanceComparator(Visitable basePoint)
	{
		this.basePoint = basePoint;
		geo = new GeoTools();
	}
	
	public Visitable getBasePoint() {
		return basePoint;
	}

	public void setBasePoint(Visitable basePoint) {
		this.basePoint = basePoint;
	}

	public GeoTools getGeo() {
		return geo;
	}

	public void setGeo(GeoTools geo) {
		this.geo = geo;
	}

	/**
	 * Sorts nearer points first. basePoint must be set before sorting, and GeoTools.distance is
	 * called statically, so the geo field plays no part in the result.
	 */
	public int compare(Visitable o1, Visitable o2)
	{		
		return Double.compare(GeoTools.distance(basePoint,  o1), GeoTools.distance(basePoint,  o2));
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		return compare((Visitable)arg0, (Visitable)arg1);
	}
}
