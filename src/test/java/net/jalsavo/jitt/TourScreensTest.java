/*
 * Drives MapActivity, opened through MapHarness, from the map into each tour screen: planning with
 * the time dial, the first POI sheet, the tour overview with its metro, timer, edit and search
 * modes, the filters with sorting, layers, sharing and rating, the terms popup, and the
 * full-screen image. The helper plan() presses the create-tour button, sets the toggles, taps a
 * time segment and then play, and for timed plans waits until the planner's progress dialog
 * closes. Checks on rows go through row(), which finds overview rows by their Long tag. The static
 * screen number is reset before and after every test, and the last test draws MetroView alone on a
 * bitmap.
 */
package net.jalsavo.jitt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import net.jalsavo.jitt.activities.MapActivity;
import net.jalsavo.jitt.custom.elements.MetroStaionsDetails;
import net.jalsavo.jitt.custom.elements.MetroView;
import pt.jalsavo.jitt.JittApplication;
import pt.jalsavo.jitt.geotools.Tour;
import pt.jalsavo.jitt.geotools.Visitable;

/** The tour screens as the user reaches them from the map: plan, overview, filters, texts, image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the dial's hit masks are read by pixel
public class TourScreensTest {

	// centres of the dial's segments on its 240 px masks
	private static final float[] TWO_HOURS = {169, 51}, FOUR_HOURS = {199, 145}, JUST_GO = {69, 51}, PLAY = {120, 120};

	/** A new process: MapActivity's static screen number starts at 0 (the sandbox keeps statics between tests). */
	@Before
	@After
	public void freshProcess() throws Exception {
		// The field is reached by reflection because it is private, and null works as the target
		// only because the field is static.
		Field current = MapActivity.class.getDeclaredField("currentFragment");
		current.setAccessible(true);
		current.setInt(null, 0);
	}

	/**
	 * Down and up share one timestamp and one point, so the dial sees a zero-length press at
	 * coordinates in its own pixels, the same space as the segment centres above.
	 */
	private static void tap(View v, float[] at) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at[0], at[1], 0));
	}

	/** The create-tour button, the toggles, a time and play; waits for the planner when it runs. */
	private static void plan(MapActivity map, float[] time, int... toggles) throws Exception {
		// The click handler is called directly with a null view, then the looper is idled so the
		// planning screen is attached before its views are looked up.
		map.onCreateTourClick(null);
		MapHarness.idle(200);
		// Toggles are clicked in the order given and before the dial is touched, so their state is
		// already set when play starts planning.
		for (int t : toggles) map.findViewById(t).performClick();
		View dial = map.findViewById(R.id.button_time);
		tap(dial, time);
		tap(dial, PLAY);
		// A JUST_GO tap does not wait for a progress dialog, and the caller idles the looper
		// itself.
		if (time == JUST_GO) return;
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Polls in 100 ms steps for up to 60 s of wall-clock time, so a planner that never ends
		// fails the next assertion instead of hanging the run.
		for (long end = System.currentTimeMillis() + 60000; progress.isShowing() && System.currentTimeMillis() < end;) MapHarness.idle(100);
		assertFalse("the planner ends", progress.isShowing());
		MapHarness.idle(200);
	}

	/**
	 * Ids are collected in tour order as boxed Longs, which is why callers test contains(105L): an
	 * int literal would box to Integer and never match.
	 */
	private static List<Long> ids(Tour tour) {
		List<Long> ids = new ArrayList<Long>();
		for (Visitable v : tour.getPois()) ids.add(v.getId());
		return ids;
	}

	private static View row(MapActivity map, long id) {
		ViewGroup rows = (ViewGroup) map.findViewById(R.id.tour_overview);
		// Only a child whose tag is a Long with the same value matches. Null is returned when no
		// row has that tag.
		for (int i = 0; i < rows.getChildCount(); i++) if (Long.valueOf(id).equals(rows.getChildAt(i).getTag())) return rows.getChildAt(i);
		return null;
	}

	private static String text(MapActivity map, int id) {
		return ((TextView) map.findViewById(id)).getText().toString();
	}

	@Test
	public void planATourOpensItsFirstPoiAndJustGoReturnsToTheFreeTour() throws Exception {
		MapActivity map = MapHarness.openMap(false).get();
		JittApplication app = (JittApplication) map.getApplication();
		plan(map, FOUR_HOURS);
		Tour tour = app.getTour();
		assertTrue(tour.isPlannedTour());
		assertFalse("interiors are left out unless asked for", ids(tour).contains(105L));
		assertEquals(tour.getPois().get(0).getName(), text(map, R.id.name));
		assertTrue(app.getTourService().isOnTour());
		assertNull("the dial is gone", map.findViewById(R.id.button_time));

		plan(map, FOUR_HOURS, R.id.relative_layout_visitInteriors);
		assertTrue("the interiors toggle lets the cloister in", ids(app.getTour()).contains(105L));

		plan(map, JUST_GO);
		MapHarness.idle(200);
		assertFalse(app.getTour().isPlannedTour());
		// The free tour holds every POI the data manager knows, so its count matches the full
		// list.
		assertEquals(app.getDataManager().getPois().size(), app.getTour().getPoiCount());
		assertFalse(app.getTourService().isOnTour());
		assertNull("the dial is gone", map.findViewById(R.id.button_time));
	}

	@Test
	public void aPlannedTourShowsItsFirstSheetCollapsedAndBackLeaves() throws Exception {
		MapActivity map = MapHarness.openMap(false).get();
		plan(map, TWO_HOURS);
		SlidingUpPanelLayout panel = (SlidingUpPanelLayout) map.findViewById(R.id.sliding_layout);
		assertTrue(panel.isPanelCollapsed());
		assertTrue(map.findViewById(R.id.name).isShown());
		map.onBackPressed();
		assertTrue(map.isFinishing());
	}

	@Test
	public void tourOverviewShowsTheRowsMetroEditAndSearch() throws Exception {
		MapActivity map = MapHarness.openMap(false).get();
		JittApplication app = (JittApplication) map.getApplication();
		// The location fix is delivered before planning so the planner starts from it; with the
		// transport toggle on, the first stop is reached by metro.
		Location fix = new Location("gps"); // near Avenida, far enough north to take the metro
		fix.setLatitude(38.7215);
		fix.setLongitude(-9.1495);
		map.onLocationChanged(fix);
		plan(map, TWO_HOURS, R.id.relative_layout_useTransport);
		Tour tour = app.getTour();
		map.onTourOverviewClick(null);
		MapHarness.idle(200);
		for (Visitable poi : tour.getPois())
			assertEquals(poi.getName(), ((TextView) row(map, poi.getId()).findViewById(R.id.poi_asset_name_overview)).getText());
		// Snippet 201 is checked apart from the loop over getPois, since the overview also shows
		// snippet rows.
		assertNotNull("snippet row", row(map, 201));
		Visitable first = tour.getPois().get(0);
		// Visit times appear as minutes followed by an apostrophe, for example 20 becomes "20'".
		assertEquals(first.getVisit_time() + "'", ((TextView) row(map, first.getId()).findViewById(R.id.poi_visite_time_text_overview)).getText());

		assertNotNull("the first stop is reached by metro", first.getRoute());
		// The metro icon reveals the metro panel. Its drawing lists the stations from the boarding
		// station to the last one.
		map.findViewById(R.id.image_metro_left).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.relative_layout_metro_overview).getVisibility());
		List<MetroStaionsDetails> stations = ((MetroView) map.findViewById(R.id.drawing_metro)).getStationsDetails();
		assertEquals("Avenida", stations.get(0).getStationName());
		assertEquals("Restauradores", stations.get(stations.size() - 1).getStationName());

		map.findViewById(R.id.linear_layout_timer_pois_overview).performClick();
		int length = tour.getEstimatedTime();
		// The timer shows hours and minutes by integer division and remainder, so 135 minutes
		// reads "2h 15m".
		assertEquals(length / 60 + "h " + length % 60 + "m", text(map, R.id.text_view_timer_pois_overview));

		map.findViewById(R.id.linear_layout_edit_pois_overview).performClick();
		// In edit mode the overview lists every POI of the data manager, not only those in the
		// tour.
		assertEquals(app.getDataManager().getPois().size(), ((ViewGroup) map.findViewById(R.id.tour_overview)).getChildCount());
		// Adding 104 through its edit icon puts it in the tour and raises the estimate. After
		// leaving edit mode, its row is still there.
		row(map, 104).findViewById(R.id.image_view_edit_pois).performClick();
		assertTrue(ids(tour).contains(104L));
		assertTrue("the time is recomputed", tour.getEstimatedTime() > length);
		map.findViewById(R.id.linear_layout_edit_pois_overview).performClick();
		assertNotNull(row(map, 104));

		map.findViewById(R.id.linear_layout_search_pois_overview).performClick();
		// In search mode the overview has one row per tour POI.
		assertEquals("each POI listed once", tour.getPoiCount(), ((ViewGroup) map.findViewById(R.id.tour_overview)).getChildCount());
		((SearchView) map.findViewById(R.id.search_view_overview2)).setQuery("cas", false);
		// The query "cas" narrows the list to a single row, and clicking row 103 opens that POI's
		// sheet.
		assertEquals(1, ((ViewGroup) map.findViewById(R.id.tour_overview)).getChildCount());
		row(map, 103).performClick();
		MapHarness.idle(200);
		assertEquals("Castle", text(map, R.id.name));
	}

	@Test
	public void freeTourFiltersSortLayersShareAndRate() throws Exception {
		MapActivity map = MapHarness.openMap(false).get();
		JittApplication app = (JittApplication) map.getApplication();
		map.onFilterClick(null);
		MapHarness.idle(200);
		map.findViewById(R.id.alphabetic).performClick();
		List<Visitable> pois = app.getTour().getPois();
		// compareToIgnoreCase allows equal neighbours, so the check asks for a non-decreasing,
		// case-insensitive order.
		for (int i = 1; i < pois.size(); i++) assertTrue(pois.get(i - 1).getName().compareToIgnoreCase(pois.get(i).getName()) <= 0);

		// The MapView is taken as the first child of map_layout.
		MapView mapView = (MapView) ((RelativeLayout) map.findViewById(R.id.map_layout)).getChildAt(0);
		int overlays = mapView.getOverlays().size();
		map.findViewById(R.id.linear_layout_wifi_on).performClick();
		map.findViewById(R.id.linear_layout_public_fac_on).performClick();
		// Turning on wifi and public facilities adds one overlay each, and turning wifi off
		// removes one again.
		assertEquals(overlays + 2, mapView.getOverlays().size());
		map.findViewById(R.id.linear_layout_wifi_off).performClick();
		assertEquals(overlays + 1, mapView.getOverlays().size());
		// Each default passed to getBoolean is the opposite of the expected value, so the
		// assertion fails if the preference was never written.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("loadWifi", true));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("loadUtilities", false));

		map.findViewById(R.id.linear_layout_share).performClick();
		// getNextStartedActivity removes intents in the order they were started, so the following
		// call gets the rating intent. The share intent is a chooser wrapping ACTION_SEND.
		Intent share = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		map.findViewById(R.id.linear_layout_rateapp).performClick();
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(map).getNextStartedActivity().getDataString());
	}

	@Test
	public void termsPrivacyAndCreditsShowTheirTextAndBackCloses() throws Exception {
		MapActivity map = MapHarness.openMap(false).get();
		map.onFilterClick(null);
		MapHarness.idle(200);
		// Each triple holds the popup item id, the TextView that shows the text, and the string
		// resource it should show.
		int[][] screens = {{R.id.credits_menu, R.id.creditsSpot, R.string.credits_text}, {R.id.privacy, R.id.privacySpot, R.string.privacy_text},
				{R.id.conditions, R.id.termsSpot, R.string.terms_text}};
		for (int[] s : screens) {
			map.findViewById(R.id.terms_conditions).performClick();
			PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
			// The popup's listener is called directly with the item, as a tap on that item would.
			shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(s[0]));
			MapHarness.idle(200);
			// The expected text is the string after Html.fromHtml, so markup in the resource is
			// compared in rendered form.
			assertEquals(Html.fromHtml(map.getString(s[2])).toString(), text(map, s[1]));
			map.onBackPressed();
			MapHarness.idle(200);
			assertNull(map.findViewById(s[1]));
			assertNotNull("back on the filters", map.findViewById(R.id.terms_conditions));
		}
		// After the three text screens, one more back closes the filters while the map activity
		// stays open.
		map.onBackPressed();
		MapHarness.idle(200);
		assertFalse("back closes the filters, not the map", map.isFinishing());
		assertNull(map.findViewById(R.id.terms_conditions));
	}

	@Test
	public void poiImageOpensFullScreenAndATapClosesIt() throws Exception {
		ActivityController<MapActivity> screen = MapHarness.openMap(false);
		MapActivity map = screen.get();
		JittApplication app = (JittApplication) map.getApplication();
		map.onTourOverviewClick(null);
		MapHarness.idle(200);
		row(map, 101).performClick();
		MapHarness.idle(200);
		map.findViewById(R.id.AssetImage).performClick();
		MapHarness.idle(200);
		ImageView full = (ImageView) map.findViewById(R.id.fullscrimage);
		int width = BitmapFactory.decodeFile(app.getMountedDirpath() + "/images/cathedral.jpg").getWidth();
		// The full-screen bitmap has the width of the decoded file, so it is shown without
		// downscaling.
		assertEquals(width, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
		// Pausing and resuming makes the activity go through its lifecycle while the image stays
		// on screen.
		screen.pause().resume();
		assertFalse("back from the background, the image can be drawn", ((BitmapDrawable) full.getDrawable()).getBitmap().isRecycled());
		// A tap on the image closes it and returns to the sheet of the same POI.
		full.performClick();
		MapHarness.idle(200);
		assertNull(map.findViewById(R.id.fullscrimage));
		assertEquals("Cathedral", text(map, R.id.name));
	}

	@Test
	public void metroProfileClimbsBackToTheRowAfterTheSecondTransfer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// MetroView is inflated from its own layout, apart from any activity, and drawn straight
		// onto a bitmap.
		MetroView metro = (MetroView) LayoutInflater.from(app).inflate(R.layout.tour_overview_fragment_metro, null).findViewById(R.id.drawing_metro);
		ArrayList<MetroStaionsDetails> stations = new ArrayList<MetroStaionsDetails>();
		for (int i = 0; i < 4; i++) {
			MetroStaionsDetails s = new MetroStaionsDetails();
			s.setStationName("S");
			s.setStationLine("L");
			s.setStationDirection("D");
			// Stations 1 and 2 are marked as changes, which gives the drawing two transfers.
			s.setStationChange(i == 1 || i == 2);
			stations.add(s);
		}
		metro.setStationsDetails(stations);
		// The 2000 by 600 bitmap is wide enough for four stations. Its half height, 300, is the y
		// that the profile is drawn around.
		Bitmap drawn = Bitmap.createBitmap(2000, 600, Bitmap.Config.ARGB_8888);
		metro.draw(new Canvas(drawn));
		int out = BitmapFactory.decodeResource(app.getResources(), R.drawable.station_out).getWidth();
		int arrow = BitmapFactory.decodeResource(app.getResources(), R.drawable.metro_arrow_down).getWidth();
		// the second transfer's diagonal starts 100 px below the row, where the first one ended
		int x = arrow / 2 + 50 + 2 * (300 + out / 2) + 100, y = 600 / 2 - 50 + 100;
		// With y = 300 − 50 + 100 = 350, the probe is 50 px right of and 50 px above the
		// diagonal's start, at y = 300. It is white only if that stroke rises there.
		assertEquals("the diagonal climbs to the next station", Color.WHITE, drawn.getPixel(x + 50, y - 50));
	}
}
