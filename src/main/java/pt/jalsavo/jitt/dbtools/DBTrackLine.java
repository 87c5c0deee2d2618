/*
 * Persistent record for the "tracklines" table, holding a line name, an average track time and a
 * transport id. The transport id and the optional DBTransportService object have separate setters
 * and are not kept in step. newPersistentObject returns a new empty instance.
 */
package pt.jalsavo.jitt.dbtools;

public class DBTrackLine extends DBPersistentObject implements DataInterface {

	private String name;
	private long transport_id;
	private float averagetracktime;
	private DBTransportService transportService;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getAveragetracktime() {
		return averagetracktime;
	}
	
	public void setAveragetracktime(float averagetracktime) {
		this.averagetracktime = averagetracktime;
	}

	public long getTransport_id() {
		return transport_id;
	}

	public void setTransport_id(long transport_id) {
		this.transport_id = transport_id;
	}

	@Override
	public DBTrackLine newPersistentObject() {
		return new DBTrackLine();
	}

	@Override
	public void setTableName() {
		table_name = "tracklines";
	}
	

	public DBTransportService getTransportService() {
		return transportService;
	}


	public void setTransportService(DBTransportService transportService) {
		this.transportService = transportService;
	}
}
