/*
 * Lets the user pick a tour length by tapping segments of a round time button and toggle four tour
 * options, then either passes a "just go" choice straight to the host activity or plans a tour on
 * a background thread. A tap is located by scaling the touch point into mask bitmaps that are
 * loaded in onResume and recycled in onPause. The four toggles write into the options array, which
 * the planning thread reads to set planner parameters on GeoTools. When planning ends, a Handler
 * on the calling thread dismisses the progress dialog and, on success, calls the listener's
 * newTour with the selected minutes.
 */
package net.jalsavo.jitt.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.jalsavo.jitt.R;
import net.jalsavo.jitt.callbacks.OnTimeSelectionListener;
import net.jalsavo.jitt.custom.elements.CustomTextView;

import org.osmdroid.util.BoundingBoxE6;

import pt.jalsavo.jitt.JittApplication;
import pt.jalsavo.jitt.geotools.City;
import pt.jalsavo.jitt.geotools.GeoTools;
import pt.jalsavo.jitt.geotools.Snippet;
import pt.jalsavo.jitt.geotools.Tour;
import pt.jalsavo.jitt.geotools.Visitable;
import pt.jalsavo.jitt.geotools.VisitablePOI;
import pt.jalsavo.jitt.utils.MyLog;

public class TimeSelectionFragment extends Fragment  {
	
	private static final String TAG = "TimeSelectionFragment";

	private BoundingBoxE6 tilesBdsE6;
	
	/**
	 * Set in onActivityCreated. The planning thread reaches the data manager, the location manager
	 * and the stored tour through it, so planning needs that callback to have run first.
	 */
	JittApplication jittApplication;

	/**
	 * The host activity, cast in onAttach. It receives newTour calls and answers canGoToMap for
	 * the planning thread.
	 */
	OnTimeSelectionListener mCallBack;


	/**
	 * Decoded in onResume and recycled and nulled in onPause, so they are usable only while the
	 * fragment is resumed. That is also the only time the time button is enabled.
	 */
	private Bitmap mBitmap2 = null;
	private Bitmap mBitmap4 = null;
	private Bitmap mBitmap8 = null;
	private Bitmap mBitmap2d = null;
	private Bitmap mBitmapJustGo = null;
	private Bitmap mBitmapPlay = null;
	/**
	 * Chosen duration in minutes. It is 0 until a segment is tapped, -1 for the "just go" segment,
	 * and otherwise 120, 240, 480 or 960.
	 */
	private int timeSelected = 0;

	/**
	 * These flags are static, so every instance of this fragment shares them and they keep their
	 * values when a new view is built. onCreateView resets only the toggles' tags, images and
	 * texts.
	 */
	protected static boolean start = false;
	protected static boolean transport = false;
	protected static boolean interiors = false;
	protected static boolean ignore = false;

	/**
	 * Index 0 is return to start, 1 transport, 2 interiors and 3 ignore visited. This same array
	 * object is handed to PlanningThread, which reads it when it runs.
	 */
	public boolean[] options = new boolean[4];

	@Override
	public void onResume() {
		MyLog.i(TAG, "onResume");
		super.onResume();
		
		// Re-enabled here because onPause disables it while the mask bitmaps are released.
		ImageButton timeButton = (ImageButton) getView().findViewById(R.id.button_time);
		timeButton.setEnabled(true);

		// bitmaps used as hit masks for the segments of the time button
		mBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.btime2);
		mBitmap4 = BitmapFactory.decodeResource(getResources(), R.drawable.btime4);
		mBitmap8 = BitmapFactory.decodeResource(getResources(), R.drawable.btime8);
		mBitmap2d = BitmapFactory.decodeResource(getResources(), R.drawable.btime2d);
		mBitmapJustGo = BitmapFactory.decodeResource(getResources(), R.drawable.btime_go);
		mBitmapPlay = BitmapFactory.decodeResource(getResources(), R.drawable.timecirclebase_play);
}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		MyLog.i(TAG, "onPause");
		super.onPause();
		// Disabling the button first means its touch listener, which reads the mask bitmaps, is no
		// longer called once they are recycled below.
		ImageButton timeButton = (ImageButton) getView().findViewById(R.id.button_time);
		timeButton.setEnabled(false);

		// Each mask is recycled and nulled here, and the next onResume decodes fresh ones.
		mBitmap2.recycle();
		mBitmap2 = null;
		mBitmap4.recycle();
		mBitmap4 = null;
		mBitmap8.recycle();
		mBitmap8 = null;
		mBitmap2d.recycle();
		mBitmap2d = null;
		mBitmapJustGo.recycle();
		mBitmapJustGo = null;
		mBitmapPlay.recycle();
		mBitmapPlay = null;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.timeselection, container, false);

		RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.mainLayout);
		// Setting a click listener makes the layout clickable, so touches on its empty areas are
		// consumed here instead of passing to views behind the fragment.
		rl.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    //populate this method when you need it
		    }
		});

		final ImageButton timeButton = (ImageButton) rootView.findViewById(R.id.button_time);

		final ImageView playButtonImage = (ImageView) rootView.findViewById(R.id.button_play_image);
		final ImageView view = (ImageView) rootView.findViewById(R.id.button_play_image);

		final ImageView returnStart = (ImageView) rootView.findViewById(R.id.returnStart);
		final ImageView useTransport = (ImageView) rootView.findViewById(R.id.useTransport);
		final ImageView visitInteriors = (ImageView) rootView.findViewById(R.id.visitInteriors);
		final ImageView ignoreVisited = (ImageView) rootView.findViewById(R.id.ignoreVisited);

		final RelativeLayout llReturnStart = (RelativeLayout) rootView.findViewById(R.id.relative_layout_returnStart);
		final RelativeLayout llUseTransport = (RelativeLayout) rootView.findViewById(R.id.relative_layout_useTransport);
		final RelativeLayout llVisitInteriors = (RelativeLayout) rootView.findViewById(R.id.relative_layout_visitInteriors);
		final RelativeLayout llIgnoreVisited = (RelativeLayout) rootView.findViewById(R.id.relative_layout_ignoreVisited);

		final CustomTextView ctvReturnStart = (CustomTextView) rootView.findViewById(R.id.text_view_returnStart);
		final CustomTextView ctvUseTransport = (CustomTextView) rootView.findViewById(R.id.text_view_useTransport);
		final CustomTextView ctvVisitInteriors = (CustomTextView) rootView.findViewById(R.id.text_view_visitInteriors);
		final CustomTextView ctvIgnoreVisited = (CustomTextView) rootView.findViewById(R.id.text_view_ignoreVisited);

		// The tag string ON or OFF is the only state each toggle keeps in the view, and each click
		// listener flips on it.
		llReturnStart.setTag("OFF");
		llUseTransport.setTag("OFF");
		llVisitInteriors.setTag("OFF");
		llIgnoreVisited.setTag("OFF");

		returnStart.setBackgroundResource(R.drawable.return_origin_off);
		useTransport.setBackgroundResource(R.drawable.use_transport_off);
		visitInteriors.setBackgroundResource(R.drawable.visit_interiors_off);
		ignoreVisited.setBackgroundResource(R.drawable.ignore_visited_off);

		ctvReturnStart.setText(R.string.return_to_start);
		ctvUseTransport.setText(R.string.transportation);
		ctvVisitInteriors.setText(R.string.interiors);
		ctvIgnoreVisited.setText(R.string.avoid_visited);

		llReturnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Turning on paints the highlighted rectangle, white text and the "on" icon, while
				// turning off restores the blue text. The flag and options[0] follow the new
				// state.
				if(llReturnStart.getTag().equals("OFF")) {

					llReturnStart.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.time_selection_left_rectangle_on));
					ctvReturnStart.setTextColor(getResources().getColor(R.color.white));
					returnStart.setBackgroundResource(R.drawable.return_origin_on);
					llReturnStart.setTag("ON");
					start = true;
				} else {
					llReturnStart.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.time_selection_left_rectangle_off));
					ctvReturnStart.setTextColor(getResources().getColor(R.color.blue_text_and_icons));
					returnStart.setBackgroundResource(R.drawable.return_origin_off);
					llReturnStart.setTag("OFF");
					start = false;
				}
				options[0] = start;
			}
		});

		llUseTransport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(llUseTransport.getTag().equals("OFF")) {

					llUseTransport.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.time_selection_center_rectangle_on));
					ctvUseTransport.setTextColor(getResources().getColor(R.color.white));
					useTransport.setBackgroundResource(R.drawable.use_transport_on);
					llUseTransport.setTag("ON");
					start = true;
					transport = true;

				} else {
					llUseTransport.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.time_selection_center_rectangle_off));
					ctvUseTransport.setTextColor(getResources().getColor(R.color.blue_text_and_icons));
					useTransport.setBackgroundResource(R.drawable.use_transport_off);
					llUseTransport.setTag("OFF");
					transport = false;
				}
				options[1] = transport;
			}
		});

		llVisitInteriors.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The interiors and ignore-visited flags are stored as chosen. PlanningThread
				// inverts both when it turns them into avoid_interiors and use_visited.
				if(llVisitInteriors.getTag().equals("OFF")) {

					llVisitInteriors.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.time_selection_center_rectangle_on));
					ctvVisitInteriors.setTextColor(getResources().getColor(R.color.white));
					visitInteriors.setBackgroundResource(R.drawable.visit_interiors_on);
					llVisitInteriors.setTag("ON");
					interiors = true;
				} else {
					llVisitInteriors.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.time_selection_center_rectangle_off));
					ctvVisitInteriors.setTextColor(getResources().getColor(R.color.blue_text_and_icons));
					visitInteriors.setBackgroundResource(R.drawable.visit_interiors_off);
					llVisitInteriors.setTag("OFF");
					interiors = false;
				}
				options[2] = interiors;

			}
		});

		llIgnoreVisited.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(llIgnoreVisited.getTag().equals("OFF")) {

					llIgnoreVisited.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.time_selection_right_rectangle_on));
					ctvIgnoreVisited.setTextColor(getResources().getColor(R.color.white));
					ignoreVisited.setBackgroundResource(R.drawable.ignore_visited_on);
					llIgnoreVisited.setTag("ON");
					ignore = true;
				} else {
					llIgnoreVisited.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.time_selection_right_rectangle_off));
					ctvIgnoreVisited.setTextColor(getResources().getColor(R.color.blue_text_and_icons));
					ignoreVisited.setBackgroundResource(R.drawable.ignore_visited_off);
					llIgnoreVisited.setTag("OFF");
					ignore = false;
				}
				options[3] = ignore;

			}
		});


		timeButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only the press is examined. Returning false for every event, including this one,
				// leaves the ImageButton's own touch handling in place.
				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return false;
				double buttonW = timeButton.getWidth();
				double bitMapW = mBitmap2.getWidth();
				// Maps view pixels to mask pixels with the width ratio for both axes, so the masks
				// must keep the button's aspect ratio. For example, a button 600 px wide and a
				// mask 300 px wide give a scale of 2, so a touch at (400, 100) tests mask pixel
				// (200, 50).
				double scale = buttonW/bitMapW;
				int xEv = (int) (event.getX()/scale);
				int yEv = (int) (event.getY()/scale);
				// A non-zero pixel means the touch is inside that segment. Masks are tested in
				// this order and the first hit wins, so an overlapping area goes to the earlier
				// mask.
				if(mBitmap2.getPixel(xEv, yEv)!=0) {
					timeButton.setBackgroundResource(R.drawable.btime2);
					playButtonImage.setBackgroundResource(R.drawable.timecirclebaseoff);
					timeSelected = 120; // two hours
				} else if(mBitmap4.getPixel(xEv, yEv)!=0) {
					timeButton.setBackgroundResource(R.drawable.btime4);
					playButtonImage.setBackgroundResource(R.drawable.timecirclebaseoff);
					timeSelected = 240; // four hours
				} else if(mBitmap8.getPixel(xEv, yEv)!=0) {
					timeButton.setBackgroundResource(R.drawable.btime8);
					playButtonImage.setBackgroundResource(R.drawable.timecirclebaseoff);
					timeSelected = 480; // eight hours
				} else if(mBitmap2d.getPixel(xEv, yEv)!=0) {
					timeButton.setBackgroundResource(R.drawable.btime2d);
					playButtonImage.setBackgroundResource(R.drawable.timecirclebaseoff);
					// 960 minutes, which is twice the eight-hour value.
					timeSelected = 960; // two days
				} else if(mBitmapJustGo.getPixel(xEv, yEv)!=0) {
					timeButton.setBackgroundResource(R.drawable.btime_go);
					playButtonImage.setBackgroundResource(R.drawable.timecirclebaseoff);
					timeSelected = (-1); // just go, no planned tour
				} else if(mBitmapPlay.getPixel(xEv, yEv)!=0 && timeSelected != 0){

					if(timeSelected == -1) {
						mCallBack.newTour(timeSelected);						
					} else {					
						planTourNow(timeSelected,null);		
					}
				}
				return false;
			}
		});

		return rootView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		//Do nothing
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		jittApplication = (JittApplication)getActivity().getApplication();

	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Rethrows with the activity's description when the host does not implement the
			// listener, so a wrong host fails at attach time instead of at the first tap.
			mCallBack = (OnTimeSelectionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnNewTourListener");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.i(TAG, "onDestroy");
	}

	public Boolean planTourNow(int time, Location loc) {
		// An indeterminate dialog shown on the caller's thread. It stays up until the handler
		// receives the planning thread's message.
		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.planning_tour), true);

		// Created without a Looper argument, this Handler binds to the calling thread's Looper, so
		// planTourNow must be called from a thread that has one, as the touch listener's UI thread
		// does. The dismiss and the newTour call then run on that thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				// The listener gets the fragment's current timeSelected, not the time argument
				// this plan was started with; a failed plan (1) starts no tour.
				if (msg.what == 0) mCallBack.newTour(timeSelected);
			}
		};
		PlanningThread planningThread = new PlanningThread(time, loc, handler, options);
		planningThread.start();		

		// Returns true as soon as the thread starts, so the outcome of planning arrives only
		// through the handler.
		return true;
	}

	public void startAnimation (){
		ImageView animationIV = (ImageView) getView().findViewById(R.id.button_animation);
		// The pivot is the view's centre in its own pixels. Each sweep from 0 to 350 degrees lasts
		// 900 ms and repeats until stopAnimation clears it.
		RotateAnimation anim = new RotateAnimation(0.0f, 350.0f, animationIV.getWidth()/2, animationIV.getHeight()/2);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(900);
		anim.setRepeatCount(Animation.INFINITE);
		animationIV.startAnimation( anim );
		animationIV.setVisibility(ImageView.VISIBLE);
	}

	public void stopAnimation (){
		ImageView animationIV = (ImageView) getView().findViewById(R.id.button_animation);
		// Clearing the animation and hiding the view stops the spinner that startAnimation
		// started.
		animationIV.setAnimation(null);
		animationIV.setVisibility(ImageView.GONE);
	}

	/**
	 * Runs the tour planner off the main thread and always ends by sending one empty message to
	 * the handler: 0 when planned, 1 when planning throws.
	 */
	private class PlanningThread extends Thread {
		private Handler handler;
		private Location loc;
		private int visitTime;
		private boolean[] optionsFiltersArray;

		/**
		 * Keeps a reference to the caller's array, so a toggle changed before run reads it still
		 * takes effect.
		 */
		public PlanningThread(int visitTime, Location loc, Handler handler, boolean[] optionsArray) {
			this.handler = handler;
			this.visitTime = visitTime;
			this.loc = loc;
			optionsFiltersArray = optionsArray;
		}

		public void run() {

			ArrayList<Visitable> pois = jittApplication.getDataManager().getPois();
			City city = jittApplication.getDataManager().getCity();
			ArrayList<Snippet> snippets = jittApplication.getDataManager().getSnippets();
			GeoTools geotools = new GeoTools();

			geotools.setDataManager(jittApplication.getDataManager());
			// These two setters are called on the class, so the climb and descent rates apply to
			// GeoTools as a whole and not just to this instance.
			GeoTools.setClimbMetersPerMinute(15);
			GeoTools.setDescentMetersPerMinute(25);

			try {
				// Any exception thrown from here on ends the run with message 1 instead of 0.
				geotools.setPlanningTechnique("bestnextwithtwoopt");
				geotools.setPlannerCity(city);
				geotools.setPlannerInitialPois(pois);
				geotools.setPlannerInitialSnippets(snippets);
				geotools.setMinutesPerKM(20);
				geotools.setPriorityVsTime(1);
				geotools.setTimePenalty(0.2);
				if(optionsFiltersArray[0]) {
					geotools.setPlannerParameter("return_to_origin","true");
				} else {
					geotools.setPlannerParameter("return_to_origin","false");
				}
				if(optionsFiltersArray[1]) {
					// Metro tools are initialised for the city's id only when transport is on.
					// Otherwise killMetroTools is called before use_metro is set to false.
					geotools.initMetroTools(jittApplication.getDataManager(), city.getId());
					geotools.setPlannerParameter("use_metro","true");
				} else { 					
					geotools.killMetroTools();
					geotools.setPlannerParameter("use_metro", "false");
				}

				// The interiors toggle is inverted here, so "on" gives avoid_interiors false.
				// Further down, an "on" ignore-visited toggle likewise gives use_visited false.
				if(optionsFiltersArray[2]) {
					geotools.setPlannerParameter("avoid_interiors","false");
				} else {
					geotools.setPlannerParameter("avoid_interiors", "true");
				}

				if(optionsFiltersArray[3]) {
					geotools.setPlannerParameter("use_visited","false");
				} else {
					geotools.setPlannerParameter("use_visited", "true");
				}

				// placeholder start POI for the tour
				VisitablePOI start = new VisitablePOI();
				start.setName("* Starting Point ");
				start.setCategory(1);
				start.setPriority(0);

				float centerLat = city.getLat();
				float centerLon = city.getLon();
				geotools.setCenterLat(centerLat);
				geotools.setCenterLon(centerLon);

				// The location manager's centre is moved to the city centre on every planning run,
				// whatever start point is chosen below.
				jittApplication.getJlm().getCenterLocation().setLatitude(centerLat);
				jittApplication.getJlm().getCenterLocation().setLongitude(centerLon);

				double lat;
				double lon;
				boolean inMap = false;
				// Without a user fix, the city centre becomes the candidate. If canGoToMap rejects
				// the candidate, the start still falls back to the city centre, so the user's
				// position is used only when one exists and the host accepts it.
				if (jittApplication.getJlm().getUserLocation() != null) {
					lat = jittApplication.getJlm().getUserLocation().getLatitude();
					lon = jittApplication.getJlm().getUserLocation().getLongitude();
				} else {
					lat = centerLat;
					lon = centerLon;
				}

				inMap = mCallBack.canGoToMap(lat, lon);
				if (inMap){
					Log.e(TAG, "Using USER coordinates"); 
					start.setLat((float) lat);
					start.setLon((float) lon);
				} else {
					start.setLat(centerLat);
					start.setLon(centerLon);
					Log.i(TAG, "WARNING: no coordinates - using city centre");
				}

				Tour tour = geotools.planTour(start, visitTime, 1);

				// An empty tour triggers exactly one retry, with ignore_filters set and the POI
				// list fetched again. The result of that retry is stored even if it is also empty.
				if (tour.getPois().size() == 0) {
					Log.e(TAG, "### No POIs selected for tour... try again...");

					// Set filters to off and try again
					geotools.setPlannerParameter("ignore_filters", "true");
					pois = jittApplication.getDataManager().getPois();
					geotools.setPlannerInitialPois(pois);
					tour = geotools.planTour(start, visitTime, 1);

				}

				// The tour is marked planned and persisted with the activity's application
				// context, then replaces the application's tour before success is signalled.
				tour.setPlannedTour(true); // it was planned not ad hoc
				tour.makeTourPersistent(getActivity().getApplicationContext());
				tour.setApplicationContext(getActivity().getApplicationContext());

				jittApplication.setTour(tour);

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(1);
				return;
			}

			// Sent only after setTour, so the new tour is already stored when the handler calls
			// newTour.
			handler.sendEmptyMessage(0); 
		}
	}




}
