/*
 * Shows a city's points of interest on an offline tile map, hosts the app's fragments in a
 * sliding-up panel and a main container, and reacts to events from a bound audio playback service.
 * onCreate builds the map view from a tile archive, then freeTour builds a tour from the
 * application's data and reorganizePois sorts it. That sort ends in resetMap, which clears every
 * overlay and runs drawMap to add paths, the location overlay and numbered markers again. The
 * tour, the panel and the static currentFragment code are shared by the click handlers, the panel
 * listener and the service callbacks. fragmentManagement switches on currentFragment to decide
 * what a back press or a panel-down event closes. setupMap has to run before freeTour, because the
 * redraw adds overlays to mapView and canGoToMap reads tilesBdsE6.
 */
package net.jalsavo.jitt.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.util.PointList;
import com.brivelor.cloud.storage.Kii;
import com.mapbox.mapboxsdk.Bounds;
import com.mapbox.mapboxsdk.MapView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.jalsavo.jitt.R;
import net.jalsavo.jitt.callbacks.OnAppPurchasesListener;
import net.jalsavo.jitt.callbacks.OnPOIViewListener;
import net.jalsavo.jitt.callbacks.OnTimeSelectionListener;
import net.jalsavo.jitt.callbacks.OnTourOverviewListener;
import net.jalsavo.jitt.callbacks.onJustGoFiltersListener;
import net.jalsavo.jitt.custom.elements.CustomTextView;
import net.jalsavo.jitt.custom.maps.CustomItemizedOverlayWithFocus;
import net.jalsavo.jitt.custom.maps.JiTTTileSource;
import net.jalsavo.jitt.custom.maps.JittMyLocationNewOverlay;
import net.jalsavo.jitt.fragments.AppPurchasesFragment;
import net.jalsavo.jitt.fragments.CreditsTextFragment;
import net.jalsavo.jitt.fragments.FullScrImgFragment;
import net.jalsavo.jitt.fragments.JustGoFiltersFragment;
import net.jalsavo.jitt.fragments.MapFragmentTransaction;
import net.jalsavo.jitt.fragments.PrivacyTextFragment;
import net.jalsavo.jitt.fragments.TermsTextFragment;
import net.jalsavo.jitt.fragments.TimeSelectionFragment;
import net.jalsavo.jitt.fragments.getstarted.LoginFragment;
import net.jalsavo.jitt.fragments.poiviewfragment.PoiViewFragment;
import net.jalsavo.jitt.fragments.touroverviewfragment.TourOverviewFragment;
import net.jalsavo.jitt.interfaces.JITTMap;
import net.jalsavo.jitt.kiicloud.SignInWithEmailFragment;
import net.jalsavo.jitt.utils.AppConstants;
import net.jalsavo.jitt.xml.Utilities;
import net.jalsavo.jitt.xml.UtilitiesImport;
import net.jalsavo.jitt.xml.WifiHotspots;
import net.jalsavo.jitt.xml.WifiHotspotsImport;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

import pt.jalsavo.jitt.IJittPlaybackService;
import pt.jalsavo.jitt.IJittPlaybackServiceCallback;
import pt.jalsavo.jitt.JittApplication;
import pt.jalsavo.jitt.JittLocationManager;
import pt.jalsavo.jitt.JittPlaybackService;
import pt.jalsavo.jitt.dbtools.DBStation;
import pt.jalsavo.jitt.dbtools.DBTrack;
import pt.jalsavo.jitt.geotools.Asset;
import pt.jalsavo.jitt.geotools.City;
import pt.jalsavo.jitt.geotools.CityObject;
import pt.jalsavo.jitt.geotools.DistanceComparator;
import pt.jalsavo.jitt.geotools.RoutingObject;
import pt.jalsavo.jitt.geotools.Snippet;
import pt.jalsavo.jitt.geotools.SnippetObject;
import pt.jalsavo.jitt.geotools.Tour;
import pt.jalsavo.jitt.geotools.Visitable;
import pt.jalsavo.jitt.geotools.VisitablePOI;
import pt.jalsavo.jitt.utils.MyLog;
import pt.jalsavo.jitt.utils.ScreenTools;

/**
 * Every listener and fragment callback interface is implemented directly by the activity, so map,
 * sensor, panel and fragment events all arrive at methods of this one instance.
 */
public class MapActivity extends Activity implements LocationListener, SensorEventListener, SlidingUpPanelLayout.PanelSlideListener, OnTimeSelectionListener, OnPOIViewListener, OnTourOverviewListener, onJustGoFiltersListener, OnAppPurchasesListener {

	private AppPurchasesFragment appPurchasesFragment;
	/**
	 * Filled by prepareData as one flat sequence of the city, routes, snippets and POIs in tour
	 * order.
	 */
	ArrayList<Asset> finalTour = new ArrayList<Asset>();
	private static final String TAG = "MapActivity";
	private MapView mapView;
	private JITTMap jittMap;

	private JittMyLocationNewOverlay locationOverlay;
	private CustomItemizedOverlayWithFocus<OverlayItem> markersOverlay;
	private CustomItemizedOverlayWithFocus<OverlayItem> transportMarkersOverlay;
	private CustomItemizedOverlayWithFocus<OverlayItem> layersWifiOverlay;
	private CustomItemizedOverlayWithFocus<OverlayItem> layersUtilitiesOverlay;

	/**
	 * Holds a list index, not a POI id: nextPoi stores the position of the POI after the one that
	 * finished, and reuses it when an id is not found.
	 */
	private long lastPoiId;
	
	private SensorManager mSensorManager;
	SlidingUpPanelLayout panelLayout;

	private Tour tour;
	private TourOverviewFragment tourOverViewFragment;
	private TimeSelectionFragment timeSelectionFragment;
	private JustGoFiltersFragment justGoFiltersFragment;
	private FullScrImgFragment fullScrImgFragment;
	private CreditsTextFragment creditsTextFragment;
	private PrivacyTextFragment privacyTextFragment;
	private TermsTextFragment termsTextFragment;
	private JittApplication jittApplication;
	public IJittPlaybackService tourService; 
	private PoiViewFragment poiViewFragment;
	private Fragment poiTourViewFragment;
	private FullScrImgFragment childFrag;
	/**
	 * Reset to true by resetMap on every redraw.
	 */
	private Boolean shouldCenterMap=true;


	

	private Bitmap bitmap;

	/**
	 * Drives the three steps of onCompassClick: false means the next press fits the view, true
	 * with the sensor off starts rotation, and true with the sensor on stops it.
	 */
	private boolean centeredOnUser = false;

	/**
	 * Scratch list shared by the centering methods; each of them clears it before adding points.
	 */
	private ArrayList<GeoPoint> pointsOnMap= new ArrayList<GeoPoint>();

	/**
	 * Marker that had focus when rotation began, so that the same marker can get focus back when
	 * rotation stops.
	 */
	private OverlayItem focusedItemBeforeRotation;

	ProgressDialog dialog = null;

	private LocationManager locationManager;

	/**
	 * Every fragment swap in this class goes through this helper, with a transaction name and a
	 * tag for each fragment.
	 */
	private MapFragmentTransaction mft = new MapFragmentTransaction(getFragmentManager());
	/**
	 * Built in tour order, so items.get(i) is the marker of tour.getPois().get(i); goToPOI and the
	 * marker tap handler depend on this.
	 */
	ArrayList<OverlayItem> items;
	ArrayList<OverlayItem> itemsLayer = new ArrayList<OverlayItem>();
	ArrayList<OverlayItem> utilitiesLayer = new ArrayList<OverlayItem>();
	
	/**
	 * Bounds of the tile archive; they limit scrolling and decide in canGoToMap and onCompassClick
	 * whether a position lies on the map.
	 */
	private BoundingBoxE6 tilesBdsE6;

	private PathOverlay metroPath;
	private PathOverlay headingPath;
	private PathOverlay walkPath;

	private JittLocationManager jlm;

	private LoginFragment loginFragment;

	private static String mObbPath;

//	variables to deal with offline routing (Graphhopper)
	private GraphHopper routeData;
	
//	To deal with in app purchases
	private ArrayList<String> skuToPurchaseList;
	/**
	 * Static code for the fragment in front: AppConstants values, plus 0 for none, 7 for the
	 * purchase screen and 13 as set in onActivityResult.
	 */
	private static int currentFragment;
	
	FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

//	variables to switch of fragment when pressing back button
	private int BUTTON_BACK = 0;
	private int PANNEL_DOWN = 1;
	
	private SignInWithEmailFragment signFrag;
	
	/**
	 * Preference key whose presence means the get-started screen was already launched.
	 */
	private static final String LOAD_GET_STARTED = "loginGetStarted";
    private static final String LOAD_TUTORIAL = "loadTutorial";
    
    private PagerAdapter appPurchasesPagerAdapter;
    /**
     * Boolean preference keys that decide whether the wifi and utility layers are imported in
     * onCreate and on every resetMap; removeLayers compares its argument with them.
     */
    private String LOAD_WIFI = "loadWifi";
	private String LOAD_UTILITIES = "loadUtilities";
	
	/** Orientation sensor used to rotate the map */
	boolean mSensorEnabled;
	private Sensor mSensor;
	/**
	 * On connect, the binder is wrapped as the playback interface, published on the application
	 * and given mCallback so service events reach this map.
	 */
	private ServiceConnection svcConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			MyLog.i(TAG, "Service Connected.");
			tourService = IJittPlaybackService.Stub.asInterface(binder);
			jittApplication.setTourService(tourService);
			try {
				tourService.registerCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			MyLog.i(TAG, "Service Disconnected.");
			jittApplication.setTourService(null);
			try {
				tourService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	};
	
	/**
	 * The playback service calls these methods through the binder to report arrival at a POI,
	 * audio state changes, the end of a tour and snippet prompts.
	 */
	private IJittPlaybackServiceCallback mCallback = new IJittPlaybackServiceCallback.Stub() {


		@Override
		public void arrivedAtPoi(long id) throws RemoteException {
			MyLog.i(TAG, "Map Arrived at POI: "+id);
			// Shows the listen prompt bar for the POI the user reached.
			playPoi(id);
		}

		public void updateHeadingPoi(long id) throws RemoteException {
			MyLog.i(TAG, "Map Arrived at POI.");		
		}

		@Override
		public void finishedTour() throws RemoteException {
		    poiViewFragment.prepareAudioForActualPoi();
		}

		@Override
		public void audioStarted() throws RemoteException {
			Log.i(TAG,"Map audio started.");

        	// Only a free tour changes the panel's audio state; a planned tour keeps its own panel
        	// layout.
        	if (!tour.isPlannedTour()) {
    			panelLayout.setChangeState("audio", true);
        	}

		}

		@Override
		public void audioPause() throws RemoteException {
			MyLog.i(TAG,"Map audio Pause");
			if (!tour.isPlannedTour()) {
				panelLayout.setChangeState("audio", false);
        	}
		}

		@Override
		public void audioStop() throws RemoteException {
			
		}


		@Override
		public void audioFinished(long id) throws RemoteException {
			MyLog.i(TAG,"Map audioFinished"+id);
			
			// Redraws first, so markers pick new icons from markerDrawable: the heading POI,
			// played POIs and POIs still to visit each get their own image.
			resetMap();
			
			// When nothing is playing, a free tour hides a collapsed panel (or resets its tour
			// state) and makes the sound bar ready for the current POI again.
			if (tourService != null && !tourService.isPlaying()) {
				if (tour.isPlannedTour()) {
					poiViewFragment.customizeSoundBarExpanded();
				} else {
					if (panelLayout.isPanelCollapsed()) {
						panelLayout.hidePanel();
					} else {
						panelLayout.setChangeState("tour", false);
					}
					poiViewFragment.customizeSoundBarExpanded();
					poiViewFragment.prepareAudioForActualPoi();
				}
			}
			// A planned tour moves on to the next POI whatever the playing state; nextPoi redraws
			// instead when the finished POI was the last.
			if (tour.isPlannedTour())  {
				nextPoi(id);
			}
			
		}

		@Override
		public void promptGeoSnippet(long id) throws RemoteException {
			MyLog.i(TAG,"Map promptGeoSnippet.");
		}

		@Override
		public void promptSnippet(long id) throws RemoteException {
			MyLog.i(TAG,"Map promptSnippet: " + id);
			// Shows the snippet prompt bar; the snippet plays only when the user taps it.
			playSnippet(id);
		}

};
	
public  IJittPlaybackService getService(){
	return tourService;
}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		
		// Initializes the cloud storage client with the app id and key from string resources
		// before any screen can use it.
		Kii.initialize(getString(R.string.app_id), getString(R.string.app_key), Kii.Site.CN);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		jittApplication = (JittApplication)getApplication();
 
		// With store manifest "TCP" the get-started screen is skipped. Otherwise it opens once,
		// with request code 1; onActivityResult starts the tutorial on RESULT_OK. The flag is
		// saved at once, so backing out of the screen does not show it again.
		if (!jittApplication.getStoreManifest().equals("TCP")) {
			if (!prefs.contains(LOAD_GET_STARTED)) {
			    SharedPreferences.Editor prefsEditor = prefs.edit();
			    
				Intent intent = new Intent(this, GetStartedActivity.class);
				startActivityForResult(intent, 1);
				
				prefsEditor.putBoolean(LOAD_GET_STARTED, true);
				prefsEditor.commit();
			}
		}
		
		skuToPurchaseList = jittApplication.getSkuToPurchaseList();
		// The list holds SKUs still to be bought, so routing data loads only when the route
		// planner SKU is absent from it, that is, already owned.
		if (!skuToPurchaseList.contains(getPackageName()+".routeplanner")) loadRoutingData();
		
		// Takes whatever GraphHopper instance the application holds; loadRoutingData replaces it
		// only when graph files exist.
		routeData = jittApplication.getRouteData();
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Orientation sensor whose first value, the azimuth in degrees, onSensorChanged uses as
		// the map rotation.
		mSensor = this.mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mObbPath = jittApplication.getMountedDirpath();
		
		// setupMap creates mapView and the tile bounds that freeTour's redraw needs.
		setupMap();
		freeTour();
		
		// Layers are imported here only when their preference is on; resetMap repeats the same
		// checks.
		if (prefs.getBoolean(LOAD_WIFI, false)) {
			WifiHotspotsImport wf = new WifiHotspotsImport(getApplicationContext());
			wf.Import();
			wifiLayer(wf.getWifiArray());
		}
		
		if (prefs.getBoolean(LOAD_UTILITIES, false)) {
			UtilitiesImport ui = new UtilitiesImport(getApplicationContext());
			ui.Import();
			utilitiesLayer(ui.getUtilitiesArray());
		}
		
		
		
//		get panelLayout
		panelLayout = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
		// Anchor at 90% of the panel's travel; the panel starts hidden until a fragment needs it.
		panelLayout.setAnchorPoint(0.9f);
		panelLayout.setEnableDragViewTouchEvents(true);
		panelLayout.setPanelSlideListener(this);
		panelLayout.hidePanel();
		
		// BIND_AUTO_CREATE starts the service if needed; tourService stays null until
		// onServiceConnected runs.
		this.bindService(new Intent(this,JittPlaybackService.class), this.svcConn, Context.BIND_AUTO_CREATE);
		
		
		
	}
	
	/**
	 * With a planned tour or audio playing, an open overview or filter fragment gives way to the
	 * POI view and the panel collapses; otherwise the panel hides. Then the time selection
	 * fragment covers the main container in both cases.
	 */
	public void onCreateTourClick(View v) {
		
		try {
			
			if (tour.isPlannedTour() || tourService.isPlaying()) {
				if (tourOverViewFragment != null) {
					
					mft.popAddFragment("replacePoiViewFragment");
					panelLayout.collapsePanel();
					
				} else if (justGoFiltersFragment != null) {

					mft.popAddFragment("replacePoiViewFragment");
					panelLayout.collapsePanel();
					
				} else {
					panelLayout.collapsePanel();
				}
			} else {
				panelLayout.hidePanel();
				if (tourOverViewFragment != null) tourOverViewFragment=null;
			}
			
		} catch (RemoteException e) {
			
			e.printStackTrace();
		}


		timeSelectionFragment = new TimeSelectionFragment();
		mft.add(R.id.main_container, timeSelectionFragment,"addTimeSelectionFragment", "timeSelectionFragment");
		currentFragment = AppConstants.TIME_SELECTION_FRAGMENT;
			
	}
	
	public void onTourOverviewClick(View v) {
		
		// Opens the overview only when none is open, so repeated taps do not stack fragments.
		if (tourOverViewFragment == null) {
			tourOverViewFragment = new TourOverviewFragment();
			mft.replace(R.id.slidingupfragment, tourOverViewFragment,"replaceTourOverViewFragment", "tourOverViewFragment");
			currentFragment = AppConstants.TOUR_OVERVIEW_FRAGMENT;
			panelLayout.showPanel();
		}
			
	}

	/**
	 * Each press moves one step. First press: with a fix inside the tile bounds it fits the user
	 * and all POIs, with a fix outside it shows a dialog, without a fix it fits the POIs. Second
	 * press: starts sensor rotation. Third press: resets rotation.
	 */
	public void onCompassClick(View v) {

		if (!centeredOnUser) {
			if (locationOverlay!=null && locationOverlay.getLastFix()!=null) {
				if (tilesBdsE6.contains(new GeoPoint(locationOverlay.getMyLocation()))) {
					centerMapOnUserAndPois(tour.getPois(),true);
				} else {
					Dialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setMessage(R.string.position_faraway)
					.setPositiveButton( getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
					dialog.show();

				}
			} else {
				centerMapOnPois(tour.getPois(),true);
			}

		} else if (centeredOnUser && !mSensorEnabled) {
			// Marker focus is saved and cleared while the map rotates, and restored in the third
			// step.
			focusedItemBeforeRotation = markersOverlay.getFocusedItem();
			markersOverlay.unSetFocusedItem();
			// registerListener returns false when it cannot register, so mSensorEnabled stays
			// false and the next press tries rotation again.
			mSensorEnabled = mSensorManager.registerListener(this, mSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			if (mSensorManager!=null) {
				// Orientation 0 puts north back at the top before the listener is removed.
				mapView.setMapOrientation(0);
				mSensorManager.unregisterListener(this);
				mSensorEnabled = false;
				centeredOnUser = false;
				if (focusedItemBeforeRotation!=null) {
					markersOverlay.setFocusedItem(focusedItemBeforeRotation);
					focusedItemBeforeRotation = null;
				}
			}
		}
		
	}
	
	public void onFilterClick(View v) {
		
		// Opens the filters only when none are open.
		if (justGoFiltersFragment == null) {
			
			justGoFiltersFragment = new JustGoFiltersFragment();
			
			mft.replace(R.id.slidingupfragment, justGoFiltersFragment, "replaceJustGoFiltersFragment", "justGoFiltersFragment");
		currentFragment = AppConstants.JUST_GO_FILTERS_FRAGMENT;
	 panelLayout.showPanel();
		
		}
		
	}
	 
	/**
	 * Builds a map view that reads tiles from the MBTiles archive inside the patch obb file, named
	 * from the patch version string and the package name.
	 */
	private void setupMap() {
		DefaultResourceProxyImpl mResourceProxy = new DefaultResourceProxyImpl(this);
		SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(this);
		
		
		JittApplication jittApplication = (JittApplication) getApplication();
		
		MBTilesFileArchive mbTilesFileArchive = MBTilesFileArchive.getDatabaseFileArchive(new File(jittApplication.getObbDir() + "/patch." + getString(R.string.obb_patch_version)+"." + getApplicationInfo().packageName + ".obb"));

		IArchiveFile[] files = { mbTilesFileArchive };

		// Tile source with minimum zoom 14, the archive's maximum zoom, 256-pixel tiles and PNG
		// images.
		JiTTTileSource MBTILESRENDER = new JiTTTileSource(
				getApplicationContext(),
				getString(R.string.app_tiles_source),
				ResourceProxy.string.offline_mode, 14,
				mbTilesFileArchive.getMaxZoomLevel(), false, 256, ".png",
				"http://tile.openstreetmap.org/");
		MyLog.i(TAG, "MinZoomLevel: " + mbTilesFileArchive.getMinZoomLevel());
		MyLog.i(TAG, "MaxZoomLevel: " + mbTilesFileArchive.getMaxZoomLevel());

		MapTileModuleProviderBase moduleProvider = new MapTileFileArchiveProvider(
				simpleReceiver, MBTILESRENDER, files);
		// The provider array has no module but the file archive, so tiles come from the archive
		// and MyMapView also turns off data connections.
		MapTileProviderArray mProvider = new MapTileProviderArray(
				MBTILESRENDER, null, new MapTileModuleProviderBase[] { moduleProvider });

		Bounds tilesBds = mbTilesFileArchive.getBounds();

		// BoundingBoxE6 takes north, east, south, west in that order, so top, right, bottom and
		// left are passed.
		tilesBdsE6 = new BoundingBoxE6(tilesBds.getTop(), tilesBds.getRight(), tilesBds.getBottom(), tilesBds.getLeft());

		this.mapView = new MyMapView(this, 256, mResourceProxy, mProvider);
		mapView.setScrollableAreaLimit(tilesBdsE6);

		RelativeLayout ll = (RelativeLayout) findViewById(R.id.map_layout);
		// Index 0 puts the map below the other children of map_layout, which stay on top of it.
		ll.addView(mapView,0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,  RelativeLayout.LayoutParams.FILL_PARENT));

	}

	private void drawMap() {

    	// Paths are added before the location overlay and markers; overlays draw in list order, so
    	// markers end up above the route lines.
    	if (tour.isPlannedTour()) loadPaths();
		loadMyLocationOverlay();
		loadMarkers();
		centerMapOnCity();
	}

	/**
	 * Returns the path from the first point to the second, or an empty list when routing fails.
	 * Example: a response of three points gives three GeoPoints in the same order.
	 */
	private ArrayList<GeoPoint> getRouteBtwTwoPois(double poi1Lat, double poi1Lon, double poi2Lat, double poi2Lon, String transportOption) {

		// Builds a GraphHopper instance and stores it on the application; the request below goes
		// through the routeData field.
		loadRoutingData();

		GHResponse respPost = null;
		
//		Request setup for transport mode
		GHRequest reqPost = new GHRequest(poi1Lat, poi1Lon, poi2Lat, poi2Lon).
				setVehicle(transportOption).
				setAlgorithm("dijkstrabi").
				putHint("instructions", false).
				putHint("douglas.minprecision", 1);

//		Point list
		ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();

// 		Try creating a route between 2 points of interest and separate the coordinates of the nodes inside the return and returning them in an ArrayList
		try {

			respPost = routeData.route(reqPost);

		} catch (Exception e) {

			e.printStackTrace();

		}

		// Any failure while reading the points leaves the list empty or partly filled, so the
		// caller draws what it got.
		try {

			PointList tmp = respPost.getPoints();
			for (int i = 0; i < respPost.getPoints().getSize(); i++) {

				geoPoints.add(new GeoPoint(tmp.getLatitude(i), tmp.getLongitude(i)));

			}

		} catch (Exception e) {

		}

		return geoPoints;

	}

	/**
	 * Builds the numbered POI markers, and for planned tours the station markers, then adds both
	 * overlays to the map.
	 */
	private void loadMarkers() {

		ArrayList<OverlayItem> transportItems = new ArrayList<OverlayItem>();
		
		items = new ArrayList<OverlayItem>();

		// Numbering starts at 1, so the label on each marker is its position in the tour.
		int i=1;

		for(Visitable poi: tour.getPois()) {
		
			items.add(markerWithNumber((VisitablePOI)poi,i));
			i++;
			RoutingObject ro = poi.getRoute();
			if (ro!=null && tour.isPlannedTour()) {
				transportItems.addAll(transportMarker(ro));
			}

		}
		
		if (tour.isPlannedTour()) {
			transportMarkersOverlay = new CustomItemizedOverlayWithFocus<OverlayItem>(this, transportItems, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
				@Override
				public boolean onItemLongPress(int arg0, OverlayItem arg1) {
					return true;
				}
				
				@Override
				public boolean onItemSingleTapUp(int arg0, OverlayItem arg1) {
					return false;
				}
			}, new DefaultResourceProxyImpl(this));
			transportMarkersOverlay.setFocusItemsOnTap(true);
		}

			markersOverlay = new CustomItemizedOverlayWithFocus<OverlayItem>(this, items,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemLongPress(int index, OverlayItem item) {
						
						return true;
					}

					@Override
					public boolean onItemSingleTapUp(final int index,
							final OverlayItem item) {
						
						
						// The detail view opens only while this flag of the overlay class is set.
						if (CustomItemizedOverlayWithFocus.START_ACTIVITY) {
							

							poiViewFragment = new PoiViewFragment();
							Bundle args = new Bundle();
							// The tapped index is used directly on tour.getPois(), which works
							// because items was built in the same order.
							args.putSerializable("poiToViewIdx", (VisitablePOI) tour.getPois().get(index));
							poiViewFragment.setArguments(args);
							mft.replace(R.id.slidingupfragment, poiViewFragment, "replacePoiViewFragment", "poiViewFragment");
							currentFragment = AppConstants.POI_VIEW_FRAGMENT;
							
							if (tourOverViewFragment != null) tourOverViewFragment=null;
							panelLayout.showPanel();
						};
						return false;
					}
					
				},
				new DefaultResourceProxyImpl(this));
		

		markersOverlay.setFocusItemsOnTap(true);

		// The tour must hold at least one POI here, since items.get(0) is read to set the first
		// focus.
		markersOverlay.setFocusedItem(items.get(0));

		mapView.getOverlays().add(markersOverlay);
		// Station markers are added after POI markers, so they draw on top.
		if (tour.isPlannedTour()) {
			mapView.getOverlays().add(transportMarkersOverlay);
		}

	}
	
	/**
	 * Removes the old wifi overlay before building a new one, so calls replace the layer rather
	 * than add another copy.
	 */
	private void loadMarkersLayers(ArrayList<WifiHotspots> layers) {
		
		
		mapView.getOverlays().remove(layersWifiOverlay);
		itemsLayer.clear();
		for (int i=0; i<layers.size(); i++ ) {
			
			WifiHotspots hotspot = layers.get(i);
			
			OverlayItem ov = markerLayer(hotspot);
			
			itemsLayer.add(ov);
		}
		
		
		layersWifiOverlay = new CustomItemizedOverlayWithFocus<OverlayItem>(this, itemsLayer, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
			@Override
			public boolean onItemLongPress(int arg0, OverlayItem arg1) {
					return true;
			}
			
			@Override
			public boolean onItemSingleTapUp(int arg0, OverlayItem arg1) {
					return false;
			}
		}, new DefaultResourceProxyImpl(this));

		layersWifiOverlay.setFocusItemsOnTap(true);
		// The hotspot list must not be empty, since its first item gets focus.
		layersWifiOverlay.setFocusedItem(itemsLayer.get(0));
		layersWifiOverlay.setFocusItemsOnTap(true);

		// Index 0 draws the layer below routes and POI markers.
		mapView.getOverlays().add(0,layersWifiOverlay);
		mapView.requestLayout();
		
		
	}
	
	private OverlayItem markerLayer(WifiHotspots layer) {
		
		Drawable iconLayer = null;
		OverlayItem layerItem = new OverlayItem(layer.getLocal(),"", layer.getCoordinates());
		
		// Only type "wifi" gets the hotspot icon; other types keep a null marker.
		if (layer.getType()!=null) {
		if (layer.getType().equals("wifi")) {
			iconLayer = getResources().getDrawable(R.drawable.iconhotspots);
			}
		}
		
		layerItem.setMarker(iconLayer);
		
		return layerItem;
	}

/**
 * Replaces the utility layer in the same way as the wifi layer, but sets no focus.
 */
private void loadMarkersUtilities(ArrayList<Utilities> layerU) {
		
		
		mapView.getOverlays().remove(layersUtilitiesOverlay);
		utilitiesLayer.clear();
		for (int i=0; i<layerU.size(); i++ ) {
			
			Utilities utility = layerU.get(i);
			
			OverlayItem ov = markerLayerUtilities(utility);
			
			utilitiesLayer.add(ov);
		}
		
		
		layersUtilitiesOverlay = new CustomItemizedOverlayWithFocus<OverlayItem>(this, utilitiesLayer, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
			@Override
			public boolean onItemLongPress(int arg0, OverlayItem arg1) {
					return false;
			}
			
			@Override
			public boolean onItemSingleTapUp(int arg0, OverlayItem arg1) {
					return false;
			}
		}, new DefaultResourceProxyImpl(this));

		
		mapView.getOverlays().add(0,layersUtilitiesOverlay);
		mapView.requestLayout();
		
		
	}
	
	private OverlayItem markerLayerUtilities(Utilities layer) {
		
		OverlayItem layerItem = new OverlayItem("","", layer.getCoordinates());
		
		if (layer.getType()!=null) {
		// Police gets its own icon, "bank" and "atm" share one, and any other type keeps no
		// marker.
		if (layer.getType().equals("police")) {
			
			Drawable iconPolice = getResources().getDrawable(R.drawable.police);
			layerItem.setMarker(iconPolice);
			} else if (layer.getType()!=null&&(layer.getType().equals("bank")||layer.getType().equals("atm"))) {
			
			Drawable iconBank = getResources().getDrawable(R.drawable.atm);
			layerItem.setMarker(iconBank);
			
		}
		}
		
		return layerItem;
	}
	
	/**
	 * One station marker for each track's origin plus one for the last station of the route, all
	 * centred on their point. Example: tracks A→B and B→C with route [A, B, C] give markers A, B
	 * and C. The route must not be empty.
	 */
	private ArrayList<OverlayItem> transportMarker(RoutingObject ro) {

		ArrayList<OverlayItem> mapItem = new ArrayList<OverlayItem>();
		
		for (DBTrack t : ro.getTracks()) {
			OverlayItem oi = new OverlayItem(t.getStationOriginObject().getLocationName(),"", new GeoPoint(t.getStationOriginObject().getLat(), t.getStationOriginObject().getLon()));
			Drawable il = getResources().getDrawable(R.drawable.routeiconmetro);
			oi.setMarker(il);
			oi.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
			mapItem.add(oi);
		}
		
		//Include last point of route
		DBStation lastPoint = ro.getRoute().get(ro.getRoute().size()-1);
		OverlayItem oi = new OverlayItem(lastPoint.getLocationName(),"", new GeoPoint(lastPoint.getLat(), lastPoint.getLon()));
		Drawable il = getResources().getDrawable(R.drawable.routeiconmetro);
		oi.setMarker(il);
		oi.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		
		mapItem.add(oi);
		
		
		return mapItem;
		
	}

	/**
	 * Draws one leg per POI, starting from the user when the user is inside the tile bounds and
	 * from the city centre otherwise. A leg with a routing object follows its metro stations; any
	 * other leg is a walking route from the previous point. All metro legs share one overlay and
	 * all walking legs share another.
	 */
	private void loadPaths() {
		
		Color.parseColor("#000000");
		 Color.parseColor ("#ff8e8e");

		 Color.parseColor ("#00A9EF");
		
		JittApplication application = (JittApplication) getApplication();
		
		JittLocationManager jLocationManager = application.getJlm();
		
		double latUserLocation;
		double lonUserLocation;
		// Without a known user location, the city centre stands in as the start for the bounds
		// check below.
		if (jittApplication.getJlm().getUserLocation()!=null) {
		latUserLocation = jittApplication.getJlm().getUserLocation().getLatitude();
		lonUserLocation = jittApplication.getJlm().getUserLocation().getLongitude();
		} else { latUserLocation = tour.getCity().getLat(); lonUserLocation = tour.getCity().getLon();
		}
		
		VisitablePOI lastPoi = new VisitablePOI();
		
		
		if (this.canGoToMap(latUserLocation,lonUserLocation))  { 
			
			lastPoi.setLat((float) latUserLocation);
			lastPoi.setLon((float) lonUserLocation);
			
		} else {
			
			// A start outside the archive's bounds moves to the city centre, so the first leg is
			// routed inside the covered area.
			lastPoi = new VisitablePOI(tour.getCity().getLat(),tour.getCity().getLon());}

		int i = 0;
		
		for (Visitable poi : tour.getPois()) {
			VisitablePOI visitable = (VisitablePOI) poi;
			
				
				if (lastPoi != null) {

					RoutingObject ro = poi.getRoute();

					if (ro!=null) {

						ArrayList<DBStation> routeStations = ro.getRoute();

						// Created once per redraw; resetMap sets it to null so points from an
						// earlier drawing are not kept.
						if (this.metroPath==null) {
						this.metroPath = new PathOverlay(getResources().getColor(R.color.blue_metro_route), this.getApplicationContext());
						this.metroPath.setAlpha(180);
						// Stroke width is 3 dp turned into pixels so the line looks the same on
						// any screen density.
						this.metroPath.getPaint().setStrokeWidth(ScreenTools.dpToPixels(getApplicationContext(), 3));
						this.metroPath.getPaint().setAntiAlias(true);
						}
						
						for (DBStation s : routeStations) {
							this.metroPath.addPoint(new GeoPoint(s.getLat(), s.getLon()));
						}
					} else {

					ArrayList<GeoPoint> routePoints = this.getRouteBtwTwoPois(lastPoi.getLat(), lastPoi.getLon(), 
							visitable.getLat(), visitable.getLon(),"FOOT");
					
					if (this.walkPath==null) {
						this.walkPath = new PathOverlay(getResources().getColor(R.color.blue_walk_route), this.getApplicationContext());
						this.walkPath.getPaint().setStrokeWidth(ScreenTools.dpToPixels(getApplicationContext(), 3));
						this.walkPath.getPaint().setAntiAlias(true);
						}
					for(GeoPoint gp : routePoints) {
						this.walkPath.addPoint(new GeoPoint(gp.getLatitudeE6(), gp.getLongitudeE6()));
					}
					}
				}

				// The next leg starts from this POI.
				lastPoi = visitable;

				if (visitable.getLevel() == 1) {
				}
				i++;
			}
			
		
		if(this.metroPath!=null) mapView.getOverlays().add(this.metroPath);
		if(this.walkPath!=null) mapView.getOverlays().add(this.walkPath);

		
	}
	
	private OverlayItem markerWithNumber(VisitablePOI poi, int i) {
		OverlayItem mapItem = new OverlayItem(poi.getName(),"", poi.getGeoPoint());
		mapItem.setMarker(markerDrawable(poi, i));
		return mapItem;
	}
	
	/**
	 * The heading POI is matched by object identity and wins over played; the rest get the
	 * to-visit icon. Every icon is 39 by 54 pixels.
	 */
	private Drawable markerDrawable(VisitablePOI poi, int i) {
		Resources res = this.getResources();
		
		Drawable il;
		
		if (poi==tour.getHeadingPoi()) {
			il=createMarkerIcon(res.getDrawable(R.drawable.poicurrent),Integer.toString(i),39,54);
		} else if (poi.getPlayed()) {
			il=createMarkerIcon(res.getDrawable(R.drawable.poivisited),Integer.toString(i),39,54);
		} else {
			il=createMarkerIcon(res.getDrawable(R.drawable.poitovisit),Integer.toString(i),39,54);
		}
		
		return il;
	}
	
	/**
	 * Paints the background into a new bitmap, writes the text on it, and layers the background
	 * under that bitmap. Example: width 39 and height 54 put the text at x 19, with its baseline
	 * at y 27.
	 */
	private Drawable createMarkerIcon(Drawable backgroundImage, String text, int width, int height){
		
		
		Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas imageCanvas = new Canvas(canvasBitmap);
		
		Paint imagePaint = new Paint();
		imagePaint.setTextAlign(Paint.Align.CENTER);
		imagePaint.setTextSize(12);
		imagePaint.setColor(Color.BLACK);
		imagePaint.setTypeface(Typeface.DEFAULT_BOLD);
		imagePaint.setAntiAlias(true);

		backgroundImage.draw(imageCanvas);
		imageCanvas.drawText(text, width/2, height/2, imagePaint);

		return new LayerDrawable(new Drawable[]{backgroundImage, new BitmapDrawable(getResources(),canvasBitmap)});

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {

			// Runs once: jlm is set on the first focus gain, so later focus changes skip this
			// block.
			if (jlm==null) {
				MyLog.i(TAG, "ENABLING location updates");
				jlm = ((JittApplication) getApplication()).getJlm();

				if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				}
				enableLocationUpdates();
			} 
		}
	}


	/**
	 * zoomToBoundingBox after setZoom fits the view to every POI, and the result is not centred on
	 * the user.
	 */
	private void centerMapOnPois(ArrayList<Visitable> pois, Boolean animated) {
		this.mapView.getController().setZoom(16);
		pointsOnMap.clear();
		for (Visitable poi : pois) {
			pointsOnMap.add(((VisitablePOI) poi).getGeoPoint());
		}
		
		this.mapView.zoomToBoundingBox(BoundingBoxE6.fromGeoPoints(pointsOnMap));
		
		centeredOnUser = false;
	}
	
	
	private void centerMapOnUserAndPois(ArrayList<Visitable> pois, Boolean animated) {
		
		pointsOnMap.clear();
		for (Visitable poi : pois) {
			pointsOnMap.add(((VisitablePOI) poi).getGeoPoint());
		}
		
		// centeredOnUser becomes true only when a fix exists, so the compass's rotation step needs
		// a known location.
		if (locationOverlay!=null&&locationOverlay.getLastFix()!=null) {
			
			pointsOnMap.add(locationOverlay.getMyLocation());
			centeredOnUser = true;
		} else {
			centeredOnUser = false;
		}
		
		this.mapView.zoomToBoundingBox(BoundingBoxE6.fromGeoPoints(pointsOnMap));
		
	}
	
	private void centerMapOnUser() {
		
		pointsOnMap.clear();
		
		if (locationOverlay!=null&&locationOverlay.getLastFix()!=null) {
			pointsOnMap.add(locationOverlay.getMyLocation());
			
		}
		
		this.mapView.zoomToBoundingBox(BoundingBoxE6.fromGeoPoints(pointsOnMap));
		
	}

	private void centerMapOnCity() {
		// Zoom 12 shows the whole city around its centre point.
		this.mapView.getController().setZoom(12);
		this.mapView.getController().setCenter(((CityObject) tour.getCity()).getGeoPoint());
	}


	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		MyLog.i(TAG, "onAccuracyChanged: " + sensor);
	}


	/**
	 * Called by the orientation sensor only while rotation is on; the azimuth turns the map.
	 */
	public final void onSensorChanged(SensorEvent event) {
		MyLog.i(TAG, "ONSENSORCHANGED: " + event);

		float ang = event.values[0];
		mapView.setMapOrientation(ang);

	}
	
	/**
	 * Each provider is requested only when enabled, with updates every 1000 ms and 10 m at least.
	 * An exception from the enabled check counts as disabled.
	 */
	private void enableLocationUpdates() {
		
		boolean gps_enabled = false;
		boolean network_enabled = false;

		try {
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		if (gps_enabled)
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, this);
		if (network_enabled)
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, this);
		
	}

	/**
	 * Stores the fix on the shared location manager, which loadPaths and the nearest-neighbour
	 * sort read.
	 */
	public void onLocationChanged(Location location) {
		MyLog.i(TAG, "Jitt Map Location changed " + location);

		((JittApplication)getApplication()).getJlm().setUserLocation(location);

		this.updateHeadingPath();
		
	}

	

	/**
	 * Rebuilds a two-point line from the last fix to the heading POI; it needs the path, the
	 * location manager, the overlay, a fix and a heading POI.
	 */
	private void updateHeadingPath() {
		if (headingPath != null && locationManager != null && locationOverlay != null) {
			final Location location = locationOverlay.getLastFix();
			if (location == null || tour.getHeadingPoi() == null)
				return;
			headingPath.clearPath();
			headingPath.addPoint(new GeoPoint(location.getLatitude(), location.getLongitude()));
			headingPath.addPoint(((VisitablePOI)tour.getHeadingPoi()).getGeoPoint());
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Frees tiles held by the tile source, recycling them or clearing the cache as the source is
	 * set up.
	 */
	private void destroyAllTiles() {
		final JiTTTileSource ts = (JiTTTileSource) mapView.getTileProvider().getTileSource();
		if (ts.isRecyclingTiles()) {
			ts.recycleTiles(mapView);
		} else {
			ts.clearTileCache(mapView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Registers again the location updates that onPause removed, then fits the view.
		enableLocationUpdates();
		centerMapOnUserAndPois(tour.getPois(),true);
	}
	


	/**
	 * Teardown order: location updates, service audio and tour, tiles and tile provider, overlays,
	 * location overlay, map view, and last the service binding.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.i(TAG,"onDestroy");

		this.locationManager.removeUpdates(this);
		locationManager = null;
		
		// The second catch takes any other exception raised while stopping audio, such as when the
		// service never connected.
		try {
			tourService.stop();
		} catch (RemoteException e) {
			
			e.printStackTrace();
		} catch (Exception e) {
			
			
		}

		try {
			tourService.stopTour();
		} catch (RemoteException e) {
			
			e.printStackTrace();
		}
		
		destroyAllTiles();
		mapView.getTileProvider().detach();

		mapView.getOverlays().clear();

		if (locationOverlay!=null) {
			locationOverlay.disableMyLocation();
			locationOverlay.disableFollowLocation();
			locationOverlay.setDrawAccuracyEnabled(false);

			locationOverlay = null;
		}

		RelativeLayout ll = (RelativeLayout) findViewById(R.id.map_layout);
		ll.removeView(mapView);

		mapView = null;

		this.unbindService(this.svcConn);
	}

	@Override
	public void onPause() {
		super.onPause();
		MyLog.i(TAG,"onPause");

		// Location, tiles and rotation are all released; centeredOnUser is cleared so the next
		// compass press starts by fitting the view.
		locationManager.removeUpdates(this);

		destroyAllTiles();
		
		mSensorManager.unregisterListener(this);
		mSensorEnabled = false;
		centeredOnUser = false;
	}
	
	/**
	 * Shows the POI after the one whose id is given, or redraws when it was the last. Example: ids
	 * [10, 20, 30] and id 20 give index 1, so index 2 is shown and stored in lastPoiId; id 30
	 * gives index 2, the last, so resetMap runs.
	 */
	public void nextPoi(long l) {
		
		for (int i=0; i<tour.getPoiCount();i++) {
			
			VisitablePOI p = (VisitablePOI) tour.getPois().get(i);
			
			if (l == p.getId()) {
				l=i;
				if (l>=tour.getPois().size()-1) {
					resetMap();
					return;
				} else {
					l+=1;
					lastPoiId = l;
				}
				break;
			}
			
		}
		// When the id is not found, l still holds the id, so the index stored by the previous call
		// is used instead, which is 0 before any call.
		if (l!=lastPoiId) l = lastPoiId;
		
		poiViewFragment = new PoiViewFragment();
		if (tourOverViewFragment != null) tourOverViewFragment=null;
		
		Bundle args = new Bundle();
		args.putSerializable("poiToViewIdx", (VisitablePOI) tour.getPois().get((int) l));
		poiViewFragment.setArguments(args);
		mft.replace(R.id.slidingupfragment, poiViewFragment, "replacePoiViewFragment", "poiViewFragment");
		
	}

	/**
	 * Turns the POI id into its tour index and shows the sound bar with a play button for that
	 * POI.
	 */
	public void playPoi(long l) {
		
        for (int i=0; i<tour.getPoiCount();i++) {
			
			VisitablePOI p = (VisitablePOI) tour.getPois().get(i);
			
			if (l == p.getId()) {
				l=i;
				break;
			}
			
		}
		final int index = (int) l;
		
		final RelativeLayout lnBarIndications = (RelativeLayout) findViewById(R.id.bar_sound);
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lnBarIndications.getLayoutParams();
		
		// WRAP_CONTENT makes the collapsed bar visible; the click handler sets height 0 to hide it
		// again.
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lnBarIndications.setLayoutParams(params);
		
		TextView ctvIndication = (TextView) findViewById(R.id.text_view_indication);
		ctvIndication.setText("Listen to "+tour.getPois().get((int) l).getName());
		final ImageView ivButtonPlay = (ImageView) findViewById(R.id.image_view_play);
		ivButtonPlay.setImageResource(R.drawable.sound_play_on);
		
		ivButtonPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The full-package SKU missing from the to-buy list means it is owned, so the POI
				// plays. Otherwise the purchase screen opens for it. The package name is read
				// through poiViewFragment, which must be set when the button is tapped.
				if (!jittApplication.getSkuToPurchaseList().contains(poiViewFragment.getActivity().getPackageName()+".all")) {
					
					params.height = 0;
					lnBarIndications.setLayoutParams(params);
				
				poiViewFragment = new PoiViewFragment();
				if (tourOverViewFragment != null) tourOverViewFragment=null;
				 
				Bundle args = new Bundle();
				args.putSerializable("play", (VisitablePOI) tour.getPois().get(index));
				poiViewFragment.setArguments(args);
				mft.replace(R.id.slidingupfragment, poiViewFragment, "replacePoiViewFragment", "poiViewFragment");
				currentFragment = AppConstants.POI_VIEW_FRAGMENT;	
				panelLayout.showPanel();
				
				if (!panelLayout.isPanelExpanded()) {
					panelLayout.showPanel();
				}

			} else { 
				Bundle args = new Bundle();
				args.putString("skuToPurchase", getPackageName() + ".all");
				setAppPurchaseFragment(args);
				panelLayout.showPanel();
			}
			}
		});
		
	}

	/**
	 * Rebuilds the whole map: every overlay is cleared and the path overlays are set to null so
	 * loadPaths starts fresh ones. Layers enabled in preferences are imported again, then drawMap
	 * adds everything back.
	 */
	public void resetMap() {
		
		shouldCenterMap=true;
		mapView.getOverlays().clear();
		
		mapView.getOverlays().remove(markersOverlay);
		if (tour.isPlannedTour()) {
			mapView.getOverlays().remove(transportMarkersOverlay);
			mapView.getOverlays().remove(metroPath);
		}
		mapView.getOverlays().remove(walkPath);
		metroPath=null;
		walkPath=null;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (prefs.getBoolean(LOAD_WIFI, false)) {
			WifiHotspotsImport wf = new WifiHotspotsImport(getApplicationContext());
			wf.Import();
			wifiLayer(wf.getWifiArray());
		}
		
		if (prefs.getBoolean(LOAD_UTILITIES, false)) {
			UtilitiesImport ui = new UtilitiesImport(getApplicationContext());
			ui.Import();
			utilitiesLayer(ui.getUtilitiesArray());
		}
		
		drawMap();
		
	}
	
	/**
	 * The back key goes only through fragmentManagement and does not call super; finish() is
	 * reached from state 0 or from the planned tour POI view.
	 */
	@Override
	public void onBackPressed(){
		try {
			fragmentManagement(BUTTON_BACK);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onPanelSlide(View panel, float slideOffset) {
		MyLog.i(TAG, "slide: " + panelLayout);
	}


	/**
	 * Ignored while the time selection is open. With audio playing and the POI view in front, only
	 * the sound bar switches to controller mode 2; in every other case the panel-down handling
	 * runs.
	 */
	@Override
	public void onPanelCollapsed(View panel) {
		MyLog.i(TAG, "onPanelCollapsed");
		
	panelLayout.setChangeState("panelColapsed", true);
		if (timeSelectionFragment==null) {
			try {
			if (tourService!=null && tourService.isPlaying()) {
				if (currentFragment == AppConstants.POI_VIEW_FRAGMENT) {
					if (poiViewFragment!=null) poiViewFragment.customizeSoundBarControllers(2);
				} else {
					fragmentManagement(PANNEL_DOWN);
					if (poiViewFragment!=null) poiViewFragment.customizeSoundBarControllers(2);
				}
			} else {
				fragmentManagement(PANNEL_DOWN);
			}
			} catch (RemoteException e) {
				
				e.printStackTrace();
			}

		}
}

	@Override
	public void onPanelExpanded(View panel) {
		try {
		// Expands a collapsed sound bar when the panel opens while audio plays.
		if (poiViewFragment!=null && tourService!=null && tourService.isPlaying()) if (poiViewFragment.isSoundBarCollapsed()) poiViewFragment.customizeSoundBarExpanded();
		} catch (RemoteException e) {
			
			e.printStackTrace();
		}
		
	}

	@Override
	public void onPanelAnchored(View panel) {
		MyLog.i(TAG, "onPanelAnchored");
	}

	@Override
	public void onPanelHidden(View panel) {
		MyLog.i(TAG, "onPanelHidden");
		try {
		// A hidden panel is handled like a collapsed one, except while the time selection is open.
		if (timeSelectionFragment==null) fragmentManagement(PANNEL_DOWN);
		} catch (RemoteException e) {
			
			e.printStackTrace();
		}
		
	}

	/**
	 * timeSelected -1 returns to a free tour; any other value starts the tour the application now
	 * holds. The service's current audio and tour stop first, and the tour is re-read only when
	 * the service is connected.
	 */
	@Override
	public void newTour(int timeSelected) {
		
		if (timeSelectionFragment!=null) {
			timeSelectionFragment = null;
		}
		
		if (poiViewFragment!=null) {
			poiViewFragment = null;
		}
		
		
		if (tourService!=null) {
			
			try {
				if (tourService.isPlaying()) {
					tourService.stop();
				}
				
				tourService.stopTour();
			} catch (RemoteException e) {
				
				e.printStackTrace();
			}
			
				tour = jittApplication.getTour();
			
		}
		
		if (timeSelected != -1) {
			
			panelLayout.setChangeState("tour", true);
			panelLayout.collapsePanel();
			
			poiViewFragment = new PoiViewFragment();
			Bundle args = new Bundle();
			// The new tour opens on its first POI, and the fragment stack is cleared before the
			// swap.
			args.putSerializable("poiToViewIdx", (VisitablePOI) tour.getPois().get(0));
			poiViewFragment.setArguments(args);
			mft.removeAll();
			mft.replace(R.id.slidingupfragment, poiViewFragment, "replacePoiViewFragment", "poiViewFragment");
			currentFragment = AppConstants.POI_VIEW_FRAGMENT;
			
			if (tourOverViewFragment != null) tourOverViewFragment=null;
			
			try {
				if (tour!=null)
					tourService.startTour();
			} catch (RemoteException e1) {
				
				e1.printStackTrace();
			}
			
			
		} else {
			
			panelLayout.setChangeState("tour", false);
			freeTour();
			panelLayout.hidePanel();
		}
		// Removes the time selection fragment and redraws for both outcomes.
		mft.remove(R.id.main_container, timeSelectionFragment,"removeTimeSelectionFragment", "timeSelectionFragment");
		resetMap();
		
	}
	
	/**
	 * Orders each POI after its route and its snippets. Example: P1 with route R1 and snippet S1,
	 * then P2, give [city, R1, S1, P1, P2], with positions 1 and 2 set on P1 and P2.
	 */
	private void prepareData() { // Never used apparently

		finalTour.clear();
		int i=1;

		City c = tour.getCity();

		c.setName(this.getString(R.string.initial_instructions));

		finalTour.add(c);

		for(Visitable p: tour.getPois()) {
			
			if (p.getRoute()!=null) {
            finalTour.add(p.getRoute());
			}
			
			for(Snippet s: tour.getSnippets()) {
				if (s.getListenAtPoi() == p.getId()) {

					finalTour.add(s);
				}

			}
			
			p.setPositionOnTour(i);
			finalTour.add(p);
			
			i++;	
		}
		
		
	}
	
/**
 * Finds the snippet by id and shows the prompt bar with its name; a tap plays it in a new POI view
 * and hides the bar. The id must match a snippet, since its name is read.
 */
public void playSnippet(long l) {
		
		
		SnippetObject p = null;
		
		for (int i=0; i<tour.getSnippetCount();i++) {
			
			SnippetObject s = (SnippetObject) tour.getSnippets().get(i);
			
			if (l == s.getId()) {
				l=i;
				p=s;
				break;
			}
			
		}
		final SnippetObject sp = p;
		
		setLayerIndications(true);
		
		CustomTextView ctvIndication = (CustomTextView) findViewById(R.id.text_view_indication);
		
		ctvIndication.setText(Html.fromHtml("Do you want learn more about <b>"+p.getName()+"</b>"));
		
		ImageView ivButtonPlay = (ImageView) findViewById(R.id.image_view_play);
		
		ivButtonPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				poiViewFragment = new PoiViewFragment();
				 
				Bundle args = new Bundle();
				args.putSerializable("play", sp);
				poiViewFragment.setArguments(args);
				mft.replace(R.id.slidingupfragment, poiViewFragment, "replacePoiViewFragment", "poiViewFragment");
				
				if (tourOverViewFragment != null) tourOverViewFragment=null;
		 
				
				panelLayout.showPanel();
				panelLayout.showPanel();
				
				setLayerIndications(false);
			}
		});
		
	}

public void setLayerIndications(boolean visivel) {
	
	RelativeLayout lnBarIndications = (RelativeLayout) findViewById(R.id.bar_sound);
	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lnBarIndications.getLayoutParams();
	
	
	
	// Height 0 hides the bar while keeping it in the layout.
	if (visivel) {
		
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		
	} else {
		
		params.height = 0;
	}
	lnBarIndications.setLayoutParams(params);
	
}

	/**
	 * Builds a tour from every POI and the city held by the data manager, publishes it on the
	 * application, then sorts and redraws through reorganizePois.
	 */
	private void freeTour() {
		
//		get jittApplication object
		jittApplication = (JittApplication)getApplication();
		
//		Get POIS arrayList
		ArrayList<Visitable> pois = jittApplication.getDataManager().getPois();
//		Get City object
		City city = jittApplication.getDataManager().getCity();
//		Create Tour object
		tour = new Tour();
		tour.setApplicationContext(this.getApplicationContext());
		
//		set POIS
		tour.setPois(pois);
//		set city
		tour.setCity(city);
		jittApplication.setTour(tour);
		reorganizePois();
		
		
	}

	/**
	 * Finds the POI's index by id; the last match wins and 0 is kept when none matches. Then it
	 * focuses that marker, collapses or hides the panel, and centres on it.
	 */
	public void goToPOI(Serializable serializable) {
		
		int position=0;
		
		VisitablePOI poi = (VisitablePOI) serializable;
		
		for (int i=0; i<tour.getPoiCount(); i++) {
			
			if (poi.getId() == tour.getPois().get(i).getId()) {
				position=i;
			}
		}
		
		// The marker index matches the tour index because loadMarkers rebuilt items after the last
		// sort.
		markersOverlay.setFocusedItem(items.get(position));
		try {
			if (tourService.isPlaying() || tour.isPlannedTour()) 
				panelLayout.collapsePanel();
			else panelLayout.hidePanel();
		} catch (RemoteException e) {
			
			e.printStackTrace();
		}
		
		centerMapOnPOI(position);
		
	}

	public void setAppPurchaseFragment(Bundle args) {
		appPurchasesFragment = new AppPurchasesFragment();
		
		appPurchasesFragment.setArguments(args);
		mft.replace(R.id.main_container, appPurchasesFragment, "replaceAppPurchasesFragment", "appPurchasesFragment");
		// Code 7 is the purchase state that fragmentManagement handles.
		currentFragment = 7;
	}

	public void setPoiVIewTourFragment(Visitable headingPoi) {
		
		Bundle args = new Bundle();
		poiViewFragment = new PoiViewFragment();
		args.putSerializable("poiToViewIdx", (VisitablePOI) headingPoi);
		poiViewFragment.setArguments(args);
		mft.replace(R.id.slidingupfragment, poiViewFragment, "replacePoiViewFragment", "poiViewFragment");
		
		if (tourOverViewFragment != null) tourOverViewFragment=null;
		
		panelLayout.showPanel();
		
		
	}

	public void centerMapOnPOI(int position) {

		// Centres on the POI and keeps the current zoom.
		mapView.getController().setCenter(((VisitablePOI) tour.getPois().get(position)).getGeoPoint());
		
		
	}

	public void goToDetailPOI(Serializable index) {
		
		
		poiViewFragment = new PoiViewFragment();
		Bundle args = new Bundle();
		args.putSerializable("poiToViewIdx", index);
		poiViewFragment.setArguments(args);
		mft.replace(R.id.slidingupfragment, poiViewFragment, "replacePoiViewFragment", "poiViewFragment");
		currentFragment = AppConstants.POI_VIEW_FRAGMENT;
		if (tourOverViewFragment !=null) {
		}
		panelLayout.setSelected(true);
		
		
		
	}

	@Override
	public void refreshTour() {
		resetMap();
		
	}

	@Override
	public void goToFullScreenImage(Bundle args) {
		
		fullScrImgFragment = new FullScrImgFragment();
		fullScrImgFragment.setArguments(args);
		// Back from this fragment pops it and returns the state to the POI view.
		mft.replace(R.id.main_container, fullScrImgFragment, "replaceChildFrag", "childFrag");
		currentFragment = AppConstants.FULL_SCR_IMG_FRAGMENT;
		
	}

	/**
	 * Sorts the tour POIs by the tour's order mode and redraws. Mode 0 is by name, ignoring case.
	 * Mode 1 is by priority, highest first. Mode 2 chains from an origin point. Any other value
	 * keeps the order.
	 */
	@Override
	public void reorganizePois() {
		
		
		tour = jittApplication.getTour();
		
		if (tour.getFreeTourOrderBy()==0) {
			
			Collections.sort(tour.getPois(), new  Comparator<Visitable>() {
					
					public int compare(Visitable s1, Visitable s2) {
						return s1.getName().compareToIgnoreCase(s2.getName());
					}
				});
			
		} else if (tour.getFreeTourOrderBy()==1) {
			
			Collections.sort(tour.getPois(), new  Comparator<Visitable>() {
				public int compare(Visitable s1, Visitable s2) {
			
						// A priority that cannot be read counts as 0 for both sides. Example:
						// priorities 3 and 1 give 1 - 3 = -2, so 3 comes first.
						int p1 = 0;
						int p2 = 0;
						try {
						p1 = s1.getPriority();
						p2 = s2.getPriority();
						} catch (Exception e) {
							
						}
						return p2 - p1;
					}
				});
			
		} else if (tour.getFreeTourOrderBy()==2) {
			
			// Nearest-neighbour ordering starting from the user (or the city centre)
			DistanceComparator dc = new DistanceComparator();
			Visitable origin;
			
			if (jittApplication.getJlm().getUserLocationVisitable()!=null) {
				origin = jittApplication.getJlm().getUserLocationVisitable();
				
			} else origin = tour.getCenterLocationVisitable();
			
			// The origin sits at index 0 for the chaining only and is removed again afterwards.
			this.tour.getPois().add(0, origin);
			
			// Sorting the sublist after i writes into the tour list, so the element placed at i +
			// 1 comes first by dc relative to element i. Example: from origin O, B sorts first;
			// from B, C sorts next; A last, giving [O, B, C, A].
			for(int i=0;i<this.tour.getPois().size();i++) {
				dc.setBasePoint(this.tour.getPois().get(i));
				Collections.sort((tour.getPois().subList(i+1, tour.getPois().size())),dc);
			}
			
			this.tour.getPois().remove(origin);
			
		}
		
		resetMap();
		
	}

	public boolean canGoToMap(double lat, double lon) {
		
		// True only for points inside the tile archive's bounds.
		return tilesBdsE6.contains((new GeoPoint(lat, lon)));
		
	}

	private void loadMyLocationOverlay() {
		// The old overlay stops location tracking before a new one takes its place.
		if (locationOverlay!=null) locationOverlay.disableMyLocation();
		locationOverlay = new JittMyLocationNewOverlay(this.getApplicationContext(),mapView);
		this.locationOverlay.enableMyLocation();
		this.locationOverlay.setDrawAccuracyEnabled(true);
		mapView.getOverlays().add(locationOverlay);
	}

	public void wifiLayer(ArrayList<WifiHotspots> wifiHotspots) {
		
		loadMarkersLayers(wifiHotspots);
	}
	
public void utilitiesLayer(ArrayList<Utilities> utilities) {
		
		loadMarkersUtilities(utilities);
	}
	
	public void removeLayers(String layerType) {
		
		if (LOAD_WIFI.equals(layerType)) mapView.getOverlays().remove(layersWifiOverlay);
		else if (LOAD_UTILITIES.equals(layerType)) mapView.getOverlays().remove(layersUtilitiesOverlay);
	}
	
	public static int getCurrentFragment() {
		return currentFragment;
	}
	
	/**
	 * Request 1 is the get-started screen, and RESULT_OK opens the tutorial. Request 1001 is a
	 * purchase, where response code 0 means success and the product id is read from the purchase
	 * data JSON.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.i(TAG, "requestCode: " + requestCode);
		MyLog.i(TAG, "resultCode: " + resultCode);
		MyLog.i(TAG, "data: " + data);
		
		if (requestCode == 1) {
			
			if (resultCode == Activity.RESULT_OK) {
				Intent intent_tutorial = new Intent(this, TutorialActivity.class);
				startActivity(intent_tutorial);
			}
		}
		
		
		
		if (requestCode == 1001) {           
	         int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	         String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	         String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	         MyLog.i(TAG, "responseCode : "+responseCode);
	         if (responseCode==0) {
	         
	         	try {
	        	 
	             JSONObject jo = new JSONObject(purchaseData);
	             String sku = jo.getString("productId");
	             MyLog.i(TAG, "You have bought the " + sku + ". Excellent choice, adventurer!");
	             // Buying the full package empties the to-buy list and closes the purchase screen.
	             // The state becomes 13 when a POI view exists and 0 otherwise.
	             if (sku.equals(this.getPackageName()+".all")) {
	            	skuToPurchaseList.clear();
	             mft.remove(R.id.main_container, appPurchasesFragment,"removeAppPurchasesFragment", "appPurchasesFragment");
	             currentFragment = poiViewFragment != null ? 13 : 0;
	            } else { 
	            	// Any other SKU is removed alone; the screen closes once the list is empty, or
	            	// else the pager refreshes. Buying the route planner loads the routing graph
	            	// at once.
	            	skuToPurchaseList.remove(sku);
	            	if (skuToPurchaseList.size()==0) {
		             mft.remove(R.id.main_container, appPurchasesFragment,"removeAppPurchasesFragment", "appPurchasesFragment");
		             currentFragment = poiViewFragment != null ? 13 : 0;
	            	} else if (appPurchasesPagerAdapter != null) appPurchasesPagerAdapter.notifyDataSetChanged();
	             if (sku.equals(getPackageName()+".routeplanner")) { loadRoutingData(); routeData = jittApplication.getRouteData(); }
	             }
	             
	             // The changed list is stored back on the application, which onCreate and playPoi
	             // read it from.
	             jittApplication.setSkuToPurchaseList(skuToPurchaseList);
	            
             } catch (JSONException e) {
	             MyLog.i(TAG, "Failed to parse purchase data.");
	             e.printStackTrace();
   	         }
        	 
        } else 
        	MyLog.i(TAG, "Some error occured!");
	    }
	}
	
	public SlidingUpPanelLayout getPanel() {
		return panelLayout;
	}

	public void setPanel(SlidingUpPanelLayout panel) {
		this.panelLayout = panel;
	}
	
	/**
	 * Copies a tree recursively. Each directory is created with mkdir before its children, so
	 * parents exist by the time their files are copied.
	 */
	public static void copyFolder(File src, File dest) throws IOException{

		if(src.isDirectory()){

			//if directory not exists, create it
			if(!dest.exists()){
				dest.mkdir();
				System.out.println("Directory copied from " 
						+ src + "  to " + dest);
			}

			//list all the directory contents
			String files[] = src.list();

			for (String file : files) {
				//construct the src and dest file structure
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);
				//recursive copy
				copyFolder(srcFile,destFile);
			}

		}else{
			//if file, then copy it
			//Use bytes stream to support all file types
			InputStream in = new FileInputStream(src);    
			OutputStream out = new FileOutputStream(dest); 

			byte[] buffer = new byte[1024];

			int length;
			//copy the file content in bytes 
			while ((length = in.read(buffer)) > 0){
				out.write(buffer, 0, length);
			}

			in.close();
			out.close();
			System.out.println("File copied from " + src + " to " + dest);
		}
	}
	
	/**
	 * Needs the graph folder inside the mounted obb directory; without it an error is logged and
	 * the application's route data is left as it was.
	 */
	protected void loadRoutingData() {
		
		// Load graph data in order to enable offline routing
		//		Create a new GraphHopper object
				GraphHopper routeData = new GraphHopper().forMobile();
		
//				Prepare routing data to be accessed offline
				routeData.setEncodingManager(new EncodingManager("foot"));
		
//				Path to graph files
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + getPackageName();
//				Files to be given as parameter to routeData.setGraphHopperLocation
				File graphData = new File(path + "/map-gh/");
				
				if (!(new File(jittApplication.getMountedDirpath()+"/map-gh/").exists())) {
					Log.e(TAG,"NO GRAPH DATA. Error starting graphhoper.");
					
				} else {
				
					// The graph is copied to external storage once; later calls find the folder
					// and skip the copy.
					if (!graphData.exists())
					try {
						copyFolder(new File(jittApplication.getMountedDirpath()+"/map-gh/"), graphData);
					} catch (IOException e) {
						
						e.printStackTrace();
					}
				
//				Set path of the graph files
				routeData.setGraphHopperLocation(graphData.getPath()+"/foot");
		
//				Load graph content if available or import if not
				routeData.importOrLoad();
				
				jittApplication.setRouteData(routeData);
	}
	}

	@Override
	public void setFragmentForTermsPrivacityAndCredits(String frag) {
		
		// Back from any of these three text screens sets the state back to the filters.
		if (frag.equals("creditsTextFragment")) {
			creditsTextFragment = new CreditsTextFragment();
			mft.replace(R.id.main_container, creditsTextFragment, "AddCreditsTextFragment", "creditsTextFragment");
			currentFragment = AppConstants.CREDITS_TEXT_FRAGMENT;
		} else if (frag.equals("privacyTextFragment")){
			privacyTextFragment = new PrivacyTextFragment();
			mft.replace(R.id.main_container, privacyTextFragment, "AddPrivacyTextFragment", "privacyTextFragment");	
			currentFragment = AppConstants.PRIVACY_TEXT_FRAGMENT;
		} else if (frag.equals("termsTextFragment")) {
			termsTextFragment = new TermsTextFragment();
		   mft.replace(R.id.main_container, termsTextFragment, "AddTermsTextFragment", "termsTextFragment");	
		   currentFragment = AppConstants.TERMS_TEXT_FRAGMENT;
		}
	}

	@Override
	public void setAppPurchasePageAdapter(PagerAdapter pageAdapter) {
		
		appPurchasesPagerAdapter = pageAdapter;
		
	}

	@Override
	public void removeFragmentIfBuyAllSeparate() {
		
		mft.remove(R.id.main_container, appPurchasesFragment,"removeAppPurchasesFragment", "appPurchasesFragment");
		
	}
	
	/**
	 * Handles a back press or a panel-down event by the fragment in front, updating
	 * currentFragment. In state 0, back finishes the activity and panel-down does nothing; states
	 * without a case leave everything as it is.
	 */
	public void fragmentManagement(int call) throws RemoteException {
		
//		Switch for management of current fragment
		switch (currentFragment) {
			
//			no fragment open: back button closes the activity
			case 0:
				if (!(call == PANNEL_DOWN)) finish();
				break;
				
			case AppConstants.TOUR_OVERVIEW_FRAGMENT:
				if (tour.isPlannedTour()) {
					OnTourOverviewFragment(call);
				} else {
					OffTourOverviewFragment(call);
				}
				break;
				
//			if user it is in Create tour fragment
			case AppConstants.TIME_SELECTION_FRAGMENT:
				// Both back and panel-down close the time selection and collapse an expanded sound
				// bar. The state goes to the POI view for a planned tour and to 0 for a free one.
				timeSelectionFragment =null;
				if (tourOverViewFragment != null) tourOverViewFragment=null;
				if (justGoFiltersFragment != null) justGoFiltersFragment=null;
				if(poiViewFragment!=null && !poiViewFragment.isSoundBarCollapsed()) {
					poiViewFragment.customizeSoundBarCollapsed();
				}
				mft.remove(R.id.main_container, timeSelectionFragment, "removeTimeSelectionFragment", "timeSelectionFragment");
				if (tour.isPlannedTour()) {
					currentFragment = AppConstants.POI_VIEW_FRAGMENT;
				} else currentFragment = 0;
				break;
				
			case 7:
				appPurchasesFragment = null;
				currentFragment = 0;
				if (poiViewFragment != null) { 
					// With a POI view open, popping the back stack takes the purchase screen away.
					mft.back();
				}
				else mft.remove(R.id.main_container, appPurchasesFragment,"removeAppPurchasesFragment", "appPurchasesFragment");
				break;
				
			case AppConstants.JUST_GO_FILTERS_FRAGMENT:
				justGoFiltersFragment = null;
				// The panel collapses when a tour or audio still needs it and hides otherwise;
				// then the POI view comes back, or the filters are removed.
				if (tour.isPlannedTour()||tourService.isPlaying()) {
					panelLayout.collapsePanel();
				} else {
					panelLayout.hidePanel();
				}
				if (poiViewFragment != null) {
					currentFragment = AppConstants.POI_VIEW_FRAGMENT;  
					mft.popAddFragment("replacePoiViewFragment");
				} else {
					mft.remove(R.id.slidingupfragment, justGoFiltersFragment, "removeJustGoFiltersFragment", "justGoFiltersFragment");
					currentFragment = 0;
				}
				break;

			case AppConstants.FULL_SCR_IMG_FRAGMENT:
   			
				
				mft.back();
				currentFragment = AppConstants.POI_VIEW_FRAGMENT;
			
			
			break;

		case AppConstants.CREDITS_TEXT_FRAGMENT: 
			
			creditsTextFragment = null;
			currentFragment = AppConstants.JUST_GO_FILTERS_FRAGMENT;
			mft.remove(R.id.main_container, creditsTextFragment,"removeCreditsTextFragment", "creditsTextFragment");
			break;


		case AppConstants.PRIVACY_TEXT_FRAGMENT:
		    
			privacyTextFragment = null;
	     	currentFragment = AppConstants.JUST_GO_FILTERS_FRAGMENT;
	     	mft.remove(R.id.main_container, privacyTextFragment,"removePrivacyTextFragment", "privacyTextFragment");
			break;
			
		case AppConstants.TERMS_TEXT_FRAGMENT:
		    
			termsTextFragment = null;
	     	currentFragment = AppConstants.JUST_GO_FILTERS_FRAGMENT;
	     	mft.remove(R.id.main_container, termsTextFragment,"removeTermsTextFragment", "termsTextFragment");
			break;
			
		case AppConstants.POI_VIEW_FRAGMENT:
			
			if (tour.isPlannedTour()) {
				OnTourPoiViewFragment(call);
			} else {
				OffTourPoiViewFragment(call);
			}
			break;
	 
		}
		
	}

	/**
	 * Back with the overview open returns to it. Otherwise a collapsed panel stops audio or, with
	 * nothing playing, finishes the activity, and an expanded panel stops audio and collapses.
	 * Panel-down only swaps an open overview back to the POI view.
	 */
	private void OnTourPoiViewFragment(int call) throws RemoteException {
//		if user it is in plannerd tour - Sub tour fragment
		if (call==BUTTON_BACK) {

			if (tourOverViewFragment!=null) {
				mft.back();
				currentFragment = AppConstants.TOUR_OVERVIEW_FRAGMENT;
				
			} else if (tourOverViewFragment == null) {
				
				if (panelLayout.isPanelCollapsed()) {
					
					if (tourService!=null && tourService.isPlaying()) {
						tourService.stop();
						poiViewFragment.customizeSoundBarControllers(3);
						poiViewFragment.prepareAudioForActualPoi();
					
					} else {
						this.finish();
					}
					
				} else if (!panelLayout.isPanelCollapsed()) {
					if (tourService!=null && tourService.isPlaying()) {
						tourService.stop();
						panelLayout.collapsePanel();
						poiViewFragment.prepareAudioForActualPoi();
					} else {
						panelLayout.collapsePanel();
					}
				}
			}
			
		} else if (call == PANNEL_DOWN) {
			
			if (tourOverViewFragment != null) {
				mft.popAddFragment("replacePoiViewFragment");
				tourOverViewFragment = null;
				currentFragment = AppConstants.POI_VIEW_FRAGMENT;
				
			}
		}
	}

	/**
	 * State is reset first, so it ends at 0 unless back returns to an open overview.
	 */
	private void OffTourPoiViewFragment(int call) throws RemoteException {
		
		poiViewFragment =  null;
		currentFragment = 0;
		
		if (call == PANNEL_DOWN) {

			// Panel-down while audio plays keeps the fragments; otherwise they are all removed and
			// the panel hides.
			if (tourService!=null && tourService.isPlaying()) {
				
			} else {
				tourOverViewFragment = null;
				mft.removeAll();
				panelLayout.hidePanel();
			}

		} else if (call==BUTTON_BACK) {
			
			if(tourService!=null && tourService.isPlaying()) {
				
				tourService.stop();
				mft.remove(R.id.slidingupfragment, poiViewFragment, "removePoiViewFragment", "poiViewFragment");
				tourOverViewFragment = null;
				panelLayout.hidePanel();
				
			} else if (tourOverViewFragment != null){
				
				mft.popAddFragment("replaceTourOverViewFragment");
				currentFragment = AppConstants.TOUR_OVERVIEW_FRAGMENT;
				
			} else {
				
				panelLayout.hidePanel();
				mft.remove(R.id.slidingupfragment, poiViewFragment, "removePoiViewFragment", "poiViewFragment");
			}
		}
	}

	/**
	 * Back and panel-down act the same in a planned tour: the overview closes and the collapsed
	 * panel shows the POI view.
	 */
	private void OnTourOverviewFragment(int call) {
		tourOverViewFragment = null;
		if (justGoFiltersFragment != null) justGoFiltersFragment=null;
		currentFragment = AppConstants.POI_VIEW_FRAGMENT;
		
		panelLayout.collapsePanel();
		mft.popAddFragment("replacePoiViewFragment");
	}

	/**
	 * While audio plays with a POI view, both events bring the POI view back. A silent POI view is
	 * reached by back only, and with no POI view the panel is cleared and hidden.
	 */
	private void OffTourOverviewFragment(int call) throws RemoteException {
		tourOverViewFragment = null;
		if (justGoFiltersFragment != null) justGoFiltersFragment=null;
		
		if (call == PANNEL_DOWN) {
			
			if (poiViewFragment!=null && tourService!=null && tourService.isPlaying()) {
				mft.popAddFragment("replacePoiViewFragment");
				currentFragment = AppConstants.POI_VIEW_FRAGMENT;
			} else {
				mft.removeAll();
				currentFragment = 0;
				panelLayout.hidePanel();
			}
			
		} else if (call==BUTTON_BACK) {

			if(poiViewFragment!=null && tourService!=null && tourService.isPlaying()) {

				mft.popAddFragment("replacePoiViewFragment");
				currentFragment = AppConstants.POI_VIEW_FRAGMENT;


			} else if (poiViewFragment!=null && tourService!=null && !tourService.isPlaying()) {

				mft.back();
				currentFragment = AppConstants.POI_VIEW_FRAGMENT;


			} else if (poiViewFragment==null){

				mft.removeAll();
				currentFragment = 0;
				panelLayout.hidePanel();
			}
		}
	}

	@Override
	public void mandatoryLoginChina() {
		// Opens the login screen on top of the map.
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		
	}
	
	
	/**
	 * Map view that also serves as a JITTMap. It turns off data connections, enables multi-touch,
	 * hides the zoom buttons and starts at zoom 17. As an inner class it reads the enclosing
	 * activity's tour in centerMapOnCity.
	 */
	public class MyMapView extends MapView implements JITTMap{

		public MyMapView(Context context, int tileSizePixels,
				ResourceProxy resourceProxy,
				MapTileProviderBase aTileProvider) {
			super(context, tileSizePixels, resourceProxy, aTileProvider);
			setUseDataConnection(false);
			setMultiTouchControls(true);
			setBuiltInZoomControls(false);
			this.getController().setZoom(17);
			
        
		}

		@Override
		public void loadMarkers() {
			
		}

		@Override
		public void loadPaths() {
			
		}

		@Override
		public View getView() {
			return this;
		}

		@Override
		public void centerMapOnCity() {
			this.getController().setZoom(12);
			this.getController().setCenter(((CityObject)tour.getCity()).getGeoPoint());
			
		}

		
		
	}
}
