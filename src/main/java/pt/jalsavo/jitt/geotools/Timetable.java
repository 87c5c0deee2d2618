package pt.jalsavo.jitt.geotools;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Opening period of a POI, from day date_start to day date_end of the year, with its schedules.
 */
public class Timetable implements Serializable {

	private int date_start;
	private int date_end;
	/**
	 * Starts empty; the getter returns this list itself, so adding to it changes this timetable.
	 */
	private ArrayList<Timeschedule> timeschedules = new ArrayList<Timeschedule>();

	public int getDate_start() {
		return date_start;
	}

	public void setDate_start(int date_start) {
		this.date_start = date_start;
	}

	public int getDate_end() {
		return date_end;
	}

	public void setDate_end(int date_end) {
		this.date_end = date_end;
	}

	public ArrayList<Timeschedule> getTimeschedules() {
		return timeschedules;
	}

	public void setTimeschedules(ArrayList<Timeschedule> timeschedules) {
		this.timeschedules = timeschedules;
	}
}
