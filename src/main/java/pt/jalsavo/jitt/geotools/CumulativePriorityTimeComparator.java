package pt.jalsavo.jitt.geotools;

/**
 * 
 *   
 * Comparator based on the cumulative score of each POI.
 */
public class CumulativePriorityTimeComparator extends PriorityTimeComparator {

	// Compare two POIs based on their cumulative score
	@Override
	public int compare( Visitable o1, Visitable o2 ) throws Exception { 
	
		// Higher cumulative scores rank higher, so the planner's reversed sort puts the largest
		// score first.
		return Double.compare( o1.getCumulativeScore(), o2.getCumulativeScore() );
	}
}
