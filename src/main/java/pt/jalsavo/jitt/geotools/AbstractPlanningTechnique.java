package pt.jalsavo.jitt.geotools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * 
 *   
 * This is the base class for all planning techniques.  Subclass 
 * and implement plan to create your own planning technique.
 * 
 * Tour optimization is done using this general plan method.  
 * 
 * One can achieve different type of tours by defining a set of 
 * POIs and their priorities through various calls to setParameter().
 * 
 * For example, we might want a peripheral tour around POIs that were not visited,
 * or a tour within a neighbourhood.
 * 
 * The exact planning methods are implemented on each subclass, 
 * the following parameters are handled as: 
 * 
 * return_to_origin : default false
 * use_metro : default false
 * use_visited : default false
 * use_cumulative_scoring : default false
 * 
 *   
 */
public abstract class AbstractPlanningTechnique implements PlanningTechnique {
	
	/**
	 * Never initialized here; every subclass constructor must assign a map, or setParameter and
	 * getParameter throw NullPointerException.
	 */
	HashMap parameters;
	ArrayList<Visitable> pois;
	ArrayList<Snippet> snippets;
	ArrayList<Visitable> selectedPois;
	Tour tour;
	GeoTools geo;
	City city;
	
	public void setCity( City c ) {
		city = c;
	}
	
	public void setPois(ArrayList<Visitable> pois) {
		this.pois = pois;
	}

	public void setSnippets( ArrayList<Snippet> snippets ) {
		this.snippets = snippets;
	}
	
	/**
	 * Values are compared with equals("true"), so flags must be stored as the String "true", not a
	 * Boolean.
	 */
	public void setParameter(String pname, Object pvalue) {
		parameters.put(pname, pvalue);
	}

	public Object getParameter(String pname) {
		return parameters.get(pname);
	}
	
	public Set getParameterNames() {
		return parameters.keySet();
	}
	
	/**
	 * Replaces the map by reference, so a planner given another planner's map shares later
	 * setParameter calls with it.
	 */
	public void setParameters(HashMap ps) {
		this.parameters = ps;
	}
	
}
