/*
 * Shows the splash image and starts mounting the expansion file unless a mounted path already
 * exists. It then checks every 200 ms on the main thread until the application reports a mount
 * path, and opens MapActivity.
 */
package net.jalsavo.jitt.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import net.jalsavo.jitt.R;
import pt.jalsavo.jitt.JittApplication;

/**
 * Shown while the main expansion file is mounted; then opens the map.
 */
public class SplashActivity extends Activity {

	private static final long MOUNT_CHECK_MS = 200;

	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(R.drawable.splash);
		final JittApplication jittApplication = (JittApplication) getApplication();
		if (jittApplication.getMountedDirpath() == null) jittApplication.mountObb();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (jittApplication.getMountedDirpath() == null) {
					handler.postDelayed(this, MOUNT_CHECK_MS);
					return;
				}
				startActivity(new Intent(SplashActivity.this, MapActivity.class));
				// Finishing removes the splash, so Back from the map does not return to it.
				finish();
			}
		});
	}
}
