/*
 * Data holder for a point of interest behind the Visitable interface. It keeps coordinates, visit
 * time, tour position, a running score and a map from category id to priority. setName, setInside
 * and getInside go through a DBAsset2 that setAsset must supply first. Lookups call
 * fetchCategories while fetchedCategories is false, but that method does nothing and never sets
 * the flag, so the map holds only what setCategories or setPriority put there. Route, arrival,
 * walking time and id methods keep no state.
 */
package pt.jalsavo.jitt.dbtools;

import java.util.HashMap;

import pt.jalsavo.jitt.geotools.RoutingObject;
import pt.jalsavo.jitt.geotools.Visitable;
import pt.jalsavo.jitt.geotools.VisitablePOI;

public class DBPoi2 implements Visitable {

	private String poi_id = null;
	private long city_id = -1;
	private String name = null;
	private String teaser = null;
	private String description = null;
	private int visit_time = 0;
	private float lat;
	private float lon;
	private int order=0;
	private int elevation = 0;
	private int positionOnTour;
	private long inside_version = 0;
	private int current_category = 1;
	private String obs = null;
	private double cumulativeScore = 0.0;
	private int cumulativeScoreIncrements = 0; 
	private long zoneId = -1;
	boolean played;
	
	private DBAsset2 asset = null; //asset where that poi informations (other than the geopoint, category and priorities) will be contained
	
	/**
	 * Null until setCategories is called. setPriority stores keys and values as boxed Long.
	 */
	private HashMap categories = null; //each category has one and only one priority, this is an HashMap to that purpose
	private boolean fetchedCategories = false;  //whether the categories have already been fetched

	public long getZoneId() {
		return zoneId;
	}

	public void setZoneId(long zoneId) {
		this.zoneId = zoneId;
	}

	public long getCity_id() {
		return city_id;
	}

	public void setCity_id(long city_id) {
		this.city_id = city_id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public float getLat() {
		return lat;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public float getLon() {
		return lon;
	}

	public int getCategory() throws Exception {
		return current_category;
	}
	
	public void setCategory(int category){
		this.current_category = category;
	}
	
	public int getPriority() throws Exception{
		if(!fetchedCategories)
			fetchCategories();
		// The int category widens to long, so this calls the lookup below with a Long key that
		// matches the keys stored by setPriority.
		return (int)getPriority(current_category);
	}
	
	public void setPriority(int priority){
		try {
			// The int arguments widen, so this resolves to the long, long overload. A null map
			// throws there, and the exception is only printed.
			setPriority(current_category, priority);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setLon(float lon) {
		this.lon = lon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		// The name is also copied into the asset, so this throws NullPointerException if setAsset
		// has not been called.
		asset.setName(name);
	}

	public String getObs() {
		return obs;
	}

	public void setObs(String obs) {
		this.obs = obs;
	}

	public String getPoi_id() {
		return poi_id;
	}

	public void setPoi_id(String poi_id) {
		this.poi_id = poi_id;
	}

	public int getVisit_time() {
		return visit_time;
	}

	public void setVisit_time(int visit_time) {
		this.visit_time = visit_time;
	}

	public boolean getHasInsidePois() {
		return false;
	}

	public DBAsset2 getAsset() {
		return asset;
	}

	public void setAsset(DBAsset2 asset) {
		this.asset = asset;
	}

	public void setInside(long inside) {
		this.asset.setInside(inside);
	}

	public long getInside() {
		return asset.getInside();
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public double getCumulativeScore() {
		return cumulativeScore;
	}

	public void setCumulativeScore(double score) {
		cumulativeScore = score;
	}
	
	/**
	 * Keeps a sum and a count so that callers can average. Adding 2.0 and then 4.0 gives a score
	 * of 6.0 with 2 increments.
	 */
	public void incrementCumultativeScore(double score) {
		setCumulativeScore(getCumulativeScore() + score);
		cumulativeScoreIncrements ++;
	}
	
	public int getCumulativeScoreIncrements(){
		return cumulativeScoreIncrements;
	}
	
	public long getInside_version() {
		return inside_version;
	}

	public void setInside_version(long inside_version) {
		this.inside_version = inside_version;
	}

	public int getElevation() {
		return elevation;
	}

	public void setElevation(int elevation) {
		this.elevation = elevation;
	}
	
	public HashMap getCategories() throws Exception {
		if(!fetchedCategories)
			fetchCategories();
		return categories;
	}
	
	public void setCategories (HashMap categories){
		this.categories = categories;
	}

	public void setPriority(long cat_id, long priority) throws Exception
	{
		categories.put(cat_id, priority);
	}
	
	public long getPriority(long category) throws Exception
	{
		if(!fetchedCategories)
			fetchCategories();
		
		long result 	= 0;
		try{
			// Example: with the map {1=5}, category 1 yields 5. Category 2 gets null, its unboxing
			// throws, and the catch leaves 0; a null map also gives 0.
			result = (Long)(categories.get(category));
		}catch(Exception e)
		{
			//No categories or no priority for this category
		}
		return result;
	}
	
	public VisitablePOI toVisitable() throws Exception {
		return new VisitablePOI(this);
	}

	@Override
	public long getId() {
		return 0;
	}

	@Override
	public void setTeaser(String teaser) {
		this.teaser = teaser;
	}

	@Override
	public String getTeaser() {
		return teaser;
	}

	
	private void fetchCategories() throws Exception {
	}

	@Override
	public void setId(long id) {
		
	}

	@Override
	public Boolean getPlayed() {
		return played;
	}

	@Override
	public void setPlayed(Boolean played) {
		// The field is a primitive boolean, so passing null throws NullPointerException on
		// unboxing.
		this.played = played;		
	}

	@Override
	public int getPositionOnTour() {
		return positionOnTour;
	}

	@Override
	public void setPositionOnTour(int position) {
		positionOnTour = position;
		
	}

	@Override
	public Boolean getArrived() {
		return null; // this field is not used in DBPoi2
	}

	@Override
	public void setArrived(Boolean arrived) {
	}

	@Override
	public void setRoute(RoutingObject route) {
	}

	@Override
	public RoutingObject getRoute() {
		return null;
	}

	@Override
	public void setWalkingTime(double walkingTime) {
	}

}
