package pt.jalsavo.jitt.geotools;

import java.util.HashMap;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class TwoOptPlanner extends AbstractPlanningTechnique {

	public TwoOptPlanner() {
		this.parameters = new HashMap();
		this.tour = new Tour();
		this.geo = new GeoTools();
	}

    @Override
    public Tour planByZone(Visitable origin, int tourNumber, int category) throws Exception {
        return new Tour();
    }

	@Override
	public Tour plan(Visitable origin, int time, int category) throws Exception {
		// first executes the closest neighbour algorithm
		ClosestNeighbourPlanner cn = new ClosestNeighbourPlanner();
		cn.setPois(this.pois);
		cn.setParameters(this.parameters);

		Tour cnTour = cn.plan(origin, time, category);
		// now we sort the tour by distance
		cnTour.sortByDistance();
		// apply 2opt technique over that tour..
		cnTour.optimize2opt();

		return cnTour;
	}
}
