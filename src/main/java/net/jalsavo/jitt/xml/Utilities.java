package net.jalsavo.jitt.xml;

import org.osmdroid.util.GeoPoint;

/**
 * A public facility read from utilities.osm: its type (the OSM amenity: "police", "bank", "atm")
 * and where it is.
 */
public class Utilities {

	private String type;
	/**
	 * The type stays null for a node without an amenity tag.
	 */
	private GeoPoint coordinates;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public GeoPoint getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(GeoPoint coordinates) {
		this.coordinates = coordinates;
	}
}
