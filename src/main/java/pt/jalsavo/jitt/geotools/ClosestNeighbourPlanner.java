package pt.jalsavo.jitt.geotools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import pt.jalsavo.jitt.utils.MyLog;

/**
 *  Implementation of a planning technique using a closest neighbour strategy.
 *  
 *  This means that every-time a new POI is added to the tour, it is selected from 
 *  the closest neighbours of the last poi on the tour according to the specified 
 *  priority.
 */
public class ClosestNeighbourPlanner extends AbstractPlanningTechnique {

	private static final String TAG = "ClosestNeighbourPlanner";

	// Constant used to 'simulate' that the walking time is always a little longer
	// providing some advantage to the metro time.
	private static final int METRO_ROUTE_PREVIEW_BONUS = 4; 

	public ClosestNeighbourPlanner() {
		parameters = new HashMap();
		tour = new Tour();
		geo = new GeoTools();
	}
	
	public ClosestNeighbourPlanner(GeoTools geotools) {
		parameters = new HashMap();
		tour = new Tour(geotools); 
		geo = geotools;
	}
	

	/**
	 * Method not implemented.  
	 */
	public Tour planByZone(
			Visitable origin, 
			int tourNumber, 
			int category)  
			throws Exception {

		return new Tour();
	}
	

	/**
	 * The main plan method.
	 * 
	 * time is the time in minutes that is available for the visit, 
	 * including displacement between POIs.
	 * 
	 * category is a value that may represent a subset of interests to 
	 * suite the current mood of the user visiting the city.
	 */
	@Override
	public Tour plan( Visitable origin, int time, int category ) throws Exception { 
		
		// Fails fast because every later step filters or sorts this list.
		if( pois == null ) {
			throw new Exception("pois not initialized. Call setPois before plan");
		}
		// Each plan builds a new tour, so a planner run again does not add to the last one.
		tour = new Tour(geo);

		boolean return_to_origin = false;
		if( getParameter("return_to_origin") != null )
			return_to_origin = getParameter("return_to_origin").equals("true");  

		boolean use_metro= false;
		if( getParameter("use_metro") != null )
			use_metro= getParameter("use_metro").equals("true");  

		boolean use_visited = false;
		if( getParameter("use_visited") != null )
			use_visited = getParameter("use_visited").equals("true");  

		boolean avoid_interiors = false;
		if( getParameter("avoid_interiors") != null )
			avoid_interiors = getParameter("avoid_interiors").equals("true");  
		
		boolean ignore_filters = false;
		if( getParameter("ignore_filters") != null )
			ignore_filters = getParameter("ignore_filters").equals("true");  

		VisitablePOI start = new VisitablePOI();
		start.setLat(origin.getLat());
		start.setLon(origin.getLon());
		start.setPoi_id(origin.getId());
		start.setVisit_time(0);
		start.setPriority(0);
		// A leading '*' marks synthetic points such as the city center, so they are not prefixed a
		// second time.
		if(origin.getName().startsWith("*")) {
			start.setName(origin.getName());
		} else {
			start.setName("* starting next to " + origin.getName());
		}
		
		VisitablePOI end = null;
		
		if( return_to_origin ) {
			MyLog.i(TAG, "MUST RETURN TO ORIGIN ");
			end = new VisitablePOI();
			end.setLat(origin.getLat());
			end.setLon(origin.getLon());
			end.setVisit_time(0);
			end.setPriority(0);
			end.setPoi_id(origin.getId());
			end.setName("* ending next to " + origin.getName());
			// Registered before planning; the point itself is only appended after the loop.
			tour.setEndPoint(end);
		}

		VisitablePOI center = new VisitablePOI();
		center.setLat(geo.getCenterLat());
		center.setLon(geo.getCenterLon());
		center.setVisit_time(0);
		center.setPriority(0);
		center.setPoi_id(0);
		center.setName("* City Center ");
		
		this.tour.setOrigin(origin);
		this.tour.setRequestedTime(time);

		// Initialize the distance comparator
		PriorityTimeComparator comparator = new PriorityTimeComparator();
		comparator.setBasePoint(origin);
		ReverseComparator rc = new ReverseComparator(comparator);
		
		// Using the parameterized category, pick the POIs suitable
		selectedPois = geo.getPoisForCategory(pois, category);
		
		// Remove already visited POIs if the flag is set
		DateTools datetools = new DateTools( geo.getDataManager() );

		Iterator<Visitable> visitableIterator = selectedPois.iterator();
		while (visitableIterator.hasNext()) {

		    Visitable visitable = visitableIterator.next();

		    // Played POIs are dropped unless visited POIs are allowed or filters are ignored;
		    // ignore_filters only bypasses this check.
		    if(!ignore_filters && !use_visited && visitable.getPlayed()) {
		    	visitableIterator.remove();
		    	continue;
		    }
		    	
			if(avoid_interiors && visitable.getInside_version() > 0) {
				visitableIterator.remove();
		    	continue;
			}
			
			// Casts to VisitablePOI, so every element of pois must be one or this throws
			// ClassCastException.
			if(datetools.openSometimeInTheNextMinutes((VisitablePOI)visitable, time) < 0) {
				visitableIterator.remove();
				continue;
			}

			// A coordinate of 0 is treated as missing position data.
			if(visitable.getLat() == 0 || visitable.getLon() == 0) {
				visitableIterator.remove();
		    	continue;
			}

		}

		// Test the new list
		// Inside the method getPoisForTimeWithReturnOption
		// the number of POIs is limited so we may have time to return
		if(geo.testPoisForTimeWithReturnOption( selectedPois, start, time, return_to_origin )) {
			selectedPois = geo.getPoisForTimeWithReturnOption( selectedPois, start, time, return_to_origin );
		} else {

			MyLog.d(TAG, "Using City Center");
			
			// NOT able to find 
			tour.setAway(true);
			
			// Use ALL POIs now
			selectedPois = geo.getPoisForTimeWithReturnOption(pois, center, time, return_to_origin );
		
			// While in reality we should set the origin to center,
			// The user needs to know that he needs to get back to the CENTER
			// so be sure to set both
			tour.setOrigin(center);
			comparator.setBasePoint(center);
			
			// We stay with the normal start because its the real user start
			start.setName(start.getName() + " (but using CENTER) ");
			// The return leg is dropped for a center-based tour, and the shared planner setting is
			// cleared so later plans skip it as well.
			return_to_origin = false;
			geo.setPlannerParameter( "return_to_origin", "false" );
		}
		
		// POIs without a visit time get 15 minutes.
		selectedPois = geo.setDefaultTime( selectedPois, 15 );


		MyLog.d(TAG,"Planning tour with pois: " + selectedPois.size());

		
		long total_time = 0;
		double walking_time;
		long return_time;
		long total_time_temp;
		int order = 1;

		// Each pass removes one POI whether or not it fits, so the loop ends after
		// selectedPois.size() passes and later, shorter candidates can still be added.
		while(selectedPois.size()>0) {
			
			// Sort and take the first
			Collections.sort(selectedPois, rc);
			Visitable next = selectedPois.remove(0);

			// Get the walking time (as the crow flies!)
			// taking time elapsed into account
			walking_time = GeoTools.timeBetweenPoints( comparator.getBasePoint(), next );

			MetroTools metrotools = geo.getMetrotools();
			long minTimeOnNext = (long) (next.getVisit_time() + geo.getMinWalkingTimeForMetro()); 

			// Once the remaining time cannot cover the next visit plus the minimum metro walking
			// time, metro stays off for the rest of the plan.
			if(minTimeOnNext > time - total_time)
				use_metro = false;
			
			if( metrotools != null && use_metro) {
				
				if( walking_time >= geo.getMinWalkingTimeForMetro() ) {
					
					MyLog.i(TAG,"#" + (time - total_time) + "mins Checking metro between base " + comparator.getBasePoint().getName() + " and next " + next.getName());
					RoutingObject rOb = metrotools.metroRoutingPreview(comparator.getBasePoint(), next);
					if( rOb != null ) {
						if( rOb.getTimeTaken() < walking_time ) {
							// metro time is fine add it to the time needed
							// make the walking time BIGGER in this case to "simulate" 
							// that the walking time is again more 
							walking_time = rOb.getTimeTaken() - METRO_ROUTE_PREVIEW_BONUS;
						}
					}
				}
			}

			// For example, 12 minutes walking plus 30 already used plus a 15-minute visit gives
			// 57.
			total_time_temp = (long) walking_time + total_time + next.getVisit_time();

			return_time = 0;
			if( return_to_origin ) {

				return_time = (long) GeoTools.timeBetweenPoints( next, start);

			} 
			  
			// The limit is strict, so a POI that fills the time exactly is rejected.
			if(total_time_temp + return_time < time) {

				total_time = total_time_temp;
				// Order starts at 2 for the first added POI, leaving 1 for the start point.
				order++;
				
				next.setOrder(order);
				next.setPlayed(false);
				tour.addPoi(next);
				
				MyLog.d(TAG,"Added POI " + next.getName() );
				comparator.setBasePoint(next);
				
			}

		}

		// update the estimated time 
		tour.setEstimatedTime((int) total_time);

		// Add the start POI
		tour.getPois().add(0, start);
		
		if( return_to_origin ) {
			// Add the end POI
			tour.getPois().add( end );
			
			int npois = tour.getPois().size();
			int estimatedTime = tour.getEstimatedTime();
			// Adds the walk from the last POI, or from the start if none was added, to the end
			// point.
			tour.setEstimatedTime(
					(int) GeoTools.timeBetweenPoints( 
							tour.getPois().get(npois-2), 
							tour.getPois().get(npois-1)) + estimatedTime);
		}

		return tour;
	}
	
}
