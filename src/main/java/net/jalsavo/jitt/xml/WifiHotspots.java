package net.jalsavo.jitt.xml;

import org.osmdroid.util.GeoPoint;

/**
 * A Wi-Fi hotspot read from wifi.osm: its name, its type ("wifi") and where it is.
 */
public class WifiHotspots {

	private String local;
	private String type;
	/**
	 * Set from the node's lat and lon when the node opens; local and type stay null when the node
	 * has no such tag.
	 */
	private GeoPoint coordinates;

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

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
