/*
 * Runs JittPlaybackService under Robolectric on a tour planned in setUp the way the app plans one,
 * binding it, and registering a callback that records every call as a string in heard. The service
 * proxy is set only after setUp idles the main looper. Tests then send the proximity-alert
 * broadcast, play and seek POI audio, step through the tour, and compare heard with exact ordered
 * lists. Because the looper clock is advanced by idle(), timed prompts and audio completion fire
 * without real waiting. Later tests check the posted notifications, the wearable notification
 * builder, villages from the data manager, and a snippet's asset priority.
 */
package pt.jalsavo.jitt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.preview.support.wearable.notifications.RemoteInput;
import android.preview.support.wearable.notifications.WearableNotifications;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import host.DeviceHost;
import pt.jalsavo.jitt.db.DataManager;
import pt.jalsavo.jitt.dbtools.DBSnippet2;
import pt.jalsavo.jitt.geotools.Asset;
import pt.jalsavo.jitt.geotools.GeoTools;
import pt.jalsavo.jitt.geotools.Tour;
import pt.jalsavo.jitt.geotools.Visitable;
import pt.jalsavo.jitt.geotools.VisitablePOI;

/**
 * The playback service bound as MapActivity binds it, on a planned tour of the sample city
 * (heading Commerce Square 102, then Cathedral 101, Cloister 105, Rossio 104, Castle 103;
 * snippet 201 is heard on the way to 102).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

	/**
	 * This action matches the proximity alert the service registers for, and sending it stands for
	 * arriving at the heading POI.
	 */
	private static final Intent ARRIVED = new Intent("pt.jalsavo.jitt.ProximityAlert");

	private JittApplication app;
	private Tour tour;
	private IJittPlaybackService service;
	/**
	 * Calls are recorded in arrival order, and tests compare whole lists, so both order and count
	 * matter.
	 */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * When set, arrivedAtPoi throws DeadObjectException as a dead binder client would.
	 */
	private boolean clientDied;

	private final IJittPlaybackServiceCallback callback = new IJittPlaybackServiceCallback.Stub() {
		public void audioFinished(long id) { heard.add("audioFinished " + id); }
		public void arrivedAtPoi(long id) throws RemoteException {
			heard.add("arrivedAtPoi " + id);
			// The call is recorded before throwing, so the test can see it was delivered.
			if (clientDied) throw new DeadObjectException();
		}
		public void promptSnippet(long id) { heard.add("promptSnippet " + id); }
		public void promptGeoSnippet(long id) { heard.add("promptGeoSnippet " + id); }
		public void audioStarted() { heard.add("audioStarted"); }
		public void audioStop() { heard.add("audioStop"); }
		public void audioPause() { heard.add("audioPause"); }
		public void finishedTour() { heard.add("finishedTour"); }
	};

	@Before
	public void setUp() throws Exception {
		app = (JittApplication) RuntimeEnvironment.getApplication();
		DeviceHost.install(app);
		DeviceHost.deliverMainObb(app);
		app.mountObb();
		DataManager dm = app.getDataManager();
		for (Visitable v : dm.getPois()) v.setArrived(false); // the POI cache outlives a test
		// as TimeSelectionFragment plans a tour
		GeoTools geo = new GeoTools();
		geo.setDataManager(dm);
		// Planning takes its inputs from the data manager: city, POIs and snippets.
		geo.setPlanningTechnique("bestnextwithtwoopt");
		geo.setPlannerCity(dm.getCity());
		geo.setPlannerInitialPois(dm.getPois());
		geo.setPlannerInitialSnippets(dm.getSnippets());
		geo.setMinutesPerKM(20);
		// With metro tools killed and use_metro false, the plan is walked at 20 minutes per km.
		geo.killMetroTools();
		for (String p : new String[] {"return_to_origin", "use_metro", "avoid_interiors"}) geo.setPlannerParameter(p, "false");
		geo.setPlannerParameter("use_visited", "true");
		VisitablePOI start = new VisitablePOI("* Starting Point ", 38.7110f, -9.1360f);
		start.setCategory(1);
		// The tour starts from a fixed point given category 1, and the tour is then marked as
		// planned and given the application context.
		tour = geo.planTour(start, 180, 1);
		tour.setPlannedTour(true);
		tour.setApplicationContext(app);
		app.setTour(tour);
		// as MapActivity binds the service
		app.bindService(new Intent(app, JittPlaybackService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IJittPlaybackService.Stub.asInterface(binder);
				app.setTourService(service);
				try {
					service.registerCallback(callback);
				} catch (RemoteException e) {
					// A failed registration becomes an AssertionError, so setUp fails rather than
					// leaving a test without callbacks.
					throw new AssertionError(e);
				}
			}
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		idle(0);
	}

	private void idle(long ms) {
		// idleFor moves the main looper's clock forward by ms and runs everything due in that
		// span, so idle(0) runs only what is already pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void mountsTheMainExpansionFile() {
		// The delivered OBB has the size the application expects, and mounting exposes its files,
		// such as the POI intro audio.
		assertEquals(JittApplication.APK_EXPANSION_SIZE, DeviceHost.MAIN_OBB.length());
		assertTrue(new File(app.getMountedDirpath(), "audio/102-intro.m4a").isFile());
	}

	@Test
	public void startingATourArmsTheHeadingPoiAndPromptsSnippetsOnTheWalk() throws Exception {
		service.startTour();
		assertTrue(service.isOnTour());
		assertEquals(102, tour.getHeadingPoi().getId());
		assertTrue(shadowOf(app).hasReceiverForIntent(ARRIVED));
		// Thirty simulated minutes with no arrival broadcast produce only the snippet prompt for
		// the walk to 102.
		idle(30 * 60 * 1000);
		assertEquals(List.of("promptSnippet 201"), heard);
	}

	@Test
	public void arrivalPlaysTheIntroOnceNothingElsePlays() throws Exception {
		service.startTour();
		service.prepareMediaPlayer(201);
		service.play(201);
		// While 201 is playing, the first arrival broadcast is not reported.
		app.sendBroadcast(ARRIVED);
		idle(0);
		assertFalse(heard.contains("arrivedAtPoi 102")); // audio is not cut: the alert is armed again
		service.stop();
		// After stop, the second broadcast reports arrival, starts the warning, marks the heading
		// POI as arrived and unregisters the receiver.
		app.sendBroadcast(ARRIVED);
		idle(0);
		assertTrue(heard.contains("arrivedAtPoi 102"));
		assertTrue(service.isWarningPlaying());
		assertTrue(tour.getHeadingPoi().getArrived());
		assertFalse(shadowOf(app).hasReceiverForIntent(ARRIVED));
	}

	@Test
	public void aDeadClientLeavesLaterBroadcastsWorking() throws Exception {
		// The arrival callback throws, yet the following play still reports audioStarted, so the
		// service keeps going after a dead client.
		clientDied = true;
		service.startTour();
		app.sendBroadcast(ARRIVED);
		idle(0);
		service.prepareMediaPlayer(101);
		service.play(101);
		idle(0);
		assertEquals(List.of("arrivedAtPoi 102", "audioStarted"), heard);
	}

	@Test
	public void playAndTheWarningsCallThePlayersOnlyInStatesTheyAllow() throws Exception {
		// as on a device, where such a call throws IllegalStateException
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		service.startTour(); // a new, idle warnings player
		service.prepareMediaPlayer(101);
		service.play(101);
		assertTrue(service.isPlaying());
		service.playArrivedAudioWarning(1); // the city has no intro
		// With no intro for the city, the warnings player stays idle instead of being started.
		assertFalse(service.isWarningPlaying());
	}

	@Test
	public void preparesPlaysPausesSeeksAndStopsAPoisAudio() throws Exception {
		service.prepareMediaPlayer(101);
		service.play(101);
		assertTrue(service.isPlaying());
		assertFalse(service.isPausing());
		assertEquals(101, service.getCurrentPlayingId());
		// Durations are reported in seconds, so AUDIO_MS milliseconds are divided by 1000.
		assertEquals(DeviceHost.AUDIO_MS / 1000.0, service.getDuration(), 0);
		// Seeking takes milliseconds, and after the looper runs, the position reads back as 4.0 s
		// within 0.01.
		service.setCurrentPosition(4000);
		idle(0);
		assertEquals(4.0, service.getCurrentPosition(), 0.01);
		service.pause();
		assertFalse(service.isPlaying());
		assertTrue(service.isPausing());
		service.stop();
		assertFalse(service.isPausing());
		idle(0);
		// Play, pause and stop each send exactly one callback, in that order.
		assertEquals(List.of("audioStarted", "audioPause", "audioStop"), heard);
	}

	@Test
	public void nextAndPreviousMoveTheHeadingPoi() throws Exception {
		service.startTour();
		Visitable first = tour.getHeadingPoi();
		tour.setCurrentAsset((Asset) first); // as PoiViewFragment does
		service.next();
		assertEquals(tour.getPois().get(1), tour.getHeadingPoi());
		assertTrue(service.isWarningPlaying()); // 101-next.m4a
		assertTrue(first.getPlayed());
		// Played asset ids are stored as a comma-terminated list, so one played POI gives "102,".
		assertEquals("102,", PreferenceManager.getDefaultSharedPreferences(app).getString("playedAssets", ""));
		tour.setCurrentAsset((Asset) tour.getHeadingPoi());
		service.previous();
		assertEquals(first, tour.getHeadingPoi());
	}

	@Test
	public void theEndOfTheLastPoiFinishesTheTour() throws Exception {
		Visitable last = tour.getPois().get(tour.getPoiCount() - 1);
		tour.setHeadingPoi(last);
		tour.setCurrentAsset((Asset) last);
		service.prepareMediaPlayer((int) last.getId());
		service.play((int) last.getId());
		// Advancing by the whole audio length lets the last POI's audio complete. finishedTour is
		// reported before audioFinished.
		idle(DeviceHost.AUDIO_MS);
		assertTrue(tour.isVisitFinished());
		assertNull(tour.getHeadingPoi());
		assertTrue(service.isWarningPlaying()); // finished.m4a
		assertEquals(List.of("audioStarted", "finishedTour", "audioFinished " + last.getId()), heard);
	}

	@Test
	public void startAndNextPostTheHeadingPoisNotification() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		service.startTour();
		// Both posts use notification id 1, so next replaces the start notification instead of
		// adding another one.
		Notification n = shadowOf(notifications).getNotification(1);
		assertEquals("JiTT JiTT", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE)); // Commerce Square has no image
		// Tapping the notification opens MapActivity.
		assertEquals("net.jalsavo.jitt.activities.MapActivity", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		tour.setCurrentAsset((Asset) tour.getHeadingPoi()); // as PoiViewFragment does
		service.next();
		n = shadowOf(notifications).getNotification(1);
		// After next, the picture comes from the new heading POI.
		assertEquals(8, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth()); // Cathedral: images/cathedral.jpg
	}

	@Test
	public void buildsAWearableNotification() {
		// FLAG_IMMUTABLE gives the action a PendingIntent that receivers cannot alter.
		PendingIntent next = PendingIntent.getService(app, 0, new Intent(app, JittPlaybackService.class), PendingIntent.FLAG_IMMUTABLE);
		Notification page = new NotificationCompat.Builder(app).setContentTitle("Castle").build();
		WearableNotifications.Builder builder = new WearableNotifications.Builder(new NotificationCompat.Builder(app)
				.setSmallIcon(R.drawable.notification_icon).setContentTitle("Cathedral"))
				.addAction(new WearableNotifications.Action.Builder(R.drawable.notification_icon, "Next", next)
						.addRemoteInput(new RemoteInput.Builder("answer").setChoices(new String[] {"yes", "no"}).build()).build())
				.addPage(page).setGroup("tour");
		Notification n = builder.build();
		WearableNotifications.Action action = WearableNotifications.getAction(n, 0);
		assertEquals("Next", action.title);
		assertArrayEquals(new String[] {"yes", "no"}, action.getRemoteInputs()[0].choices);
		assertEquals("Castle", WearableNotifications.getPages(n)[0].extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("tour", WearableNotifications.getGroupKey(n));
		// A second build still has one action, so building again does not duplicate the action
		// added to the builder.
		assertEquals(1, builder.build().actions.length); // reposted
	}

	@Test
	public void listsEveryZoneAsAVillage() throws Exception {
		// DataManager's static POI cache is reached by reflection. Clearing it in finally makes
		// later tests reload real POIs instead of seeing zones.
		Field cache = DataManager.class.getDeclaredField("pois");
		cache.setAccessible(true);
		try {
			assertEquals(2, app.getDataManager().getVillages().size()); // Baixa and Alfama
		} finally {
			cache.set(null, null); // getVillages fills the POI cache with zones
		}
	}

	@Test
	public void aSnippetKeepsItsAssetPriority() throws Exception {
		// The associated asset and its priority are set separately, and the priority reads back
		// unchanged.
		DBSnippet2 snippet = new DBSnippet2();
		snippet.setAssociatedAsset(102);
		snippet.setAssetPriority(3);
		assertEquals(3, snippet.getAssetPriority());
	}
}
