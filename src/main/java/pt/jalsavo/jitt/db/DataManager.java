/*
 * Loads tourist content (snippets, points of interest, zones, the city record) and transit data
 * (stations, tracks, lines, services, timetables) from a bundled SQLite database. Results are
 * built into domain objects and kept in static maps, so they outlive any one DataManager instance.
 * Public methods open the database on demand and close it when done. Private overloads take a
 * closeDBlater flag so a nested lookup can run inside an outer cursor loop without closing the
 * connection under it. The played state comes from the comma-separated "playedAssets" preference;
 * getPois and getPoisByZone reset the preferences once every loaded point is played.
 */
package pt.jalsavo.jitt.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import pt.jalsavo.jitt.R;
import pt.jalsavo.jitt.dbtools.DBPersistentObject;
import pt.jalsavo.jitt.dbtools.DBStation;
import pt.jalsavo.jitt.dbtools.DBTrack;
import pt.jalsavo.jitt.dbtools.DBTrackLine;
import pt.jalsavo.jitt.dbtools.DBTransportService;
import pt.jalsavo.jitt.dbtools.DBTransportTimeTable;
import pt.jalsavo.jitt.geotools.City;
import pt.jalsavo.jitt.geotools.CityObject;
import pt.jalsavo.jitt.geotools.Contacts;
import pt.jalsavo.jitt.geotools.Snippet;
import pt.jalsavo.jitt.geotools.SnippetObject;
import pt.jalsavo.jitt.geotools.Timeschedule;
import pt.jalsavo.jitt.geotools.Timetable;
import pt.jalsavo.jitt.geotools.Visitable;
import pt.jalsavo.jitt.geotools.VisitablePOI;

public class DataManager {
	
	private static final String TAG = "DataManager2";
	private Context context;
	private SQLiteDatabase database;
	private final String LANG_EN = "en";
	private City city = null;
	/**
	 * Static cache of snippets keyed by ZID. It is shared by all instances and rebuilt by
	 * getSnippets whenever its reload test passes.
	 */
	private static HashMap<Long, SnippetObject> snippets = null;
	/**
	 * Per-instance count of snippets seen at the last load. A fresh instance starts at 0, so with
	 * a non-empty shared cache its first getSnippets call reloads.
	 */
	private int fetchedSnippets = 0;
	/**
	 * Rebuilt from the snippets cache on every getSnippets call, so callers get a new list each
	 * time.
	 */
	private ArrayList<Snippet> snippetsList = null;

	
	/**
	 * Shared POI cache filled once by getPois. getVillages replaces it with zones, so getPoi reads
	 * whichever of the two ran last.
	 */
	private static Hashtable<Long, Visitable> pois = null;

	/**
	 * Station cache keyed by Z_PK. Each selectStations call replaces it, including filtered calls,
	 * so after a filtered call it holds only the matching stations.
	 */
	private static HashMap<Long, DBStation> stations = null;
	/**
	 * Keyed by origin station id, so it holds one track per origin station; a later row with the
	 * same origin replaces the earlier one.
	 */
	private static HashMap<Long, DBTrack> tracksForStation = null;
	/**
	 * Track lines keyed by Z_PK, loaded in full on the first lookup and never reloaded afterwards.
	 */
	private static HashMap<Long, DBTrackLine> tlines = null;
	/**
	 * Station count recorded at the last selectStations call; selectStationForID compares it with
	 * the shared map size to decide whether to reload.
	 */
	private int fetchedStations = 0;
	private int fetchedtracksForStation = 0;
	/**
	 * Every ZTRANSPORTTIMETABLE row, read once per instance and then filtered in memory by
	 * selectTransportTimeTable.
	 */
	private Vector<DBTransportTimeTable> full = null;
	
	/**
	 * Locale code matched against ZLOCALIZEDASSET.ZLOCALE; when null, names and descriptions come
	 * from the ZASSET base columns.
	 */
	private String lang;

	/**
	 * Opens the database through the helper so it exists at the version given by the
	 * app_db_version string resource, then closes it; later queries reopen it by path. The
	 * resource must parse as an int or construction throws NumberFormatException.
	 */
	public DataManager(Context context, String lang) {
		super();
		this.lang=lang;
		this.setContext(context);
		int dbVersion = Integer.parseInt(context.getString(R.string.app_db_version));
		DataBaseHelper myDbHelper = new DataBaseHelper(context, context.getString(R.string.app_db_name), null, dbVersion);
		// The handle is kept even after it is closed, because openDataBase tests isOpen on it
		// before reopening.
		this.setDatabase(myDbHelper.getWritableDatabase());
		this.closeDatabase();
	}
	
	/**
	 * Reopens the file in the app's files directory read-write, without the create flag, because
	 * the constructor's helper has already produced it. Does nothing when the current handle is
	 * still open.
	 */
	private void openDataBase(){
		if (!this.getDatabase().isOpen()){
			File dbpath =  context.getFileStreamPath(context.getString(R.string.app_db_name));
			this.setDatabase(SQLiteDatabase.openDatabase(dbpath.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS));
		}
	}
	
	/**
	 * Callers that pass closeDBlater=true skip this call so an enclosing cursor loop keeps its
	 * connection.
	 */
	private void closeDatabase(){
		if (this.getDatabase().isOpen())
			this.getDatabase().close();
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public void setDatabase(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Builds one SnippetObject per ZASSET row of type 'snippet', ordered by name. Each object gets
	 * localized text, the coordinates of georeferenced snippets, the played flag, the associated
	 * assets with their priorities, and the image and credits from ZMULTIMEDIA where ZTIME=0.
	 */
	public ArrayList<Snippet> getSnippets() {
		// Reloads when the cache is missing or this instance has counted fewer snippets than the
		// shared map holds. Example: instance A loads 10, so its fetchedSnippets is 10; a new
		// instance B starts at 0, and 0<10 makes B reload.
		if (snippets==null || fetchedSnippets<snippets.size()){
			snippets = new HashMap<Long, SnippetObject>();
			openDataBase();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Stored as comma-separated ids such as "4,17". An empty preference splits to one
			// empty string, which matches no numeric id.
			String played=prefs.getString("playedAssets","");
			String [] playedAr=played.split(",");
			Cursor cPois = null;
			// Column indexes used below: 0 ZID, 1 ZNAME, 3 Z_PK (the key joined to the localized,
			// coordinate and media tables), 4 ZSNIPPET_TYPE, 5 ZDESC.
			cPois = this.database.query("ZASSET", new String[]{"ZID", "ZNAME", "ZTEASER", "Z_PK", "ZSNIPPET_TYPE", "ZDESC"}, "ZTYPE = 'snippet'", null, null, null, "ZNAME");
			if (cPois.moveToFirst()) {
				do {
					boolean equals=false;
					SnippetObject po = new  SnippetObject();
					po.setId(cPois.getLong(0));

					// With a language set, text comes only from ZLOCALIZEDASSET. If no row exists
					// for that locale, the name and description stay unset; the ZASSET columns are
					// not used as a fallback.
					if (this.getLang()!=null){

						Cursor cLocal = this.database.query("ZLOCALIZEDASSET", new String[]{"ZLOCALIZEDNAME", "ZLOCALIZEDDESC", "ZLOCALIZEDTEASER"}, "ZASSET = "+ cPois.getInt(3)+ " AND ZLOCALE=?", new String[]{this.getLang()}, null, null,null);
						if (cLocal.moveToFirst()) {
							po.setName(cLocal.getString(0));
							po.setDescription(cLocal.getString(1));
						};
						cLocal.close();

					}else {
						po.setName(cPois.getString(1));
						po.setDescription(cPois.getString(5));
					}

					po.setType(cPois.getString(4));

					// Only snippets whose type is "georeferenced" get coordinates. Each point is a
					// Location whose extras hold its ZCOORDINATE Z_PK under "coord_id", so one
					// snippet can carry several points.
					if (po.getType().equalsIgnoreCase("georeferenced")){
						ArrayList<Location> coordinates = new ArrayList<Location>();
						Cursor cCoords = this.database.query("ZCOORDINATE", new String[]{"ZLAT","ZLON", "Z_PK"}, "ZASSET="+cPois.getString(3),null, null, null, null);
						if (cCoords.moveToFirst()) {
							do {
								Location coordinate= new Location("");
								coordinate.setLatitude(cCoords.getDouble(0));
								coordinate.setLongitude(cCoords.getDouble(1));
								Bundle extras= new Bundle();
								extras.putString("coord_id", cCoords.getString(2));
								coordinate.setExtras(extras);
								coordinates.add(coordinate);
							} while (cCoords.moveToNext());
							if (cCoords!=null && !cCoords.isClosed())cCoords.close();
						}
						po.setCoordinates(coordinates);	
					}
					// Compares this row's ZID in decimal text with each played id, ignoring case.
					// Any match sets played.
					for (String id: playedAr){
						String myID=String.valueOf(cPois.getLong(0));
						equals=id.equalsIgnoreCase(myID);
						if (equals){
							po.setPlayed(true);
						}
					}


					// Maps each associated asset id to its ZPRIORITY. A repeated ZASSET_ID keeps
					// the priority of the last row read.
					Cursor cGallery = this.database.query("ZASSETSNIPPET", new String[]{"ZASSET_ID","ZPRIORITY"}, " ZSNIPPET_ID="+cPois.getFloat(0),null, null, null, null);
					HashMap<Integer,Integer> associatedAssets= new HashMap<Integer,Integer>();
					if (cGallery.moveToFirst()) {
						do {
							associatedAssets.put(cGallery.getInt(0),cGallery.getInt(1));
						} while (cGallery.moveToNext());


					}
					po.setAssociatedAssets(associatedAssets);
					if (cGallery!=null && !cGallery.isClosed())cGallery.close();
					Cursor cPictures = this.database.query("ZMULTIMEDIA", new String[] { "ZFILE", "ZTIME", "ZNAME", "ZAUTHOR", "ZDATE", "ZCOPYRIGHT" }, "ZTIME=0 AND ZASSET=" + cPois.getString(3), null, null, null, null);
					if (cPictures.moveToFirst()) {
						po.setCurrentImage(cPictures.getString(0));
						String credits="";
						if (cPictures.getString(2)!=null)credits+=cPictures.getString(2)+"\n";
						if (cPictures.getString(3)!=null)credits+=" by "+cPictures.getString(3);
						if (cPictures.getString(5)!=null)credits+=" "+cPictures.getString(5);
						if (cPictures.getString(4)!=null)credits+=" (c) "+ cPictures.getString(4);
						po.setCurrentImageCredits(credits);
					}
					while (cPictures.moveToNext());
					if (cPictures!=null && !cPictures.isClosed())cPictures.close();

					// Keyed by ZID, so two rows with the same ZID leave only the later one.
					snippets.put(po.getId(), po);
				} while (cPois.moveToNext());
			}
			if (cPois!=null && !cPois.isClosed())
				cPois.close();
			// Records the size just loaded so this instance skips reloading while the shared map
			// size is unchanged.
			fetchedSnippets=snippets.size();
			this.closeDatabase();
		}
		snippetsList = new ArrayList<Snippet>(snippets.values());
		return snippetsList;
	}
	
	/**
	 * Loads every ZASSET row of type 'poi' once into the shared cache. Later calls, from any
	 * instance, return copies of the cached values without reading the database.
	 */
	public ArrayList<Visitable> getPois () {
		if (pois==null){
			// Starts true and turns false at the first unplayed POI. With zero POI rows it stays
			// true, so the reset below also runs on an empty table.
			Boolean allplayed=true;
			pois = new Hashtable<Long, Visitable>();
			openDataBase();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String played=prefs.getString("playedAssets","");
			String [] playedAr=played.split(",");
			Cursor cPois = null;
			// Column indexes: 0 ZID, 1 ZNAME, 2 ZLAT, 3 ZLON, 4 ZVISIT_TIME, 5 ZTEASER, 6 Z_PK, 7
			// ZELEVATION, 8 ZLEVEL, 9 ZINSIDE_VERSION, 10 ZINSIDE, 11 ZDESC, 12 ZZONE_ID.
			cPois = this.database.query("ZASSET", new String[]{"ZID", "ZNAME","ZLAT", "ZLON","ZVISIT_TIME", "ZTEASER", "Z_PK", "ZELEVATION", "ZLEVEL", "ZINSIDE_VERSION" , "ZINSIDE", "ZDESC", "ZZONE_ID"}, "ZTYPE = 'poi'", null, null, null, "ZNAME");
			if (cPois.moveToFirst()) {
				do {
					boolean equals=false;
					VisitablePOI po = new VisitablePOI(cPois.getFloat(2), cPois.getFloat(3));
					// The category-1 link row, found by ZID, decides whether priority and visit
					// time are set, and in base-language mode whether the teaser is set.
					Cursor cForeignKey = this.database.query("ZJITTCATEGORYPOI", new String[]{"ZPRIORITY"}, "ZCAT_ID = 1 AND ZPOI_ID="+cPois.getFloat(0),null, null, null, null);
					
					// In localized mode the teaser comes from ZLOCALIZEDTEASER. In base mode it is
					// taken from ZTEASER only when a category-1 link exists.
					if (this.getLang()!=null){

						Cursor cLocal = this.database.query("ZLOCALIZEDASSET", new String[]{"ZLOCALIZEDNAME", "ZLOCALIZEDDESC", "ZLOCALIZEDTEASER"}, "ZASSET = "+ cPois.getInt(6)+ " AND ZLOCALE=?", new String[]{this.getLang()}, null, null,null);
						if (cLocal.moveToFirst()) {
							po.setName(cLocal.getString(0));
							po.setDescription(cLocal.getString(1));
							po.setTeaser(cLocal.getString(2));
						};
						cLocal.close();

					}else {
						po.setName(cPois.getString(1));

						po.setDescription(cPois.getString(11));

						if (cForeignKey.moveToFirst()){
							po.setTeaser(cPois.getString(5));
						}
					}


					po.setId(cPois.getLong(0));
					po.setElevation(cPois.getInt(7));
					po.setLevel(cPois.getInt(8));
					po.setInside_version(cPois.getLong(9));
					po.setInside(cPois.getLong(10));
					po.setZoneId(cPois.getLong(12));
					po.setCategory(1);

					// Priority and visit time are set only for POIs linked to category 1; others
					// keep the defaults of VisitablePOI.
					if (cForeignKey.moveToFirst()) {
						po.setPriority(cForeignKey.getInt(0));
						po.setVisit_time(cPois.getInt(4));

					} while (cForeignKey.moveToNext());
					if (cForeignKey!=null && !cForeignKey.isClosed()) cForeignKey.close();
					for (String id: playedAr){
						String myID=String.valueOf(cPois.getLong(0));
						equals=id.equalsIgnoreCase(myID);
						if (equals){
							po.setPlayed(true);
						}
					}
					// One unplayed POI is enough to stop the played-state reset below.
					if (!po.getPlayed()){
						allplayed=false;
					}
					Cursor cPictures = this.database.query("ZMULTIMEDIA", new String[] { "ZFILE", "ZTIME", "ZNAME", "ZAUTHOR", "ZDATE", "ZCOPYRIGHT" }, "ZTIME=0 AND ZASSET=" + cPois.getString(6), null, null, null, null);

					if (cPictures.moveToFirst()) {
						po.setCurrentImage(cPictures.getString(0));
						String credits="";
						if (cPictures.getString(3)!=null)credits+=" by "+cPictures.getString(3);
						if (cPictures.getString(5)!=null)credits+=" "+cPictures.getString(5);
						if (cPictures.getString(4)!=null)credits+=" (c) "+ cPictures.getString(4);
						po.setCurrentImageCredits(credits);
					}
					while (cPictures.moveToNext());
					if (cPictures!=null && !cPictures.isClosed())cPictures.close();

					// Opening hours are the ZDESC text of the first ZTIMETABLE_COMPACT row for
					// this POI, if one exists.
					Cursor cOpen = this.database.query("ZTIMETABLE_COMPACT", new String[]{"ZDESC"}, "ZPOI="+cPois.getString(6), null, null, null, null);
					if (cOpen.moveToFirst()) {
						po.setOpenHours(cOpen.getString(0));
					}
					while (cOpen.moveToNext());
					if (cOpen!=null && !cOpen.isClosed())cOpen.close();

					// A Contacts object is attached even when no ZCONTACT row exists, so callers
					// get an empty Contacts rather than null.
					Cursor cContacts = this.database.query("ZCONTACT", new String[]{"ZPHONE","ZWEBSITE","ZEMAIL","ZADDRESSLINE1","ZADDRESSLINE2","ZCITY","ZCEP", "ZGETTHERE"}, "ZPOI="+cPois.getString(6), null, null, null, null);
					Contacts c = new Contacts();
					if (cContacts.moveToFirst()) {
						c.setPhone(cContacts.getString(0));
						c.setWebsite(cContacts.getString(1));
						c.setEmail(cContacts.getString(2));
						c.setAddressline1(cContacts.getString(3));
						c.setAddressline2(cContacts.getString(4));
						c.setCity(cContacts.getString(5));
						c.setCep(cContacts.getString(6));
						c.setGetthere(cContacts.getString(7));
					}
					while (cContacts.moveToNext());
					if (cContacts!=null && !cContacts.isClosed())cContacts.close();
					po.setContacts(c);

					// The POI's Z_PK is read as a float and concatenated into the filter text.
					Cursor cTimetable = this.database.query("ZTIMETABLE", new String[]{"ZID", "ZDATE_START", "ZDATE_END", "ZPOI", "ZNAME", "Z_PK"}, "ZPOI="+cPois.getFloat(6), null, null, null, null);

					ArrayList<Timetable> table = new ArrayList<Timetable>();
					if (cTimetable.moveToFirst()) {
						do {
							Timetable t = new Timetable();
							t.setDate_start(cTimetable.getInt(1));
							t.setDate_end(cTimetable.getInt(2));
							// getTimeschedule runs on the already open connection, so the database
							// must stay open across this loop.
							t.setTimeschedules(this.getTimeschedule(cTimetable.getFloat(5)));
							table.add(t);
						} while (cTimetable.moveToNext());
					}
					if (cTimetable!=null && !cTimetable.isClosed())cTimetable.close();


					po.setTimetables(table);
					pois.put(po.getId(), po);
				} while (cPois.moveToNext());
			}
			if (cPois!=null && !cPois.isClosed())cPois.close();
			// When every POI has been played, all preferences are cleared, including
			// "playedAssets", and only "filesDownloadedPref"=true is kept. The cached objects are
			// then marked unplayed so the next round starts fresh.
			if (allplayed){
				SharedPreferences.Editor edit=prefs.edit();
				edit.clear();
				edit.putBoolean("filesDownloadedPref",true);
				edit.commit();
				Iterator <Visitable> it=pois.values().iterator();
				while (it.hasNext()){
					it.next().setPlayed(false);
				}
			}
			this.closeDatabase();
		}
		// Hashtable order is not defined, so the ZNAME ordering of the query is not kept in this
		// list.
		return new ArrayList(pois.values());
	}
	
	/**
	 * Same per-POI assembly as getPois, limited to the given zone ids and built fresh on each call
	 * without touching the shared pois cache. The LinkedHashMap keeps the query's ZNAME order in
	 * the returned list.
	 */
	public ArrayList<Visitable> getPoisByZone (ArrayList<String> poisZoneList) {
			Boolean allplayed=true;
			boolean equals=false;
			LinkedHashMap<Long, Visitable> pois = new LinkedHashMap<Long, Visitable>();
			openDataBase();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String played=prefs.getString("playedAssets","");
			String [] playedAr=played.split(",");
			Cursor cPois = null;

			// Joins the ids with ", " to build the IN list. Example: ["3","7"] gives "3, 7", so
			// the filter reads "ZZONE_ID IN ( 3, 7 )". The ids are inserted as raw SQL text.
			String zonelist="";
			int i=0;
			Iterator <String> it = poisZoneList.iterator();
			while (it.hasNext()){
				String zoneId=it.next();
				if (i!=0) zonelist+=", "+zoneId;
				else zonelist+=zoneId;
				i++;				
			}
			
			cPois = this.database.query("ZASSET", new String[]{"ZID", "ZNAME","ZLAT", "ZLON","ZVISIT_TIME", "ZTEASER", "Z_PK", "ZELEVATION", "ZLEVEL", "ZINSIDE_VERSION" , "ZINSIDE", "ZDESC", "ZZONE_ID"}, "ZTYPE = 'poi'  AND ZZONE_ID IN ( "+zonelist+" )", null, null, null, "ZNAME");
			if (cPois.moveToFirst()) {
				do {
					
					// Skips rows whose latitude and longitude are both 0. In a do-while, continue
					// jumps to the moveToNext test, so the loop moves on to the next row.
					if (cPois.getFloat(2)==0 && cPois.getFloat(3)==0)continue;
					
					VisitablePOI po = new VisitablePOI(cPois.getFloat(2), cPois.getFloat(3));
					Cursor cForeignKey = this.database.query("ZJITTCATEGORYPOI", new String[]{"ZPRIORITY"}, "ZCAT_ID = 1 AND ZPOI_ID="+cPois.getFloat(0),null, null, null, null);
					
					if (this.getLang()!=null){

						Cursor cLocal = this.database.query("ZLOCALIZEDASSET", new String[]{"ZLOCALIZEDNAME", "ZLOCALIZEDDESC", "ZLOCALIZEDTEASER"}, "ZASSET = "+ cPois.getInt(6)+ " AND ZLOCALE=?", new String[]{this.getLang()}, null, null,null);
						if (cLocal.moveToFirst()) {
							po.setName(cLocal.getString(0));
							po.setDescription(cLocal.getString(1));
							po.setTeaser(cLocal.getString(2));
						};
						cLocal.close();

					}else {
						po.setName(cPois.getString(1));

						po.setDescription(cPois.getString(11));

						if (cForeignKey.moveToFirst()){
							po.setTeaser(cPois.getString(5));
						}
					}


					po.setId(cPois.getLong(0));
					po.setElevation(cPois.getInt(7));
					po.setLevel(cPois.getInt(8));
					po.setInside_version(cPois.getLong(9));
					po.setInside(cPois.getLong(10));
					po.setZoneId(cPois.getLong(12));
					po.setCategory(1);

					if (cForeignKey.moveToFirst()) {
						po.setPriority(cForeignKey.getInt(0));
						po.setVisit_time(cPois.getInt(4));

					} while (cForeignKey.moveToNext());
					if (cForeignKey!=null && !cForeignKey.isClosed()) cForeignKey.close();
					for (String id: playedAr){
						String myID=String.valueOf(cPois.getLong(0));
						equals=id.equalsIgnoreCase(myID);
						if (equals){
							po.setPlayed(true);
						}
					}
					if (!po.getPlayed()){
						allplayed=false;
					}
					Cursor cPictures = this.database.query("ZMULTIMEDIA", new String[] { "ZFILE", "ZTIME", "ZNAME", "ZAUTHOR", "ZDATE", "ZCOPYRIGHT" }, "ZTIME=0 AND ZASSET=" + cPois.getString(6), null, null, null, null);

					if (cPictures.moveToFirst()) {
						po.setCurrentImage(cPictures.getString(0));
						String credits="";
						if (cPictures.getString(3)!=null)credits+=" by "+cPictures.getString(3);
						if (cPictures.getString(5)!=null)credits+=" "+cPictures.getString(5);
						if (cPictures.getString(4)!=null)credits+=" (c) "+ cPictures.getString(4);
						po.setCurrentImageCredits(credits);
					}
					while (cPictures.moveToNext());
					if (cPictures!=null && !cPictures.isClosed())cPictures.close();

					Cursor cOpen = this.database.query("ZTIMETABLE_COMPACT", new String[]{"ZDESC"}, "ZPOI="+cPois.getString(6), null, null, null, null);
					if (cOpen.moveToFirst()) {
						po.setOpenHours(cOpen.getString(0));
					}
					while (cOpen.moveToNext());
					if (cOpen!=null && !cOpen.isClosed())cOpen.close();

					Cursor cContacts = this.database.query("ZCONTACT", new String[]{"ZPHONE","ZWEBSITE","ZEMAIL","ZADDRESSLINE1","ZADDRESSLINE2","ZCITY","ZCEP", "ZGETTHERE"}, "ZPOI="+cPois.getString(6), null, null, null, null);
					Contacts c = new Contacts();
					if (cContacts.moveToFirst()) {
						c.setPhone(cContacts.getString(0));
						c.setWebsite(cContacts.getString(1));
						c.setEmail(cContacts.getString(2));
						c.setAddressline1(cContacts.getString(3));
						c.setAddressline2(cContacts.getString(4));
						c.setCity(cContacts.getString(5));
						c.setCep(cContacts.getString(6));
						c.setGetthere(cContacts.getString(7));
					}
					while (cContacts.moveToNext());
					if (cContacts!=null && !cContacts.isClosed())cContacts.close();
					po.setContacts(c);

					Cursor cTimetable = this.database.query("ZTIMETABLE", new String[]{"ZID", "ZDATE_START", "ZDATE_END", "ZPOI", "ZNAME", "Z_PK"}, "ZPOI="+cPois.getFloat(6), null, null, null, null);

					ArrayList<Timetable> table = new ArrayList<Timetable>();
					if (cTimetable.moveToFirst()) {
						do {
							Timetable t = new Timetable();
							t.setDate_start(cTimetable.getInt(1));
							t.setDate_end(cTimetable.getInt(2));
							t.setTimeschedules(this.getTimeschedule(cTimetable.getFloat(5)));
							table.add(t);
						} while (cTimetable.moveToNext());
					}
					if (cTimetable!=null && !cTimetable.isClosed())cTimetable.close();


					po.setTimetables(table);
					pois.put(po.getId(), po);
				} while (cPois.moveToNext());
			}
			if (cPois!=null && !cPois.isClosed())cPois.close();
			// Only the POIs of the requested zones decide the reset, yet it still clears every
			// preference.
			if (allplayed){
				SharedPreferences.Editor edit=prefs.edit();
				edit.clear();
				edit.putBoolean("filesDownloadedPref",true);
				edit.commit();
				Iterator <Visitable> it2 = pois.values().iterator();
				while (it2.hasNext()){
					it2.next().setPlayed(false);
				}
			}
			this.closeDatabase();
		return new ArrayList(pois.values());
	}
	
	/**
	 * Reads the distinct ZASSET rows of type 'zone', grouped by ZID and ordered by name, into
	 * minimal VisitablePOI objects holding only id, name and centre. The result replaces the
	 * shared pois cache.
	 */
	public ArrayList<Visitable> getVillages () {
		Boolean allplayed=true;
		pois = new Hashtable<Long, Visitable>();
		openDataBase();
		Cursor cPois = null;
		cPois = this.database.query(true, "ZASSET", new String[]{"ZID", "ZNAME", "ZCENTER_LAT1", "ZCENTER_LON1"}, "ZTYPE = 'zone'", null, "ZID", null, "ZNAME", null);
		if (cPois.moveToFirst()) {
			do {
				VisitablePOI po = new VisitablePOI();
				// ZID is read as text and parsed, so a non-numeric value throws
				// NumberFormatException.
				po.setId(Long.parseLong(cPois.getString(0)));
				po.setName(cPois.getString(1));
				// The centre is set only when both ZCENTER_LAT1 and ZCENTER_LON1 are non-null;
				// otherwise the POI keeps its default position.
				if (cPois.getString(2)!=null && cPois.getString(3)!=null)
				{
					po.setLat(Float.parseFloat(cPois.getString(2)));
					po.setLon(Float.parseFloat(cPois.getString(3)));
				}
				pois.put(po.getId(), po);
			} while (cPois.moveToNext());
		}
		if (cPois!=null && !cPois.isClosed())cPois.close();
		this.closeDatabase();
		return new ArrayList(pois.values());
	}

	/**
	 * Looks up the shared cache filled by getPois or getVillages, so one of them must run first.
	 * An unknown id returns null.
	 */
	public Visitable getPoi(long id) {
		return pois.get(id);
	}
	
	/**
	 * Precondition: the database must already be open, because this method neither opens nor
	 * closes it. It returns the open/close/day rows of one timetable, or an empty list.
	 */
	public ArrayList<Timeschedule>  getTimeschedule(Float id) {
		Cursor cTs = this.database.query("ZTIMESCHEDULE", new String[]{"ZID", "ZOPEN", "ZCLOSE", "ZDAY", "Z_PK"}, "ZTIMETABLE="+id, null, null, null, null);
		ArrayList<Timeschedule> timeschedules = new ArrayList<Timeschedule>();
		if (cTs.moveToFirst()) {
			do {
				Timeschedule ts = new Timeschedule();
				ts.setOpen(cTs.getInt(1));
				ts.setClose(cTs.getInt(2));
				ts.setDay(cTs.getInt(3));
				timeschedules.add(ts);
			} while (cTs.moveToNext());

		}
		if (cTs!=null && !cTs.isClosed())cTs.close();
		return timeschedules;
	}
	


	/**
	 * Reads the ZASSET rows of type 'city'. The loop keeps the last row, so with several rows the
	 * final one by name wins. With none, the field keeps its previous value, which is null on a
	 * fresh instance.
	 */
	public City getCity () {
		openDataBase();
		Cursor cPois = this.database.query("ZASSET", new String[]{"ZID", "ZNAME", "ZTEASER", "Z_PK", "ZCENTER_LAT", "ZCENTER_LON"}, "ZTYPE = 'city'", null, null, null, "ZNAME");
		if (cPois.moveToFirst()) {
			do {
				CityObject c = new CityObject();
				c.setId(cPois.getLong(0));
				// The displayed name is a fixed label, not the ZNAME column.
				c.setName("Initial Instructions");
				c.setLat(cPois.getFloat(4));
				c.setLon(cPois.getFloat(5));
				city=c;
			} while (cPois.moveToNext());
		}
		if (cPois!=null && !cPois.isClosed())cPois.close();
		this.closeDatabase();
		return city;
	}
	
	
	  /**
	   * refine is a raw WHERE clause, or null for every station; results are sorted by location
	   * name. Each station also gets its outgoing tracks, so the database must stay open for the
	   * nested track and line queries.
	   */
	  private  Vector<DBPersistentObject> selectStations(String refine, boolean closeDBlater)
	    { 	
	    
	    	Vector<DBPersistentObject> stations_list = new Vector<DBPersistentObject>();
	    	stations = new HashMap<Long, DBStation>();
		    	openDataBase();
		    	Cursor c = null;
		        // ZID is selected but the station id comes from Z_PK at index 4, which is the key
		        // the ZTRACK.ZSTATIONORIGIN filter and selectStationForID use.
		        c = this.database.query("ZSTATION", new String[]{"ZID","ZLAT","ZLON","ZLOCATIONNAME", "Z_PK"}, refine, null, null, null, "ZLOCATIONNAME");
		
		      
		        if (c.moveToFirst())
		        {
		            do
		            {
		            	DBStation s = new DBStation();
		            	s.setId(c.getLong(4));
		            	s.setLat(c.getDouble(1));
		            	s.setLon(c.getDouble(2));
		            	s.setLocationName(c.getString(3));
		            	
		            	// Runs while cursor c is still open; selectTracksForStation does not close
		            	// the database.
		            	s.setOriginTracks(selectTracksForStation(s));
		            	
		            	stations_list.add(s);
		            	stations.put(s.getId(), s);
		               
		            } while (c.moveToNext());
		        }
		        
		        
		        
		        if (c!=null && !c.isClosed())
		        	c.close();
		       
		        // A filtered call records the smaller size, so selectStationForID then treats the
		        // partial cache as complete.
		        fetchedStations = stations.size();
		        
		        if (!closeDBlater)
		    		this.closeDatabase();
		        
		        return stations_list;
	    }
	
	  public  Vector<DBPersistentObject> selectStations(String refine)
	    {
		  return selectStations(refine,false);
	  }
	    
	   /**
	    * Reloads all stations when the cache is missing, empty or larger than this instance last
	    * saw; otherwise reads the map only. Returns null for an unknown id.
	    */
	   private DBStation selectStationForID (long id, boolean closeDBlater)
	    {
	    	DBStation result= null;
	    	if (stations == null || stations.size()<=0 || fetchedStations < stations.size()){
	    	
	    		// reloads the station cache
	    		selectStations(null,closeDBlater);
	    		result =  stations.get(id);
	    	}else{

		    	result =  stations.get(id);

	    	}
	    	
	
	    	return result;
	    	
	    }
	    
	   
	  
	   public DBStation selectStationForID (long id)
	    {
		   return selectStationForID(id,false);
	   }
	    
	  // secondary querying used by selectStations()
	    private Vector<DBPersistentObject> selectTracksForStation(DBStation s)
	    {  
	    	// Works on the connection left open by selectStations and does not close it. Each
	    	// track is linked to its origin station s and to its line.
	    	Vector<DBPersistentObject> tracks_list = new Vector<DBPersistentObject>();
	    	Cursor c = null;
	    	c = this.database.query("ZTRACK", new String[]{"ZID","ZOPPOSITETRACK","ZSTATIONEND","ZSTATIONORIGIN", "ZLINE", "ZAVERAGETRACKTIME", "ZDIRECT", "Z_PK"}, "ZSTATIONORIGIN="+s.getId(), null, null, null, null);
	    		       
	       
	        if (c.moveToFirst())
	        {
	            do
	            {
	            	DBTrack t = new DBTrack();
	            	t.setStationOriginObject(s);
	            	t.setId(c.getLong(7));
	            	t.setOppositeTrack(c.getLong(1));
	            	t.setStationEnd(c.getLong(2));
	            	t.setStationOrigin(c.getLong(3));
	            	t.setLine(c.getLong(4));
	            	t.setAveragetracktime(c.getLong(5));
	            	t.setDirect(c.getInt(6) > 0);            	
	            	tracks_list.add(t);
		            // Passing true keeps the database open while this cursor is still being read.
		            // get(0) is the one cached line for this id, or null if none exists.
		            t.setTrackLine((DBTrackLine)(selectTrackLinesForTrack(t.getLine(),true).get(0)));
		            t.setStationOriginObject(s);
	                   
	            } while (c.moveToNext());
	        }
	        
	        if (c!=null && !c.isClosed())
	        	c.close();
	               
	        return tracks_list;
	    }
	   
	   
	    /**
	     * Builds the shared origin-station-to-track map, linking each track to its line and to
	     * both end stations. The database is opened here but not closed by this method.
	     */
	    public HashMap<Long, DBTrack> selectAllTracks()
	    {  
	    	// A reload happens when the map is missing or this instance counted more tracks than
	    	// the map holds. Otherwise the cached map is returned unchanged.
	    	if (tracksForStation==null || fetchedtracksForStation > tracksForStation.size()){
	    		
	    		tracksForStation = new HashMap<Long, DBTrack>();
	    		
	    		openDataBase();

	    		Cursor c = this.database.query("ZTRACK", new String[]{"ZID","ZOPPOSITETRACK","ZSTATIONEND","ZSTATIONORIGIN", "ZLINE", "ZAVERAGETRACKTIME", "ZDIRECT", "Z_PK"}, null, null, null, null, null);


	    		if (c.moveToFirst())
	    		{
	    			do
	    			{
	    				DBTrack t_object = new DBTrack();

	    				t_object.setId(c.getLong(7));
	    				t_object.setOppositeTrack(c.getLong(1));
	    				t_object.setStationEnd(c.getLong(2));
	    				t_object.setStationOrigin(c.getLong(3));
	    				t_object.setLine(c.getLong(4));
	    				t_object.setAveragetracktime(c.getLong(5));
	    				t_object.setDirect(c.getInt(6) > 0);
	    				// Keyed by origin: if station 5 has two tracks, the second row read
	    				// replaces the first under key 5.
	    				tracksForStation.put(t_object.getStationOrigin(), t_object);

	    				Vector<DBPersistentObject> tl = selectTrackLinesForTrack(t_object.getLine(),true);

	    				t_object.setTrackLine((DBTrackLine) tl.get(0));

	    				// The first station lookup may load every station and then close the
	    				// database, since it passes closeDBlater=false.
	    				t_object.setStationOriginObject(selectStationForID(t_object.getStationOrigin()));
	    				t_object.setStationEndObject(selectStationForID(t_object.getStationEnd()));

	    			} while (c.moveToNext());

	    		}

	    		if (c!=null && !c.isClosed())
	    			c.close();
	    	}
	    	
	    	fetchedtracksForStation = tracksForStation.size();

	        return tracksForStation;
	    }
	    
	    
	        
	    /**
	     * Reads the tracks leaving the given station, links each one to its line and both end
	     * stations, and stores the list back on the station before returning it.
	     */
	    public Vector<DBPersistentObject> selectTracks(DBStation station)
	    {  
	    	Vector<DBPersistentObject> result = new Vector<DBPersistentObject>();
	    	
	    	openDataBase();
	    	
	    	Cursor c = this.database.query("ZTRACK", new String[]{"ZID","ZOPPOSITETRACK","ZSTATIONEND","ZSTATIONORIGIN", "ZLINE", "ZAVERAGETRACKTIME", "ZDIRECT", "Z_PK"}, "ZSTATIONORIGIN="+station.getId(), null, null, null, null);
	    		        
	        if (c.moveToFirst())
	        {
	            do
	            {
	               DBTrack t_object = new DBTrack();
	            	
	               t_object.setStationOriginObject(station);
	               t_object.setId(c.getLong(7));
	               t_object.setOppositeTrack(c.getLong(1));
	               t_object.setStationEnd(c.getLong(2));
	               t_object.setStationOrigin(c.getLong(3));
	               t_object.setLine(c.getLong(4));
	               t_object.setAveragetracktime(c.getLong(5));
	               t_object.setDirect(c.getInt(6) > 0);
   
	            
	               result.add(t_object);
	           	
		            // Resolved from the shared line cache; only the first call loads the lines
		            // from the database.
		            t_object.setTrackLine((DBTrackLine) (selectTrackLinesForTrack(t_object.getLine(),true).get(0)));               
		            
		            t_object.setStationOriginObject(selectStationForID(t_object.getStationOrigin()));
	                t_object.setStationEndObject(selectStationForID(t_object.getStationEnd()));
	                   
	            } while (c.moveToNext());
	        }
	        
	        if (c!=null && !c.isClosed())
	        	c.close();
	        
	        this.closeDatabase();
	    	
	        // Replaces any origin tracks that selectStations attached earlier with this freshly
	        // read list.
	        station.setOriginTracks(result);
	        return result;
	    }

	/**
	 * Same as selectTracks but keyed by a bare station id. The origin station object is looked up
	 * from the cache instead of passed in, and no station is updated.
	 */
	public Vector<DBPersistentObject> selectTracksForStationID(long originID)
	{
		Vector<DBPersistentObject> result = new Vector<DBPersistentObject>();

		openDataBase();

		Cursor c = this.database.query("ZTRACK", new String[]{"ZID","ZOPPOSITETRACK","ZSTATIONEND","ZSTATIONORIGIN", "ZLINE", "ZAVERAGETRACKTIME", "ZDIRECT", "Z_PK"}, "ZSTATIONORIGIN="+originID, null, null, null, null);

		if (c.moveToFirst())
		{
			do
			{
				DBTrack t_object = new DBTrack();

				t_object.setId(c.getLong(7));
				t_object.setOppositeTrack(c.getLong(1));
				t_object.setStationEnd(c.getLong(2));
				t_object.setStationOrigin(c.getLong(3));
				t_object.setLine(c.getLong(4));
				t_object.setAveragetracktime(c.getLong(5));
				t_object.setDirect(c.getInt(6) > 0);


				result.add(t_object);

				t_object.setTrackLine((DBTrackLine) (selectTrackLinesForTrack(t_object.getLine(), true).get(0)));

				t_object.setStationOriginObject(selectStationForID(t_object.getStationOrigin()));
				t_object.setStationEndObject(selectStationForID(t_object.getStationEnd()));

			} while (c.moveToNext());
		}

		if (c!=null && !c.isClosed())
			c.close();

		this.closeDatabase();

		return result;
	}
	    
	    /**
	     * Public form: closes the database afterwards if this call loaded the line cache.
	     */
	    public Vector<DBPersistentObject> selectTrackLinesForTrack(long id) {
			return selectTrackLinesForTrack(id,false);

		}
	    /**
	     * Returns a one-element vector holding the cached line for id, or a single null element
	     * when id is unknown. The full ZTRACKLINE table is read only when the shared cache is
	     * empty.
	     */
	    private  Vector<DBPersistentObject> selectTrackLinesForTrack(long id, boolean closeDBlater)
	    { 
	    	Vector<DBPersistentObject> tline_list = new Vector<DBPersistentObject>();
	    	// The cache is never refreshed once built, so rows added to ZTRACKLINE later are not
	    	// seen during the process lifetime.
	    	if (tlines ==null ){
	    		tlines = new HashMap<Long, DBTrackLine>();
		    	openDataBase();
		        Cursor c = this.database.query("ZTRACKLINE", new String[]{"ZID","ZNAME","ZTRANSPORTSERVICE","ZAVERAGETRACKTIME", "Z_PK"}, null, null, null, null, "ZNAME");
		        		      
		        if (c.moveToFirst())
		        {
		            do
		            {
		            	DBTrackLine tline = new DBTrackLine();
		            	
		            	tline.setId(c.getLong(4));
		            	tline.setName(c.getString(1));
		            	tline.setTransport_id(c.getLong(2));
		            	tline.setAveragetracktime(c.getFloat(3));
		            	                    	
		            	tlines.put(tline.getId(), tline);
		            	// The service lookup passes true so the database stays open for this
		            	// cursor. If the service cache already exists, no query runs at all.
		            	tline.setTransportService((DBTransportService) (selectTransportService(tline.getTransport_id(),true)).get(0));
		        		                   
		            } while (c.moveToNext());
		        }
		        
		        if (c!=null && !c.isClosed())
		        	c.close();
		        
		        if (!closeDBlater)
		    		this.closeDatabase();
	    	}
	    	
            // Keyed by Z_PK, matching the ZLINE values stored on tracks.
            tline_list.add(tlines.get(id));
		       return tline_list;
	    }
	    
	    //id is for extracting by line or service.
	    
	    public Vector<DBPersistentObject> selectTransportTimeTable( String refine, long id, int filterType)
	    {
	    	// Result of this call only; the shared full list is left unchanged by the filtering.
	    	Vector<DBPersistentObject> timeTables = new Vector<DBPersistentObject>();
	    	
	    	// The first call on an instance reads every timetable row and closes the database.
	    	// Later calls only filter the list in memory.
	    	if (full==null){
	    		
	    		full = new  Vector<DBTransportTimeTable>();
	    		
	    		openDataBase();
	   	    	
		    	Cursor c = null;
		        c = this.database.query("ZTRANSPORTTIMETABLE", new String[]{"ZID","ZWEEKDAY","ZOPEN","ZCLOSE","ZFREQUENCY","ZLINE","ZTRANSPORTSERVICE", "Z_PK"}, null, null, null, null, null);
		        if (c.moveToFirst())
		        {
		            do
		            {  

		            	DBTransportTimeTable tt = new DBTransportTimeTable();
		            	
		            	tt.setId(c.getLong(0));
		            	
		            	tt.setWeekday(c.getString(1));
		            	
		            	tt.setOpen(c.getString(2));
		            	
		            	tt.setClose(c.getString(3));
		            	
		            	tt.setFrequency(c.getInt(4));
		            	
		            	tt.setTrackline_id(c.getInt(5));
		            	
		            	tt.setTransport_id(c.getInt(6));
		        
		            	full.add(tt);
		               
		            } while (c.moveToNext());
		        }
		        
		        if (c!=null && !c.isClosed())
		        	c.close();
		        
		        this.closeDatabase();
	    	}
	    
	        // Linear scan over every loaded row. No rows match when the id is unknown or when
	        // filterType selects a field the id does not belong to.
	        for (DBTransportTimeTable tt: full){
	        	
	        	// filter type 1 matches by line, any other value by service
	        	if (filterType==1) {
	        		if (tt.getTrackline_id()==id)
	        			timeTables.add(tt);
	        	} else if (tt.getTransport_id()==id)
	        			timeTables.add(tt);
	        }

	        return timeTables;
	    	
	    }
	    
	    /**
	     * Public form: closes the database afterwards if this call loaded the service cache.
	     */
	    public Vector<DBPersistentObject> selectTransportService(long id) {
			return selectTransportService(id,false);
		}

	    /**
	     * Shared service cache keyed by Z_PK, loaded once and never refreshed.
	     */
	    private static HashMap<Long, DBTransportService> tservices = null;
	    /**
	     * Returns a one-element vector with the service for id, or a single null element if it is
	     * unknown. With closeDBlater=true the connection stays open for an enclosing cursor.
	     */
	    public Vector<DBPersistentObject> selectTransportService(long id , boolean closeDBlater)
	    { 
	    	Vector<DBPersistentObject> tservice = new Vector<DBPersistentObject>();
	    	
	    	// Only the first call reads ZTRANSPORTSERVICE; later calls are map lookups that need
	    	// no open database.
	    	if (tservices ==null ){
	    		tservices = new HashMap<Long, DBTransportService>();
		    	openDataBase();
		        Cursor c = this.database.query("ZTRANSPORTSERVICE", new String[]{"ZID","ZNAME","ZAVERAGETRACKTIME", "Z_PK"}, null, null, null, null, "ZNAME");
		        		      
		        if (c.moveToFirst())
		        {
		            do
		            {
		            	DBTransportService t = new DBTransportService();
		                   
		            	t.setId(c.getLong(3));
		            	t.setName(c.getString(1));
		            	t.setAveragetracktime(c.getFloat(2));
		            	tservices.put(t.getId(),t);
		                   
		            } while (c.moveToNext());
		        }
		        
		        if (c!=null && !c.isClosed())
		        	c.close();
		        
		        if (!closeDBlater)
		    		this.closeDatabase();
	    	}
	    	

            // Unknown ids add null rather than throwing, so callers that cast get(0) receive null.
            tservice.add(tservices.get(id));
		       return tservice;
	    }

		/**
		 * Null selects the ZASSET base columns in the content loaders instead of ZLOCALIZEDASSET.
		 */
		public String getLang() {
			return lang;
		}

		/**
		 * Changing the language does not invalidate caches already loaded. getPois, for example,
		 * keeps returning text in the language it was first loaded with.
		 */
		public void setLang(String lang) {
			this.lang = lang;
		}


	}
