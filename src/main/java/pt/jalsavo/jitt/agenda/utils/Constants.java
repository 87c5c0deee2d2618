/*
 * Holds the preference key, the table codes and the schema of the events table that DBHandler and
 * its open helper build and query. It extends Activity, so DBHandler inherits Activity methods
 * such as startManagingCursor through it.
 */
package pt.jalsavo.jitt.agenda.utils;

import android.app.Activity;

public class Constants extends Activity {

	/***** PREFERENCES ******/
	public static final String EVENT_LOCATION_PREF = "load_location_Pref";

	/***** DATABASE ELEMENTS ********/
	// table names
	public static final int ASSETS_TABLE = 0;
	/**
	 * Distinct integer codes, 0 to 14. None of them names the events table used below.
	 */
	public static final int COORDINATES_TABLE = 1;
	public static final int CATEGORIES_TABLE = 2;
	public static final int CATSPOIS_TABLE = 3;
	public static final int ASSETSSNIPPETS_TABLE = 4;	
	public static final int TIMETABLESCOMPACT_TABLE = 5;
	public static final int TIMETABLES_TABLE = 6;	
	public static final int TIMESCHEDULES_TABLE = 7;
	public static final int MULTIMEDIA_TABLE = 8;
	public static final int CONTACTS_TABLE = 9;
	public static final int STATIONS_TABLE = 10;
	public static final int TRANSPORTSERVICES_TABLE = 11;
	public static final int TRACKLINES_TABLE = 12;
	public static final int TRACKS_TABLE = 13;
	public static final int TRANSPORTTIMETABLE_TABLE = 14;

	/** DB table name */
	public static final String EVENTS_TABLE = "events";
	/** Events table columns */
	public static final String EVENT_ID = "event_id";
	public static final String TITLE = "title";
	public static final String LINK = "link";
	public static final String DESCRIPTION = "description";
	/**
	 * The start, end and published columns are declared "long", which gives them numeric affinity
	 * in SQLite and lets them hold epoch milliseconds.
	 */
	public static final String START = "start_date";
	public static final String END = "end_date";
	public static final String CATEGORY = "category";
	public static final String PLACE = "place";
	public static final String IMAGE = "image";
	public static final String PUBLISHED = "published";
	public static final String OPENINGTIME = "opening_time";
	public static final String CLOSINGTIME = "closing_time";
	/**
	 * Declared text, although DBHandler reads these columns back with getDouble.
	 */
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";

	/** Events table creation */
	protected static final String EVENTS_CREATE = "create table "

	+ EVENTS_TABLE + " (" + EVENT_ID + " text primary key, " + TITLE + " text, "

	+ LINK + " text, "

	+ DESCRIPTION + " text, "

	+ START + " long, "

	+ END + " long, "

	+ CATEGORY + " text, "

	+ PLACE + " text, "

	+ IMAGE + " text, "

	+ PUBLISHED + " long, "

	+ OPENINGTIME + " text, "

	+ CLOSINGTIME + " text, "

	+ LATITUDE + " text, "

	+ LONGITUDE + " text" + ");";

	// db name
	public static final String DATABASE_NAME = "events.db";
	// db version
	public static final int DATABASE_VERSION = 36;

}
