/*
 * Mounting unpacks the zip into a new temporary folder, which is remembered under the zip's
 * canonical path for getMountedObbPath and isObbMounted to look up. The listener is told MOUNTED
 * or ERROR_COULD_NOT_MOUNT later, on the main looper, and reset empties the map.
 */
package host;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStorageManager;

/**
 * Stands in for the device's OBB mount (StorageManager.mountObb): the expansion file is a zip
 * here, so mounting unpacks it into a folder and reports MOUNTED to the listener on the main
 * looper, as the device does. Registered for the tests and the start class in robolectric.properties.
 */
@Implements(StorageManager.class)
public class ObbMountShadow extends ShadowStorageManager {

	private static final Map<String, String> mounted = new HashMap<String, String>();

	@Implementation
	protected boolean mountObb(String rawPath, String key, final OnObbStateChangeListener listener) {
		final String path = rawPath;
		int state;
		try (ZipFile zip = new ZipFile(rawPath)) {
			Path dir = Files.createTempDirectory(RuntimeEnvironment.getTempDirectory().getBasePath(), "obb");
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				Path to = dir.resolve(entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(to);
					continue;
				}
				Files.createDirectories(to.getParent());
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, to);
				}
			}
			mounted.put(key(rawPath), dir.toString());
			state = OnObbStateChangeListener.MOUNTED;
		} catch (IOException e) {
			state = OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
		}
		final int reported = state;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onObbStateChange(path, reported);
			}
		});
		return true;
	}

	@Implementation
	protected String getMountedObbPath(String rawPath) {
		return mounted.get(key(rawPath));
	}

	@Implementation
	protected boolean isObbMounted(String rawPath) {
		return mounted.containsKey(key(rawPath));
	}

	private static String key(String rawPath) {
		try {
			return new File(rawPath).getCanonicalPath();
		} catch (IOException e) {
			return rawPath;
		}
	}

	@Resetter
	public static void reset() {
		mounted.clear();
		ShadowStorageManager.reset();
	}
}
