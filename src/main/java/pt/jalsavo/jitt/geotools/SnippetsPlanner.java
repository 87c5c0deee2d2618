/*
 * Places snippets from a pool onto the legs of an already ordered tour. planSnippets prunes or
 * resets the pool given to setSnippets. It then walks the tour's POIs from the origin, using the
 * travel time from the previous stop as a budget and spending a fixed amount per snippet.
 * findSnippetForAsset supplies the best candidate for a city or POI id, and each chosen snippet
 * leaves the pool so it is placed only once. Georeferenced snippets still left in the pool are
 * handed to the tour at the end.
 */
package pt.jalsavo.jitt.geotools;

import java.util.ArrayList;
import java.util.Iterator;

import pt.jalsavo.jitt.utils.MyLog;

public class SnippetsPlanner {

	private static final String TAG = "Welcome";

    /**
     * Shared by all instances. The check count <= 3 runs before each addition, so the first leg
     * can take up to four snippets and later legs up to three.
     */
    private static int MAX_SNIPPETS = 3;
    /**
     * Amount taken from a leg's budget for each placed snippet, in the units returned by
     * GeoTools.timeBetweenPoints.
     */
    private static int averageSnippetDuration = 4;
	private ArrayList<Snippet> snippets;
	private GeoTools geo;
	private boolean use_visited;

	public SnippetsPlanner() {
		geo = new GeoTools();
	}

	public SnippetsPlanner(GeoTools geotools) {
		this.geo = geotools;
	}

	public void setSnippets(ArrayList<Snippet> snippets) {
		this.snippets = snippets;
	}

	/**
	 * setSnippets must be called first, and that list is changed in place. For example, on a later
	 * leg with travel time 10, a city snippet fits (10 > 4, leaving 6) and then a POI snippet fits
	 * (6 > 4, leaving 2), so the third check fails.
	 */
	public Tour planSnippets(Tour tour) throws Exception {

		MyLog.e(TAG,"Planning Snippets with "+snippets.size());
		// first filter out the snippets that have already played
		Iterator<Snippet> iter = snippets.iterator();
		while (iter.hasNext()) {
			SnippetObject s = (SnippetObject) iter.next();
			if (!use_visited && s.getPlayed()) {
				iter.remove();
			}else{
				s.setPlayed(false);
                s.setWarned(false);
			}
		}
		// then start the loop over the best route
		VisitablePOI start = new VisitablePOI();
		start.setLat(tour.origin.getLat());
		start.setLon(tour.origin.getLon());
		start.setPoi_id(tour.origin.getId());
		start.setVisit_time(0);
		start.setPriority(0);

		Visitable basepoint = start;

		int cityId = (int) tour.getCity().getId();

		// if there is still time, add snippets
		for (int i = 0; i < tour.getPois().size(); i++) {
			Snippet s = null;
			Visitable poi = tour.getPois().get(i);
			long poiID = poi.getId();

			double available_time = geo.timeBetweenPoints(basepoint, poi);
			
			double remaining_time = available_time;

			
			int snippetsForPOI = 0;

			ArrayList<Snippet> tempSnippets = new ArrayList<Snippet>();
			
			// The first leg gets one city snippet, if any exists, before the time budget is
			// checked at all.
			if(i==0){
				s = findSnippetForAsset(cityId);
				if(s!=null){
					s.setListenAtPoi(poiID);
					s.setPlayed(false);
					tour.addSnippet(s);
					tempSnippets.add(s);
					snippets.remove(s);
					remaining_time = remaining_time - averageSnippetDuration;
					snippetsForPOI++;
				}								 
			}
		
			if (remaining_time > averageSnippetDuration && snippetsForPOI <= MAX_SNIPPETS) {
				s = findSnippetForAsset(cityId);
				// is there any "generic" snippet for the city
				if(s!=null){
					tour.addSnippet(s);
					tempSnippets.add(s);
					snippets.remove(s);
					s.setListenAtPoi(poiID);				
					s.setPlayed(false);
					remaining_time = remaining_time - averageSnippetDuration;
					snippetsForPOI++;
				}
				
				// is there any snippet for the POI
				if (remaining_time > averageSnippetDuration && snippetsForPOI <= MAX_SNIPPETS) {
					s = findSnippetForAsset((int) poi.getId());
					if(s!=null){
						tour.addSnippet(s);
						tempSnippets.add(s);
						snippets.remove(s);
						s.setListenAtPoi(poiID);				
						s.setPlayed(false);
						remaining_time = remaining_time - averageSnippetDuration;
						snippetsForPOI++;
					}

				}
				

				// is there any further snippet for the POI
				if (remaining_time > averageSnippetDuration	&& snippetsForPOI <= MAX_SNIPPETS) {
					s = findSnippetForAsset((int) poi.getId());
					if(s!=null){
						s.setListenAtPoi(poiID);
						s.setPlayed(false);
						tour.addSnippet(s);
						tempSnippets.add(s);
						snippets.remove(s);
						remaining_time = remaining_time - averageSnippetDuration;
						snippetsForPOI++;
					}					
				}
			}
			basepoint = poi;
		}

		iter = snippets.iterator();
		while (iter.hasNext()) {
			SnippetObject snippet = (SnippetObject) iter.next();
			if(snippet.getType().equalsIgnoreCase("georeferenced")){
				tour.addGeoSnippet(snippet);
			}
		}
		
		return tour;
	}

	/**
	 * Tags every candidate with assetId before reading its priority, so each pooled snippet keeps
	 * the last id queried. Returns the first snippet with the highest positive priority, or null
	 * if there is none.
	 */
	private Snippet findSnippetForAsset(int assetId) throws Exception {
		Iterator<Snippet> iter = snippets.iterator();
		int bestPriority = 0;
		Snippet bestSnippet = null;
		while (iter.hasNext()) {
			Snippet candidate = iter.next();
			candidate.setAssociatedAsset(assetId);
            int p = candidate.getAssetPriority();
			if (p>0 && p > bestPriority) {
				bestSnippet = candidate;
				bestPriority = p;
			}
		}
		return bestSnippet;
	}	
	
	public void setUse_visited(boolean use_visited) {
		this.use_visited = use_visited;
	}
}
