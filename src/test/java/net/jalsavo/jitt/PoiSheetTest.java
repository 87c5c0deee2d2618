/*
 * Robolectric tests that drive the map screen's POI sheet: opening it from a marker label or an
 * overview row, purchase gating, the sound controls bound to the playback service, sharing,
 * snippet sheets, stepping through a planned tour, and the prompts that open the sheet already
 * playing. setUp opens a fresh map for each test and caches the application and the service, so
 * playback asserts read the service directly rather than only the UI. Helpers follow each action
 * with a wait so fragment transactions and posted work finish before anything is asserted.
 * Unbought states are always checked before buyAll, since nothing here puts the entry back.
 */
package net.jalsavo.jitt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.jitt.activities.MapActivity;
import net.jalsavo.jitt.custom.maps.CustomItemizedOverlayWithFocus;
import net.jalsavo.jitt.fragments.TimeSelectionFragment;
import net.jalsavo.jitt.fragments.poiviewfragment.PoiViewFragment;
import pt.jalsavo.jitt.IJittPlaybackService;
import pt.jalsavo.jitt.JittApplication;
import pt.jalsavo.jitt.geotools.SnippetObject;
import pt.jalsavo.jitt.geotools.Tour;

/** The POI sheet and the audio guide, from the map screen with the playback service bound. */
@RunWith(RobolectricTestRunner.class)
public class PoiSheetTest {

	private MapActivity map;
	private JittApplication app;
	private IJittPlaybackService service;

	@Before
	public void setUp() throws Exception {
		map = MapHarness.openMap(false).get();
		app = (JittApplication) map.getApplication();
		service = app.getTourService();
	}

	/** As MapActivity.onActivityResult after a paid purchase of everything. */
	private void buyAll() {
		// Removes only the ".all" entry from the application's list of SKUs still to buy, so
		// everything after this call in a test runs as bought.
		app.getSkuToPurchaseList().remove(app.getPackageName() + ".all");
	}

	private View view(int id) {
		return map.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String status() {
		return text(R.id.text_view_map_bottom_message);
	}

	private Fragment fragment(String tag) {
		return map.getFragmentManager().findFragmentByTag(tag);
	}

	private String skuAsked() {
		return fragment("appPurchasesFragment").getArguments().getString("skuToPurchase");
	}

	/**
	 * The 300 ms wait after the click lets fragment transactions and handlers posted by the click
	 * run before the caller asserts.
	 */
	private void click(int id) throws InterruptedException {
		view(id).performClick();
		MapHarness.idle(300);
	}

	/**
	 * Builds one event whose down time and event time are both now, dispatches it straight to the
	 * view, then idles the main looper so anything the view posted in response runs at once.
	 */
	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the sound controls' polling task publish, with the player's clock standing still. */
	private static void settle() throws InterruptedException {
		// Six rounds of a 120 ms real sleep give background threads about 720 ms to work, and each
		// idle() then delivers whatever they posted to the main looper; idle() runs only tasks
		// that are already due and does not move the looper's clock forward.
		for (int i = 0; i < 6; i++) {
			Thread.sleep(120);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Opens the overview with a null view argument, then clicks the child at that index of
	 * tour_overview, so 0 is the first row.
	 */
	private void openFromOverview(int row) throws Exception {
		map.onTourOverviewClick(null);
		MapHarness.idle(300);
		((ViewGroup) view(R.id.tour_overview)).getChildAt(row).performClick();
		MapHarness.idle(300);
	}

	/** Plans a tour as the time dial's play segment does. */
	private Tour planTour() throws Exception {
		buyAll();
		map.onCreateTourClick(null);
		MapHarness.idle(300);
		((TimeSelectionFragment) fragment("timeSelectionFragment")).planTourNow(180, null);
		// Polls up to 100 times at 100 ms, about 10 s, until the tour reports it is planned; if it
		// never does, the loop ends without failing and the asserts that follow catch it. The
		// extra 500 ms lets the sheet open on the first stop.
		for (int i = 0; i < 100 && !app.getTour().isPlannedTour(); i++) MapHarness.idle(100);
		MapHarness.idle(500);
		return app.getTour();
	}

	@Test
	public void sheetFromAMarkerAndTheOverview() throws Exception {
		// The MapView is the first child of map_layout.
		MapView mapView = (MapView) ((RelativeLayout) view(R.id.map_layout)).getChildAt(0);
		// Drawing once into an offscreen bitmap makes the overlay's drawing code run before its
		// private labelRect field is read.
		mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
		CustomItemizedOverlayWithFocus<?> markers = null;
		// If there are several overlays of this type, the last one found is kept.
		for (Overlay o : mapView.getOverlays()) if (o instanceof CustomItemizedOverlayWithFocus) markers = (CustomItemizedOverlayWithFocus<?>) o;
		Field labelRect = CustomItemizedOverlayWithFocus.class.getDeclaredField("labelRect");
		labelRect.setAccessible(true);
		RectF label = (RectF) labelRect.get(markers); // the first marker's label, over the Castle's marker
		// Subtracting the projection's point for map pixel (0,0) shifts the label's centre into
		// the coordinates the view receives; a DOWN followed by an UP at that spot makes a tap.
		Point origin = mapView.getProjection().fromMapPixels(0, 0, null);
		touch(mapView, MotionEvent.ACTION_DOWN, label.centerX() - origin.x, label.centerY() - origin.y);
		touch(mapView, MotionEvent.ACTION_UP, label.centerX() - origin.x, label.centerY() - origin.y);
		MapHarness.idle(500);
		assertEquals("Cathedral", text(R.id.name));
		assertEquals("Cathedral", status());
		// unbought: the text is cut, with a buy button
		assertEquals(5, ((TextView) view(R.id.text)).getMaxLines());
		assertEquals(View.GONE, view(R.id.moreinfo).getVisibility());
		// The buy button opens the purchase screen with the written-content SKU as its argument;
		// back closes that screen again before anything is bought.
		click(R.id.purchase_writtencontent_button);
		assertEquals(app.getPackageName() + ".writtencontent", skuAsked());
		map.onBackPressed();

		// After buying, the same first POI is reopened from the overview, and its sheet now shows
		// the full text and its details with no buy button.
		buyAll();
		openFromOverview(0);
		assertEquals("Cathedral", text(R.id.name));
		assertEquals("Romanesque cathedral", text(R.id.text));
		assertEquals(View.GONE, view(R.id.purchase_writtencontent_button).getVisibility());
		assertNotNull(((ImageView) view(R.id.AssetImage)).getDrawable());
		assertEquals(" by J. Doe CC-BY (c) 2014", text(R.id.picture_credit));
		assertEquals("Old church", text(R.id.teaser));
		assertEquals("Largo da Se", text(R.id.addressDescription));
		assertEquals("+351 000\nhttp://example.org\na@example.org", text(R.id.contactDescription));
		assertEquals("Tram 28", text(R.id.getthereDescription));
		assertEquals("Daily 09:00-19:00", text(R.id.openingDescription));

		// Tapping the image opens it full screen; back returns to the sheet before going to the
		// map, which then focuses this POI's marker.
		click(R.id.AssetImage);
		assertNotNull(((ImageView) view(R.id.fullscrimage)).getDrawable());
		map.onBackPressed();
		click(R.id.goToMapButton);
		assertEquals("Cathedral", markers.getFocusedItem().getTitle());
		assertEquals(38.7099, mapView.getMapCenter().getLatitude(), 0.0005); // across, the tiles' bounds hold the map
	}

	@Test
	public void soundControlsThroughTheService() throws Exception {
		// Deleting this audio file makes the fourth row's sheet report its audio as coming soon
		// and disable play.
		new File(app.getMountedDirpath(), "audio/104.m4a").delete();
		openFromOverview(3);
		assertEquals("Rossio", text(R.id.name));
		assertEquals(View.VISIBLE, view(R.id.relative_layout_available_soon).getVisibility());
		assertFalse(view(R.id.btn_play).isEnabled());
		map.onBackPressed(); // back to the overview
		MapHarness.idle(300);
		((ViewGroup) view(R.id.tour_overview)).getChildAt(0).performClick();
		MapHarness.idle(300);
		// Without a purchase, play opens the purchase screen asking for the ".all" SKU, and the
		// service does not start.
		click(R.id.btn_play); // unbought
		assertEquals(app.getPackageName() + ".all", skuAsked());
		assertFalse(service.isPlaying());

		buyAll();
		map.onBackPressed();
		click(R.id.btn_play);
		// Advancing the looper clock by 3 s moves the player to 3 s, which is shown as "00:03";
		// the bar's maximum of 10 matches the "00:10" total, so progress counts whole seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		settle();
		assertEquals(101, service.getCurrentPlayingId());
		assertEquals("Playing Cathedral", status());
		SeekBar bar = (SeekBar) view(R.id.progressbar_playstatus);
		assertEquals(10, bar.getMax());
		assertEquals("00:03", text(R.id.played_mins));
		assertEquals("00:10", text(R.id.total_mins));
		// A MOVE event on next counts as held and seeks 3 s forward, from 3 to about 6; the same
		// on previous goes back to about 3, within 0.2 s.
		touch(view(R.id.btn_next), MotionEvent.ACTION_MOVE, 1, 1); // held: 3 s on
		assertEquals(6, service.getCurrentPosition(), 0.2);
		touch(view(R.id.btn_previous), MotionEvent.ACTION_MOVE, 1, 1);
		assertEquals(3, service.getCurrentPosition(), 0.2);
		// A tap at 80% of the bar's width aims at about 8 of 10, so a progress above 6 shows the
		// seek went forward past the earlier position.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.8f, 1);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.8f, 1);
		settle(); // a poll read before the seek may land after it
		assertEquals(bar.getProgress(), service.getCurrentPosition(), 0.2);
		assertTrue(bar.getProgress() > 6);
		// A second press on play pauses, and the status falls back to the POI's name.
		click(R.id.btn_play);
		settle();
		assertFalse(service.isPlaying());
		assertEquals("Cathedral", status());
	}

	@Test
	public void shareSignsInAndUploads() throws Exception {
		openFromOverview(0);
		// The first share item signs in and posts, so settle() lets that background work finish
		// before the toasts are checked.
		click(R.id.shareButton);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // FACEBOOK
		MapHarness.idle(300);
		settle();
		assertTrue(ShadowToast.showedToast("FACEBOOK connected"));
		assertEquals("Message posted on FACEBOOK", ShadowToast.getTextOfLatestToast());
		click(R.id.shareButton);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2); // INSTAGRAM
		MapHarness.idle(300);
		// The started activity carries the share intent in EXTRA_INTENT, as a chooser does, with
		// the image as its stream.
		Intent share = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.instagram.android", share.getPackage());
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aSnippetWithAnImageSharesAndAnIndexOpensThatPoi() throws Exception {
		// A snippet built by hand, with an id, a name and an image, is enough for goToDetailPOI to
		// open a sheet that can share.
		SnippetObject snippet = new SnippetObject();
		snippet.setId(201);
		snippet.setName("About the city");
		snippet.setCurrentImage("cathedral.jpg");
		snippet.setCurrentImageCredits("J. Doe");
		map.goToDetailPOI(snippet);
		MapHarness.idle(300);
		click(R.id.shareButton);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // FACEBOOK
		MapHarness.idle(300);
		settle();
		assertEquals("Message posted on FACEBOOK", ShadowToast.getTextOfLatestToast());

		// Replacing the sliding fragment with a PoiViewFragment for index 1 opens the tour's POI
		// at that position in getPois().
		map.getFragmentManager().beginTransaction().setReorderingAllowed(false).replace(R.id.slidingupfragment, PoiViewFragment.newInstance(1)).commit();
		MapHarness.idle(300);
		assertEquals(app.getTour().getPois().get(1).getName(), text(R.id.name));
	}

	@Test
	public void plannedTourStepsThroughTheSheet() throws Exception {
		// The planned tour opens on its first stop. One next and one previous return to it, and
		// four more nexts finish the visit; play then still works, and after 11 s of playback the
		// status reports the tour finished.
		Tour tour = planTour();
		assertEquals("Commerce Square", text(R.id.name));
		assertEquals("Heading to Commerce Square", status());
		click(R.id.btn_next);
		assertEquals("Cathedral", text(R.id.name));
		assertEquals("Heading to Cathedral", status());
		click(R.id.btn_previous);
		assertEquals("Commerce Square", text(R.id.name));
		for (int i = 0; i < 4; i++) click(R.id.btn_next);
		assertTrue(tour.isVisitFinished());
		click(R.id.btn_play); // the last POI's audio is ready again
		assertTrue(service.isPlaying());
		MapHarness.idle(11000);
		settle();
		assertEquals("Tour finished", status());
	}

	@Test
	public void promptsOpenTheSheetPlaying() throws Exception {
		planTour();
		// Thirty minutes of looper time let the timed prompt fire; its play button opens the
		// snippet's sheet and starts its audio.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		assertEquals("Do you want learn more about About the city", text(R.id.text_view_indication));
		click(R.id.image_view_play);
		assertEquals("About the city", text(R.id.name));
		assertEquals("City history", text(R.id.text));
		assertEquals(201, service.getCurrentPlayingId());
		assertTrue(service.isPlaying());
		MapHarness.idle(21000); // the snippet, then the heading POI's announcement

		// The proximity broadcast replaces the prompt with one for the stop the tour is heading
		// to; playing it and then pressing play again stops it and reports arrival.
		app.sendBroadcast(new Intent("pt.jalsavo.jitt.ProximityAlert"));
		MapHarness.idle(300);
		assertEquals("Listen to Commerce Square", text(R.id.text_view_indication));
		click(R.id.image_view_play);
		assertEquals("Commerce Square", text(R.id.name));
		assertEquals(102, service.getCurrentPlayingId());
		assertEquals("Playing Commerce Square", status());
		click(R.id.btn_play);
		settle();
		assertEquals("You have arrived at Commerce Square", status());
	}
}
