package pt.jalsavo.jitt.geotools;

import java.io.Serializable;

/**
 * Opening hours on one day (1 = Sunday .. 7 = Saturday), open and close in minutes of the day.
 */
public class Timeschedule implements Serializable {

	/**
	 * Minutes of the day: 9:30 is 570, 18:00 is 1080.
	 */
	private int open;
	private int close;
	/**
	 * 1 is Sunday and 7 Saturday, the numbering of java.util.Calendar's DAY_OF_WEEK.
	 */
	private int day;

	public int getOpen() {
		return open;
	}

	public void setOpen(int open) {
		this.open = open;
	}

	public int getClose() {
		return close;
	}

	public void setClose(int close) {
		this.close = close;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}
}
