/*
 * Keeps one visitor's tour: an ordered list of points of interest plus media snippets, geo
 * snippets and transport routes. addNewPoi runs the planning chain: nearest-first ordering, 2-opt
 * improvement, time estimate, removal of "*"-named start entries, re-prefixing of played stops,
 * grouping by inside relations, heading selection and route planning. The chain ends by saving to
 * default SharedPreferences, which recoverPersistentTour reads back to rebuild a tour.
 * optimize2opt and firstLevelFirst replace the pois list object instead of editing it, so a list
 * obtained earlier from getPois can go stale. Several methods cast applicationContext to
 * JittApplication, so it must be set to that object before use.
 */
package pt.jalsavo.jitt.geotools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import pt.jalsavo.jitt.JittApplication;
import pt.jalsavo.jitt.JittLocationManager;
import pt.jalsavo.jitt.db.DataManager;
import pt.jalsavo.jitt.dbtools.DBTrack;
import pt.jalsavo.jitt.utils.MyLog;

public class Tour implements Parcelable {
	
	/**
	 * Log tag passed to MyLog by the reordering, recovery and lookup methods.
	 */
	private static final String TAG = "Tour";
	
	City city;
	Visitable origin;						/* Origin of the tour */
	Visitable endPoint;						/* Destination point */
	Visitable headingPoi;					/* The POI that the user is heading to */
	Asset currentAsset;
	Snippet nextSnippet;					/* The next snippet of the tour */
	/**
	 * Only held here for callers; no method of this class reads it.
	 */
	private Asset promptAsset;				/* Asset associated with prompt popup */
	/**
	 * Used by firstLevelFirst and findFirstLevel to fetch a parent POI that is not already in the
	 * tour, so it must be set before those run.
	 */
	private DataManager dataManager;
	
	ArrayList<Snippet> snippets;			/* Media snippets that compose the tour */
	ArrayList<Snippet> geosnippets;			/* Geo snippets of the tour */
	ArrayList<Visitable> pois;				/* The Points Of Interest that compose the tour */	
	ArrayList<RoutingObject> routes;		/* Metro routes of the tour */
	
	GeoTools geotools;						/* Geographic tools and algorithms for tour planning */
	
	int requestedTime = 0;					/* Visit time requested by user */
	int estimatedTime = 0;					/* Visit time estimated by the algorithms */
	/**
	 * Stored and returned as is; nothing in this class computes it.
	 */
	int remaningTime = 0;					/* Visit time remaining */
	
	/**
	 * Stored and returned as is; no tour logic here reads it.
	 */
	boolean away = false;					/* True if user was away from the tour */
	private boolean promptVisible;			/* True if prompt is visible */
	private int promptType;					/* Prompt type */
	
	private boolean restoredTour;			/* True if tour context is restored */
	private boolean refreshMap;				/* flag for updating map tour */
	private boolean refreshList;			/* flag for updating exploration tour list */	
	/**
	 * Cast to JittApplication in addNewPoi, updateEstimatedTime, isUserOnCity and
	 * recoverPersistentTour; setHeadingPoi and setVisitFinished only persist when it is non-null.
	 */
	private Context applicationContext;		/* Application context. To make tour persistent */
	/**
	 * Filled lazily with the default SharedPreferences by whichever persisting method runs first,
	 * then reused by all the others.
	 */
	private SharedPreferences prefs;
	private boolean visitFinished;			/* Flag for visit complete state */
	private boolean returnToOrigin;			/* Flag for returning to the origin at the end of the tour */	
	/**
	 * Created by the no-argument and GeoTools constructors only; getCenterLocationVisitable
	 * overwrites its fields on every call and returns the same object.
	 */
	private VisitablePOI centerLocationVisitable;
	
	private int tourNum;
	private int tourColor;
	private boolean isPlannedTour;
	private String tourName;
	private String transportOption;
	private HashMap<String, HashMap<String, ArrayList<String>>> villagesInfo;
	ArrayList<Visitable> services;
	
	
	int freeTourOrderBy = 1;				/* Selected criteria for sorting the free tour */	
	
	public int getFreeTourOrderBy() {
		return freeTourOrderBy;
	}

	public void setFreeTourOrderBy(int freeTourOrderBy) {
		this.freeTourOrderBy = freeTourOrderBy;
	}

	public GeoTools getGeotools() {
		return geotools;
	}

	public void setGeotools(GeoTools geotools) {
		this.geotools = geotools;
	}

	public Visitable getOrigin() {
		return origin;
	}

	public void setOrigin(Visitable origin) {
		this.origin = origin;
	}
	
	public Visitable getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(Visitable endPoint) {
		this.endPoint = endPoint;
	}	

	public int getEstimatedTime() {
		return estimatedTime;
	}
	
	public void setEstimatedTime(int estimatedTime) {
		this.estimatedTime = estimatedTime;
	}
	

	public int getRemaningTime() {
		return remaningTime;
	}

	public void setRemaningTime(int remaningTime) {
		this.remaningTime = remaningTime;
	}

	public int getRequestedTime() {
		return requestedTime;
	}
	
	public void setRequestedTime(int requestedTime) {
		this.requestedTime = requestedTime;
	}
	
	public void setCity(City c) {
		this.city = c;
	}
	
	public City getCity() {
		return city;
	}	
	
	public void addPoi(Visitable next) {
		this.pois.add(next);	
	}
	
	/**
	 * Adds one POI and replans the whole tour. Played POIs are pulled out before optimisation and
	 * put back at the front in their old order, so only the unplayed part is reordered. The step
	 * order matters: removeStartingPoints must run after optimize2opt, because the optimiser puts
	 * the origin back in, and the heading search must run after the final reorder.
	 */
	public void addNewPoi(Visitable next) {
		this.pois.add(next);
		// Putting the origin first lets the played-POI scan below treat it like any other entry;
		// it is cast to VisitablePOI, so the origin must be one.
		this.pois.add(0, this.origin); 
		
		ArrayList<VisitablePOI> playedPois = new ArrayList<VisitablePOI>();		
		Iterator<Visitable> it = pois.iterator();
		while (it.hasNext()) {
			VisitablePOI v = (VisitablePOI) it.next();
			if (v.getPlayed()) {
				playedPois.add(v);
				it.remove();
			}
		}
		
		sortByDistance();
		optimize2opt();
		updateEstimatedTime(pois);
		
		removeStartingPoints();
		
		int totalPlayed = playedPois.size();
		// Walking backwards and inserting each at index 0 keeps the played POIs in their original
		// order, e.g. played [A, B] are added as B then A, giving [A, B, ...].
		for (int i = totalPlayed-1; i >= 0; i--) {
			Visitable p = playedPois.get(i);
			p.setPlayed(true);
			this.pois.add(0, p);
		}
		
		exteriorsFirst();
		this.firstLevelFirst();
		
		// The heading POI becomes the first unplayed entry; if every entry is played the previous
		// heading is kept.
		for (Visitable p : this.pois) {
			if (!p.getPlayed()) {
				this.setHeadingPoi(p);
				break;
			}
		}
		
		
		JittLocationManager jlm = ((JittApplication) applicationContext).getJlm();
		// Routes are planned from the user's location, not the tour origin, so the first leg
		// starts where the user stands.
		planTransportationRoutes(jlm.getUserLocationVisitable());
		
		// flag to update tour view 
		this.refreshList = true;
		this.refreshMap = true;
		// make tour persistent
		makeTourPersistent(applicationContext);
	}

	/**
	 * Sums travel and visit time for the unplayed POIs in list order and stores it as
	 * estimatedTime. Played POIs are skipped and do not move the running start point.
	 */
	public void updateEstimatedTime(ArrayList<Visitable> selectedPois) {
		long total_time = 0;
		
		boolean use_metro = false;
		// The planner parameters are strings; any value other than "true", or a missing one,
		// leaves the flag false, and a lookup failure is printed and ignored.
		try {
			if (this.getGeotools().getPlannerParameter("use_metro") != null)
				use_metro = this.getGeotools().getPlannerParameter("use_metro").equals("true");
        } catch (Exception e) { e.printStackTrace(); }
        
		boolean return_to_origin = false;
        try {
        	if (this.getGeotools().getPlannerParameter("return_to_origin") != null)
        		return_to_origin = this.getGeotools().getPlannerParameter("return_to_origin").equals("true");
        } catch (Exception e) { e.printStackTrace(); }  		
        
        JittLocationManager jlm = ((JittApplication) applicationContext).getJlm();
		Visitable last;
		
		// When the user is within MAX_DIST of the heading POI the estimate starts from the user's
		// position, otherwise from the tour origin.
		if ( this.isUserOnCity() == true )
			last = jlm.getUserLocationVisitable();
		else
			last = this.getOrigin();
		
	    for (Visitable current : selectedPois) {
	    	if (!current.getPlayed()) {
		    	double walking_time = GeoTools.timeBetweenPoints(last, current);

		    	MetroTools metrotools = this.getGeotools().getMetrotools();
				// The metro preview is only tried when metro tools exist, the planner allows it
				// and the walk is at least the minimum walking time; it is taken only when faster
				// than walking.
				if (metrotools != null && use_metro && walking_time >= this.getGeotools().getMinWalkingTimeForMetro()) {
					// Get the route with metro 
		
					RoutingObject rOb = metrotools.metroRoutingPreview(last, current);
					// Choose the fastest
					if (rOb != null) {
						// to avoid showing metro routes that are further away
						if (rOb.getTimeTaken() < walking_time) {
							walking_time = rOb.getTimeTaken();
						}
					}
				}
				
				// Example: a walk of 900 with a faster metro preview of 400, plus a visit time of
				// 1200, adds 1600; the fractional part of the travel time is dropped by the long
				// cast.
				total_time += (long) walking_time + current.getVisit_time();  // current visits
				
	    		last = current;
	    	}
	    } 
		
		// With return_to_origin, the way back to the origin is added once, from the last POI.
		if (return_to_origin) {
			total_time += GeoTools.timeBetweenPoints(last, this.getOrigin());
		}
						
		this.setEstimatedTime((int) total_time);
	}
	
	public ArrayList<Visitable> getPois() {
		return this.pois;	
	}

	public int getPoiCount() {
		return this.pois.size();
	}
	
	public void addSnippet(Snippet s){
		snippets.add(s);	
	}
	
	public void addGeoSnippet(Snippet s){
		geosnippets.add(s);	
	}
	
	public int getSnippetCount() {
		return this.snippets.size();
	}

	public ArrayList<Snippet> getSnippets(){
		return snippets;
	}

	public ArrayList<Snippet> getGeoSnippets(){
		return geosnippets;
	}
	
	/**
	 * Scans the whole list without stopping, so with duplicate ids the last matching geo snippet
	 * is returned; null when none matches.
	 */
	public Snippet getGeoSnippetById(long id){

		Snippet geosnippet = null;

		for (Snippet s : this.geosnippets)
			if (s.getId() == id)
				geosnippet = s;

		return geosnippet;
	}
	
	/**
	 * Returns the first snippet with a matching id, unlike getGeoSnippetById, which returns the
	 * last.
	 */
	public Snippet getSnippetById(long id) {
		Snippet snippet = null;
		Iterator<Snippet> it = snippets.iterator();
		
		while (it.hasNext()) {
			snippet = it.next();
			if(snippet.getId() == id)
				return snippet;
		}
		return null;
		
	}
	
	public Visitable getPoiById(long id) {
		Visitable poi = null;
		Iterator<Visitable> it = pois.iterator();
		
		while (it.hasNext()) {
			poi = it.next();
			if(poi.getId() == id)
				return poi;
		}
		return null;
		
	}
		
	public int getRoutesCount() {
		return this.routes.size();
	}
	
	public ArrayList<RoutingObject> getRoutes(){
		return routes;
	}
	
	/**
	 * Threshold for isUserOnCity, compared directly with the value GeoTools.distance returns.
	 */
	private static int MAX_DIST = 10000;
	
	/**
	 * False when the user location or the heading POI is unknown; otherwise true only when the
	 * user is strictly closer than MAX_DIST to the heading POI.
	 */
	public boolean isUserOnCity() {
		
		JittApplication jittApp = (JittApplication) applicationContext;
		JittLocationManager jlm = jittApp.getJlm();
		Visitable userLoc = jlm.getUserLocationVisitable();
		
		if ( userLoc == null || this.getHeadingPoi() == null )
			return false;
		
		double distance = GeoTools.distance(userLoc, this.getHeadingPoi());
		if (distance < MAX_DIST) 
			return true;
		else
			return false;
		
	}
	
	public boolean getAway() {
		return away;
	}

	public void setAway(boolean away) {
		this.away = away;
	}
	
	public Asset getCurrentAsset() {
		return currentAsset;
	}

	public void setCurrentAsset(Asset currentAsset) {
		this.currentAsset = currentAsset;
	}

	public Visitable getHeadingPoi() {
		return headingPoi;
	}

	/**
	 * Saves the heading id under "headingPoi" when a context is set, and removes the key when
	 * given null; with no context the change stays in memory only.
	 */
	public void setHeadingPoi(Visitable headingPoi) {
		this.headingPoi = headingPoi;
		
		if (applicationContext != null) {
			
			if (prefs == null) {
				prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			}
			
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// store heading POI
			if (headingPoi != null) {
				prefsEditor.putString("headingPoi", String.valueOf(headingPoi.getId()));	
			}
			else {
				prefsEditor.remove("headingPoi");	
			}
			
			prefsEditor.commit();
		}
			
	}

	public Snippet getNextSnippet() {
		return nextSnippet;
	}

	public void setNextSnippet(Snippet nextSnippet) {
		this.nextSnippet = nextSnippet;
	}

	/**
	 * Appends the origin, then for each position i orders the entries after i using a
	 * DistanceComparator based on the entry at i. This places the closest remaining entry next, as
	 * judged by the comparator. With an end point set, the last element is left out of every sort
	 * so it stays last. remove(Object) then drops the first copy of the origin, so if the origin
	 * was already present the appended copy can remain.
	 */
	public void sortByDistance() {		
		DistanceComparator dc = new DistanceComparator();
		this.addPoi(this.origin);			
		if(endPoint == null) {
			for (int i = 0; i < pois.size(); i++) {
				dc.setBasePoint(pois.get(i));
				if(endPoint == null) {
					Collections.sort(pois.subList(i + 1, pois.size()), dc);
				}
				else {
					Collections.sort(pois.subList(i + 1, pois.size() - 1), dc);
				}					
			}	
		}
		else {
			for (int i = 0; i < pois.size() - 1; i++) {
				dc.setBasePoint(pois.get(i));
				if(endPoint == null) {
					Collections.sort(pois.subList(i + 1, pois.size()), dc);
				}
				else {
					Collections.sort(pois.subList(i + 1, pois.size() - 1), dc);
				}
			}	
		}
		this.pois.remove(this.origin);
	}

	/**
	 * Sum of the distances between consecutive entries; 0 for an empty or single-entry list. The
	 * origin is not included.
	 */
	public double getLength() {
		double d = 0;
		
		for (int i = 1; i < pois.size(); i++) {
			d = d + GeoTools.distance(pois.get(i-1), pois.get(i));
		}		
		return d;	
	}
	
	/**
	 * Adds the leg from the origin to the first POI and every visit time; the list must not be
	 * empty, since get(0) throws on an empty list.
	 */
	public long getTime() {
		long t = pois.get(0).getVisit_time() + (long) (GeoTools.timeBetweenPoints(this.origin, pois.get(0)));
		for (int i = 1; i < pois.size(); i++) {
			double d = GeoTools.timeBetweenPoints(pois.get(i - 1), pois.get(i));
			t = (long) (t + d + pois.get(i).getVisit_time());
		}		
		return t;
	}

	public long getScore() throws Exception{
		long v = 0;

		for (int i = 0; i < pois.size(); i++) {
			v = v + pois.get(i).getPriority();
		}		
		return v;
	}
	
	/**
	 * Double division: a length of 0 gives Infinity, or NaN when the score is also 0.
	 */
	public double getFitness() throws Exception {
		return getScore()/getLength();
	}
	
	public Visitable getLast() {
		return pois.get(pois.size() - 1);	
	}

	/**
	 * Raises both refresh flags, removes the POI, and resets the heading to the first unplayed
	 * entry, or null when none is left. Every entry is cast to VisitablePOI. The tour is saved
	 * before the estimate is recomputed, so the stored estimatedTime is the value from before this
	 * removal.
	 */
	public boolean removePoi(Visitable next) {
		
		this.refreshList = true;
		this.refreshMap = true;
		
		boolean removed = this.pois.remove(next);	
		
		// update and assign new heading poi
		this.headingPoi = null;
		for (Visitable p : this.pois) {
			if (!((VisitablePOI) p).getPlayed()) {
				this.headingPoi = p;
				break;
			}
		}
		
		// make changes to the tour persistent
		this.makeTourPersistent(applicationContext);
		updateEstimatedTime(pois);
		
		return removed;
	}
	
	public Visitable removeStartingPoi() {
		return pois.remove(0);
	}
	
	
	
	/**
	 * Drops every entry whose name starts with "*", such as the "* Start" point from
	 * getCenterLocationVisitable; i is stepped back so the element that shifted into slot i is
	 * checked too.
	 */
	public void removeStartingPoints() {
		for (int i = 0; i < pois.size(); i++) {
			Visitable poi = pois.get(i);
			if ( poi.getName().startsWith("*")) {
				pois.remove(poi);
				i--;
			}
		}
	}
	
	
	public void next() {
		//TODO nextRoutine
	}
	
	/**
	 * When the previous entry's inside_version equals the current entry's id, the current entry is
	 * moved one slot earlier, ahead of that entry.
	 */
	public void exteriorsFirst2() {
		Visitable lastVisitable = null;
		
		for (int i = 0; i < pois.size(); i++) {
			
			Visitable visitable = pois.get(i);
			if (lastVisitable != null) {
				if (lastVisitable.getInside_version() == visitable.getId()){
					pois.remove(visitable);
					pois.add(i - 1, visitable);
				}				
				lastVisitable = visitable;
			}
			else {
				lastVisitable = visitable;
			}
		}
	}
	
	/**
	 * For each slot i, scans the entries from i onward. An entry whose id matches the current
	 * entry's inside_version is moved to slot i, in front of it. An entry whose inside_version
	 * matches the current entry's id is moved to slot i+1, right behind it. Example: [X, Y] with
	 * X.inside_version equal to Y.id becomes [Y, X]. Zero inside_version values never match.
	 */
	public void exteriorsFirst() {
		
		for (int i = 0; i < pois.size(); i++) {

			Visitable current = pois.get(i);
			for (int n = i; n < pois.size(); n++) {
				Visitable next = pois.get(n);
				
				if (current.getInside_version() > 0 && current.getInside_version() == next.getId()) {
					pois.remove(next);
					pois.add(i, next);
					MyLog.i(TAG, "Moved 1st level: " + next.getName() + " before 2nd level: " + current.getName());
				}
				else if (current.getId() == next.getInside_version() && next.getInside_version() > 0) {
					pois.remove(next);
					pois.add(i + 1, next);
					MyLog.i(TAG, "Moved 2nd level " + next.getName() + " after 1st level: " + current.getName());
				}

			}
		}
	}
	
	/**
	 * Looks in the tour for the POI whose id equals the given POI's inside value, keeping the last
	 * match. When there is none it asks the DataManager. The result has its played flag cleared,
	 * so dataManager must be set and the lookup must return a POI.
	 */
	private VisitablePOI findFirstLevel(VisitablePOI secondLevel) {
		VisitablePOI firstLevel = null;
		
		for (int j = 0; j < pois.size(); j++) {
			VisitablePOI tmp = (VisitablePOI) pois.get(j);
			if (tmp.getId() == secondLevel.getInside()) {
				firstLevel = tmp;
			}
		}
		
		if (firstLevel == null) {
			firstLevel = (VisitablePOI) dataManager.getPoi(secondLevel.getInside());
		}

		// reset played state
		firstLevel.setPlayed(false);
		
		return firstLevel;
	}
	
	
	/**
	 * True if any tour entry has an inside value equal to this POI's id; every entry is cast to
	 * VisitablePOI.
	 */
	public boolean hasInsides(Visitable poi) {
		boolean found = false;
		
		for (Visitable p : pois) {
			if (poi.getId() == ((VisitablePOI) p).getInside()) {
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	
	/**
	 * Rebuilds the list as each level-1 POI followed by the POIs inside it. A POI inside one that
	 * is not in the tour brings that parent in from the DataManager first.
	 */
	public void firstLevelFirst() {
			
		// Look up the first level of every inside POI
		for (int i = 0; i < pois.size(); i++) {
			VisitablePOI visitable = (VisitablePOI) pois.get(i);
			// Entries above level 1 look for their parent among the current entries. A parent
			// fetched from the DataManager is inserted at i, so the loop next meets the child at
			// i+1, which now finds the parent. The inserted parent itself is not examined for a
			// parent.
			if (visitable.getLevel() > 1) {
				
				VisitablePOI firstLevel = null;
				
				for (int j = 0; j < pois.size(); j++) {
					VisitablePOI tmp = (VisitablePOI) pois.get(j);
					if (tmp.getId() == visitable.getInside()) {
						firstLevel = tmp;
					}
				}
				
				if (firstLevel == null) {
					VisitablePOI poi = (VisitablePOI) dataManager.getPoi(visitable.getInside());
					// the parent joins the tour just before it, so both are kept below
					pois.add(i, poi);
				}
			}
		}
		
		
		// Pick up all 1st levels and their 2nd levels
		
		ArrayList<Visitable> tmpPois = new ArrayList<Visitable>();
		
		// Only level-1 entries and entries whose inside id equals a level-1 entry's id survive;
		// the children of each parent keep their relative order from the list.
		for (int i = 0; i < pois.size(); i++) {			
			VisitablePOI visitable = (VisitablePOI) pois.get(i);

			if (visitable.getLevel() == 1) {
				
				tmpPois.add(visitable);
				
				if (hasInsides(visitable) ) {
				
					for (int j = 0; j < pois.size(); j++) {
						VisitablePOI current = (VisitablePOI) pois.get(j);
						
						if (current.getInside() == visitable.getId())
							tmpPois.add(current);
					}
				}
			}
		}
		
		// clear() empties the old list object before the field is pointed at the new one, so a
		// list obtained earlier from getPois is left empty.
		pois.clear();
		pois = tmpPois;
	}
	
	/**
	 * Returns the entry with the greatest distance from the origin; null when the list is empty or
	 * every entry is at distance 0.
	 */
	private Visitable farthestPoi() {
		Visitable farthestPoi = null;
		double farthestDistance = 0;
		
		Iterator<Visitable> it = this.pois.iterator();
		while (it.hasNext()) {
			Visitable visitable = it.next();
			double distance = GeoTools.distance(this.origin, visitable);
			
			if (distance > farthestDistance) {
				farthestDistance = distance;
				farthestPoi = visitable;
			}
		}
		
		return farthestPoi;
	}
	
	
	/**
	 * 2-opt over a permutation of indices. An empty list stays empty; the origin must be set.
	 */
	public void optimize2opt() {
		MyLog.i(TAG, "--> POIs: " + pois.size());
				
		DummyVisitable dummy = null;
		// The origin is put first. It is also appended at the end when the tour returns to it,
		// which makes the optimiser treat the tour as a closed loop. Without that, a
		// DummyVisitable is put right after the origin and the last entry stays at the end.
		pois.add(0, this.origin);
		if (this.returnToOrigin ) {
			pois.add(this.origin);
		}
		else {	
			MyLog.i(TAG, "--> No return, add dummy poi");
			dummy = new DummyVisitable();
			dummy.name = "Dummy Point";
			pois.add(1, dummy);
		}
		// The optimiser permutes indices in p and leaves pois untouched until the end, so
		// pois.get(p[k]) is the stop at position k.
		int[] p = new int[this.getPois().size()];
		for (int j = 0; j < p.length; j++) {
			p[j] = j;
		}
		boolean finished = false;
		int best_i = 0;
		int best_j = 0;
		double best_save = 0;
		while (!finished) {
			
			finished = true;
			// i stops three short of the end and j one short, so p[0] and the last index are never
			// moved: the reversal spans best_i+1..best_j with best_j at most length-2.
			for (int i = 0; i < p.length - 3; i++) {
				
				int a = p[i];
				int b = p[i + 1];
				
				for (int j = i + 2; j < p.length - 1; j++) {
					int c = p[j];
					int d = p[j + 1];
					
					// Example with [O, A, B, C, O] and p = [0,1,2,3,4]: i=0, j=2 compares O-A plus
					// B-C against O-B plus A-C, and a saving reverses p[1..2] to give O, B, A, C,
					// O.
					double abcd = GeoTools.timeBetweenPoints(pois.get(a), pois.get(b)) + GeoTools.timeBetweenPoints(pois.get(c), pois.get(d));
					double acbd = GeoTools.timeBetweenPoints(pois.get(a), pois.get(c)) + GeoTools.timeBetweenPoints(pois.get(b), pois.get(d));
					
					// if timeAB > time2opt
					if (abcd > acbd) {
						if (abcd - acbd > best_save) {
							best_save = abcd - acbd;
							best_i = i;
							best_j = j;
						}
					}
				}
			}
			
			// Only the single best exchange of each pass is applied, and the passes repeat until
			// one finds no strictly positive saving, so equal-time swaps never loop.
			if (best_save > 0) {
				// reverse the stops between the two edges, so a-b and c-d become a-c and b-d
				for (int l = best_i + 1, r = best_j; l < r; l++, r--) {
					int x = p[r];
					p[r] = p[l];
					p[l] = x;
				}
				
				finished = false;
				best_save = 0;
				best_j = 0;
				best_i = 0;
			}
		}
		
		ArrayList<Visitable> new_pois = new ArrayList<Visitable>();
		for (int i = 0; i < p.length; i++) {
			new_pois.add(pois.get(p[i]));
		}
		// The origin can appear more than once (addNewPoi also puts it at the front), so every
		// copy is removed; the dummy is then dropped, leaving only real POIs.
		pois = new_pois;
		while (pois.remove(this.origin));
		if (dummy != null && pois.contains(dummy))
			pois.remove(dummy);
	}
	
	/**
	 * Plans from the stored origin; recoverPersistentTour uses this, and addNewPoi passes the user
	 * location instead.
	 */
	public void planTransportationRoutes() {
		this.planTransportationRoutes(this.getOrigin());
	}
	
	/**
	 * Clears each POI's route, records the plain walking time on it, and sets a metro route only
	 * when that route is faster. Unlike updateEstimatedTime, it does not read the use_metro
	 * planner parameter. The routes list is appended to and never cleared, and a null or slower
	 * metro result is added too. When both the argument and the origin are null, the first POI is
	 * used as its own start.
	 */
	public void planTransportationRoutes(Visitable origin) {
		// Get current route mode and decide whether to look for a metro route
		MetroTools metrotools = this.geotools.getMetrotools();
		boolean use_metro = true;
		Visitable last = origin;
		if (last == null)  last = this.getOrigin();
		
		for (Visitable v : pois) {
			if (last == null) {
				last = v;
			}
			v.setRoute(null);
			double walking_time = GeoTools.timeBetweenPoints(last, v);
			
			MyLog.i(TAG, "WALK :" + walking_time);
			
			v.setWalkingTime(walking_time);
			
			if (use_metro && walking_time >= this.geotools.getMinWalkingTimeForMetro()) {
				// Get the route with metro 
				if (metrotools != null) {
					RoutingObject rOb = metrotools.metroRouting(last, v);
					
					// Choose the fastest
					if (rOb != null) {
						// to avoid showing metro routes that are further away
						if (rOb.getTimeTaken() < walking_time) {
							walking_time = rOb.getTimeTaken();
							v.setRoute(rOb);
						}
					}
					this.routes.add(rOb);			
				}
			}
			last = v;
		}
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only requestedTime travels through a parcel, so every list field of the rebuilt object is
	 * null and methods that touch pois, snippets or routes throw NullPointerException.
	 */
	private Tour(Parcel in) {
		requestedTime = in.readInt();
	}

	/**
	 * Writes just requestedTime, matching the single read in the parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {			
		dest.writeInt(requestedTime);

	}

	public static final Parcelable.Creator<Tour> CREATOR = new Parcelable.Creator<Tour>() {
		public Tour createFromParcel(Parcel in) {
			return new Tour(in);
		}

		public Tour[] newArray(int size) {
			return new Tour[size];
		}
	};

	public Tour() {
		pois = new ArrayList<>();
		snippets = new ArrayList<>();
		geosnippets = new ArrayList<>();
		routes = new ArrayList<>();
		centerLocationVisitable = new VisitablePOI();
		geotools = new GeoTools();
	}
	
	/**
	 * Same setup as the no-argument constructor but shares the supplied GeoTools instead of
	 * creating one.
	 */
	public Tour(GeoTools geo) {
		this.pois = new ArrayList<Visitable>();	
		this.snippets = new ArrayList<Snippet>();
		this.geosnippets = new ArrayList<Snippet>();
		this.routes = new ArrayList<RoutingObject>();
		this.centerLocationVisitable = new VisitablePOI();
		geotools = geo;
	}
	
	/**
	 * Sets only the origin; the lists, geotools and center visitable stay null.
	 */
	public Tour(Visitable p) {
		this.origin = p;
	}
	
	public boolean isPlannedTour(){
		return this.isPlannedTour;
	}
	
	public void setPlannedTour(boolean isPlannedTour){
		this.isPlannedTour = isPlannedTour;
	}
	
	/**
	 * Writes ids as comma-terminated lists, e.g. POIs 5 and 9 become "5,9,". "snippetsPois" holds
	 * one entry per snippet, in the same order as "snippets". The origin must not be null.
	 */
	public void makeTourPersistent(Context applicationContext) {
		
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		}
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		// store locations
		String pois = "";
		
		// get current tour's pois
		for (Visitable p : this.getPois()) {
			pois += String.valueOf(p.getId()) + ",";
		}
		
		// store snippets and the POIs they are listened at
		String snippets = "";
		String associatedPois = "";

		// get current tour's snippets
		for (Snippet s : this.getSnippets()) {
			snippets += String.valueOf(s.getId()) + ",";
			associatedPois += String.valueOf(s.getListenAtPoi()) + ",";
		}
		
		prefsEditor.putString("pois", pois);
		prefsEditor.putString("snippetsPois", associatedPois);
		prefsEditor.putString("snippets", snippets);
		prefsEditor.putInt("requestedTime", requestedTime);
		prefsEditor.putInt("estimatedTime", estimatedTime);
		// store origin and endpoint (both use the origin)
		prefsEditor.putString("origin", String.valueOf(this.origin.getId()));
		prefsEditor.putString("endPoint", String.valueOf(this.origin.getId()));
		// currentAsset and headingPoi are written only when set; a null value leaves any earlier
		// stored id in place rather than removing it.
		if (currentAsset != null) {
			prefsEditor.putString("currentAsset", String.valueOf(currentAsset.getId()));	
		}
		// store heading POI
		if (headingPoi != null) {
			prefsEditor.putString("headingPoi", String.valueOf(headingPoi.getId()));	
		}
		

		prefsEditor.commit();
		
	}
	
	/**
	 * Rebuilds the tour from the keys written by makeTourPersistent, matching stored ids against
	 * the DataManager's full POI and snippet lists. POIs and snippets are appended to the current
	 * lists, so calling this on a non-empty tour adds to it. applicationContext must be the
	 * JittApplication, since it is cast to that class.
	 */
	public Tour recoverPersistentTour(Context applicationContext) {
		
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);	
		}
		
		DataManager dm = ((JittApplication)applicationContext).getDataManager();
		ArrayList<Visitable> allPois = dm.getPois();
		ArrayList<Snippet> allSnippets = dm.getSnippets();
		
		// Init Metro service If necessary
		City city = dm.getCity();
		this.setCity(city);
		// The transport preference defaults to true, so metro tools are set up unless the user
		// turned the option off; a setup failure is printed and the tour is restored anyway.
		boolean use_metro = prefs.getBoolean("checkboxPrefTransport", true);
		if (use_metro) { 
			try {
				geotools.initMetroTools(dm, city.getId());
				geotools.setPlannerParameter("use_metro", "true");
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		else { 
			try {
				geotools.killMetroTools();
				geotools.setPlannerParameter("use_metro", "false");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		
		// User location to set as origin
		this.origin = ((JittApplication) applicationContext).getJlm().getUserLocationVisitable();
		// IF NOT AVAILABLE THEN SET CITY CENTER AS ORIGIN
		if (this.origin == null) this.origin = this.getCenterLocationVisitable();
		
		
		String ps = prefs.getString("pois", "");
		// String.split drops trailing empty strings, so "5,9," gives ["5","9"], while an empty
		// stored value gives one empty element that matches no id.
		String[] poisString = ps.split(",");
		for (int i = 0; i < poisString.length; i++) {
			String s = poisString[i];
			Iterator<Visitable> it = allPois.iterator();
			while (it.hasNext()) {
				Visitable p = it.next();
				String visitableID = String.valueOf(p.getId());
				if (s.equalsIgnoreCase(visitableID)) {
					pois.add(p);
					MyLog.i(TAG, "Added poi to recovered tour");
				}
			}
		}
		
		String ss = prefs.getString("snippets", "");
		String[] snippetsString = ss.split(",");
		
		String sspp = prefs.getString("snippetsPois", "");
		String[] snippetsPoisString = sspp.split(",");
		
		// Snippet ids and their POI ids are paired by index, so the two stored lists must have the
		// same length and order; a missing or empty POI entry makes the lookup or Long.valueOf
		// throw.
		for (int i = 0; i < snippetsString.length; i++) {
			String sid = snippetsString[i];
			Iterator<Snippet> it = allSnippets.iterator();
			while (it.hasNext()) {
				Snippet s = it.next();
				String snippetID = String.valueOf(s.getId());
				if (sid.equalsIgnoreCase(snippetID)) {
					s.setListenAtPoi(Long.valueOf(snippetsPoisString[i]));
					snippets.add(s);
					MyLog.i(TAG, "Added snippet to recovered tour. Listen at " + s.getListenAtPoi() + " : " + s.getName());
				}
			}
		}
		
		requestedTime = prefs.getInt("requestedTime", 0);
		estimatedTime = prefs.getInt("estimatedTime", 0);
		String origin = prefs.getString("origin", "");
		String endPoint = prefs.getString("endPoint", "");
		String headingPoiString = prefs.getString("headingPoi", "");
		Iterator<Visitable> it = pois.iterator();
				
		// Marks entries played until the stored heading POI is reached: [A, B, C] with heading B
		// leaves A played and B and C unplayed; with no stored heading every entry is marked
		// played.
		boolean played = true; 
		while (it.hasNext()) {
			Visitable p = it.next();
			MyLog.i(TAG, "-----> " + p.getName());
			String visitableID = String.valueOf(p.getId());
			// The stored origin replaces the location-based origin only when that POI is in the
			// restored list. The end point is written with the origin id, so the else-if assigns
			// only when the two stored values differ.
			if (visitableID.equalsIgnoreCase(origin)) {
				this.origin = p;
			}
			else if (visitableID.equalsIgnoreCase(endPoint)) {
				this.endPoint = p;
			}
			
			if (visitableID.equalsIgnoreCase(headingPoiString)) {
				this.headingPoi = p;
				// everything before the heading POI is played
				played = false;
				MyLog.i(TAG, "Set heading POI " + this.headingPoi.getName());
			}
			
			if (played) {
				p.setPlayed(true);
			}
			else {
				p.setPlayed(false);
			}
			
		}
		// Routes are planned from the origin just restored, after the played flags are set.
		planTransportationRoutes();

		((JittApplication)applicationContext).setTour(this);

		this.setRestoredTour(true);
		
		return this;
		
	}
		
	public void setPromptVisible(boolean b) {
		this.promptVisible = b;
	}
	
	public boolean getPromptVisible() {
		return promptVisible;
	}

	public void setPromptType(int promptType) {
		this.promptType = promptType;
	}

	public int getPromptType() {
		return promptType;
	}

	public void setRestoredTour(boolean b) {
		this.restoredTour = b;
	}

	public boolean getRestoredTour() {
		return restoredTour;
	}

	/**
	 * Matches by id, not by object, so a different instance of the same POI counts as contained.
	 */
	public boolean contains(VisitablePOI poi) {
		boolean found = false;
		
		for (Visitable visitable : this.pois) {
			MyLog.i(TAG, "Checking in tour " + visitable.getName());
			if (visitable.getId() == poi.getId()) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Read-and-clear: returns the pending flag and resets it, so a second call returns false until
	 * the flag is raised again.
	 */
	public boolean isRefreshMap() {
		boolean tmp = this.refreshMap;
		this.refreshMap = false;
		return tmp;		
	}

	public void setRefreshMap(boolean refreshMap) {
		this.refreshMap = refreshMap;
	}
	
	/**
	 * Read-and-clear like isRefreshMap, for the exploration list.
	 */
	public boolean isRefreshList() {
		boolean tmp = this.refreshList;
		this.refreshList = false;
		return tmp;		
	}
	
	public void setRefreshList(boolean refreshList) {
		this.refreshList = refreshList;
	}	
	
	public void setApplicationContext(Context applicationContext) {
		this.applicationContext = applicationContext;
	}
	
	public Context getApplicationContext() {
		return this.applicationContext;
	}
	
	public boolean isVisitFinished() {
		return visitFinished;
	}

	/**
	 * Also saves the state under "VisitFinished" when a context is set.
	 */
	public void setVisitFinished(boolean b) {
		this.visitFinished = b;
		
		// Store for later
		if (applicationContext != null) {
			
			if (prefs == null) {
				prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			}
			
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// store visit state
			prefsEditor.putBoolean("VisitFinished", b);		
		
			prefsEditor.commit();
		}
	}

	/**
	 * The city must be set. The "* Start" name makes removeStartingPoints drop this point from a
	 * planned tour, and since the same object is returned each time, any holder sees the latest
	 * city coordinates.
	 */
	public VisitablePOI getCenterLocationVisitable(){
		this.centerLocationVisitable.setName("* Start");
		this.centerLocationVisitable.setLat(city.getLat());
		this.centerLocationVisitable.setLon(city.getLon());
		this.centerLocationVisitable.setPoi_id(0);
		this.centerLocationVisitable.setVisit_time(0);
		this.centerLocationVisitable.setPriority(0);
		return this.centerLocationVisitable;
	}
	
	/**
	 * Builds the display sequence: the city first, then for each POI its route if any, the
	 * snippets to play there, and the POI itself. Example: P1 with route R and P2 with snippet S
	 * give [city, R, P1, S, P2]. Positions on the tour are set from 1 as a side effect.
	 */
	public ArrayList<Asset> getFinalTourArray() {
		ArrayList<Asset> finalTour = new ArrayList<Asset>();

		finalTour.clear();
		City c = this.getCity();
		finalTour.add(c);

		int i = 1;
		for (Visitable p : this.getPois()) {

			if (p.getRoute() != null) {
				finalTour.add(p.getRoute());
			}

			// Add snippets 
			for (Snippet s : this.getSnippets()) {
				if (s.getListenAtPoi() == p.getId()) {
					finalTour.add(s);
				}
			}

			p.setPositionOnTour(i);
			finalTour.add(p);
			i++;
		} 
		return finalTour;
	}
	
	/**
	 * Delegates to the metro tools, which must have been set up; otherwise the call throws
	 * NullPointerException.
	 */
	public ArrayList<Long> lastStationInLineForTrack(DBTrack track) {
		
		MetroTools metrotools = this.geotools.getMetrotools();
		return metrotools.lastStationInLineForTrack(track);
		
	}

	public void setPromptAsset(Asset promptAsset) {
		this.promptAsset = promptAsset;
	}

	public Asset getPromptAsset() {
		return promptAsset;
	}
	
	public void setDataManager(DataManager dataManager) {
		this.dataManager = dataManager;
	}
	
	public DataManager getDataManager() {
		return dataManager;
	}

	public boolean getReturnToOrigin() {
		return returnToOrigin;
	}

	public void setReturnToOrigin(boolean returnToOrigin) {
		this.returnToOrigin = returnToOrigin;
	}

	/**
	 * Replaces the list object itself, so later changes made through the passed list show up in
	 * the tour.
	 */
	public void setPois(ArrayList<Visitable> pois) {
		this.pois = pois;
	}

	public int getTourNum() {
		return tourNum;
	}

	public void setTourNum(int tourNum) {
		this.tourNum = tourNum;
		
	}

	public int getTourColor() {
		return tourColor;
	}

	public void setTourColor(int tourColor) {
		this.tourColor = tourColor;
	}

	public String getTourName() {
		return tourName;
	}

	public void setTourName(String tourName) {
		this.tourName = tourName;
	}

	public String getTransportOption() {
		return transportOption;
	}

	public void setTransportOption(String transportOption) {
		this.transportOption = transportOption;
	}

	public HashMap<String, HashMap<String, ArrayList<String>>> getVillagesInfo() {
		return villagesInfo;
	}

	public void setVillagesInfo(
			HashMap<String, HashMap<String, ArrayList<String>>> villagesInfo) {
		this.villagesInfo = villagesInfo;
	}

	public ArrayList<Visitable> getServices() {
		return services;
	}

	public void setServices(ArrayList<Visitable> services) {
		this.services = services;
	}

	
}
