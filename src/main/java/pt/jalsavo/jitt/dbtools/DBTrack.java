/*
 * Persistent record for the "tracks" table. It links an origin station and an end station on a
 * line, with a direction, an optional opposite track and an average time. The station and line ids
 * and their DBStation and DBTrackLine objects are separate fields with separate setters, so
 * setting one leaves the other unchanged. newPersistentObject returns a new empty DBTrack.
 */
package pt.jalsavo.jitt.dbtools;

public class DBTrack extends DBPersistentObject implements DataInterface {

	private boolean direct;
	private DBStation stationOriginObject;
	private DBStation stationEndObject;
	private long stationOrigin;
	private long stationEnd;
	private long line;
	/**
	 * Stays -1 unless setOppositeTrack is called, so callers must test for it before using the
	 * value.
	 */
	private long oppositeTrack = -1; // A track may not have an opposite track.
	private DBTrackLine trackLine;
	private float averagetracktime;
	private String lineName;

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	public long getStationOrigin() {
		return stationOrigin;
	}

	public void setStationOrigin(long stationOrigin) {
		this.stationOrigin = stationOrigin;
	}

	public long getStationEnd() {
		return stationEnd;
	}

	public void setStationEnd(long stationEnd) {
		this.stationEnd = stationEnd;
	}

	public long getLine() {
		return line;
	}

	public void setLine(long line) {
		this.line = line;
	}

	public long getOppositeTrack() {
		return oppositeTrack;
	}

	public void setOppositeTrack(long oppositeTrack) {
		this.oppositeTrack = oppositeTrack;
	}

	public float getAveragetracktime() {
		return averagetracktime;
	}

	public void setAveragetracktime(float averagetracktime) {
		this.averagetracktime = averagetracktime;
	}

	@Override
	public DBTrack newPersistentObject() {
		return new DBTrack();
	}

	@Override
	public void setTableName() {
		// Fills the inherited table_name field that ties this class to its table.
		table_name = "tracks";
	}
	
	public void setLineName(String name){
		lineName = name;
	}
	
	public String getLineName(){
		return lineName;
	}


	public DBTrackLine getTrackLine() {
		return trackLine;
	}


	public void setTrackLine(DBTrackLine trackLine) {
		this.trackLine = trackLine;
	}


	public DBStation getStationEndObject() {
		return stationEndObject;
	}

	public void setStationEndObject(DBStation stationEndObject) {
		this.stationEndObject = stationEndObject;
	}

	public DBStation getStationOriginObject() {
		return stationOriginObject;
	}

	public void setStationOriginObject(DBStation stationOriginObject) {
		this.stationOriginObject = stationOriginObject;
	}
}
