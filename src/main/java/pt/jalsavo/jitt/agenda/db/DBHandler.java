/*
 * Wraps the SQLite "events" table behind one handler that saves, updates, deletes and queries
 * Event objects. A caller must first call open(), which sets the shared db field that every query
 * and update method uses. close() releases it again. getPublishedDate is the exception: it opens a
 * read-only handle and closes it before returning. The nested open helper creates the table from
 * Constants.EVENTS_CREATE and, on a version change, drops it and zeros two stored preferences.
 * Rows read back pass through one cursor-to-Event mapping, repeated in each query method.
 */
package pt.jalsavo.jitt.agenda.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pt.jalsavo.jitt.agenda.entities.Event;
import pt.jalsavo.jitt.agenda.utils.Constants;
import pt.jalsavo.jitt.utils.MyLog;

public class DBHandler extends Constants {

	private static final String TAG = "DBHandler";

	/** Database open/upgrade helper */
	private EventsDBOpenHelper dbHelper;
	/**
	 * Null until open() or getReadableDatabase() assigns it. All other methods use this one shared
	 * handle, so a close() here affects every caller.
	 */
	private SQLiteDatabase db;
	private final Context context;

	/**
	 * Only builds the helper. No database file is opened or created until open() or
	 * getReadableDatabase() runs.
	 */
	public DBHandler(Context _context) {
		this.context = _context;
		dbHelper = new EventsDBOpenHelper(this.context, DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	/**
	 * Requires a prior open(), because db stays null until then.
	 */
	public void close() {
		db.close();
	}

	/**
	 * Prefers a writable handle and falls back to a read-only one. If the fallback also fails, its
	 * SQLiteException reaches the caller.
	 */
	public void open() throws SQLiteException {
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbHelper.getReadableDatabase();
		}
	}

	/**
	 * Replaces the shared handle with a read-only one, so writes made through this handler
	 * afterwards will fail until open() runs again.
	 */
	public void getReadableDatabase() {
		db = dbHelper.getReadableDatabase();
	}

	/**
	 * A handler that was never opened reports false instead of failing on the null field.
	 */
	public boolean isOpen() {
		return (db == null ? false : db.isOpen());
	}

	/**
	 * Method to insert a new event into the database(table events)
	 * 
	 * @param event
	 * @return row id of the new event, or -1 if it could not be saved
	 */
	public synchronized long insertEvent(Event event) {

		Log.i("ContentParser", "start date = " + event.getStart_date());

		ContentValues eventValues = new ContentValues();
		// The primary key column is filled from the title, so removeEvent, updateEvent,
		// updateCoordinates and getPublishedDate all find rows by title text.
		eventValues.put(EVENT_ID, event.getTitle());
		eventValues.put(TITLE, event.getTitle());
		eventValues.put(PLACE, event.getWhere());

		// A null date is simply not put, so the column is stored as NULL. The readers below turn
		// that NULL into 0.
		Date start = event.getStart_date();
		if (start != null)
			eventValues.put(START, start.getTime());

		Date end = event.getEnd_date();
		if (end != null)
			eventValues.put(END, end.getTime());

		eventValues.put(DESCRIPTION, event.getDescription());
		eventValues.put(LINK, event.getLink());

		Date pubDate = event.getPublished();
		if (pubDate != null)
			eventValues.put(PUBLISHED, pubDate.getTime());

		eventValues.put(IMAGE, event.getImage());
		eventValues.put(CATEGORY, event.getCategory());
		eventValues.put(OPENINGTIME, event.getOpeningTime());
		eventValues.put(CLOSINGTIME, event.getClosingTime());

		long res = -1;

		try {
			// insertOrThrow raises an exception on a constraint failure, for example a second row
			// with the same event_id primary key. The catch below turns that into the -1 result
			// instead of a crash.
			res = db.insertOrThrow(EVENTS_TABLE, null, eventValues);
			MyLog.i(TAG,
					"InsertEvent - New event inserted: " + event.getTitle());
		} catch (Exception ex) {

			MyLog.e(TAG,
					"InsertEvent - duplicated event? " + event.getTitle());
			MyLog.e(TAG, "InsertEvent - The event can't be saved! " + ex);
		}

		return res;
	}

	/**
	 * Method for removing a Event
	 * 
	 * @param id
	 * @return true if an event was removed
	 */
	public boolean removeEvent(String id) {

		// Uses exact equality on event_id, unlike the LIKE match used by the update and lookup
		// methods.
		return db.delete(EVENTS_TABLE, EVENT_ID + "=?", new String[] { id }) > 0;
	}

	/**
	 * Method to update Event in the database
	 * 
	 * @param event
	 * @return success or not
	 */
	public boolean updateEvent(Event event) {

		// Rewrites only the columns put below. Title, opening time, closing time and coordinates
		// keep their stored values.
		ContentValues eventsValues = new ContentValues();

		eventsValues.put(PLACE, event.getWhere());

		if (event.getStart_date() != null)
			eventsValues.put(START, event.getStart_date().getTime());

		if (event.getEnd_date() != null)
			eventsValues.put(END, event.getEnd_date().getTime());

		eventsValues.put(LINK, event.getLink());

		if (event.getPublished() != null)
			eventsValues.put(PUBLISHED, event.getPublished().getTime());

		eventsValues.put(CATEGORY, event.getCategory());

		eventsValues.put(IMAGE, event.getImage());

		eventsValues.put(DESCRIPTION, event.getDescription());

		// LIKE treats % and _ in the title as wildcards and compares ASCII letters without regard
		// to case, so it can update more than one row. The method returns true if at least one row
		// changed.
		return db.update(EVENTS_TABLE, eventsValues, EVENT_ID + " like ?",
				new String[] { event.getTitle() }) > 0;

	}

	/**
	 * Method to update an event coordinates
	 * @param title
	 * @param lat
	 * @param lng
	 * @return true if successful
	 */
	public boolean updateCoordinates(String title, String lat, String lng) {

		ContentValues eventsValues = new ContentValues();

		eventsValues.put(LATITUDE, lat);
		eventsValues.put(LONGITUDE, lng);

		Log.i("Updating ", title + " lat = " + lat + " lng = " + lng);

		// The title is inlined into the SQL, with each ' doubled so that a title such as "Joan's"
		// stays inside the quoted literal. The same LIKE wildcard rules as in updateEvent apply.
		return db.update(
				EVENTS_TABLE,
				eventsValues,
				EVENT_ID + " like '" + title.replace("'", "''") + "'",
				null) > 0;

	}

	/**
	 * Method to return all events in database
	 * 
	 * @return list of all events
	 */
	public List<Event> getAllEvents() {

		// Has no filter and no order, so rows come back in whatever order SQLite returns them.
		// Opening and closing times are not read here.
		Cursor c = db.query(EVENTS_TABLE, new String[] { EVENT_ID, TITLE, LINK,
				DESCRIPTION, START, END, PLACE, CATEGORY, IMAGE, PUBLISHED,
				LATITUDE, LONGITUDE }, null, null, null, null, null);

		// Stays null when the table is empty, so callers must check for null rather than for an
		// empty list.
		List<Event> events = null;

		// startManagingCursor is inherited from Activity through Constants.
		startManagingCursor(c);

		if (c.moveToFirst()) {
			events = new ArrayList<Event>();
			do {
				Event eve = new Event();

				eve.setTitle(c.getString(c.getColumnIndex(TITLE)));
				eve.setStart_date(new Date(c.getLong(c.getColumnIndex(START))));
				// A NULL end is read as 0 here, which yields Date(0) rather than null, unlike
				// getDayEvents.
				eve.setEnd_date(new Date(c.getLong(c.getColumnIndex(END))));
				eve.setId(c.getString(c.getColumnIndex(EVENT_ID)));
				eve.setLink(c.getString(c.getColumnIndex(LINK)));
				eve.setDescription(c.getString(c.getColumnIndex(DESCRIPTION)));
				eve.setWhere(c.getString(c.getColumnIndex(PLACE)));
				eve.setCategory(c.getString(c.getColumnIndex(CATEGORY)));
				eve.setImage(c.getString(c.getColumnIndex(IMAGE)));
				eve.setPublished(new Date(c.getLong(c.getColumnIndex(PUBLISHED))));

				eve.setLatitude(c.getDouble(c.getColumnIndex(LATITUDE)));
				eve.setLongitude(c.getDouble(c.getColumnIndex(LONGITUDE)));

				MyLog.v(TAG,
						"getAllEvents "
								+ c.getString(c.getColumnIndex(TITLE))
								+ " "
								+ c.getLong(c.getColumnIndex(START)));

				events.add(eve);
			} while (c.moveToNext());
		}

		c.close();
		return events;

	}

	public List<Event> getDayEvents(Date date) {

		// Cloned because endOfDay mutates its argument, and start must keep the original time.
		Date start = (Date) date.clone();

		// Selects events that start between the given instant and 23:59:59 of that day, or that
		// began earlier and end at or after the given instant. AND binds tighter than OR, so these
		// two branches stay separate without parentheses.
		String selection = START + " between " + start.getTime() + " and "
				+ endOfDay(date) + " or " + START + " < " + start.getTime()
				+ " and " + END + " >= " + start.getTime();

		// Rows are sorted by start time, earliest first.
		Cursor c = db.query(
				EVENTS_TABLE,
				new String[] { EVENT_ID, TITLE, LINK, DESCRIPTION, START, END,
						PLACE, CATEGORY, IMAGE, PUBLISHED, OPENINGTIME,
						CLOSINGTIME, LATITUDE, LONGITUDE }, selection, null, null,
				null, START + " asc");

		List<Event> events = null;

		startManagingCursor(c);

		if (c.moveToFirst()) {
			events = new ArrayList<Event>();
			do {
				Event eve = new Event();

				eve.setTitle(c.getString(c.getColumnIndex(TITLE)));
				eve.setStart_date(new Date(c.getLong(c.getColumnIndex(START))));

				// A missing end, stored as NULL and read as 0, becomes a null end date instead of
				// Date(0).
				long end = c.getLong(c.getColumnIndex(END));
				if (end > 0)
					eve.setEnd_date(new Date(end));
				else
					eve.setEnd_date(null);

				eve.setId(c.getString(c.getColumnIndex(EVENT_ID)));
				eve.setLink(c.getString(c.getColumnIndex(LINK)));
				eve.setDescription(c.getString(c.getColumnIndex(DESCRIPTION)));
				eve.setWhere(c.getString(c.getColumnIndex(PLACE)));
				eve.setCategory(c.getString(c.getColumnIndex(CATEGORY)));
				eve.setImage(c.getString(c.getColumnIndex(IMAGE)));
				eve.setPublished(new Date(c.getLong(c.getColumnIndex(PUBLISHED))));

				eve.setOpeningTime(c.getString(c.getColumnIndex(OPENINGTIME)));
				eve.setClosingTime(c.getString(c.getColumnIndex(CLOSINGTIME)));

				eve.setLatitude(c.getDouble(c.getColumnIndex(LATITUDE)));
				eve.setLongitude(c.getDouble(c.getColumnIndex(LONGITUDE)));

				events.add(eve);
			} while (c.moveToNext());
		}
		c.close();

		return events;
	}

	/**
	 * Opens its own read-only handle and closes it before returning. Any later write through this
	 * handler therefore needs open() first.
	 */
	public long getPublishedDate(String title) {

		getReadableDatabase();
		
		Cursor c = db.query(EVENTS_TABLE, new String[] { PUBLISHED }, EVENT_ID
				+ " like ?", new String[] { title }, null, null, null);

		startManagingCursor(c);

		// -1 means no row matched the title. A matching row whose published column is NULL returns
		// 0.
		long res = -1;

		if (c.moveToFirst()) {
			res = c.getLong(c.getColumnIndex(PUBLISHED));
		}

		c.close();
		close();

		return res;

	}

	public List<Event> getNearByEvents(double lat, double lng, float border_limit) {

		// Rows without coordinates (latitude or longitude 0 or missing) are excluded. The SQL sorts
		// by Manhattan distance in degrees and keeps at most 3 rows. That order is only close to
		// true distance, which the check below uses.
		Cursor c = db.query(
				EVENTS_TABLE,
				new String[] { EVENT_ID, TITLE, LINK, DESCRIPTION, START, END,
						PLACE, CATEGORY, IMAGE, PUBLISHED, OPENINGTIME,
						CLOSINGTIME, LATITUDE, LONGITUDE }, "latitude != 0 AND longitude != 0",
				null, null, null, "abs(latitude - " + lat + ") + abs(longitude - " + lng + ") asc LIMIT 3");

		List<Event> events = null;
		// Location.distanceBetween writes the distance in meters into results[0]. This one array
		// is reused for every row.
		float[] results = new float[1];

		startManagingCursor(c);

		if (c.moveToFirst()) {
			events = new ArrayList<Event>();
			do {
				Event eve = new Event();

				eve.setTitle(c.getString(c.getColumnIndex(TITLE)));
				eve.setStart_date(new Date(c.getLong(c.getColumnIndex(START))));

				long end = c.getLong(c.getColumnIndex(END));
				if (end > 0)
					eve.setEnd_date(new Date(end));
				else
					eve.setEnd_date(null);

				eve.setId(c.getString(c.getColumnIndex(EVENT_ID)));
				eve.setLink(c.getString(c.getColumnIndex(LINK)));
				eve.setDescription(c.getString(c.getColumnIndex(DESCRIPTION)));
				eve.setWhere(c.getString(c.getColumnIndex(PLACE)));
				eve.setCategory(c.getString(c.getColumnIndex(CATEGORY)));
				eve.setImage(c.getString(c.getColumnIndex(IMAGE)));
				eve.setPublished(new Date(c.getLong(c.getColumnIndex(PUBLISHED))));

				eve.setOpeningTime(c.getString(c.getColumnIndex(OPENINGTIME)));
				eve.setClosingTime(c.getString(c.getColumnIndex(CLOSINGTIME)));

				eve.setLatitude(c.getDouble(c.getColumnIndex(LATITUDE)));
				eve.setLongitude(c.getDouble(c.getColumnIndex(LONGITUDE)));
				
				// If the coordinates are rejected, results[0] keeps the previous row's distance,
				// or 0 on the first row, and that value decides the check below.
				try {
					Location.distanceBetween(lat, lng, eve.getLatitude(),
							eve.getLongitude(), results);
				} catch (IllegalArgumentException e) {

				}

				// results are ordered by proximity, so stop at the first one out of range
				if(results[0] <= border_limit)
					events.add(eve);
				else
					break;
			} while (c.moveToNext());
		}
		c.close();

		return events;
	}


	/**
	 * Moves the given Date to 23:59:59 in the default time zone while keeping its milliseconds.
	 * For example, 10:15:30.250 becomes 23:59:59.250 of the same day. The argument is changed in
	 * place.
	 */
	private long endOfDay(Date date) {

		date.setHours(23);
		date.setMinutes(59);
		date.setSeconds(59);
		return date.getTime();
	}

	/**
	 * Method to drop and then create table events
	 * 
	 * @param events_create
	 */
	public void dropTable(String events_create) {

		// SQLite table names are not case-sensitive, so this drops the events table before running
		// the supplied create statement.
		db.execSQL("DROP TABLE IF EXISTS EVENTS");
		db.execSQL(events_create);
	}


	/**
	 * Static so it holds no reference to the outer handler. It keeps its own Context only to reach
	 * the default preferences.
	 */
	private static class EventsDBOpenHelper extends SQLiteOpenHelper {

		private Context context;

		public EventsDBOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(EVENTS_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			MyLog.w("TaskDBAdapter", "Upgrading from version " + oldVersion
					+ " to " + newVersion
					+ ", which will destroy all old data");

			// Runs whenever DATABASE_VERSION differs from the stored version. Every saved event is
			// lost and the table is rebuilt empty.
			db.execSQL("DROP TABLE IF EXISTS events");

			clearPreferences();
			onCreate(db);
		}

		/**
		 * Sets both timestamps to 0 alongside the wiped table. commit() writes them synchronously
		 * before onCreate runs.
		 */
		private void clearPreferences() {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			SharedPreferences.Editor editor = prefs.edit();

			editor.putLong("last_events_update", 0);
			editor.putLong("last_build_event", 0);
			editor.commit();
		}

	}
}
