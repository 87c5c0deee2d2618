/*
 * Stores a city's id, name, played flag and coordinates, and builds an osmdroid map point from
 * those coordinates on first request. The class is serializable, so its fields travel together
 * when written out.
 */
package pt.jalsavo.jitt.geotools;

import java.io.Serializable;

import org.osmdroid.util.GeoPoint;

import pt.jalsavo.jitt.dbtools.DBCity2;

/**
 * The City implementation with all the logic inside (no dataManager usage)
 */
public class CityObject implements City, Serializable {

	private static final long serialVersionUID = 1;
	
	long city_id;
	String name;
	boolean played;
	GeoTools geo;
	
	private float lat;
	private float lon;
	
	// GeoPoint for osmDroid use
	private GeoPoint geoPoint;
	

	public CityObject( ) {
		city_id = 0;
		geo = new GeoTools();
	}

	/**
	 * Copies only the id and name from the database record; the coordinates stay at 0 until setLat
	 * and setLon are called.
	 */
	public CityObject( DBCity2 city ) throws Exception {
		city_id = city.getId();
		name = city.getName();
		geo = new GeoTools();
	}

	public void setId( long id ) {
		city_id = id;
	}
	
	public long getId() {
		return city_id;
	} 

	public String getName() {
		return name;
	}

	public void setName(String n) {
		name = n;
	}

	public Boolean getPlayed() {
		return played;
	}

	public void setPlayed(Boolean p) {
		played = p;
	}

	public float getLat() {
		return lat;
	}

	public float getLon() {
		return lon;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public void setLon(float lon) {
		this.lon = lon;
	}

	public GeoPoint getGeoPoint() {
		// The point is built once from the current coordinates and then cached. Later setLat or
		// setLon calls do not change it unless setGeoPoint replaces it.
		if (geoPoint == null) {
			geoPoint = new GeoPoint( getLat(), getLon() );
		}

		return geoPoint;
	}

	public void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

}
