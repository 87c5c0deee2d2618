package pt.jalsavo.jitt.geotools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 *  Implementation of a planning technique using a closest neighbour strategy.
 *  
 *  This means that every-time a new POI is added to the tour, it is selected from 
 *  the closest neighbours of the last poi on the tour according to the specified 
 *  priority.
 */
public class ClosestNeighbourWithSecondChoicePlanner extends AbstractPlanningTechnique {

	public ClosestNeighbourWithSecondChoicePlanner() {
		parameters = new HashMap();
		tour = new Tour();
		geo = new GeoTools();
	}
	
	public Tour planByZone(
			Visitable origin, 
			int tourNumber, 
			int category)  
			throws Exception {

		return new Tour();
	}
	
	public Tour plan( Visitable origin, int time, int category ) throws Exception { 
		
		if( pois == null ) {
			throw new Exception("pois not initialized. Call setPois before plan");
		}
		// Each plan builds a new tour, so a planner run again does not add to the last one.
		tour = new Tour();

		boolean return_to_origin = false;
		if( getParameter("return_to_origin") != null )
			return_to_origin = getParameter("return_to_origin").equals("true");  

		boolean use_cumulative_score = false;
		if( getParameter("use_cumulative_scoring") != null )
			use_cumulative_score = getParameter("use_cumulative_scoring").equals("true");  

		VisitablePOI start = new VisitablePOI();
		start.setLat(origin.getLat());
		start.setLon(origin.getLon());
		start.setVisit_time(0);
		start.setPoi_id(origin.getId());
		start.setPriority(0);
		if(origin.getName().startsWith("*"))
			start.setName(origin.getName());
		else
			start.setName("* starting next to " + origin.getName());
		
		VisitablePOI end = null;
		
		if( return_to_origin ) {
			end = new VisitablePOI();
			end.setLat(origin.getLat());
			end.setLon(origin.getLon());
			end.setVisit_time(0);
			end.setPoi_id(origin.getId());
			end.setPriority(0);
			end.setName("* ending next to " + origin.getName());
			tour.setEndPoint(end);
		}
	
		tour.setOrigin(origin);
		tour.setRequestedTime(time);

		PriorityTimeComparator comparator; 
		
		if( use_cumulative_score ) {
			comparator = new CumulativePriorityTimeComparator();
		} else {
			comparator = new PriorityTimeComparator();
		}
		PriorityComparator priorityComparator = new PriorityComparator();
		comparator.setBasePoint(origin);
		
		// Using the parameterized category, pick the POIs suitable
		selectedPois = geo.getPoisForCategory(pois, category);
		// Uses getPoisForTime, with no return option and no fallback to the city center.
		selectedPois = geo.getPoisForTime( selectedPois, start, time );
		selectedPois = geo.setDefaultTime( selectedPois, 15 );

		long total_time = 0;
		long return_time;
		long total_time_temp;
		int order = 1;
		double p;
		ReverseComparator rc = new ReverseComparator( comparator );
		ReverseComparator rpc = new ReverseComparator( priorityComparator );
		
		//
		// The Second Choice always has the same POIs the POIs
		// on the closest neighbour tour.  But, they are left out of
		// the selection to be added in the next steps. 
		// In order to test the second choice that shall be calculated
		// from the larger size list we need to be sure both lists contain
		// the SAME POIs. We do not mind the order, but we need for them to be
		// the same.
		// 
		ArrayList<Visitable> secondChoicePois = new ArrayList<Visitable>();		
			
		while(selectedPois.size()>0) {
			
			// Scores accumulate over every pass, so a POI's rank depends on all base points
			// visited so far, not only the current one.
			if( use_cumulative_score ) {
				for( Visitable visitable : selectedPois ) {
					p = geo.timeValueBetweenPoints( comparator.getBasePoint(), visitable );
					visitable.incrementCumultativeScore( p );
				}
			}
			
			// Sort and take the first
			Collections.sort(selectedPois, rc);
			Visitable next = selectedPois.get( 0 );
			
			Visitable secondChoice = null;
			// The runner-up of each pass is remembered as a later candidate.
			if( selectedPois.size() > 1 ) {
				
				secondChoice = selectedPois.get( 1 ); 
				
				if( secondChoicePois.indexOf( secondChoice ) < 0 ) {
					secondChoicePois.add( secondChoice );
				}
			}
			
			// The highest-priority candidate among all remembered runner-ups.
			Visitable bestSecondChoice = secondChoicePois.isEmpty() ? null : Collections.max(secondChoicePois, priorityComparator);
			
			boolean usedSecondChoice = false;
			
			if( bestSecondChoice != null && bestSecondChoice.getPriority() > next.getPriority() ) {
				
				usedSecondChoice = true;
				
				// If the best remembered candidate is this pass's own runner-up, the nearest
				// choice is kept.
				if( (secondChoice != null) && (secondChoice.getId() == bestSecondChoice.getId()) ) {
					usedSecondChoice = false;
				}

				if( usedSecondChoice ) {

					// put the equalizing choice last
					if( secondChoicePois.indexOf( next ) < 0 ) {
						secondChoicePois.add( next );
					}

					// use the bestSecondChoice
					next = bestSecondChoice;
					
				}
				
			}

			
			// Now add it to the tour
			tour.addPoi( next );
					
			// Taking a remembered POI can leave the tour out of order, so it is resorted before
			// getTime is read.
			if( usedSecondChoice )
				tour.sortByDistance();
				
			// Total time is computed from the tour itself, and kept in total_time while the POI fits.
			total_time_temp = tour.getTime();

			return_time = 0;
			if( return_to_origin ) {
				return_time = (long) GeoTools.timeBetweenPoints( tour.getLast(), tour.getOrigin() );
			} 
			
			// A POI that does not fit is taken off the tour, and in both cases it leaves both
			// lists, so each pass removes one POI.
			if(total_time_temp + return_time < time) {
				total_time = total_time_temp;
				order++;
				next.setOrder( order );
				comparator.setBasePoint( tour.getLast() );
			} else {
				// No more time, remove the POI (from the list: a tour being planned has no context
				// to save or time itself with)
				tour.getPois().remove(next);
			}
			
			// remove the best possible from the selection
			selectedPois.remove(next);
			
			// also remove it from the secondChoice
			secondChoicePois.remove( next );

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
			tour.setEstimatedTime(
					(int) GeoTools.timeBetweenPoints( 
							tour.getPois().get(npois-2), 
							tour.getPois().get(npois-1)) + estimatedTime);
		}

		// Sorting after the start and end are inserted can move those synthetic points.
		tour.sortByDistance();
		tour.optimize2opt();

		return tour;
	}
	
}
