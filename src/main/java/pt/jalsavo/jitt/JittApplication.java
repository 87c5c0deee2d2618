package pt.jalsavo.jitt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.graphhopper.GraphHopper;

import pt.jalsavo.jitt.db.DataManager;
import pt.jalsavo.jitt.geotools.Tour;
import pt.jalsavo.jitt.utils.MyLog;

/**
 * The app's single place for what its screens and the playback service share: the content
 * database, the user's location, the current tour and the products still to buy.
 */
public class JittApplication extends Application {

	/**
	 * The main expansion file, main.<version>.<package>.obb: its version and its size in bytes (the
	 * sample one is zipped by the build from src/main/obb/main and the walking graph; change the
	 * size with its content, and the string obb_size with it).
	 */
	public static final int APK_EXPANSION_VERSION = 1;
	public static final long APK_EXPANSION_SIZE = 1120720L;

	private DataManager dataManager;
	private IJittPlaybackService tourService;
	private final JittLocationManager jlm = new JittLocationManager();
	private Tour tour;
	private ArrayList<String> skuToPurchaseList;
	private GraphHopper routeData;

	@Override
	public void onCreate() {
		super.onCreate();
		skuToPurchaseList = new ArrayList<String>();
		// Product ids are the package name plus a suffix, so a build with another package name
		// sells other products.
		skuToPurchaseList.add(getPackageName() + ".all");
		skuToPurchaseList.add(getPackageName() + ".routeplanner");
		skuToPurchaseList.add(getPackageName() + ".writtencontent");
		skuToPurchaseList.add(getPackageName() + ".audio");
	}

	/**
	 * The store the app is sold through, from the manifest meta-data pt.jalsavo.jitt.STORE: "CHINA"
	 * (cloud sign-in and payment), "TCP" (no get-started screens) or any other for Google Play.
	 */
	public String getStoreManifest() {
		try {
			Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			// A missing meta-data bundle or key falls through to "GOOGLE", as does a failed
			// package lookup.
			if (metaData != null && metaData.getString("pt.jalsavo.jitt.STORE") != null) return metaData.getString("pt.jalsavo.jitt.STORE");
		} catch (PackageManager.NameNotFoundException e) {
			MyLog.e("JittApplication", "No application info: " + e);
		}
		return "GOOGLE";
	}

	/** Whether the audio guide is in the content (the mounted expansion file has its audio). */
	public boolean isAudioAvailable() {
		// Checked on every call: false while the file is unmounted or has no audio folder.
		return getMountedDirpath() != null && new File(getMountedDirpath(), "audio").isDirectory();
	}

	public GraphHopper getRouteData() {
		return routeData;
	}

	public void setRouteData(GraphHopper routeData) {
		this.routeData = routeData;
	}

	public synchronized DataManager getDataManager() {
		// Created on first use; synchronized so the screens and the playback service don't build
		// two.
		if (dataManager == null) dataManager = new DataManager(this, null);
		return dataManager;
	}

	public JittLocationManager getJlm() {
		return jlm;
	}

	public Tour getTour() {
		return tour;
	}

	public void setTour(Tour tour) {
		this.tour = tour;
	}

	public ArrayList<String> getSkuToPurchaseList() {
		return skuToPurchaseList;
	}

	public void setSkuToPurchaseList(ArrayList<String> skuToPurchaseList) {
		this.skuToPurchaseList = skuToPurchaseList;
	}

	public IJittPlaybackService getTourService() {
		return tourService;
	}

	public void setTourService(IJittPlaybackService tourService) {
		this.tourService = tourService;
	}

	/** The main expansion file where the store delivers it. */
	private String getMainObbPath() {
		// The file name carries APK_EXPANSION_VERSION, so changing the version looks for another
		// file.
		return new File(getObbDir(), "main." + APK_EXPANSION_VERSION + "." + getPackageName() + ".obb").getAbsolutePath();
	}

	/** Mounts the main expansion file; getMountedDirpath answers once it is mounted. */
	public void mountObb() {
		StorageManager storage = (StorageManager) getSystemService(STORAGE_SERVICE);
		// Mounting is asynchronous and the listener only logs, so callers must wait until
		// getMountedDirpath is non-null.
		if (storage.isObbMounted(getMainObbPath())) return;
		// A null key mounts the file without a key.
		storage.mountObb(getMainObbPath(), null, new OnObbStateChangeListener() {
			@Override
			public void onObbStateChange(String path, int state) {
				MyLog.i("JittApplication", "OBB " + path + " state " + state);
			}
		});
	}

	/** Root of the mounted main expansion file (audio/, images/, map-gh/), null while not mounted. */
	public String getMountedDirpath() {
		// Asked of the system each time, so it follows mounts and unmounts.
		return ((StorageManager) getSystemService(STORAGE_SERVICE)).getMountedObbPath(getMainObbPath());
	}

	public ZipResourceFile getAPKExpansionZipFile() {
		try {
			// Opens the zip at its path whether mounted or not; null when the file is missing or
			// unreadable.
			return new ZipResourceFile(getMainObbPath());
		} catch (IOException e) {
			MyLog.e("JittApplication", "No main expansion file: " + e);
			return null;
		}
	}
}
