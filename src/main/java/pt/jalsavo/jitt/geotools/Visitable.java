/*
 * Contract for a stop a tour can be planned through: identity, coordinates, planning weights such
 * as priority, category and visit time, routing and tour position, and a running score.
 */
package pt.jalsavo.jitt.geotools;

public interface Visitable extends Asset {

	public RoutingObject getRoute();

	public void setRoute(RoutingObject route);

	public long getId();

	public void setId(long id);

	public String getName();

	void setName(String n);

	public float getLat();

	public float getLon();

	/**
	 * Declared to throw, so callers of getPriority and getCategory must handle Exception even when
	 * an implementation never throws.
	 */
	public int getPriority() throws Exception;

	public void setPriority( int p);

	public int getElevation();

	public void setElevation(int i);

	public int getCategory() throws Exception;

	public void setCategory(int i);

	public int getVisit_time();

	public void setVisit_time(int v);

	public int getOrder();

	public void setOrder(int o);

	public Boolean getArrived();

	public void setArrived(Boolean b);

	public double getCumulativeScore();

	public void setCumulativeScore(double score);

	public void incrementCumultativeScore(double score);

	public int getPositionOnTour();

	public void setPositionOnTour(int positionOnTour);

	public void setInside_version(long i);

	public long getInside_version();

	public boolean getHasInsidePois();

	public void setWalkingTime(double d);

	public String getTeaser();

	public void setTeaser(String s);

	public long getZoneId();

	public void setZoneId(long id);
}
