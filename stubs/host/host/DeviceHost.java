package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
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

	/** Call before the app starts: shared storage, media info for MediaPlayer, bindService answered for the app's services. */
	public static void install(Application app) {
		// shared storage, holding getObbDir() under getExternalStorageDirectory() as a device does
		File sdcard = ShadowEnvironment.addExternalDir("sdcard");
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0));
		bindable(app, JittPlaybackService.class);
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
}
