/*
 * Drives the map screen's features on an activity opened by MapHarness: marker and label taps, the
 * focus label overlay, location overlay resets, the compass, planned tours with walking and metro
 * legs, the audio guide, free tour ordering, the Wi-Fi and utility layers, and back and panel
 * navigation. Helpers inject GPS fixes through the shadow LocationManager, send touch events,
 * deliver a billing result and plan a tour through the time-selection fragment. After each step
 * they call MapHarness.idle, so work posted to the main looper and background threads settles
 * before assertions. Results are read back from the overlays, the sliding-up fragment and
 * MapActivity's current fragment code.
 */
package net.jalsavo.jitt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import net.jalsavo.jitt.activities.MapActivity;
import net.jalsavo.jitt.custom.maps.JittItemizedOverlayWithFocus;
import net.jalsavo.jitt.fragments.TimeSelectionFragment;
import net.jalsavo.jitt.fragments.poiviewfragment.PoiViewFragment;
import net.jalsavo.jitt.xml.WifiHotspotsImport;
import pt.jalsavo.jitt.IJittPlaybackServiceCallback;
import pt.jalsavo.jitt.JittApplication;
import pt.jalsavo.jitt.geotools.GeoTools;
import pt.jalsavo.jitt.geotools.Tour;
import pt.jalsavo.jitt.geotools.Visitable;
import pt.jalsavo.jitt.geotools.VisitablePOI;

/** The map screen's jobs, from MapActivity as the splash screen leaves it. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	private static JittApplication app() {
		return (JittApplication) RuntimeEnvironment.getApplication();
	}

	private static MapView mapView(MapActivity a) {
		// The map view is the first child of map_layout; the other helpers reach the overlays
		// through it.
		return (MapView) ((RelativeLayout) a.findViewById(R.id.map_layout)).getChildAt(0);
	}

	/** Markers on the map whose title matches the pattern, over all marker overlays. */
	private static int markers(MapActivity a, String text) {
		int n = 0;
		// String.matches needs the whole title to match the pattern, so "" counts only markers
		// whose title is empty.
		for (Overlay o : mapView(a).getOverlays())
			if (o instanceof ItemizedIconOverlay) for (int i = 0; i < ((ItemizedIconOverlay<?>) o).size(); i++)
				if (((OverlayItem) ((ItemizedIconOverlay<?>) o).getItem(i)).getTitle().matches(text)) n++;
		return n;
	}

	/**
	 * Each fix carries current wall-clock and elapsed-realtime times and 5 m accuracy, then gets
	 * two seconds of idling to be processed.
	 */
	private static void fix(double lat, double lon) throws Exception {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		MapHarness.idle(2000);
	}

	private static PoiViewFragment poiSheet(MapActivity a) {
		Fragment f = a.getFragmentManager().findFragmentById(R.id.slidingupfragment);
		// Null when the panel holds no fragment or a different one.
		return f instanceof PoiViewFragment ? (PoiViewFragment) f : null;
	}

	/** A tap on the map as drawn, as its gesture detector sees it: up, then the single-tap confirmation. */
	private static void tap(MapView v, int x, int y) throws Exception {
		// Drawing once lays out the overlays for the current zoom and centre before the touch is
		// hit-tested.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down; idling 500 ms lets the delayed single-tap
		// confirmation run.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		MapHarness.idle(500);
	}

	@Test
	public void tapOnAMarkerThenItsLabelOpensThePoiSheet() throws Exception {
		MapActivity a = MapHarness.openMap(false).get();
		MapView v = mapView(a);
		Visitable castle = null;
		for (Visitable p : app().getTour().getPois()) if (p.getName().equals("Castle")) castle = p;
		v.getController().setZoom(17);
		// Centring on the Castle's coordinates at zoom 17 puts its marker at the middle of the
		// view.
		v.getController().setCenter(new GeoPoint(38.7139, -9.1334));
		int x = v.getWidth() / 2, y = v.getHeight() / 2;
		// A tap on the marker itself opens no sheet.
		tap(v, x, y - 20);
		assertEquals(null, poiSheet(a));
		// A tap 96 pixels above the centre hits the label drawn over the focused marker and opens
		// Castle's sheet.
		tap(v, x, y - 96);
		assertEquals(castle.getId(), ((Visitable) poiSheet(a).getArguments().getSerializable("poiToViewIdx")).getId());
		// The activity's current fragment code becomes 13 once the sheet is open.
		assertEquals(13, MapActivity.getCurrentFragment());
		assertTrue(a.findViewById(R.id.slidingupfragment).isShown());
	}

	@Test
	public void labelOverlayDrawsTheLabelOfTheFocusedItemOnly() throws Exception {
		MapActivity a = MapHarness.openMap(false).get();
		MapView v = mapView(a);
		Drawable marker = a.getResources().getDrawable(R.drawable.iconhotspots);
		// An overlay with no items, added on top of the map's own overlays.
		JittItemizedOverlayWithFocus<OverlayItem> labels = new JittItemizedOverlayWithFocus<OverlayItem>(new ArrayList<OverlayItem>(), marker, null, 0, null, new DefaultResourceProxyImpl(a));
		v.getOverlays().add(labels);
		Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(c);
		labels.addItem(new OverlayItem("Castle", "", new GeoPoint(38.7139, -9.1334)));
		v.draw(c);
		// Adding an item and redrawing is not enough; the annotation shows only after an item is
		// focused.
		assertFalse("no item focused, no label", labels.getAnnotationVisible());
		labels.setFocusedItem(0);
		v.draw(c);
		assertTrue(labels.getAnnotationVisible());
	}

	@Test
	public void resetMapLeavesOneLocationOverlayListening() throws Exception {
		MapActivity a = MapHarness.openMap(false).get();
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Listener count once the map is open; two resets must leave it the same, so each reset
		// replaces the location listener rather than adding one.
		int listeners = shadowOf(lm).getLocationUpdateListeners().size();
		a.resetMap();
		a.resetMap();
		assertEquals(listeners, shadowOf(lm).getLocationUpdateListeners().size());
	}

	@Test
	public void compassFitsUserAndPoisThenRotatesThenResets() throws Exception {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// The sensor is registered before the map opens, so the activity can find an orientation
		// sensor when it asks for one.
		shadowOf(sensors).addSensor(orientation);
		MapActivity a = MapHarness.openMap(false).get();
		MapView v = mapView(a);
		v.getController().setZoom(17);
		fix(38.7200, -9.1450);
		// First click: the visible box must contain every point of interest and the user's fix.
		a.onCompassClick(null);
		for (Visitable p : app().getTour().getPois()) assertTrue(p.getName(), v.getBoundingBox().contains(((VisitablePOI) p).getGeoPoint()));
		assertTrue(v.getBoundingBox().contains(new GeoPoint(38.7200, -9.1450)));
		a.onCompassClick(null);
		// Second click follows heading; an azimuth of 90 degrees turns the map to 90.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {90f, 0f, 0f}).build());
		assertEquals(90f, v.getMapOrientation(), 0.01);
		// Third click resets the orientation to 0 and unregisters the activity from the sensor.
		a.onCompassClick(null);
		assertEquals(0f, v.getMapOrientation(), 0.01);
		assertFalse(shadowOf(sensors).hasListener(a));

		// A fix far from the tour's area makes the compass click show the position_faraway alert
		// instead.
		fix(41.1500, -8.6100);
		a.onCompassClick(null);
		assertEquals(a.getString(R.string.position_faraway), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The purchase screen's result for a bought product, as Play billing hands it back. */
	private static void buy(MapActivity a, String sku) {
		// RESPONSE_CODE 0 with a purchase whose productId is the package name followed by sku. It
		// is delivered under request code 1001 with RESULT_OK.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + a.getPackageName() + sku + "\"}");
		shadowOf(a).callOnActivityResult(1001, Activity.RESULT_OK, data);
	}

	/** Plans a tour from the create-tour screen (metro on or off) and waits for the map to show it. */
	private static Tour plan(MapActivity a, boolean metro) throws Exception {
		a.onCreateTourClick(null);
		MapHarness.idle(300);
		TimeSelectionFragment ts = (TimeSelectionFragment) a.getFragmentManager().findFragmentByTag("timeSelectionFragment");
		// options[1] switches metro legs on or off before planning.
		ts.options[1] = metro;
		ts.planTourNow(240, null);
		// Polls in 100 ms steps, at most 300 times, until the tour is planned and the sheet has
		// opened, then idles 500 ms more for drawing.
		for (int i = 0; i < 300 && !(app().getTour().isPlannedTour() && poiSheet(a) != null); i++) MapHarness.idle(100);
		MapHarness.idle(500);
		return app().getTour();
	}

	private static PathOverlay path(MapActivity a, int color) {
		for (Overlay o : mapView(a).getOverlays())
			if (o instanceof PathOverlay && (((PathOverlay) o).getPaint().getColor() & 0xffffff) == (a.getResources().getColor(color) & 0xffffff)) return (PathOverlay) o;
		return null;
	}

	@Test
	public void plannedTourDrawsWalkingRoutesAndTheMetroLeg() throws Exception {
		MapActivity a = MapHarness.openMap(false).get();
		// The route planner is bought first.
		buy(a, ".routeplanner");
		fix(38.7215, -9.1495);
		// the sample city is small: take the metro for walks over 10 minutes rather than 30
		new GeoTools().setMinWalkingTimeForMetro(10);
		Tour tour = plan(a, true);
		// Restored right after planning, so the lower threshold applies only to this tour.
		new GeoTools().setMinWalkingTimeForMetro(30);
		assertTrue(tour.isPlannedTour());
		assertTrue(path(a, R.color.blue_walk_route).getNumberOfPoints() > 0);
		// The metro leg needs at least two points; a walking route needs only one.
		assertTrue(path(a, R.color.blue_metro_route).getNumberOfPoints() > 1);
		// A marker titled exactly Avenida appears for the metro stop.
		assertTrue(markers(a, "Avenida") > 0);
	}

	@Test
	public void audioGuideReactions() throws Exception {
		MapActivity a = MapHarness.openMap(false).get();
		Tour tour = plan(a, false);
		// Reflection reads the callback the activity hands to the playback service, so the test
		// can call it as the service would.
		Field f = MapActivity.class.getDeclaredField("mCallback");
		f.setAccessible(true);
		IJittPlaybackServiceCallback service = (IJittPlaybackServiceCallback) f.get(a);
		Visitable first = tour.getPois().get(0), second = tour.getPois().get(1);
		TextView bar = (TextView) a.findViewById(R.id.text_view_indication);
		// Arriving at the second point prompts "Listen to" and expands the sound bar to
		// WRAP_CONTENT.
		service.arrivedAtPoi(second.getId());
		assertEquals("Listen to " + second.getName(), bar.getText().toString());
		assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, a.findViewById(R.id.bar_sound).getLayoutParams().height);
		service.promptSnippet(tour.getSnippets().get(0).getId());
		assertEquals("Do you want learn more about " + tour.getSnippets().get(0).getName(), bar.getText().toString());
		// When audio for the first point finishes, the sheet opens on the second point.
		service.audioFinished(first.getId());
		MapHarness.idle(300);
		assertEquals(second.getId(), ((Visitable) poiSheet(a).getArguments().getSerializable("poiToViewIdx")).getId());
	}

	private static String order(Tour t) {
		StringBuilder b = new StringBuilder();
		for (Visitable p : t.getPois()) b.append(p.getName()).append(',');
		return b.toString();
	}

	@Test
	public void freeTourReorders() throws Exception {
		MapActivity a = MapHarness.openMap(false).get();
		Tour tour = app().getTour();
		// Order keys 0, 1 and 2 each give their own fixed order of the five points.
		tour.setFreeTourOrderBy(0);
		a.reorganizePois();
		assertEquals("Castle,Cathedral,Cathedral Cloister,Commerce Square,Rossio,", order(tour));
		tour.setFreeTourOrderBy(1);
		a.reorganizePois();
		assertEquals("Cathedral,Castle,Commerce Square,Rossio,Cathedral Cloister,", order(tour));
		tour.setFreeTourOrderBy(2);
		a.reorganizePois();
		assertEquals("Cathedral,Cathedral Cloister,Commerce Square,Rossio,Castle,", order(tour));
		// After a fix, key 2 gives an order starting with Rossio, so the user's position takes
		// part in the ordering.
		fix(38.7140, -9.1395);
		a.reorganizePois();
		assertEquals("Rossio,Castle,Cathedral,Cathedral Cloister,Commerce Square,", order(tour));
	}

	@Test
	public void wifiAndUtilityLayersOnOffAndRestoredOnStart() throws Exception {
		// Both layers are turned on in preferences before the map opens, so they are restored at
		// start.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("loadWifi", true).putBoolean("loadUtilities", true).commit();
		MapActivity a = MapHarness.openMap(false).get();
		assertEquals(3, markers(a, ".*Wi-Fi"));
		// Utility markers are the ones with an empty title; three are expected.
		assertEquals(3, markers(a, ""));
		a.removeLayers("loadWifi");
		a.removeLayers("loadUtilities");
		assertEquals(0, markers(a, ".*Wi-Fi"));
		assertEquals(0, markers(a, ""));
		// Importing the hotspots again and passing them to wifiLayer brings back the three Wi-Fi
		// markers.
		WifiHotspotsImport wifi = new WifiHotspotsImport(app());
		wifi.Import();
		a.wifiLayer(wifi.getWifiArray());
		assertEquals(3, markers(a, ".*Wi-Fi"));
	}

	@Test
	public void backAndPanelNavigation() throws Exception {
		MapActivity a = MapHarness.openMap(false).get();
		View panel = a.findViewById(R.id.slidingupfragment);
		a.onFilterClick(null);
		MapHarness.idle(300);
		// The filter panel sets the current fragment code to 8 and shows the panel.
		assertEquals(8, MapActivity.getCurrentFragment());
		assertTrue(panel.isShown());
		a.onBackPressed();
		MapHarness.idle(300);
		// Back returns the code to 0 and hides and empties the panel.
		assertEquals(0, MapActivity.getCurrentFragment());
		assertFalse(panel.isShown());
		assertEquals(0, ((ViewGroup) panel).getChildCount());
		a.onTourOverviewClick(null);
		MapHarness.idle(300);
		assertEquals(5, MapActivity.getCurrentFragment());
		// Collapsing the panel by hand has the same effect as back: code 0, panel hidden and
		// empty.
		a.getPanel().collapsePanel();
		MapHarness.idle(300);
		assertEquals(0, MapActivity.getCurrentFragment());
		assertFalse(panel.isShown());
		assertEquals(0, ((ViewGroup) panel).getChildCount());
		a.onBackPressed();
		// Back with no panel open finishes the activity.
		assertTrue(a.isFinishing());
	}
}
