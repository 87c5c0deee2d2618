/*
 * Shows a tour as a horizontal strip of rows for points of interest, snippets and optional metro
 * route diagrams, with a header holding timer, edit and search controls. onActivityCreated takes
 * the tour from the application and computes its times, then loadSlidingUpPanelData flattens it
 * through prepareData into finalTour and inflates one row per entry into the activity's
 * tour_overview container. Planned tours get a header with a timer toggle, an edit toggle and
 * search; other tours get search only. Edit mode, tracked by globalEditTour, lists every known POI
 * with an add or remove icon that changes the tour. Search swaps the header for a SearchView that
 * filters POI rows by name. Mode state lives in fields and in view tags that the toggle methods
 * read back.
 */
package net.jalsavo.jitt.fragments.touroverviewfragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AutoCompleteTextView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import net.jalsavo.jitt.R;
import net.jalsavo.jitt.callbacks.OnTourOverviewListener;
import net.jalsavo.jitt.custom.elements.MetroStaionsDetails;
import net.jalsavo.jitt.custom.elements.MetroView;
import net.jalsavo.jitt.utils.ScreenOptions;

import pt.jalsavo.jitt.JittApplication;
import pt.jalsavo.jitt.JittLocationManager;
import pt.jalsavo.jitt.dbtools.DBStation;
import pt.jalsavo.jitt.dbtools.DBTrack;
import pt.jalsavo.jitt.geotools.Asset;
import pt.jalsavo.jitt.geotools.City;
import pt.jalsavo.jitt.geotools.MetroTools;
import pt.jalsavo.jitt.geotools.RoutingObject;
import pt.jalsavo.jitt.geotools.Snippet;
import pt.jalsavo.jitt.geotools.SnippetObject;
import pt.jalsavo.jitt.geotools.Tour;
import pt.jalsavo.jitt.geotools.Visitable;
import pt.jalsavo.jitt.geotools.VisitablePOI;
import pt.jalsavo.jitt.utils.MyLog;

/**
 * The host activity must implement OnTourOverviewListener, which receives POI and snippet taps and
 * the tour refresh after editing.
 */
public class TourOverviewFragment extends Fragment{

	private final static String TAG = "TourOverviewFragment";
	
	/**
	 * Holds the POI row most recently inflated by loadSlidingUpPanelData, which the edit button's
	 * listener passes on to editTour.
	 */
	private View poiRow;
	/**
	 * Header views are inflated again on every loadSlidingUpPanelData call. Only one of the two is
	 * attached, chosen by whether the tour is planned.
	 */
	private View tourOnViewOverview;
	private View tourOffViewOverview;
	///images
	Bitmap bitmap; 
	/**
	 * Set once the search view has been expanded. While it is set, a tap on a POI row collapses it
	 * before opening the detail screen.
	 */
	private SearchView globalSearch;

	///variables string
	String mObbPath;

	/**
	 * Gives access to the current tour, the data manager and the location manager.
	 */
	public JittApplication jittApplication;

	public  Tour tour;
	
	StorageManager storageManager;
	
	/**
	 * View tag values. They are stored as boxed Integers and compared with equals, so the 0 and 1
	 * values that the pairs share only mean something within the one tag each pair is used on.
	 */
	private int DARK_GREY = 0;
	private int LIGHT_GREY = 1;
	private int ON_TOUR = 0;
	private int OFF_TOUR = 1;
	private int DURATION = 0;
	private int TIME_TO_END = 1;
	private int EDIT_TOUR = 0;
	private int DONE = 1;
	private int METRO_INVISIBLE = 0;
	private int METRO_VISIBLE = 1;
	
	/**
	 * While true, POI rows show add or remove icons instead of opening details, and search scans
	 * totalPois instead of finalTour.
	 */
	private Boolean globalEditTour = false;
	
	/**
	 * Flattened tour built by prepareData. Index 0 always holds the city, so the row loops start
	 * at 1 to skip it.
	 */
	ArrayList<Asset> finalTour = new ArrayList<Asset>();
	/**
	 * Every POI from the data manager, loaded when edit mode is entered; edit-mode search filters
	 * this list.
	 */
	ArrayList<Visitable> totalPois = new ArrayList<Visitable>();
	/**
	 * Raised while a submit is handled, so that query-change callbacks fired during the collapse
	 * do not filter again and overwrite findPois.
	 */
	private Boolean cancelSubmit = false;

	/**
	 * Header container in the activity; the on-tour, off-tour or search layout is added to it.
	 */
	private LinearLayout searchOverview;

	/**
	 * Result of the latest filtering; a submit redraws exactly these POIs.
	 */
	private ArrayList<VisitablePOI> findPois = new ArrayList<VisitablePOI>();

	/**
	 * Minutes since the last 12-hour mark at which the tour would end; set by
	 * calculationTotalTimeTour.
	 */
	private int estimatedTime = 0;
	/**
	 * The tour's own estimated duration in minutes.
	 */
	private int remaningTime = 0;
	
	/**
	 * Assigned in onAttach; any callback before that would find it null.
	 */
	OnTourOverviewListener mCallBack;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.i(TAG, "onCreatedView");
		
		
		// Only the empty panel is built here. Rows are filled in later in onActivityCreated,
		// because loadSlidingUpPanelData finds its containers through the activity.
		View slidingView = inflater.inflate(R.layout.sliding_panel, container, false);
		slidingView.setKeepScreenOn(false);
		final LinearLayout llTourOverview = (LinearLayout)slidingView.findViewById(R.id.search_view_overview);
		llTourOverview.setBackgroundColor(getResources().getColor(R.color.background_transparent));
		llTourOverview.getHeight();// always return 0
		llTourOverview.post(new Runnable(){
			public void run(){
				llTourOverview.getHeight();
			}
		});

		return slidingView;
	}
	
	/**
	 * Order matters: the tour must be fetched before calculationTotalTimeTour and
	 * loadSlidingUpPanelData, since both read it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MyLog.i(TAG, "onActivityCreated");
		
		jittApplication = (JittApplication) getActivity().getApplication();
		storageManager = (StorageManager)getActivity().getSystemService(Context.STORAGE_SERVICE);
		// Base directory for row images, which are read as mObbPath + "/images/small-" + image id.
		mObbPath = ((JittApplication)getActivity().getApplication()).getMountedDirpath();

		tour = jittApplication.getTour();

		calculationTotalTimeTour();
		
		loadSlidingUpPanelData();



	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		MyLog.i(TAG, "onAttachActivity");
		// Turns a missing interface into a ClassCastException whose message names the activity, so
		// the failure happens at attach time rather than on the first tap.
		try
		{
			mCallBack =(OnTourOverviewListener)activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString()+ " must implement OnTourOverviewListener");
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.i(TAG, "onDestroy");
		// Leaves the fragment out of edit mode, so a later view build draws plain rows.
		if(globalEditTour){
			globalEditTour = false;
		}
	}
	
	/**
	 * Passes the onBackPressed interaction to activity.
	 * 
	 **/
	public void callParentMethod() {
		getActivity().onBackPressed();
	}
	
	public void onBackPressed(){
		
	}
	
	/**
	 * Walks the tour's POIs in order and appends, for each one, its route if present, then every
	 * snippet whose listenAtPoi equals the POI id, then the POI itself with a 1-based position.
	 * Example: POI A (id 5, with route) and POI B (id 8), plus snippet s listening at 8, gives
	 * [city, routeA, A(1), s, B(2)]. Snippets listening at no tour POI are left out.
	 */
	private void prepareData() {
		
		finalTour.clear();
		
		City c = tour.getCity();
		// Renames the tour's own City object to the instructions text; its old name is not kept.
		c.setName(getString(R.string.initial_instructions));
		finalTour.add(c);
		
		// Positions start at 1 because 0 marks a POI as not in the tour in
		// updatePoisHorizontalView.
		int i = 1;
		for (Visitable p : tour.getPois()) {	
			if(p.getRoute() != null) {
				finalTour.add(p.getRoute());
			}

	        for(Snippet s : tour.getSnippets()){
	          if(s.getListenAtPoi() == p.getId()){
	            finalTour.add(s);
	          }
	        }
	        
	        p.setPositionOnTour(i);
	        finalTour.add(p);
	        
	        i++;
		}
	}

	@SuppressLint("NewApi") 
	private void loadSlidingUpPanelData() {
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		///voltar a colocar vazios para limpar objecto search view
		poiRow = null;
		tourOnViewOverview = null;
		tourOffViewOverview = null;
		searchOverview = (LinearLayout)getActivity().findViewById(R.id.search_view_overview); 
		final LinearLayout tourOverview = (LinearLayout)getActivity().findViewById(R.id.tour_overview);
		
		// Inflated without a parent; each is attached further down, or later by cancelSearch.
		tourOnViewOverview = layoutInflater.inflate(R.layout.tour_on_search_view_overview, null, false);
		tourOffViewOverview = layoutInflater.inflate(R.layout.tour_off_search_view_overview, null, false);
		
		final LinearLayout llTimerPois = (LinearLayout)tourOnViewOverview.findViewById(R.id.linear_layout_timer_pois_overview);
		final LinearLayout llEditPois = (LinearLayout)tourOnViewOverview.findViewById(R.id.linear_layout_edit_pois_overview);
		final LinearLayout llTourOnSearchPois = (LinearLayout)tourOnViewOverview.findViewById(R.id.linear_layout_search_pois_overview);
		LinearLayout llTourOffSearchPois = (LinearLayout)tourOffViewOverview.findViewById(R.id.linear_layout_search_pois);
		
		// Rebuilt on every call, so edits made to the tour show up in the new rows.
		prepareData();
		
		// Entries that are neither VisitablePOI nor SnippetObject add no row here. A POI's route
		// appears instead as the metro row placed before it.
		for(int i=1;i<finalTour.size();i++){
			final Asset asset = finalTour.get(i);

			
			if(asset instanceof VisitablePOI ){
				final VisitablePOI poi = (VisitablePOI)asset;
				// SE FOR UM POI
				poiRow = layoutInflater.inflate(R.layout.tour_overview_fragment_poi_row, null, false);
				///metro
				View metroRow = layoutInflater.inflate(R.layout.tour_overview_fragment_metro,null,false);
				
				
				// A metro row exists only for POIs reached by a route. It starts hidden and is
				// filled on its first toggle.
				if(poi.getRoute()!=null){
					final RelativeLayout layoutMetro = (RelativeLayout)metroRow.findViewById(R.id.relative_layout_metro_overview);
					final ImageView buttonMetroLeft = (ImageView)metroRow.findViewById(R.id.image_metro_left);
					final ImageView buttonMetroRight = (ImageView)metroRow.findViewById(R.id.image_metro_right);

					// Both arrows always carry the same tag, so either one toggles the same metro
					// diagram.
					buttonMetroLeft.setTag(METRO_INVISIBLE);
					buttonMetroRight.setTag(METRO_INVISIBLE);
					
					buttonMetroLeft.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// toggle the metro line between shown and hidden
							if(buttonMetroLeft.getTag().equals(METRO_INVISIBLE)){
								MetroView mv = (MetroView)layoutMetro.findViewById(R.id.drawing_metro);
								int lenghtLineForChangeStations = 0;
								// Recomputed on each show from the user's current location, so the
								// diagram follows the position at the moment of the tap.
								ArrayList<MetroStaionsDetails> mtDetails = loadDataForMetro(poi.getRoute());
								for(int i = 0;i<mtDetails.size();i++){
									if(mtDetails.get(i).getStationChange()){
										lenghtLineForChangeStations +=100;
									}
								}
								ViewGroup.LayoutParams params = mv.getLayoutParams(); 
								// Width is 300 plus 300 per station plus 100 per line change.
								// Example: 4 stations with one change gives 100 + 300 + 1200 =
								// 1600 pixels.
								params.width =lenghtLineForChangeStations+300+(mtDetails.size()*300);
								mv.setLayoutParams(params);
								mv.setStationsDetails(mtDetails);
								layoutMetro.setVisibility(View.VISIBLE);
								buttonMetroLeft.setTag(METRO_VISIBLE);
								buttonMetroRight.setTag(METRO_VISIBLE);
							}							
							else{
								layoutMetro.setVisibility(View.GONE);
								buttonMetroLeft.setTag(METRO_INVISIBLE);
								buttonMetroRight.setTag(METRO_INVISIBLE);
								
							}
						}
						
					});
					buttonMetroRight.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// toggle the metro line between shown and hidden
							if(buttonMetroLeft.getTag().equals(METRO_INVISIBLE)){
								MetroView mv = (MetroView)layoutMetro.findViewById(R.id.drawing_metro);
								int lenghtLineForChangeStations = 0;
								ArrayList<MetroStaionsDetails> mtDetails = loadDataForMetro(poi.getRoute());
								for(int i = 0;i<mtDetails.size();i++){
									if(mtDetails.get(i).getStationChange()){
										lenghtLineForChangeStations +=100;
									}
								}
								ViewGroup.LayoutParams params = mv.getLayoutParams(); 
								params.width =lenghtLineForChangeStations+300+(mtDetails.size()*300);
								mv.setLayoutParams(params);
								mv.setStationsDetails(mtDetails);
								layoutMetro.setVisibility(View.VISIBLE);
								buttonMetroLeft.setTag(METRO_VISIBLE);
								buttonMetroRight.setTag(METRO_VISIBLE);
							}							
							else{
								layoutMetro.setVisibility(View.GONE);
								buttonMetroLeft.setTag(METRO_INVISIBLE);
								buttonMetroRight.setTag(METRO_INVISIBLE);
								
							}
						}
					});
		
					// Added before the POI row, so the route shows ahead of the POI it leads to.
					tourOverview.addView(metroRow);
				}

				//fim metro
				
				updatePoisHorizontalView(poiRow,poi, tourOverview, tourOnViewOverview, tourOffViewOverview);
			}
			else if(asset instanceof SnippetObject){
				// SE FOR UM SNIPPET
				final SnippetObject snippet = (SnippetObject)asset;
				View snippetRow = layoutInflater.inflate(R.layout.tour_overview_fragment_snippet_row, null, false);
				
				
				updateSnippetHorizontalView(snippetRow, snippet, tourOverview,tourOnViewOverview,tourOffViewOverview);
			}

		}
		
		if(tour.isPlannedTour()){
		//NOTICE PLANNED TOUR
			stateButtonTimer(tourOnViewOverview,false);
			// The first call only sets the EDIT_TOUR tag and the label; it returns false and does
			// not enter edit mode.
			stateButtonEditTour(llEditPois);
			llTimerPois.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					stateButtonTimer(tourOnViewOverview,false);
				}
			});
			
			llEditPois.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					editTour(poiRow,tourOverview, tourOnViewOverview, tourOffViewOverview, llEditPois);
				}
			});
			llTourOnSearchPois.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					searchPois(tourOnViewOverview);
				}
			});
			
			// Attached once here. cancelSearch later attaches the same instance again, which keeps
			// its timer and edit tags.
			searchOverview.addView(tourOnViewOverview);
		}
		//NOTICE NORMAL TOUR
		else{
			llTourOffSearchPois.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					searchPois(tourOffViewOverview);
				}
			});
			searchOverview.addView(tourOffViewOverview);
		}
	}
	

	/**
	 * Fills one POI row and appends it to tourOverview. In edit mode the icon tag records whether
	 * the POI is in the tour, and addOrRemovePoisOnTour reads that tag back instead of the POI's
	 * position.
	 */
	public void updatePoisHorizontalView(final View poiRow,final VisitablePOI poi,final LinearLayout tourOverview,final View tourOnViewOverview,View tourOffViewOverview){
		
		TextView tvPoiNameOverview = (TextView)poiRow.findViewById(R.id.poi_asset_name_overview);
		final ImageView ivPoiImageOverview = (ImageView)poiRow.findViewById(R.id.poi_asset_imagem_overview);
		final ImageView ivEditPois = (ImageView)poiRow.findViewById(R.id.image_view_edit_pois);
		TextView tvPoiTeaserOverview = (TextView)poiRow.findViewById(R.id.poi_asset_teaser_overview);
		TextView tvPoiDistanceOverview = (TextView)poiRow.findViewById(R.id.poi_walking_distance_text_overview);
		TextView tvPoiVisitTimeOverview = (TextView)poiRow.findViewById(R.id.poi_visite_time_text_overview);
		LinearLayout distanceToPoi = (LinearLayout)poiRow.findViewById(R.id.linear_layout_distance);
		
		if(globalEditTour){
			ivEditPois.setVisibility(View.VISIBLE);
			// A nonzero position means the POI is in the tour. editTour resets every position to 0
			// and then numbers the tour's POIs, so this check stays consistent within edit mode.
			if(poi.getPositionOnTour()!=0){
				ivEditPois.setBackgroundDrawable((getResources().getDrawable(R.drawable.icon_poi_delete)));
				ivEditPois.setTag(ON_TOUR);
			}
			else{
				ivEditPois.setBackgroundDrawable((getResources().getDrawable(R.drawable.icon_poi_check)));
				ivEditPois.setTag(OFF_TOUR);
			}
			ivEditPois.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					addOrRemovePoisOnTour(ivEditPois, poi,poiRow,tourOverview,tourOnViewOverview);
				}
			});
		}
		else{
			ivEditPois.setVisibility(View.GONE);
		}
		
		tvPoiNameOverview.setText(poi.getName());
		tvPoiTeaserOverview.setText(poi.getTeaser());
		// Walking time is cut to whole minutes with an apostrophe: 12.7 shows as 12'.
		int walkingTIme = (int)poi.getWalkingTime();
		String walkingTimeText = walkingTIme+"'";
		tvPoiDistanceOverview.setText(walkingTimeText);
		String visitTimeText = poi.getVisit_time()+"'";
		tvPoiVisitTimeOverview.setText(visitTimeText);
		String imagePoiIdOverview = poi.getCurrentImage();
		if(imagePoiIdOverview != null) {
		  String imagePath = "/images/small-"+imagePoiIdOverview;
				
		  BitmapFactory.Options options = new BitmapFactory.Options();
		  
		  // decodeFile returns null when the file is missing or cannot be decoded, which leaves
		  // the image view empty.
		  bitmap = BitmapFactory.decodeFile(mObbPath+imagePath,options);
		  ivPoiImageOverview.setImageBitmap(bitmap);
		}
		
		// The row is tagged with the POI id.
		poiRow.setTag(poi.getId());
		
		// Walking distance only means something for planned tours, so other tours hide it.
		if(!tour.isPlannedTour()){
			distanceToPoi.setVisibility(View.GONE);
		}
		
		// In edit mode no row click is set, so taps reach only the add or remove icon.
		if(!globalEditTour){
			poiRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {				
					// collapse the search view if one is open
					if(globalSearch!=null){
						collapsedSearchView(globalSearch);
					}
					
					mCallBack.goToDetailPOI(poi);
				}
			});
		}
		tourOverview.addView(poiRow);
		
	}
	
	/**
	 * Fills a snippet row the same way as a POI row. Snippets have no edit icon, and a tap opens
	 * them through the same goToDetailPOI callback.
	 */
	@SuppressLint("NewApi") 
	public void updateSnippetHorizontalView(View snippetRow,final SnippetObject snippet,final LinearLayout tourOverview,View tourOnViewOverview,View tourOffViewOverview){
		
		TextView tvSnippetNameOverview = (TextView)snippetRow.findViewById(R.id.snippet_asset_name_overview);
		TextView tvSnippetTeaserOverview = (TextView)snippetRow.findViewById(R.id.snippet_asset_teaser_overview);
		ImageView ivSnippetImage = (ImageView)snippetRow.findViewById(R.id.snippet_asset_imagem_overview);
		
		tvSnippetNameOverview.setText(snippet.getName());
		tvSnippetTeaserOverview.setText(snippet.getDescription());
		
		String imageSnippetIdOverview = snippet.getCurrentImage();
		if(imageSnippetIdOverview != null) {
		  String imagePath = "/images/small-"+imageSnippetIdOverview;
		  BitmapFactory.Options options = new BitmapFactory.Options();
		
		  bitmap = BitmapFactory.decodeFile(mObbPath+imagePath,options);
		
		  ivSnippetImage.setImageBitmap(bitmap);
		}
		
		snippetRow.setTag(snippet.getId());
		
		if(!globalEditTour){
			snippetRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {				
					mCallBack.goToDetailPOI(snippet);
				}
			});
		}
		tourOverview.addView(snippetRow);
	}
	
	@SuppressLint("NewApi") 
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void searchPois(final View viewOverview){
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		final LinearLayout regulableBackground  = (LinearLayout)getActivity().findViewById(R.id.linear_layout_tour_overview);
		final LinearLayout tourPois = (LinearLayout)getActivity().findViewById(R.id.tour_overview);
		final LinearLayout searchViewOverview = (LinearLayout)getActivity().findViewById(R.id.search_view_overview); 
		final View searchView = layoutInflater.inflate(R.layout.search_view_overview, null, false);
		
		// Emptying the header first leaves the search layout as its only child.
		removeSeachVIew();
		
		searchViewOverview.addView(searchView);
		changeColorBaackground(this.DARK_GREY);
		// Outside edit mode, the tour's POIs are listed again, in place of the rows, under the
		// search field. In edit mode the list is left as it is.
		if(!globalEditTour){
			removeTourOverview();
			for(int i=1;i<finalTour.size();i++){
				final Asset asset = finalTour.get(i);
				if(asset instanceof VisitablePOI ){
					final VisitablePOI poi = (VisitablePOI)asset;
					View poiRow = layoutInflater.inflate(R.layout.tour_overview_fragment_poi_row, null, false);
					updatePoisHorizontalView(poiRow, poi, tourPois,viewOverview, viewOverview);
				}
				
			}
		}
			
		// Looked up through the activity, which works only because the search layout was attached
		// just above.
		final SearchView search = (SearchView)getActivity().findViewById(R.id.search_view_overview2);
		TextView tvCancelSearchPoisOverview = (TextView)getActivity().findViewById(R.id.text_view_cancel_search_view);
		
		tvCancelSearchPoisOverview.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelSearch(search);
			}
		});
		
		
		// The SearchView setup and listeners run only on Honeycomb or later. On older versions the
		// field stays shown without filtering.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			customizeSearchView(search);
			search.onActionViewExpanded();
			// The panel is 500dp tall while typing and goes back to 430dp on submit or cancel.
			regulableBackground.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)ScreenOptions.convertDpToPixel(500, getActivity().getApplicationContext())));
			
			globalSearch = search;
			
			search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Set before collapsing and cleared after redrawing, so onQueryTextChange
					// skips any filtering while the flag is up.
					cancelSubmit = true;
					collapsedSearchView(search);
					removeSeachVIew();
					
					searchViewOverview.addView(searchView);
					regulableBackground.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)ScreenOptions.convertDpToPixel(430, getActivity().getApplicationContext())));
					
					
					removeTourOverview();
					// Shows the matches from the last query change. The submitted text itself is
					// not filtered again.
					for(int i = 0;i<findPois.size();i++){
						VisitablePOI poi = findPois.get(i);
						View poiRow = getActivity().getLayoutInflater().inflate(R.layout.tour_overview_fragment_poi_row, null, false);
						updatePoisHorizontalView(poiRow, poi, tourPois,viewOverview, viewOverview);
					}
					cancelSubmit = false;
					// Returning false leaves the default submit handling to the SearchView.
					return false;
				}
				
				@Override
				public boolean onQueryTextChange(String query) {
					if(!cancelSubmit){
						updateResultsOfSearch(query,viewOverview);
					}
					return true;
				}
			});
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Boolean updateResultsOfSearch(String query,View viewOverview) {
		LinearLayout tourPois = (LinearLayout)getActivity().findViewById(R.id.tour_overview);
		tourPois.removeAllViews();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if(globalEditTour){
				findPois.clear();
				for(int i=0;i<totalPois.size();i++){
					final Asset asset = totalPois.get(i);
					if(asset instanceof VisitablePOI ){
						final VisitablePOI poi = (VisitablePOI)asset;
					
					if(poi.getName().toLowerCase().contains(query.toLowerCase())){
						findPois.add(poi);
						LayoutInflater layoutInflater = getActivity().getLayoutInflater();
						View poiRow = layoutInflater.inflate(R.layout.tour_overview_fragment_poi_row, null, false);
						
						
						updatePoisHorizontalView(poiRow, poi, tourPois,viewOverview, viewOverview);
					}
				}

				}
			
			}
			else{
				findPois.clear();
				for(int i=1;i<finalTour.size();i++){
					final Asset asset = finalTour.get(i);
					if(asset instanceof VisitablePOI ){
						final VisitablePOI poi = (VisitablePOI)asset;
					
						if(poi.getName().toLowerCase().contains(query.toLowerCase())){
							findPois.add(poi);
							LayoutInflater layoutInflater = getActivity().getLayoutInflater();					
							View poiRow = layoutInflater.inflate(R.layout.tour_overview_fragment_poi_row, null, false);
							
							updatePoisHorizontalView(poiRow, poi, tourPois,viewOverview, viewOverview);
						}	
					}
					
				}
			}
		}
		
		return true;
	} 
	
		/**
		 * The icon's tag, not the POI's position, decides the action: ON_TOUR removes the POI from
		 * the tour and OFF_TOUR adds it, and the tag and icon then flip. The times are then
		 * recomputed, and only the timer label text is refreshed, without changing its mode.
		 */
		public void addOrRemovePoisOnTour(ImageView ivEditPois,VisitablePOI poi,View poiRow,LinearLayout tourOverview,View tourOnViewOverview){
			//if poi existe no tour
			if(ivEditPois.getTag().equals(ON_TOUR)){
				tour.removePoi(poi);
				ivEditPois.setBackgroundDrawable((getResources().getDrawable(R.drawable.icon_poi_check)));
				ivEditPois.setTag(OFF_TOUR);
			}
			else if(ivEditPois.getTag().equals(OFF_TOUR)){
				tour.addNewPoi(poi);
				ivEditPois.setBackgroundDrawable((getResources().getDrawable(R.drawable.icon_poi_delete)));
				ivEditPois.setTag(ON_TOUR);
			}
			
			calculationTotalTimeTour();
			
			// ATUALIZAR O BUTTON DO TIMER estatico
			
			stateButtonTimer(tourOnViewOverview,true);
		}
		
		/**
		 * Sets the panel back to 430dp. In edit mode only the on-tour header is restored and the
		 * rows stay as they are. Otherwise the whole panel is rebuilt through
		 * loadSlidingUpPanelData, which inflates new headers.
		 */
		public void cancelSearch(SearchView search){
			final LinearLayout regulableBackground  = (LinearLayout)getActivity().findViewById(R.id.linear_layout_tour_overview);
			regulableBackground.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)ScreenOptions.convertDpToPixel(430, getActivity().getApplicationContext())));
			if(globalEditTour){
				collapsedSearchView(search);
				removeSeachVIew();
				searchOverview.addView(tourOnViewOverview);
			}
			else{
				removeSeachVIew();
				removeTourOverview();
				changeColorBaackground(this.LIGHT_GREY);
				collapsedSearchView(search);
				loadSlidingUpPanelData();
			}
		}
		
		/**
		 * stateButtonEditTour returns true only when moving from EDIT_TOUR to DONE. On entering,
		 * every known POI is drawn with an icon that shows whether it is in the tour. On leaving,
		 * the strip is rebuilt from the changed tour, and the activity is told through
		 * refreshTour.
		 */
		public void editTour(View poiRow,LinearLayout tourOverview, View tourOnViewOverview,View tourOffViewOverview,LinearLayout llEditPois) {
			 
			Boolean editButtonState = stateButtonEditTour(llEditPois);
			
			if(editButtonState){
				prepareData();
				
				
				globalEditTour = true;
				removeTourOverview();
				
				totalPois = jittApplication.getDataManager().getPois();
				// Resets every position to 0 first, so only POIs found in the tour below end up
				// with a nonzero position.
				for(int i=0;i<totalPois.size();i++){	
				  totalPois.get(i).setPositionOnTour(0);
				}
				
				for(int i=0;i<totalPois.size();i++){
					
					final Asset asset = totalPois.get(i);
					

					final VisitablePOI poi = (VisitablePOI)asset;
					
					// Numbers matches by their place in the tour. Example: for tour POIs with ids
					// [3, 7], the POI with id 7 gets position 2.
					for(int j=0;j<tour.getPoiCount();j++){
						
						if(poi.getId()==tour.getPois().get(j).getId()){
							poi.setPositionOnTour(j+1);
						}
					}
					// SE FOR UM POI
					View editPoiRow = getActivity().getLayoutInflater().inflate(R.layout.tour_overview_fragment_poi_row, null, false);
					
					updatePoisHorizontalView(editPoiRow, poi, tourOverview,tourOnViewOverview, null);
	
				}
				
			}
			else{
				globalEditTour = false;
				removeTourOverview();
				removeSeachVIew();
				
				// The list is rebuilt with the changed tour before loadSlidingUpPanelData draws it
				// again.
				prepareData();
				mCallBack.refreshTour();
				loadSlidingUpPanelData();

			}
		}
		
		
		/**
		 * Toggles the timer between end-time mode (TIME_TO_END, clock icon, estimatedTime) and
		 * duration mode (DURATION, countdown icon, remaningTime). With no tag yet, it starts in
		 * end-time mode.
		 */
		@SuppressLint("NewApi") 
		public void stateButtonTimer(View tourOnViewOverview,boolean refreshTime) {
			
			LinearLayout llTimerPoisOverview = (LinearLayout)tourOnViewOverview.findViewById(R.id.linear_layout_timer_pois_overview);
			TextView tvTimerPoisOverview = (TextView)tourOnViewOverview.findViewById(R.id.text_view_timer_pois_overview);
			ImageView ivTimerPoisOvreview = (ImageView)tourOnViewOverview.findViewById(R.id.image_button_timer_pois_overview);
			
			// With refreshTime set, only the label text of the displayed mode is refreshed; the
			// toggle below runs on the other calls.
			if(refreshTime){
				
				// Under the DURATION tag the label shows remaningTime, matching the toggle branch
				// below.
				if(llTimerPoisOverview.getTag().equals(DURATION)){
					String timeInHourMInutes = converterTime(remaningTime,-1);
					tvTimerPoisOverview.setText(timeInHourMInutes);
					
				}
				else{
					String timeInHourMInutes = converterTime(estimatedTime,-1);
					tvTimerPoisOverview.setText(timeInHourMInutes);
				}
				return;
			}
			
			if(llTimerPoisOverview.getTag()==null){
				ivTimerPoisOvreview.setBackground(getResources().getDrawable(R.drawable.tour_time_clock));
				llTimerPoisOverview.setTag(TIME_TO_END);
				String timeInHourMInutes = converterTime(estimatedTime,-1);				
				tvTimerPoisOverview.setText(timeInHourMInutes);
				
			}
			
			else if(llTimerPoisOverview.getTag().equals(DURATION)){
				
				ivTimerPoisOvreview.setBackground(getResources().getDrawable(R.drawable.tour_time_clock));
				
				llTimerPoisOverview.setTag(TIME_TO_END);
				String timeInHourMInutes = converterTime(estimatedTime,-1);
				tvTimerPoisOverview.setText(timeInHourMInutes);
			}
			else if(llTimerPoisOverview.getTag().equals(TIME_TO_END)){
				ivTimerPoisOvreview.setBackground(getResources().getDrawable(R.drawable.tour_time_countdown_timer));
				
				llTimerPoisOverview.setTag(DURATION);
				String timeInHourMInutes = converterTime(remaningTime,-1);
				tvTimerPoisOverview.setText(timeInHourMInutes);
			}
		}
		
		/**
		 * Cycles the edit button through a three-state tag: none to EDIT_TOUR, EDIT_TOUR to DONE
		 * with a dark background, and DONE back to EDIT_TOUR with a light background. The label is
		 * read from the field tourOnViewOverview, so llEditPois must belong to the header
		 * currently in that field.
		 */
		public Boolean stateButtonEditTour(LinearLayout llEditPois){
			TextView tvEditPois = (TextView)tourOnViewOverview.findViewById(R.id.text_view_edit_pois_overview);
			Boolean state = false;
			if(llEditPois.getTag()==null){
				llEditPois.setTag(EDIT_TOUR);
				tvEditPois.setText(getString(R.string.edit_tour));
			}
			else if(llEditPois.getTag().equals(EDIT_TOUR)){
				llEditPois.setTag(DONE);
				tvEditPois.setText(getString(R.string.done));
				changeColorBaackground(this.DARK_GREY);
				state = true;
			}
			else if(llEditPois.getTag().equals(DONE)){
				llEditPois.setTag(EDIT_TOUR);
				tvEditPois.setText(getString(R.string.edit_tour));
				changeColorBaackground(this.LIGHT_GREY);

				state = false;
			}
			return state;
		}
		
		/**
		 * Calendar.HOUR counts 0 to 11. Example: at 3:40 PM, actualTime is 3*60 + 40 = 220; with a
		 * 90-minute tour, estimatedTime is 310, shown as 5h 10m, and remaningTime is 90, shown as
		 * 1h 30m.
		 */
		public void calculationTotalTimeTour(){
			Calendar c = Calendar.getInstance();
			int actualMinutes = c.get(Calendar.MINUTE);
			int actualHours = c.get(Calendar.HOUR);//return a time with base 12
			
			int actualTime = actualHours*60+actualMinutes;
			
			int visitEndTime = actualTime+tour.getEstimatedTime();
			
			this.estimatedTime = visitEndTime;
			this.remaningTime = tour.getEstimatedTime();
			
			
			
		}

		
		/**
		 * Builds one entry for the origin station of each track in the route, then one for the
		 * last track's end station. n tracks give n+1 entries when that end station is found. The
		 * list is empty when the route is null or the user has no location visitable.
		 */
		public ArrayList<MetroStaionsDetails> loadDataForMetro(RoutingObject ro){
			ArrayList<MetroStaionsDetails> mtStations = new ArrayList<MetroStaionsDetails>();
			VisitablePOI lastPoi = null;
			JittLocationManager jlm = jittApplication.getJlm();
			if(jlm.getUserLocationVisitable()!=null){
				lastPoi = jlm.getUserLocationVisitable();
			}
			if(lastPoi !=null && ro != null){
				
				DBTrack last = null;
				int j = 0;
		    	MetroTools mt = new MetroTools(jittApplication.getDataManager(), 1507);
				
		    	for (DBTrack track : ro.getTracks()) {		    		
					MetroStaionsDetails mtDetails = new MetroStaionsDetails();
					DBStation station = track.getStationOriginObject();
					mtDetails.setStationName(station.getLocationName());
					mtDetails.setStationLine(track.getLineName());
					
					mtDetails.setStationChange(false);
					// A line change between consecutive tracks marks the origin station as an
					// exchange, which adds 100 to the diagram width.
					if(last!=null){
						if(track.getLine() != last.getLine()){
							station.setExchangeStation(true);
							mtDetails.setStationChange(true);
						}
					}
					
					// Directions are attached to the first station and to exchange stations. A
					// station already flagged as an exchange also gets them without a line change
					// here.
					if(j == 0 || station.isExchangeStation()) {
							// last station in line for track
							ArrayList<Long> dirs = mt.lastStationInLineForTrack(track);
							String directions ="";
							for (long stationId : dirs) {
								DBStation s = jittApplication.getDataManager().selectStationForID(stationId);
								// Direction names are joined with a trailing space after each one.
								directions+=s.getLocationName()+" ";
							}
							mtDetails.setStationDirection(directions);
					}
					
					mtStations.add(mtDetails);
					
					last = track;
					j++;
				}
		    	
		    	if(last!=null){
		    		DBStation station = jittApplication.getDataManager().selectStationForID(last.getStationEnd());
		    		
		    		if(station != null) {
				        // get the details for the end station
		    			MetroStaionsDetails mtDetails = new MetroStaionsDetails();
		    			mtDetails.setStationName(station.getLocationName());
		    			mtDetails.setStationChange(false);
		    			mtStations.add(mtDetails);
				        }
		    	}

			}
			
			
			return mtStations;
		}
		
		/**
		 * Splits minutes into whole hours and the minutes left over, then takes 12 off the hours
		 * once if they reach 12. Examples: 310 gives 5h 10m, 790 gives 1h 10m, 1500 gives 13h 0m.
		 */
		public String converterTime(int totalMinutes,int remaningTime){
			//converter time on minutes to time in Hours and Minutes
			int hours = totalMinutes / 60; //since both are ints, you get an int
			int minutes = totalMinutes % 60;
			
			if(hours >= 12){
				hours = hours-12;
			}
			
			
			
			return hours + "h " + minutes + "m";
		}
		
		/**
		 * Sets the searchable info again before collapsing the view; both steps run only on
		 * Honeycomb or later.
		 */
		public void collapsedSearchView(SearchView search){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				SearchManager manager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
				search.setSearchableInfo(manager.getSearchableInfo(getActivity().getComponentName()));
				search.onActionViewCollapsed();//Collapse the action view that is shown via the item option
			}
		}
		
		/**
		 * Empties the header container, removing whichever header or search layout it held.
		 */
		public void removeSeachVIew(){
			LinearLayout searchViewOverview = (LinearLayout)getActivity().findViewById(R.id.search_view_overview); 
			searchViewOverview.removeAllViews();
		}
		/**
		 * Empties the row strip, including metro rows.
		 */
		public void removeTourOverview(){
			LinearLayout tourPois = (LinearLayout)getActivity().findViewById(R.id.tour_overview);
			tourPois.removeAllViews();
		}
		
		/**
		 * DARK_GREY darkens the header, the rows and the scroll view. Any other value makes all
		 * three transparent.
		 */
		public void changeColorBaackground(int color){
			LinearLayout llsearchViewOverview = (LinearLayout)getActivity().findViewById(R.id.search_view_overview);
			LinearLayout llViewOverview = (LinearLayout)getActivity().findViewById(R.id.tour_overview);
			HorizontalScrollView backgroundScrollView = (HorizontalScrollView)getActivity().findViewById(R.id.scrollmenu);
			if(color == this.DARK_GREY){
				llsearchViewOverview.setBackgroundColor(getResources().getColor(R.color.grey_text));
				llViewOverview.setBackgroundColor(getResources().getColor(R.color.grey_text));
				backgroundScrollView.setBackgroundColor(getResources().getColor(R.color.grey_text));
			}
			else{
				llsearchViewOverview.setBackgroundColor(getResources().getColor(R.color.background_transparent));
				llViewOverview.setBackgroundColor(getResources().getColor(R.color.background_transparent));
				backgroundScrollView.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
		}
		
		/**
		 * Finds the SearchView's internal text field, search icon and close button by their
		 * platform id names. The search icon is hidden by giving it a 0 by 0 size, the close
		 * button gets its own icon on white, and the text is set to black at 13sp.
		 */
		public void customizeSearchView(SearchView search){
			SearchManager manager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			search.setSearchableInfo(manager.getSearchableInfo(getActivity().getComponentName()));
			// Get the "text" view
			AutoCompleteTextView search_text = (AutoCompleteTextView)search.findViewById(search.getContext().getResources().getIdentifier ("android:id/search_src_text", null, null));
			
			
			int magId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
			int closeId = getResources().getIdentifier("android:id/search_close_btn", null, null);
			ImageView closeImg = (ImageView) search.findViewById(closeId);
			closeImg.setBackgroundColor(getResources().getColor(R.color.white));
			closeImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_search_close));
			ImageView magImage = (ImageView) search.findViewById(magId);
	    	
			magImage.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			search_text.setTextColor(Color.BLACK);
			search_text.setTextSize(13);
	
		}
}
