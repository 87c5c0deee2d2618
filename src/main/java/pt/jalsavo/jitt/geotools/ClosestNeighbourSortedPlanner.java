package pt.jalsavo.jitt.geotools;

/**
 *  Implementation of a planning technique using a closest neighbour planner.
 *  
 *  This means that every-time a new POI is added to the tour, it is selected from 
 *  the closest neighbours of the last poi on the tour according to the specified 
 *  priority.
 */
public class ClosestNeighbourSortedPlanner extends ClosestNeighbourPlanner 
{

	/**
	 * Reorders the result of the base planner; the estimated time is not recomputed after sorting.
	 */
	public Tour plan( Visitable origin, int time, int category) throws Exception
	{
		Tour t = super.plan(origin, time, category);
		t.sortByDistance();
	
		return t;
	}

}
