package net.jalsavo.jitt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.DeviceHost;
import host.DownloadServer;
import host.LocalServer;
import net.jalsavo.jitt.activities.MapActivity;
import pt.jalsavo.jitt.JittApplication;

/** Opens the map screen as the splash screen leaves it: files delivered, main file mounted, service bound. */
public final class MapHarness {

	private MapHarness() {
	}

	public static ActivityController<MapActivity> openMap(boolean firstRun) throws Exception {
		JittApplication app = (JittApplication) RuntimeEnvironment.getApplication();
		DeviceHost.install(app);
		LocalServer.start();
		DeviceHost.deliverMainObb(app);
		// Replacing lets the copy run when the patch file is already there, where a plain copy
		// throws FileAlreadyExistsException.
		Files.copy(DownloadServer.PATCH_OBB.toPath(), new File(app.getObbDir(), DownloadServer.PATCH_NAME).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		app.mountObb();
		idle(200);
		// Written before the activity is built, so its setup already sees the value.
		if (!firstRun) PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("loginGetStarted", true).commit();
		ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
		idle(200);
		return map;
	}

	/** Runs the main looper (and lets background work go on) for about ms of app time. */
	public static void idle(long ms) throws InterruptedException {
		// Runs in whole 100 ms steps: idle(250) runs 300 ms of looper time, each step with 10 ms
		// of real sleep.
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}
}
