package pt.jalsavo.jitt.geotools;

import java.util.ArrayList;
import java.util.Set;

/**
 * A tour planner that works from a start point, the minutes available and a category of interest.
 */
public interface PlanningTechnique {
	public abstract Tour plan(Visitable origin, int time, int category) throws Exception;  	
	public abstract Tour planByZone(Visitable origin, int tourNumber, int category) throws Exception;
	/**
	 * @param pois the pois to set
	 */
	public abstract void setPois(ArrayList<Visitable> pois);
	/**
	 * @param poiSnippets the poiSnippets to set
	 */
	public abstract void setSnippets(ArrayList<Snippet> poiSnippets);

	/**
	 * Set an arbitrary object in the planning, which be accessed from within a planner
	 * This is used to avoid making the type interface specific in advance
	 */
	abstract public void setParameter( String key, Object value );
	
	/** Retrieve a parameter previously set by setParameter.
	 *  @param key The key previously used by setParameter to associate an arbitrary object 
	 */
	abstract public Object getParameter( String key );
	
	/** 
	 * Get the set of all available parameter names
	 * @return A set containing of all parameter names that have been set by setParameter()
	 */
	abstract public Set getParameterNames();
	
	public void setCity(City c);
	
}
