package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import pt.jalsavo.jitt.JittApplication;
import pt.jalsavo.jitt.JittPlaybackService;

/**
 * The part Android plays for the app on a device, done for the start class and the tests: the
 * media info the players ask for, binding the app's own services, delivering the expansion file.
 */
public final class DeviceHost {

	/** How long each sample audio file plays (ms); a player here learns no length from the file. */
	public static final int AUDIO_MS = 10000;
	/** The sample main expansion file as the build writes it (pom.xml, property obb.main). */
	public static final File MAIN_OBB = new File("target/obb/main." + JittApplication.APK_EXPANSION_VERSION + ".pt.jalsavo.jitt.obb");

	private DeviceHost() {
	}

	/** Call before the app starts: shared storage, media info for MediaPlayer, bindService answered for the app's services and Play billing. */
	public static void install(Application app) {
		// shared storage, holding getObbDir() under getExternalStorageDirectory() as a device does
		File sdcard = ShadowEnvironment.addExternalDir("sdcard");
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		// a new device: nothing delivered or downloaded yet
		File[] delivered = app.getObbDir().listFiles();
		if (delivered != null) for (File f : delivered) if (f.isFile()) f.delete();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0));
		bindable(app, JittPlaybackService.class);
		// the Play Store's billing service, as the Play Store app offers it on a device
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new PlayBillingService(app));
	}

	/** As Android binds a service (BIND_AUTO_CREATE): created, then its onBind binder goes to every bindService. */
	private static void bindable(Application app, Class<? extends Service> cls) {
		Intent intent = new Intent(app, cls);
		Service service = Robolectric.buildService(cls, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(intent));
	}

	/** Puts the main expansion file in the app's OBB folder, where the store delivers it. */
	public static void deliverMainObb(Context context) throws IOException {
		File to = new File(context.getObbDir(), MAIN_OBB.getName());
		Files.copy(MAIN_OBB.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * As Android's activity manager: starts the activity, then every activity the app starts (on
	 * top of the one running), finishes those that finish and hands their result back, while the
	 * main looper and the app's background work run; stops when nothing has moved for a while.
	 * Returns the activities still open, the top one first.
	 */
	public static List<Activity> run(Intent intent, long timeoutMs) throws Exception {
		// the back stack, bottom first: each activity's controller and the request code it was started with
		List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
		List<Integer> requestCodes = new ArrayList<Integer>();
		stack.add(start(intent));
		requestCodes.add(-1);
		long deadline = System.currentTimeMillis() + timeoutMs;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 1500) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			Activity top = stack.get(stack.size() - 1).get();
			ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
			// Only explicit intents start here; Android would resolve an implicit one against
			// installed activities, but this loop skips it.
			if (next != null && next.intent.getComponent() != null) {
				System.out.println("Started:     " + next.intent.getComponent().getClassName());
				// The activity underneath stays resumed, whereas Android pauses it, and stops it
				// once covered.
				stack.add(start(next.intent));
				requestCodes.add(next.requestCode);
				quietSince = System.currentTimeMillis();
				continue;
			}
			// finished activities leave the stack; a result goes to the one under them, which resumes if on top
			for (int i = stack.size() - 1; i > 0; i--) {
				if (!stack.get(i).get().isFinishing()) continue;
				ActivityController<? extends Activity> done = stack.remove(i);
				int requestCode = requestCodes.remove(i);
				// Android destroys the finishing activity only after the one below gets its result
				// and resumes; here it is destroyed first.
				done.pause().stop().destroy();
				if (requestCode >= 0) {
					shadowOf(stack.get(i - 1).get()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(),
							shadowOf(done.get()).getResultIntent());
				}
				if (i == stack.size()) stack.get(i - 1).resume();
				quietSince = System.currentTimeMillis();
			}
		}
		List<Activity> open = new ArrayList<Activity>();
		for (int i = stack.size() - 1; i >= 0; i--) open.add(stack.get(i).get());
		return open;
	}

	private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}
}
