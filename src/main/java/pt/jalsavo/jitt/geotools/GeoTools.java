/*
 * Geographic helpers for tour planning. They compute great-circle distances and walking times
 * between visitable points, with extra time for changes in elevation, and score candidate points
 * by priority against distance or time. They also filter point lists in place by reach, category
 * and visited status. Tuning values, the center point and the metro helper are static, so every
 * GeoTools instance shares them and a setter called on one changes all. Planning calls are
 * forwarded to the TourPlanner built in the constructor, which receives city, points, snippets and
 * parameters through the wrapper setters.
 */
package pt.jalsavo.jitt.geotools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import pt.jalsavo.jitt.db.DataManager;
import pt.jalsavo.jitt.utils.MyLog;

public class GeoTools {
	
	private static final String TAG = "GeoTools";
	
	/**
	 * Walking pace, default 25 minutes per kilometre; used both for travel time and for the
	 * reasonable-distance radius derived from a time budget.
	 */
	private static int MinutesPerKM = 25;
	/**
	 * Vertical rates in metres per minute; they are integer divisors in timeBetweenPoints, so a
	 * value of zero there throws ArithmeticException.
	 */
	private static int ClimbMetersPerMinute = 10;
	private static int DescentMetersPerMinute = 25;
	/**
	 * Exponents and factor used by the two value functions below to weigh priority against time or
	 * distance.
	 */
	private static int priorityVsTime = 1;
	private static int priorityVsDistance = 1;
	private static double timePenalty = 1.0;
	private static double minWalkingTimeForMetro = 30.0;
	private static float centerLat = 0f;
	private static float centerLon = 0f;
	/**
	 * Public and mutable, so any caller can change the at-point radius for all users.
	 */
	public static double minDistanceAtPoi = 40.0;  // meters radius to consider being at a poi
	
	
	/**
	 * Shared by all instances; null until initMetroTools and again after killMetroTools, so
	 * getMetrotools can return null.
	 */
	private static MetroTools metrotools = null;
	
	TourPlanner planner;
	
	private DataManager dataManager;

	public GeoTools() {
		MyLog.i(TAG, "New GeoTools");
		planner = new TourPlanner();
	}
	
	public MetroTools getMetrotools() {
		return metrotools;
	}
	
	public int getMinutesPerKM() {
		return MinutesPerKM;
	}

	public void setMinutesPerKM(int minutesPerKM) {
		MinutesPerKM = minutesPerKM;
	}

	public double getMinWalkingTimeForMetro() {
		return minWalkingTimeForMetro;
	}

	public void setMinWalkingTimeForMetro(double minWalking) {
		minWalkingTimeForMetro = minWalking;
	}

	public int getPriorityVsTime() {
		return priorityVsTime;
	}

	public void setPriorityVsTime(int priorityVsTime) {
		GeoTools.priorityVsTime = priorityVsTime;
	}

	public int getPriorityVsDistance() {
		return priorityVsDistance;
	}

	public void setPriorityVsDistance(int priorityVsDistance) {
		GeoTools.priorityVsDistance = priorityVsDistance;
	}

	public double getTimePenalty() {
		return timePenalty;
	}

	public void setTimePenalty(double timePenalty) {
		GeoTools.timePenalty = timePenalty;
	}
	
	public static int getClimbMetersPerMinute() {
		return ClimbMetersPerMinute;
	}

	public static void setClimbMetersPerMinute(int climbMetersPerMinute) {
		ClimbMetersPerMinute = climbMetersPerMinute;
	}

	public static int getDescentMetersPerMinute() {
		return DescentMetersPerMinute;
	}

	public static void setDescentMetersPerMinute(int descentMetersPerMinute) {
		DescentMetersPerMinute = descentMetersPerMinute;
	}
	
	public void setCenterLat(float lat){
		centerLat=lat;
	}
	
	public float getCenterLat(){
		return centerLat;
	}
	
	public void setCenterLon(float lon){
		centerLon=lon;
	}
	
	public float getCenterLon(){
		return centerLon;
	}
	
	/* Great-circle distance between two lat,lon pairs, in kilometres */
	public static double distanceKm(double lat1, double lon1, double lat2,
			double lon2) {
		// Fixed to 'K', so only the kilometre branch is taken and the 'N' branch is never reached.
		char unit = 'K';
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
				+ Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
				* Math.cos(deg2rad(theta));
		// Rounding can push the argument just past 1 for identical or nearly identical points,
		// where Math.acos would return NaN, so it is capped at 1.
		dist = rad2deg(Math.acos(Math.min(dist, 1.0)));
		// Degrees of arc become miles at 60 × 1.1515 per degree and then kilometres, so one degree
		// of arc is about 111.19 km.
		dist = dist * 60 * 1.1515;
		if (unit == 'K') {
			dist = dist * 1.609344;
		} else if (unit == 'N') {
			dist = dist * 0.8684;
		}

		return dist;
	}

	/*:::  Function gets two pairs of lat,lon coordinates,	:::*/
	/*:::  and returns the distance in meters 						:::*/
	public String dist(String lat1, String lon1, String lat2, String lon2) {
		// Parses each string with Double.parseDouble, which throws on non-numeric or null input,
		// and returns metres formatted as a string.
		return String.valueOf(1000
				* distanceKm(Double.parseDouble(lat1),
						Double.parseDouble(lon1), Double.parseDouble(lat2),
						Double.parseDouble(lon2)));
	}
	
	public static double distance(Visitable origin, Visitable destination) {
		double d = distanceKm(origin.getLat(),origin.getLon(),destination.getLat(),destination.getLon());
		return d * 1000;
	}

	/* This function converts decimal degrees to radians */
	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	/* This function converts radians to decimal degrees */
	private static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}
	
	/* return time value in Minutes */
	public double timeBetweenPoints(double lat1, double lon1, double lat2, double lon2) {
		Double distance = distanceKm(lat1, lon1, lat2, lon2);
		// Unlike the static overload below, this one ignores elevation and counts flat walking
		// time only.
		return distance * MinutesPerKM;
	}
	
	/* return time value in Minutes */
	public static double timeBetweenPoints(Visitable poi1, Visitable poi2) {
		
		double time;
		
		// The poi1 check comes first, so two dummies give 0. A dummy origin costs nothing, and a
		// dummy destination costs 10,000,000 minutes, which puts it far above any real leg.
		if(poi1 instanceof DummyVisitable){
			MyLog.i(TAG, "--> poi1 dummy, distance 0");
			time = 0;
		}
		else if(poi2 instanceof DummyVisitable){
			MyLog.i(TAG, "--> poi2 dummy, distance 100000");
			time = 100000*100;
		} else {
			
			Double distance = distance(poi1, poi2);
			
			int climb = poi2.getElevation() - poi1.getElevation();
			
			int climb_time = 0;
			if(climb > 0){
				// Integer division truncates: a 25 m climb at 10 m/min adds 2 minutes, not 2.5,
				// and climbs under one rate step add nothing.
				climb_time = climb/ClimbMetersPerMinute;
			} else if (climb < 0){
				climb_time = (climb*-1)/DescentMetersPerMinute;
			}
			
			// Example: 500 m with a 30 m climb at defaults gives 0.5 × 25 + 3 = 15.5 minutes.
			time = (distance/1000)*MinutesPerKM + climb_time;
		}
		
		return time;
	}

	public double distanceValueBetweenPoints(Visitable basePoint,
			Visitable destination) throws Exception {

		Double d1 = distanceKm(basePoint.getLat(), basePoint.getLon(),
				destination.getLat(), destination.getLon());
		return priorityDistanceCost(d1, destination.getPriority());
	}
	
	public double priorityDistanceCost(double distance1, int priority1) {

		// Higher priority and shorter distance give a larger value: priority 3 at 0.5 km with
		// factor 1 gives 6. A distance of zero gives Infinity, or NaN when priority is also 0.
		return priorityVsDistance * priority1 / distance1;
	}

	public double timeValueBetweenPoints(Visitable basePoint,
			Visitable destination) throws Exception {

		double t1 = timeBetweenPoints(basePoint, destination);
		
		// Visit time at the destination is counted as part of the cost, not just travel.
		t1+=destination.getVisit_time();

		double penalty = this.getTimePenalty();
		// Example: priority 4, travel 10 plus visit 30 makes t1 40, and with both exponents 1 the
		// value is 0.1. A t1 of zero gives Infinity.
		return Math.pow(destination.getPriority(), priorityVsTime)
				/ Math.pow(t1, penalty);
	}
	
	/**
	 * Removes entries from the given list in place and returns that same list.
	 */
	public ArrayList<Visitable> getPoisForTime(ArrayList<Visitable> pois, Visitable origin, int time) {
		// filter out pois not reasonable in distance or time
		double maxDistance = getReasonableDistanceKM(time);
		// Straight-line radius in metres the budget could cover: 60 minutes at 25 min/km gives 2.4
		// km, so 2400 m.
		double r = maxDistance * 1000;
		
		Iterator<Visitable> visitableIterator = pois.iterator();
		
		while (visitableIterator.hasNext()){
			Visitable visitable = visitableIterator.next();
			double d = distance(origin, visitable);
			double t = timeBetweenPoints(origin, visitable) + visitable.getVisit_time();
			
			// A point stays only if it is within the radius and its one-way travel plus visit time
			// fits the budget.
			if (d > r || t > time){
				visitableIterator.remove();
			}
		}
		
		return pois;
	}
	
	public ArrayList<Visitable> getPoisForTimeWithReturnOption(ArrayList<Visitable> pois, Visitable origin, int time, boolean return_to_origin) {
		// filter out pois not reasonable in distance or time
		double maxDistance = getReasonableDistanceKM(time);
		double r = maxDistance * 1000;
		
		Iterator<Visitable> visitableIterator = pois.iterator();
		
		while (visitableIterator.hasNext()){
			Visitable visitable = visitableIterator.next();
			double d = distance(origin, visitable);
			double timeArrival = timeBetweenPoints(origin, visitable);
			double t = timeArrival + visitable.getVisit_time();
			// The way back is estimated as a second copy of the outbound time, origin to point, so
			// elevation is not reversed: 20 minutes out plus 15 visiting needs 55 minutes.
			if(return_to_origin)
				t+= timeArrival;
			
			if (d > r || t > time){
				visitableIterator.remove();
			}
		}
		
		return pois;
	}
	
	/**
	 * Same rule as getPoisForTime but reads only: the list is left unchanged and true is returned
	 * at the first point that would survive, so an empty list gives false.
	 */
	public boolean testPoisForTime(ArrayList<Visitable> pois, Visitable origin, int time) {

		// check filtered out distance or time
		double maxDistance = getReasonableDistanceKM(time); 
		double r = maxDistance * 1000;
		
		boolean ok = false;
		Iterator<Visitable> visitableIterator = pois.iterator();
		
		while (visitableIterator.hasNext()){
			Visitable visitable = visitableIterator.next();
			double d = distance(origin, visitable);
			double t = timeBetweenPoints(origin, visitable) + visitable.getVisit_time();
			
			if (!(d > r || t > time)){
				//pois shall remain the same
				ok = true;
				break;
			}
		}
		
		return ok;
	}
	
	public boolean testPoisForTimeWithReturnOption(ArrayList<Visitable> pois, Visitable origin, int time, boolean return_to_origin) {

		// check filtered out distance or time
		double maxDistance = getReasonableDistanceKM(time); 
		double r = maxDistance * 1000;
		
		boolean ok = false;
		Iterator<Visitable> visitableIterator = pois.iterator();
		
		while (visitableIterator.hasNext()){
			Visitable visitable = visitableIterator.next();
			double d = distance(origin, visitable);
			double timeArrival = timeBetweenPoints(origin, visitable);
			double t = timeArrival + visitable.getVisit_time();
			if(return_to_origin)
				t+= timeArrival;
			
			// Mirrors the keep condition of getPoisForTimeWithReturnOption without removing
			// anything.
			if (!(d > r || t > time)){
				//pois shall remain the same
				ok = true;
				break;
			}
		}
			
		return ok;
	}

	public double getReasonableDistanceKM(int time) {
		// The cast makes this floating division, so 60 minutes at 25 min/km gives 2.4 rather than
		// 2.
		return (double) time / MinutesPerKM;
	}
	
	public ArrayList<Visitable> getPoisForCategory(ArrayList<Visitable> pois, int category) throws Exception {
		// apply the category and filter out pois without priority for it
		Iterator<Visitable> visitableIterator = pois.iterator();
		
		while (visitableIterator.hasNext()){
			Visitable visitable = visitableIterator.next();
			// Category is set on every point, including ones then removed, before priority is
			// read; points with priority 0 are dropped.
			visitable.setCategory(category);
			if (visitable.getPriority() == 0) {
				visitableIterator.remove();
			}	
		}
	
		return pois;
	}
	
	public ArrayList<Visitable> getPoisNotVisited(ArrayList<Visitable> pois) throws Exception {
		// filter out visited pois
		
		Iterator<Visitable> visitableIterator = pois.iterator();
		
		while (visitableIterator.hasNext()){
			Visitable visitable = visitableIterator.next();
			
			// Points already played are removed in place.
			if (visitable.getPlayed()) {
				visitableIterator.remove();
			}	

		}
		
		return pois;
	}


	public void setPlanningTechnique(String technique) throws Exception{
		// Passes this instance so the planner can use these distance, time and filter helpers.
		planner.setPlanningTechnique(technique, this);
	}

	public Tour planTour(Visitable origin, int time, int category) throws Exception {
		// The planner is assigned in the constructor, so this branch calls plan unless the field
		// has since been set to null.
		if (planner != null){
			return planner.plan(origin, time, category);	
		} else {
			throw new Exception("Planning technique not set.");
		}
	}
	
	public Tour planTourByZone(Visitable origin, int tourNumber, int category) throws Exception {
		if (planner != null){
			return planner.planByZone(origin, tourNumber, category);	
		} else {
			throw new Exception("Planning technique not set.");
		}
	}
	
	public void setPlannerCity(City city) throws Exception {
		if (planner != null){
			planner.setCity(city);	
		} else {
			throw new Exception("Planning technique not set.");
		}
	}
	
	public void setPlannerInitialPois(ArrayList<Visitable> pois) throws Exception {
		if (planner != null){
			planner.setPois(pois);	
		} else {
			throw new Exception("Planning technique not set.");
		}
	}
	
	public void setPlannerInitialSnippets(ArrayList<Snippet> snippets) throws Exception {
		if (planner != null){
			planner.setSnippets(snippets);	
		} else {
			throw new Exception("Planning technique not set.");
		}
	}
	
	public void initMetroTools(DataManager dataManager, long city_id) throws Exception {
		// Replaces the shared static helper, so every GeoTools instance sees the new city's metro
		// data.
		metrotools = new MetroTools(dataManager, city_id);
		MyLog.i(TAG, "metrotools set");
	}
	
	public void killMetroTools() throws Exception {
		metrotools = null;
		MyLog.i(TAG, "metrotools unset");
	}

	public void setPlannerParameter(String pname, Object pvalue) throws Exception {
		if (planner != null){
			planner.setParameter(pname, pvalue);
		} else {
			throw new Exception("Planning technique not set.");
		}
	}

	public Object getPlannerParameter(String pname) throws Exception {
		if (planner != null){
			return planner.getParameter(pname);
		} else {
			throw new Exception("Planning technique not set.");
		}
	}
	
	public Set getPlannerParameterNames() throws Exception {
		if (planner != null){
			return planner.getParameterNames();
		} else {
			throw new Exception("Planning technique not set.");
		}
	}
	
	public ArrayList<Visitable> setDefaultTime(ArrayList<Visitable> selectedPois, int defaultTime) {
		Iterator<Visitable> visitableIterator = selectedPois.iterator();
		
		while (visitableIterator.hasNext()){
			Visitable visitable = visitableIterator.next();
			// Only points with a visit time of 0 receive the default; points already given a time
			// keep it, and the list is changed in place.
			if (visitable.getVisit_time() == 0){
				visitable.setVisit_time(defaultTime);
			}
		}
		return selectedPois;
	}
	
	public void setDataManager(DataManager dataManager) {
		// Held per instance, unlike the static metro helper; initMetroTools takes its own
		// DataManager argument rather than reading this field.
		this.dataManager = dataManager;
	}
	
	public DataManager getDataManager() {
		
		return this.dataManager;
		
	}
	
	

}
