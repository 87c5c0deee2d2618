/*
 * Initializes the Kii cloud SDK with an app id, key and site as the application process starts.
 */
package net.jalsavo.jitt.kiicloud;

import android.app.Application;

import com.brivelor.cloud.storage.Kii;

public class KiiSDK extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize Kii SDK
		Kii.initialize("YOUR_KII_APP_ID", "YOUR_KII_APP_KEY", Kii.Site.CN);
	}
}
