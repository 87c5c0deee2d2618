package pt.jalsavo.jitt;

import android.location.Location;

import pt.jalsavo.jitt.geotools.VisitablePOI;

/**
 * Keeps the user's last location fix and the city centre for the planners and the map.
 */
public class JittLocationManager {

	private Location userLocation = null;
	/**
	 * Its coordinates are never set here, so it reads 0, 0 until a caller sets them on the
	 * returned instance.
	 */
	private final Location centerLocation = new Location("city");

	public Location getUserLocation() {
		return userLocation;
	}

	public void setUserLocation(Location userLocation) {
		this.userLocation = userLocation;
	}

	/**
	 * The user's position as a tour start point, or null before the first fix. The "*" lets
	 * Tour.removeStartingPoints drop it from a planned list.
	 */
	public VisitablePOI getUserLocationVisitable() {
		if (userLocation == null) return null;
		// The float casts keep about seven significant digits, which can shift the point by a
		// fraction of a metre.
		return new VisitablePOI("* My location", (float) userLocation.getLatitude(), (float) userLocation.getLongitude());
	}

	public Location getCenterLocation() {
		return centerLocation;
	}
}
