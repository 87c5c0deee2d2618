/*
 * Holds one row of transporttimetables. It ties a trackline and a transport to a weekday's open
 * and close times and frequency. It has the same factory and table-name hooks as the other rows.
 */
package pt.jalsavo.jitt.dbtools;

/**
 * Opening window and waiting time of a line on a weekday, in table "transporttimetables".
 * Open and close are minutes after midnight, as text.
 */
public class DBTransportTimeTable extends DBPersistentObject implements DataInterface {

	private String weekday;
	/**
	 * Minutes after midnight, kept as text: 08:30 is stored as "510". Callers parse the string
	 * before comparing times.
	 */
	private String open;
	private String close;
	private int frequency;
	private int trackline_id;
	private int transport_id;

	public String getWeekday() {
		return weekday;
	}

	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}

	public String getOpen() {
		return open;
	}

	public void setOpen(String open) {
		this.open = open;
	}

	public String getClose() {
		return close;
	}

	public void setClose(String close) {
		this.close = close;
	}

	/**
	 * Boxes the int field, so the result is never null.
	 */
	public Integer getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getTrackline_id() {
		return trackline_id;
	}

	public void setTrackline_id(int trackline_id) {
		this.trackline_id = trackline_id;
	}

	public int getTransport_id() {
		return transport_id;
	}

	public void setTransport_id(int transport_id) {
		this.transport_id = transport_id;
	}

	@Override
	public DBTransportTimeTable newPersistentObject() {
		// Gives a fresh instance whose table_name stays unset until setTableName is called.
		return new DBTransportTimeTable();
	}

	@Override
	public void setTableName() {
		table_name = "transporttimetables";
	}
}
