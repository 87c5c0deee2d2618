/*
 * Holds one row of the stations table: its position, its name, the tracks that start there and two
 * flags. newPersistentObject gives a fresh, empty instance. Its table_name stays unset until
 * setTableName is called on it.
 */
package pt.jalsavo.jitt.dbtools;

import java.util.Vector;

/**
 * Transport station, in table "stations", with the tracks that leave it.
 */
public class DBStation extends DBPersistentObject implements DataInterface {

	private double lat;
	private double lon;
	private String locationName;
	/**
	 * Starts empty rather than null. setOriginTracks replaces the whole list object, and null is
	 * not checked.
	 */
	private Vector<DBPersistentObject> originTracks = new Vector<DBPersistentObject>();
	private boolean visited;
	private boolean exchangeStation;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public Vector<DBPersistentObject> getOriginTracks() {
		return originTracks;
	}

	public void setOriginTracks(Vector<DBPersistentObject> originTracks) {
		this.originTracks = originTracks;
	}

	public boolean getVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public boolean isExchangeStation() {
		return exchangeStation;
	}

	public void setExchangeStation(boolean exchangeStation) {
		this.exchangeStation = exchangeStation;
	}

	@Override
	public DBStation newPersistentObject() {
		// The return type is narrowed to DBStation, so callers need no cast.
		return new DBStation();
	}

	@Override
	public void setTableName() {
		// Until this runs, table_name is null.
		table_name = "stations";
	}
}
