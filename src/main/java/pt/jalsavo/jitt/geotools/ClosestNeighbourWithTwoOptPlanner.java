package pt.jalsavo.jitt.geotools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 *  Implementation of a planning technique using a closest neighbour strategy 
 *  with two opt. 
 *  
 *  First uses the closest neighbour strategy and then a 2 opt approach to increase 
 *  the island of success.
 */
public class ClosestNeighbourWithTwoOptPlanner extends AbstractPlanningTechnique {

	public ClosestNeighbourWithTwoOptPlanner() {
		parameters = new HashMap();
		tour = new Tour();
		geo = new GeoTools();
	}
	
	public ClosestNeighbourWithTwoOptPlanner( GeoTools geotools ) {
		parameters = new HashMap();
		tour = new Tour();
		geo = geotools;
	}
	
	public Tour plan( Visitable origin, int time, int category ) throws Exception { 
		
		// Create the closest neighbour planner
		ClosestNeighbourPlanner cn = new ClosestNeighbourPlanner(geo);
		cn.setPois(pois);
		cn.setParameters(parameters);
		Tour cnTour = cn.plan(origin, time, category);
		
		cnTour.setDataManager( geo.getDataManager() );
		// An unset return_to_origin means no return.
		cnTour.setReturnToOrigin( "true".equals(getParameter("return_to_origin")) ); 
		cnTour.sortByDistance();
		// Order matters: sorting and removing start points happen before 2-opt, so the
		// optimization sees only real POIs.
		cnTour.removeStartingPoints();
		cnTour.optimize2opt();
		cnTour.firstLevelFirst();
		cnTour.exteriorsFirst();
		cnTour.setCity( city );
		cnTour.planTransportationRoutes( origin );
		
		// Now the snippets
		if( snippets != null && snippets.size() > 0 ) {
			SnippetsPlanner sp = new SnippetsPlanner(geo);
			sp.setSnippets( snippets );
			
			boolean use_visited = false;
			if( getParameter("use_visited") != null )
				use_visited = getParameter("use_visited").equals("true");  
			
			sp.setUse_visited(use_visited);
			// Snippet planning may return a different tour, so the heading and positions are set
			// afterwards.
			cnTour = sp.planSnippets( cnTour );
		}
		
		// Set the heading POI
		if( cnTour.getPois().size() > 0 ) {
			cnTour.setHeadingPoi( cnTour.getPois().get(0) );
		}

		// (re)set the positions
		ArrayList<Visitable> poisInTour = cnTour.getPois();
		// Positions are zero-based and follow the final list order.
		for( int i = 0; i < poisInTour.size(); i++ ) {
			poisInTour.get( i ).setPositionOnTour( i );
		}

		return cnTour;
	}
	
public Tour planByZone(
			
			Visitable origin, 
			int tourNumber, 
			int category
		) throws Exception {
		
		Tour cnTour = new Tour();
		cnTour.setOrigin( origin );

		// Colect the POIs in the zone, the category is ignored
		Iterator<Visitable> visitableIterator = pois.iterator();
		while (visitableIterator.hasNext()) {
		    Visitable visitable = visitableIterator.next();	    
		    // Every POI in the list is reset to unplayed, including ones outside the zone.
		    visitable.setPlayed(false);
		    // The zone id is matched against tourNumber; the category is unused.
		    if( tourNumber == visitable.getZoneId() )
		    	cnTour.addPoi( visitable );
		}
			
		cnTour.setDataManager( geo.getDataManager() );
		cnTour.setReturnToOrigin( "true".equals(getParameter("return_to_origin")) );
		cnTour.sortByDistance();
		cnTour.optimize2opt();
		cnTour.setCity( city );
		cnTour.planTransportationRoutes( origin );
		// Here start points are removed after routes are planned, the reverse of the order in
		// plan.
		cnTour.removeStartingPoints();
	
		// Set the heading POI
		if( cnTour.getPois().size() > 0 ) {
			cnTour.setHeadingPoi( cnTour.getPois().get(0) );
		}

		return cnTour;
		
	}	
	
}
