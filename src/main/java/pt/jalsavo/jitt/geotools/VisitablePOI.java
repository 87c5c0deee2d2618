/*
 * Holds a point of interest as a serializable Visitable: coordinates, id, planning weights,
 * display data and tour progress, all kept in plain fields behind getters and setters. It can be
 * built empty, from coordinates, or copied from a DBPoi2 record. Distance and time values to
 * another stop are delegated to the geo helper. A GeoPoint for map display is built lazily from
 * the coordinates.
 */
package pt.jalsavo.jitt.geotools;

import java.io.Serializable;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

import pt.jalsavo.jitt.dbtools.DBPoi2;

public class VisitablePOI implements Visitable, Serializable {

	private static final long serialVersionUID = 1L;	
	private RoutingObject route;
	
	public RoutingObject getRoute() {
		return route;
	}

	public void setRoute(RoutingObject route) {
		this.route = route;
	}

	
	/**
	 * These defaults apply to the coordinate constructors. The no-argument constructor resets
	 * visit_time to 0, so a new stop's visit time is 30 or 0 depending on the constructor used.
	 */
	int priority = 0;
	int category = 1;
	int visit_time = 30;
	long inside_version = 0;
	long inside =0;
	int elevation = 0;
	boolean hasInsidePois = false;
	GeoTools geo;
	/**
	 * Primitive, so it starts false and getPlayed boxes it. setPlayed(null) throws a
	 * NullPointerException on unboxing.
	 */
	boolean played;	
	private double cumulativeScore = 0;
	private int positionOnTour;
	private int cumulativeScoreIncrements=0;
	private Boolean arrived =  false;
	private double walkingTime;
	String teaser;
	private long zoneId;
	
	public long getZoneId() {
		return this.zoneId;
	}

	public void setZoneId(long zoneId) {
		this.zoneId = zoneId;
	}

	/**
	 * @return the hasInsidePois
	 */
	public boolean hasInsidePois() {
		return hasInsidePois;
	}

	/**
	 * @param hasInsidePois the hasInsidePois to set
	 */
	public void setHasInsidePois(boolean hasInsidePois) {
		this.hasInsidePois = hasInsidePois;
	}

	String name;
	
	@Override
	public long getId() {
		// The id is stored in poi_id, which setId and setPoi_id both write.
		return poi_id;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
    public void setName(String n){
	    this.name = n;
	}

	@Override
	public int getCategory() {
		return category;
	}
	
	@Override
    public void setCategory(int i){
	    this.category = i;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public void setPriority( int p) {
	    priority=p;
	}

	@Override
	public int getVisit_time() {
		return visit_time;
	}

	@Override
	public void setVisit_time(int v) {
		visit_time = v;
	}

	public boolean getHasInsidePois() {
		return hasInsidePois;
	}

	/**
	 * Coordinates, id, order, priority, visit time and zone all start at zero, and name stays
	 * null.
	 */
	public VisitablePOI() {
		this.lat = 0;
		this.lon = 0;
		this.poi_id = 0;
		this.order = 0;
		this.priority = 0;
		this.visit_time = 0;
		this.hasInsidePois = false;
		this.zoneId=0;
	}
	
	public VisitablePOI(float lat, float lon) {
		this.lat = lat;
		this.lon = lon;
	}
	
	public VisitablePOI(String name, float lat, float lon) {
		this.name = name;
		this.lat = lat;
		this.lon = lon;
	}
	
	/**
	 * Copies id, coordinates, visit time, category, priority, name and zone, and resets order to
	 * 0. Elevation, inside_version and hasInsidePois keep their field defaults, and exceptions
	 * from the record's getters propagate.
	 */
	public VisitablePOI(DBPoi2 poi) throws Exception {
		this.lat = poi.getLat();
		this.lon = poi.getLon();
		this.poi_id = poi.getId();
		this.visit_time = poi.getVisit_time();
		this.order = 0;
		this.category = poi.getCategory();
		this.priority = poi.getPriority();
		this.name = poi.getName();
		this.zoneId=poi.getZoneId();
	}

	public void setLat(float lat) {
		this.lat = lat;
	}


	public void setLon(float lon) {
		this.lon = lon;
	}
	
	@Override
	public int getOrder() {
		return order;
	}
	
	@Override
	public double getCumulativeScore() {	
		return cumulativeScore;
	}

	@Override
	public void setCumulativeScore(double score) {
		this.cumulativeScore=score;
	}

	@Override
	public void incrementCumultativeScore(double score) {		
		// Also counts calls so that a mean can be derived. For example, adding 2.5 and then 1.5
		// gives a score of 4.0 over 2 increments, a mean of 2.0.
		this.setCumulativeScore(this.getCumulativeScore()+score);	
		this.cumulativeScoreIncrements++;
	}
		
	public int getCumulativeScoreIncrements() {
		return cumulativeScoreIncrements;
	}

	@Override
	public void setOrder(int o) {
		order = o;
	}

	public long getPoi_id() {
		return poi_id;
	}

	public void setPoi_id(long poi_id) {
		this.poi_id = poi_id;
	}

	@Override
	public float getLat() {
		return lat;
	}

	@Override
	public float getLon() {
		return lon;
	}
	
	@Override
	public int getElevation() {
		return this.elevation;
	}
	
	@Override
	public void setElevation(int i) {
		 this.elevation = i;
	}
	
	@Override
	public long getInside_version() {
		return this.inside_version;
	}
	
	@Override
	public void setInside_version(long i) {
		this.inside_version = i;
	}

	public double distanceValueOfGoingTo(Visitable poi) throws Exception{
		// Passes this stop as the first point, so results follow the argument order of GeoTools.
		return geo.distanceValueBetweenPoints(this, poi);
	}

	public double timeValueOfGoingTo(Visitable poi) throws Exception{
		return geo.timeValueBetweenPoints(this, poi);
	}

	
	@Override
	public void setTeaser(String n) {
		teaser = n;		
	}

	/* (non-Javadoc)
	 * @see pt.jalsavo.jitt.geotools.Visitable#getTeaser()
	 */
	@Override
	public String getTeaser() {		
		return this.teaser;
	}

	
	private String currentImage;
	
	public void setCurrentImage(String imageID){
		this.currentImage=imageID;
	}
		
	public String getCurrentImage(){
		return currentImage;
	}
	
	private String currentImageCredits;
	
	public void setCurrentImageCredits(String text){
		this.currentImageCredits=text;
	}
		
	public String getCurrentImageCredits(){
		return currentImageCredits;
	}
	
	
	private String openHours;
	
	
	/**
	 * @param s the openHours to set
	 */
	public void setOpenHours(String s) {
		this.openHours=s;
	}

	public String getOpenHours(){
		return this.openHours;
	}
	
	private Contacts contacts;
	
	public void setContacts(Contacts c){
		this.contacts = c;
	}
	
	public Contacts getContacts(){
		return this.contacts;
	}

	@Override
	public void setId(long id) {
		this.poi_id = id;		
	}

	@Override
	public Boolean getPlayed() {
		return played;
	}

	@Override
	public void setPlayed(Boolean played) {
		this.played = played;		
	}

	@Override
	public int getPositionOnTour() {		
		return positionOnTour;
	}

	public void setPositionOnTour(int positionOnTour) {
		this.positionOnTour = positionOnTour;
	}

	@Override
	public Boolean getArrived() {
		return arrived;
	}

	@Override
	public void setArrived(Boolean b) {
		this.arrived=b;		
	}

	private int level;
	private ArrayList<Timetable> timetables;
		
	public void setTimetables(ArrayList<Timetable> timetables) {
		this.timetables = timetables;
	}
	
	public ArrayList<Timetable> getTimetables() {
		return this.timetables;
	}		
	
	
	public void setLevel(int level){
		this.level=level;
	}
	
	public int getLevel(){
		return level;		
	}

	public long getInside() {
		return inside;
	}

	public void setInside(long inside) {
		this.inside = inside;
	}

    /**
     * Declared here but used throughout the class. They start at zero unless a constructor assigns
     * them.
     */
    long poi_id;
    float lat;
    float lon;
    int order;

    @Override
    public void setWalkingTime(double d) {
        walkingTime = d;
        
    }

    public double getWalkingTime(){
        return walkingTime;
    }

    
    private String description;

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    
    private GeoPoint geoPoint;
    
    /**
     * Built once from the current lat and lon and then cached. Later setLat or setLon calls do not
     * change a point already built, while setGeoPoint replaces it outright.
     */
    public GeoPoint getGeoPoint() {
        if(geoPoint==null) {
            geoPoint = new GeoPoint(this.getLat(),this.getLon());
        }
        return geoPoint;
    }


    
    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

}
