package pt.jalsavo.jitt.dbtools;

/**
 * Transport service (metro, bus...), in table "transportservices". The average track time is in
 * minutes per station.
 */
public class DBTransportService extends DBPersistentObject implements DataInterface {

	private String name;
	/**
	 * Minutes per station: a trip of 4 stations at 2.5 takes 10 minutes.
	 */
	private float averagetracktime;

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

	@Override
	public DBTransportService newPersistentObject() {
		return new DBTransportService();
	}

	@Override
	public void setTableName() {
		table_name = "transportservices";
	}
}
