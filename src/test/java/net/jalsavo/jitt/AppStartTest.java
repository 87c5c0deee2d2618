/*
 * Starts the app from its launcher intent on DeviceHost, with the local server and a download
 * server whose availability each test can switch off. Three starts are covered: a first start that
 * downloads the expansion files, a start with the files already present, and a failed download
 * followed by a successful retry. DeviceHost.run returns the activities opened along the way; find
 * picks one out by class. tearDown makes the download server available again so the next test
 * starts from the same state.
 */
package net.jalsavo.jitt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.DeviceHost;
import host.DownloadServer;
import host.LocalServer;
import net.jalsavo.jitt.activities.MapActivity;
import net.jalsavo.jitt.activities.SplashActivity;
import net.jalsavo.jitt.downloader.AlternativeDownloaderActivity;
import pt.jalsavo.jitt.JittApplication;

/** The start of the app as the launcher starts it: downloader, splash, map. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Set in setUp; the map check reads the data manager through app() instead.
	 */
	private JittApplication app;
	private Intent launch;

	@Before
	public void setUp() throws Exception {
		app = (JittApplication) RuntimeEnvironment.getApplication();
		DeviceHost.install(app);
		LocalServer.start();
		// The same intent the launcher would send, so the run starts from the app's declared entry
		// activity.
		launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	@After
	public void tearDown() {
		// Undoes setAvailable(false) from the tests that switch the download server off.
		DownloadServer.setAvailable(true);
	}

	private static <T extends Activity> T find(List<Activity> open, Class<T> cls) {
		// Returns the first opened activity of the class, or null if none was opened.
		for (Activity a : open) if (cls.isInstance(a)) return cls.cast(a);
		return null;
	}

	/** The map shows the free tour's numbered markers, centred on the city. */
	private static void assertMapOfTheCity(MapActivity map) {
		assertNotNull("the map screen is open", map);
		MapView mapView = (MapView) ((RelativeLayout) map.findViewById(R.id.map_layout)).getChildAt(0);
		int markers = 0;
		// Several ItemizedIconOverlay layers may be on the map; the largest one's size is compared
		// with the number of points of interest.
		for (Overlay o : mapView.getOverlays()) if (o instanceof ItemizedIconOverlay) markers = Math.max(markers, ((ItemizedIconOverlay<?>) o).size());
		assertEquals(app().getDataManager().getPois().size(), markers);
		// The map centre's latitude must be within 0.01 of 38.711.
		assertEquals(38.711, mapView.getMapCenter().getLatitude(), 0.01);
	}

	private static JittApplication app() {
		return (JittApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void firstStartDownloadsTheFilesAndReachesTheMap() throws Exception {
		List<Activity> open = DeviceHost.run(launch, 60000);
		AlternativeDownloaderActivity downloader = find(open, AlternativeDownloaderActivity.class);
		assertEquals("100%", ((TextView) downloader.findViewById(R.id.progressAsPercentage)).getText().toString());
		File obbDir = app.getObbDir();
		// The main expansion file must have APK_EXPANSION_SIZE bytes; the patch must be exactly as
		// long as the file the server serves.
		assertEquals(JittApplication.APK_EXPANSION_SIZE, new File(obbDir, DeviceHost.MAIN_OBB.getName()).length());
		assertEquals(DownloadServer.PATCH_OBB.length(), new File(obbDir, DownloadServer.PATCH_NAME).length());
		// A mounted directory path shows the main file was mounted after the download.
		assertNotNull(app.getMountedDirpath());
		assertMapOfTheCity(find(open, MapActivity.class));
	}

	@Test
	public void startWithTheFilesPresentSkipsTheDownload() throws Exception {
		DeviceHost.deliverMainObb(app);
		// Both files are placed before launch and the server is switched off, so reaching the map
		// shows no download was needed.
		Files.copy(DownloadServer.PATCH_OBB.toPath(), new File(app.getObbDir(), DownloadServer.PATCH_NAME).toPath());
		DownloadServer.setAvailable(false);
		List<Activity> open = DeviceHost.run(launch, 60000);
		assertMapOfTheCity(find(open, MapActivity.class));
	}

	@Test
	public void failedDownloadShowsRetryAndRetrySucceeds() throws Exception {
		DownloadServer.setAvailable(false);
		List<Activity> open = DeviceHost.run(launch, 30000);
		// With the server down, the downloader is the first activity opened.
		AlternativeDownloaderActivity downloader = (AlternativeDownloaderActivity) open.get(0);
		assertEquals(View.VISIBLE, downloader.findViewById(R.id.retry_button_layout).getVisibility());
		// After the failure, the retry controls replace the progress display.
		assertEquals(View.GONE, downloader.findViewById(R.id.progress_layout).getVisibility());

		DownloadServer.setAvailable(true);
		downloader.onRetryClick(null);
		Intent next = null;
		// Tries up to 300 times, each running the main looper for 100 ms of clock and sleeping 20
		// ms, until the downloader starts another activity.
		for (int i = 0; i < 300 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			next = shadowOf(downloader).getNextStartedActivity();
		}
		assertNotNull("retry downloads the files", next);
		// A successful retry hands over to the splash screen.
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(new File(app.getObbDir(), DownloadServer.PATCH_NAME).isFile());
	}
}
