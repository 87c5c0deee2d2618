package pt.jalsavo.jitt;

import java.util.ArrayList;

import android.app.Application;

import pt.jalsavo.jitt.db.DataManager;
import pt.jalsavo.jitt.geotools.Tour;

/**
 * The app's single place for what its screens and the playback service share: the content
 * database, the user's location, the current tour and the products still to buy.
 */
public class JittApplication extends Application {

	private DataManager dataManager;
	private final JittLocationManager jlm = new JittLocationManager();
	private Tour tour;
	private ArrayList<String> skuToPurchaseList;

	@Override
	public void onCreate() {
		super.onCreate();
		skuToPurchaseList = new ArrayList<String>();
		skuToPurchaseList.add(getPackageName() + ".all");
		skuToPurchaseList.add(getPackageName() + ".routeplanner");
	}

	public synchronized DataManager getDataManager() {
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
}
