/*
 * Robolectric tests of tour planning on the app's sample content database, reached through the
 * running JittApplication's DataManager. planner() configures a GeoTools with a technique, the
 * city, its POIs and snippets, a pace and the planner parameters, and starts or drops the metro
 * tools. planTour then builds a Tour from a start point and a time budget. Several tests change a
 * parameter, or give the initial POIs again, between two planTour calls on one GeoTools. Other
 * tests call MetroTools, DateTools and Tour directly, and one writes timetable rows into the
 * content database file.
 */
package pt.jalsavo.jitt.geotools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.jalsavo.jitt.JittApplication;
import pt.jalsavo.jitt.db.DataManager;
import pt.jalsavo.jitt.dbtools.DBPersistentObject;
import pt.jalsavo.jitt.dbtools.DBStation;
import pt.jalsavo.jitt.dbtools.DBTrack;
import pt.jalsavo.jitt.dbtools.DBTrackLine;

/** The core data layer on the sample content DB, called as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class TourPlanningTest {

	private JittApplication app;
	private DataManager dm;

	@Before
	public void setUp() {
		app = (JittApplication) RuntimeEnvironment.getApplication();
		dm = app.getDataManager();
	}

	/** As TimeSelectionFragment's PlanningThread sets up the planner. */
	private GeoTools planner(String technique, boolean metro) throws Exception {
		City city = dm.getCity();
		GeoTools geo = new GeoTools();
		geo.setDataManager(dm);
		geo.setPlanningTechnique(technique);
		geo.setPlannerCity(city);
		geo.setPlannerInitialPois(dm.getPois());
		geo.setPlannerInitialSnippets(dm.getSnippets());
		geo.setMinutesPerKM(20);
		geo.setPlannerParameter("return_to_origin", "false");
		// Metro tools are started with the city's id only when metro is on, and are dropped
		// otherwise.
		if (metro) geo.initMetroTools(dm, city.getId()); else geo.killMetroTools();
		geo.setPlannerParameter("use_metro", String.valueOf(metro));
		geo.setPlannerParameter("use_visited", "true");
		geo.setPlannerParameter("avoid_interiors", "false");
		return geo;
	}

	private VisitablePOI start(float lat, float lon) {
		// The leading "*" is the mark the tests use to tell start-point copies from real stops.
		VisitablePOI start = new VisitablePOI("* Starting Point ", lat, lon);
		start.setCategory(1);
		start.setPriority(0);
		return start;
	}

	private static List<String> names(List<Visitable> pois) {
		List<String> names = new ArrayList<String>();
		for (Visitable v : pois) names.add(v.getName());
		return names;
	}

	@Test
	public void readsTheCityContent() {
		assertEquals(1, dm.getCity().getId());
		assertEquals(38.711f, dm.getCity().getLat(), 0.001);
		List<String> pois = names(dm.getPois());
		assertTrue(pois.containsAll(List.of("Castle", "Cathedral", "Commerce Square", "Rossio", "Cathedral Cloister")));
		VisitablePOI cathedral = (VisitablePOI) dm.getPoi(101);
		assertEquals("Romanesque cathedral", cathedral.getDescription());
		assertEquals(3, dm.getSnippets().size());
		Vector<DBPersistentObject> stations = dm.selectStations(null);
		// The sample data has four stations; Avenida comes first and starts one track.
		assertEquals(4, stations.size());
		assertEquals("Avenida", ((DBStation) stations.get(0)).getLocationName());
		assertEquals(1, ((DBStation) stations.get(0)).getOriginTracks().size());
	}

	@Test
	public void plansATourWithAndWithoutMetro() throws Exception {
		Tour walk = planner("bestnextwithtwoopt", false).planTour(start(38.7110f, -9.1360f), 180, 1);
		List<String> stops = names(walk.getPois());
		// With 180 minutes and walking only, at least three real stops are expected, and the
		// estimate must fall within the budget.
		assertTrue(stops.toString(), stops.size() >= 3);
		for (String s : stops) assertFalse(s.startsWith("*"));
		assertEquals(walk.getPois().get(0), walk.getHeadingPoi());
		assertTrue(walk.getEstimatedTime() > 0 && walk.getEstimatedTime() <= 180);

		// from the far end of the line, an hour leaves time only for a stop reached by metro
		Tour metro = planner("bestnextwithtwoopt", true).planTour(start(38.7200f, -9.1450f), 60, 1);
		assertFalse(metro.getPois().isEmpty());
		boolean byMetro = false;
		// A stop counts as reached by metro when it carries a route.
		for (Visitable v : metro.getPois()) byMetro |= v.getRoute() != null;
		assertTrue(byMetro);
	}

	@Test
	public void otherTechniquesPlanATour() throws Exception {
		for (String technique : new String[] {"bestNext", "bestnextsorted", "bestnextwithsecondchoice", "2opt"}) {
			Tour tour = planner(technique, false).planTour(start(38.7110f, -9.1360f), 120, 1);
			List<String> stops = names(tour.getPois());
			int starts = 0;
			// Counts stops that bear the start point's "*" mark; exactly one is expected for every
			// technique.
			for (String s : stops) if (s.startsWith("*")) starts++;
			assertTrue(technique + " " + stops, stops.size() - starts >= 2);
			// closest neighbour keeps its start point first; 2-opt drops the origin copies it added
			assertEquals(technique + " " + stops, 1, starts);
		}
	}

	@Test
	public void withEveryPoiPlayedTheRetryIgnoresTheFilters() throws Exception {
		// Every POI is set played here and unset in finally, so other tests see them unplayed.
		for (Visitable v : dm.getPois()) v.setPlayed(true);
		try {
			GeoTools geo = planner("bestnextwithtwoopt", false);
			geo.setPlannerParameter("use_visited", "false");
			// With use_visited off and every POI played, the plan is expected to be empty.
			assertTrue(geo.planTour(start(38.7110f, -9.1360f), 120, 1).getPois().isEmpty());
			// as PlanningThread retries an empty plan
			geo.setPlannerParameter("ignore_filters", "true");
			// The initial POIs are given again before each re-plan, as every re-plan in these
			// tests does.
			geo.setPlannerInitialPois(dm.getPois());
			assertTrue(names(geo.planTour(start(38.7110f, -9.1360f), 120, 1).getPois()).contains("Cathedral"));
		} finally {
			for (Visitable v : dm.getPois()) v.setPlayed(false);
		}
	}

	@Test
	public void routesByMetroAndFindsTheLineEnds() throws Exception {
		MetroTools mt = new MetroTools(dm, dm.getCity().getId());
		// From a point near Avenida to one near Terreiro do Paco, the route is expected to start
		// and end at those stations.
		RoutingObject route = mt.metroRouting(start(38.7200f, -9.1450f), start(38.7075f, -9.1360f));
		assertNotNull(route);
		assertEquals("Avenida", route.getRoute().get(0).getLocationName());
		assertEquals("Terreiro do Paco", route.getRoute().get(route.getRoute().size() - 1).getLocationName());
		DBTrack first = (DBTrack) dm.selectStationForID(1).getOriginTracks().get(0);
		// For station 1's first track, station 4 is expected as the only line end.
		assertEquals(List.of(4L), mt.lastStationInLineForTrack(first));
	}

	@Test
	public void addsRemovesAndSavesAPoi() throws Exception {
		Tour tour = planner("bestnextwithtwoopt", false).planTour(start(38.7110f, -9.1360f), 60, 1);
		tour.setApplicationContext(app);
		Visitable castle = dm.getPoi(103);
		// Removed first, so addNewPoi starts from a tour without the castle whatever the plan
		// picked.
		tour.removePoi(castle);
		int before = tour.getPois().size();
		tour.addNewPoi(castle);
		assertEquals(before + 1, tour.getPois().size());
		// The chosen POIs are kept in the default shared preferences under "pois" as
		// comma-terminated ids, so the castle shows as "103,".
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("pois", "").contains("103,"));
		tour.removePoi(castle);
		assertFalse(tour.getPois().contains(castle));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getString("pois", "").contains("103,"));
	}

	@Test
	public void countsDaysInTheYear() {
		DateTools dt = new DateTools();
		assertEquals(10, dt.dateToDaysInYear(new GregorianCalendar(2014, Calendar.JANUARY, 10).getTime()));
		// These expectations count February as 29 days in 2014: 31 + 29 + 10 = 70 for 10 March,
		// and 31 December gives 366.
		assertEquals(70, dt.dateToDaysInYear(new GregorianCalendar(2014, Calendar.MARCH, 10).getTime()));
		assertEquals(366, dt.dateToDaysInYear(new GregorianCalendar(2014, Calendar.DECEMBER, 31).getTime()));
	}

	@Test
	public void aPlannerRunAgainGivesTheSameTourAndItsTime() throws Exception {
		for (String technique : new String[] {"bestNext", "bestnextwithsecondchoice"}) {
			GeoTools geo = planner(technique, false);
			Tour first = geo.planTour(start(38.7110f, -9.1360f), 120, 1);
			List<String> stops = names(first.getPois());
			assertTrue(technique + " " + first.getEstimatedTime(), first.getEstimatedTime() > 0);
			// as PlanningThread's retry, on the same planner
			geo.setPlannerInitialPois(dm.getPois());
			// The re-plan from the same start and budget is expected to list the same stops in the
			// same order.
			assertEquals(technique, stops, names(geo.planTour(start(38.7110f, -9.1360f), 120, 1).getPois()));
		}
	}

	@Test
	public void plansWithReturnToOriginUnset() throws Exception {
		GeoTools geo = new GeoTools();
		geo.setDataManager(dm);
		geo.setPlanningTechnique("bestnextwithtwoopt");
		geo.setPlannerCity(dm.getCity());
		geo.setPlannerInitialPois(dm.getPois());
		geo.killMetroTools();
		// No pace and no planner parameter is set, not even return_to_origin, and both planTour
		// and planTourByZone must still give stops.
		assertFalse(geo.planTour(start(38.7110f, -9.1360f), 120, 1).getPois().isEmpty());
		geo.setPlannerInitialPois(dm.getPois());
		assertFalse(geo.planTourByZone(start(38.7110f, -9.1360f), 1, 1).getPois().isEmpty());
	}

	@Test
	public void aPointIsNoDistanceFromItself() {
		VisitablePOI here = start(38.7122f, -9.1422f);
		assertEquals(0, GeoTools.distance(here, here), 0.001);
	}

	private static VisitablePOI at(String name, int x, int y) {
		// x and y in steps of about 110 m east and north
		return new VisitablePOI(name, 38.71f + 0.001f * y, -9.14f + 0.00128f * x);
	}

	/**
	 * The length of the closed round: from the origin through each stop in order, then back to the
	 * origin.
	 */
	private static double roundLength(Visitable origin, List<Visitable> stops) {
		double d = 0;
		Visitable last = origin;
		for (Visitable v : stops) { d += GeoTools.distance(last, v); last = v; }
		return d + GeoTools.distance(last, origin);
	}

	/**
	 * Ends the test if optimize2opt runs longer than 10 seconds.
	 */
	@Test(timeout = 10000)
	public void twoOptReversesTheStopsBetweenTheEdges() {
		VisitablePOI origin = at("origin", 0, 0);
		VisitablePOI a = at("A", 2, 2), b = at("B", 2, 0), c = at("C", 1, 1), d = at("D", 1, 0), e = at("E", 1, 2);
		Tour tour = new Tour();
		tour.setOrigin(origin);
		tour.setReturnToOrigin(true);
		// In grid steps, the insertion order A, B, C, D, E gives a round of about 2.83 + 2 + 1.41
		// + 1 + 2 + 2.24 = 11.5. The order D, B, A, E, C gives 1 + 1 + 2 + 1 + 1 + 1.41 ≈ 7.4.
		for (Visitable v : List.of(a, b, c, d, e)) tour.addPoi(v);
		tour.optimize2opt();
		// the shortest round
		assertEquals(roundLength(origin, List.of(d, b, a, e, c)), roundLength(origin, tour.getPois()), 1);
	}

	@Test
	public void aWeekdayScheduleOverridesAClosedEveryDayOne() throws Exception {
		// Flags 0 open the app's content database file read-write.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFileStreamPath("jitt.sqlite").getPath(), null, 0);
		db.execSQL("INSERT INTO ZTRANSPORTTIMETABLE (ZID, ZLINE, ZTRANSPORTSERVICE, ZWEEKDAY, ZOPEN, ZCLOSE, ZFREQUENCY)"
				+ " VALUES (9, 9, 1, 'all', '360', '420', 5), (10, 9, 1, 'mon', '360', '1380', 5)");
		db.close();
		DateTools dt = new DateTools(new DataManager(app, null));
		// 2 is Monday in Calendar's numbering, matching the 'mon' row.
		dt.setCurrentDayOfWeek(2);
		DBTrackLine line = new DBTrackLine();
		line.setId(9);
		// Monday 10:00 for half an hour: the every-day hours end at 07:00, Monday's at 23:00
		assertTrue(dt.withinScheduleFor(line, 600, 30));
	}

	@Test
	public void metroRoutingSkipsATrackOfAnUnknownLine() {
		MetroTools mt = new MetroTools(dm, dm.getCity().getId());
		DBTrack unknown = new DBTrack();
		unknown.setStationOrigin(4);
		unknown.setStationEnd(3);
		unknown.setLine(9);
		((DBStation) mt.prefetchedStationNodes.get(0)).getOriginTracks().add(unknown);
		RoutingObject route = mt.metroRouting(start(38.7200f, -9.1450f), start(38.7075f, -9.1360f));
		assertEquals("Terreiro do Paco", route.getRoute().get(route.getRoute().size() - 1).getLocationName());
	}

	@Test
	public void aTourSavesItsStateKeepsInsidePoisAndCountsTheWayBackOnce() throws Exception {
		GeoTools geo = planner("bestnextwithtwoopt", false);
		Tour tour = new Tour(geo);
		tour.setApplicationContext(app);
		tour.setDataManager(dm);
		tour.setVisitFinished(true);
		tour.setVisitFinished(false);
		// The preference is read with a default of true, so false shows that the second call was
		// saved.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("VisitFinished", true));

		// the cloister's cathedral joins the tour before it
		tour.addPoi(dm.getPoi(103));
		tour.addPoi(dm.getPoi(105));
		// 103 is the castle and 105 the cloister; firstLevelFirst is expected to place the
		// cathedral, 101, before its cloister.
		tour.firstLevelFirst();
		assertEquals(List.of("Castle", "Cathedral", "Cathedral Cloister"), names(tour.getPois()));

		// the way back is counted once, from the last stop
		VisitablePOI origin = start(38.7110f, -9.1360f);
		tour.setOrigin(origin);
		tour.updateEstimatedTime(tour.getPois());
		int oneWay = tour.getEstimatedTime();
		geo.setPlannerParameter("return_to_origin", "true");
		tour.updateEstimatedTime(tour.getPois());
		// With return_to_origin on, the estimate is expected to grow by the time from the
		// cloister, the last stop, back to the origin, within 1.
		assertEquals(oneWay + GeoTools.timeBetweenPoints(dm.getPoi(105), origin), tour.getEstimatedTime(), 1);
	}
}
