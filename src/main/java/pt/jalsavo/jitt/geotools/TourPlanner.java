/*
 * Wraps a PlanningTechnique, chosen either directly or by name, and forwards planning calls and
 * settings to it. A technique must be set before any other call. The parameter methods throw an
 * Exception when none is set, while setCity, setPois, setSnippets and getParameterNames would
 * instead fail with a NullPointerException.
 */
package pt.jalsavo.jitt.geotools;

import java.util.ArrayList;
import java.util.Set;

public class TourPlanner {
    
    PlanningTechnique pt;
    GeoTools geotools;
    /**
     * Last tour returned by plan or planByZone.
     */
    Tour t;
    
    public Tour plan(Visitable origin, int time, int category) throws Exception {
        return t=pt.plan(origin, time, category);
    }

    public Tour planByZone(Visitable origin, int tourNumber, int category) throws Exception {
        return t=pt.planByZone(origin, tourNumber, category);
    }

    
    public void setPlanningTechnique(PlanningTechnique planningTechnique){
        pt = planningTechnique;
    }
    
    /**
     * Names match ignoring case, and only the two-opt variant receives the geotools argument. An
     * unknown name throws before any assignment, so the previous technique stays in place.
     */
    public void setPlanningTechnique(String technique, GeoTools geotools) throws Exception {
        
        //here we do the work of instanciating the appropriate planningTechnique...
        if(technique.equalsIgnoreCase("bestNext")){
            pt = new ClosestNeighbourPlanner();
        }else if(technique.equalsIgnoreCase("bestnextwithtwoopt")){
            pt = new ClosestNeighbourWithTwoOptPlanner(geotools);
        }else if(technique.equalsIgnoreCase("bestnextwithsecondchoice")){
            pt = new ClosestNeighbourWithSecondChoicePlanner();
        }else if(technique.equalsIgnoreCase("bestnextsorted")){
            pt = new ClosestNeighbourSortedPlanner();
        } else if (technique.equalsIgnoreCase("2opt")) {
            pt = new TwoOptPlanner();
        }else {
            throw new Exception("unkown planning technique");
        }
        
    }

    public void setParameter(String pname, Object pvalue) throws Exception {
        if(pt!=null){
            pt.setParameter(pname, pvalue);
        }else{
            throw new Exception("planning technique not set");
        }
    }

    public Object getParameter(String pname) throws Exception {
        if(pt!=null){
            return pt.getParameter(pname);
        }else{
            throw new Exception("planning technique not set");
        }
    }
    
    public void setCity(City city) {
        pt.setCity(city);
    }

    public void setPois(ArrayList<Visitable> pois) {
        pt.setPois(pois);
    }

    public void setSnippets(ArrayList<Snippet> snippets) {
        pt.setSnippets(snippets);        
    }

    public Set  getParameterNames() {
        return pt.getParameterNames();
    }
}
