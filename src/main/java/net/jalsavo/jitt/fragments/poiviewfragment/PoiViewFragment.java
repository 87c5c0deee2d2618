/*
 * Shows one tour asset in a sliding detail panel: its name, description and image, and for
 * visitable POIs also address, contacts, directions and opening hours, under a status bar about
 * audio playback. The fragment arguments hold either an Integer index into the tour's POIs or an
 * Asset object. onActivityCreated resolves that value, marks the asset current in the tour, fills
 * the panel, enables sharing and builds SoundControlers, which drive playback through the tour
 * service. The host activity must implement OnPOIViewListener, which receives the navigation,
 * purchase and full-screen-image requests. tour, tourService and asset are set only in
 * onActivityCreated, so the public sound-bar methods depend on it having run.
 */
package net.jalsavo.jitt.fragments.poiviewfragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;

import net.jalsavo.jitt.R;
import net.jalsavo.jitt.activities.MapActivity;
import net.jalsavo.jitt.callbacks.OnPOIViewListener;
import net.jalsavo.jitt.custom.elements.CustomTextView;
import net.jalsavo.jitt.social.AHSocialAuthAdapter;
import net.jalsavo.jitt.utils.ScreenOptions;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

import pt.jalsavo.jitt.IJittPlaybackService;
import pt.jalsavo.jitt.JittApplication;
import pt.jalsavo.jitt.geotools.Asset;
import pt.jalsavo.jitt.geotools.SnippetObject;
import pt.jalsavo.jitt.geotools.Tour;
import pt.jalsavo.jitt.geotools.VisitablePOI;
import pt.jalsavo.jitt.utils.MyLog;

public class PoiViewFragment extends Fragment {
	
	private static final String TAG = "PoiViewFragment";

	LinearLayout llSoundTimeLine;
	RelativeLayout rlSoundControlers;
	
	MapActivity mapActivity;
	
	//variable references
	JittApplication jittApplication;
	/**
	 * Root directory of the mounted data; every image path here is built as this value plus
	 * "/images/" plus the image name.
	 */
	String mObbPath;
	AHSocialAuthAdapter adapter;
	OnPOIViewListener mCallBack;

	IJittPlaybackService tourService;
	CustomTextView topMessage;
	/**
	 * Last decoded picture, shared by the panel loader, the share listener and the Instagram
	 * intent; each of them overwrites it.
	 */
	Bitmap bitmap;
	PoiViewFragment poiViewFragment = this;
	/**
	 * Resolved in onActivityCreated from getShownIndex(); it is null until then, and the status
	 * and share code dereference it.
	 */
	Asset asset;
	Tour tour;
	private SoundControlers soundControlers;
	StorageManager storageManager;

	private View slidingView;
	
	/**
	 * Stores the index under "poiToViewIdx", so a fragment made here never takes the autoplay
	 * branch in onActivityCreated, which shows the tour's POI at that index.
	 */
	public static PoiViewFragment newInstance (int shownIndex) {
		PoiViewFragment f = new PoiViewFragment();
		Bundle args = new Bundle();
		args.putSerializable("poiToViewIdx", shownIndex);
		f.setArguments(args);
		return f;
	}

	/**
	 * Returns the argument under "poiToViewIdx" when present, otherwise the one under "play".
	 * onActivityCreated takes an Integer as an index into the tour's POIs and casts anything else
	 * to Asset. Callers that use the "play" key also ask for playback to start when the view is
	 * built.
	 */
	public Serializable getShownIndex() {
		return getArguments().containsKey("poiToViewIdx")
				? getArguments().getSerializable("poiToViewIdx")
				: getArguments().getSerializable("play");
	}

	/**
	 * Public entry for the host to restyle the sound bar from a panel state; customizeSoundBar
	 * returns at once while the view has not been created yet.
	 */
	public void customizeSoundBarControllers(int pos) {
		customizeSoundBar(pos);
	}

	public void prepareAudioForActualPoi() {
		try {
			// The asset id is cast to int because the service's prepare call takes an int id.
			tourService.prepareMediaPlayer((int) asset.getId());
		} catch (RemoteException e) {
			e.printStackTrace();
		}	
	}

	public void updateTopStatusMessage() {
		updateStatusMessage();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Every button handler calls mCallBack, so a host that does not implement the
			// interface is rejected here with a descriptive message.
			mCallBack = (OnPOIViewListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement onPOIViewListener");
		}
		
		// mapActivity is kept only for a MapActivity host; any other host leaves it null.
		if (activity instanceof MapActivity) {
			mapActivity = (MapActivity) activity;
			mapActivity.getPanel();	
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		slidingView = inflater.inflate(R.layout.poi_view_fragment_detail_poi, container, false);
		ScrollView scrollView = (ScrollView) slidingView.findViewById(R.id.scrollView);
		// 64dp is converted to pixels for this screen and used as bottom padding on the scroll
		// view.
		int margimBottom = (int)ScreenOptions.convertDpToPixel(64f, getActivity().getApplicationContext());
		scrollView.setPadding(0, 0, 0, margimBottom);
		topMessage = (CustomTextView) slidingView.findViewById(R.id.text_view_map_bottom_message);
		
		//bottom listeners
		ImageView assetImage = (ImageView) slidingView.findViewById(R.id.AssetImage);
		assetImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				onAssetImageClick();
			}
		});
		
		ImageView share = (ImageView) slidingView.findViewById(R.id.shareButton);
		share.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				String type = "image/*";
				String imagePath = "/images/" + ((VisitablePOI) asset).getCurrentImage();
				String mediaPath = mObbPath + imagePath;
				String caption = "<< media caption >>";
				createInstagramIntent(type, mediaPath, caption);
			}
		});
		
		// go to map button to other fragment
		ImageView goToMapButton = (ImageView) slidingView.findViewById(R.id.goToMapButton);
		goToMapButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// Sends the same argument the fragment was built with, an Integer index or an
				// Asset, so the receiver must accept both forms.
				mCallBack.goToPOI(getShownIndex());
			}
		});

		// purchase written content trigger button
		LinearLayout contentPurchaseButton = (LinearLayout) slidingView.findViewById(R.id.purchase_writtencontent_button);
		contentPurchaseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				Bundle args = new Bundle();
				// The SKU is the package name plus ".writtencontent"; for a package "a.b" the
				// purchase fragment receives "a.b.writtencontent".
				args.putString("skuToPurchase", getActivity().getPackageName() + ".writtencontent");
				mCallBack.setAppPurchaseFragment(args);
			}
		});

		// One adapter is built per view; its ResponseListener handles the outcome of each provider
		// login.
		adapter = new AHSocialAuthAdapter(new ResponseListener());
		// When the app_site string is "ZH-Hans" or "ZH-Hant", Facebook and Twitter are not
		// offered; every other value adds both, plus callback addresses for Twitter and Instagram.
		if (!"ZH-Hans".equals(getString(R.string.app_site)) && !"ZH-Hant".equals(getString(R.string.app_site))) {
			adapter.addProvider(AHSocialAuthAdapter.Provider.FACEBOOK, R.drawable.facebook);
			adapter.addProvider(AHSocialAuthAdapter.Provider.TWITTER, R.drawable.twitter);
			adapter.addCallBack(AHSocialAuthAdapter.Provider.TWITTER, "http://www.guide-service.example/SuccessAction.do");
			adapter.addCallBack(AHSocialAuthAdapter.Provider.INSTAGRAM, "http://www.guide-service.example/SuccessAction.do");
		}	
		// Instagram is added whatever the site value is.
		adapter.addProvider(AHSocialAuthAdapter.Provider.INSTAGRAM, R.drawable.instagram);

		return slidingView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MyLog.i(TAG, "onActivityCreated");

		jittApplication = (JittApplication) getActivity().getApplication();
		storageManager = (StorageManager) getActivity().getSystemService(Activity.STORAGE_SERVICE);
		// Order matters: the tour and service must be read before the asset is resolved, and the
		// asset must be set current before the panel and controllers are built from it.
		mObbPath = jittApplication.getMountedDirpath();
		tour = jittApplication.getTour();
		tourService = jittApplication.getTourService();
		// An Integer indexes tour.getPois(); an out-of-range index throws from the list. Any other
		// argument value is cast to Asset.
		asset = getShownIndex() instanceof Integer ? tour.getPois().get((Integer) getShownIndex()) : (Asset) getShownIndex();
		tour.setCurrentAsset(asset);
		// Stores the tour back on the application after its current asset has changed.
		jittApplication.setTour(tour);
		loadSlidingUpPanelData(asset); // Load data from current POI to bottomsheet

		//bottom listeners
		ImageView shareButton = (ImageView) slidingView.findViewById(R.id.shareButton);

		// Any asset that is not a VisitablePOI is treated as a SnippetObject for its current
		// image.
		if (asset instanceof VisitablePOI) {			
			adapter.enable(shareButton, ((VisitablePOI) asset).getCurrentImage(), mObbPath);
		} else {
			adapter.enable(shareButton, ((SnippetObject) asset).getCurrentImage(), mObbPath);
		}
		// Needs tourService, tour and asset, which the lines above have just set.
		updateStatusMessage();

		soundControlers = new SoundControlers(jittApplication, tour, tourService, asset, this, mCallBack, slidingView);
		soundControlers.initControllers();


		// A "play" argument first stops any playing audio and prepares this asset. onPlayPause is
		// then called whether or not the service was playing.
		if (getArguments().containsKey("play")) {
			try {
				if (tourService.isPlaying()) {
					tourService.pause();
					tourService.stop();
					tourService.prepareMediaPlayer((int) asset.getId());	
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			soundControlers.onPlayPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.i(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		MyLog.i(TAG, "onPause");

		//clear bitmap memory
		bitmap = null;
		if (soundControlers.asyncTaskSoundControlers != null)
			soundControlers.asyncTaskSoundControlers.stopRunning();
	}

	@Override
	public void onStop() {
		super.onStop();
		MyLog.i(TAG, "onPauseDestr");

		//clear bitmap memory
		bitmap = null;
		if (soundControlers.asyncTaskSoundControlers != null)
			soundControlers.asyncTaskSoundControlers.stopRunning();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.i(TAG, "onDestroy");
		
		// For tours that are not planned, a stopped or paused service is stopped when the fragment
		// goes away; audio that is still playing keeps going. Planned tours leave the service
		// untouched.
		if (!tour.isPlannedTour()) {
			try {
				if (tourService != null) {
					if (!tourService.isPlaying()) {
						tourService.stop();
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}	
		}
	}

	/**
	 * Reads views through both the activity and getView(), so it must run after onCreateView;
	 * onActivityCreated calls it at that point.
	 */
	private void loadSlidingUpPanelData(Asset asset) {
		TextView name = (TextView) getActivity().findViewById(R.id.name);
		name.setText(asset.getName());
		TextView pd = (TextView) getActivity().findViewById(R.id.text);
		pd.setLineSpacing(1.0f, 1.2f);
		// The previous picture is recycled before a new one is decoded into the same field.
		if (bitmap != null) {
			bitmap.recycle();
		}

		// When the list holds the package name plus ".all", the description is cut to 8 lines for
		// snippets and 5 for other assets, the purchase button is shown and the more-info block is
		// hidden.
		if (jittApplication.getSkuToPurchaseList().contains(getActivity().getPackageName() + ".all")) {
			if (asset instanceof SnippetObject) {
				pd.setMaxLines(8);
			} else pd.setMaxLines(5);
			((LinearLayout) getView().findViewById(R.id.purchase_writtencontent_button)).setVisibility(View.VISIBLE);
			LinearLayout moreInfo = (LinearLayout) getView().findViewById(R.id.moreinfo);
			moreInfo.setVisibility(View.GONE);
		}

		ImageView iv = (ImageView) getActivity().findViewById(R.id.AssetImage);
		
		if (asset instanceof SnippetObject) {
			
			SnippetObject snippet = (SnippetObject) asset;
			pd.setLineSpacing(1.0f, 1.2f);
			pd.setText(snippet.getDescription());
			String imageID = ((SnippetObject) asset).getCurrentImage();
			// The image is decoded only when the asset names one; otherwise the ImageView keeps
			// its current content.
			if (imageID != null) {
				String imagePath = "/images/" + imageID;	
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 8;

				bitmap = BitmapFactory.decodeFile(mObbPath + imagePath);
				iv.setImageBitmap(bitmap);
			}
			// go to map button to other fragment
			getView().findViewById(R.id.goToMapButton).setVisibility(View.GONE);
			// teaser
			getView().findViewById(R.id.teaser).setVisibility(View.GONE);
			// all info
			getView().findViewById(R.id.address_layout).setVisibility(View.GONE);
			getView().findViewById(R.id.contact_layout).setVisibility(View.GONE);
			getView().findViewById(R.id.getthere_layout).setVisibility(View.GONE);
			getView().findViewById(R.id.opening_layout).setVisibility(View.GONE);
			
		} else {
			VisitablePOI poi = (VisitablePOI) asset;
			pd.setText(poi.getDescription());
			
			String imageID = poi.getCurrentImage();
			if (imageID != null) {
				String imagePath = "/images/" + imageID;	
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 8;

				bitmap = BitmapFactory.decodeFile(mObbPath + imagePath);
				iv.setImageBitmap(bitmap);
			}
			TextView icv = (TextView) getActivity().findViewById(R.id.picture_credit);
			icv.setText(poi.getCurrentImageCredits());
			TextView ts = (TextView) getActivity().findViewById(R.id.teaser);
			ts.setText(poi.getTeaser());

			// All four sections are made visible first, so that each one is then hidden only by
			// its own null check below.
			getView().findViewById(R.id.address_layout).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.contact_layout).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.getthere_layout).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.opening_layout).setVisibility(View.VISIBLE);
			
			if (poi.getContacts().getAddressline1() == null && poi.getContacts().getAddressline2() == null) {
				LinearLayout addressLayout = (LinearLayout) getActivity().findViewById(R.id.address_layout);
				addressLayout.setVisibility(View.GONE);
			} else {
				ImageView addressIcon = (ImageView) getActivity().findViewById(R.id.address_icon);
				addressIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.poi_address));
				TextView addressDescription = (TextView) getActivity().findViewById(R.id.addressDescription);
				String address = "";
				if (poi.getContacts().getAddressline1() != null) {
					address = address + poi.getContacts().getAddressline1();
				}
				if (poi.getContacts().getAddressline2() != null) {
					address = address + "\n" + poi.getContacts().getAddressline2();
				}
				addressDescription.setText(address);
			}

			// Phone, website and email are joined by newlines in that order; the block is hidden
			// only when all three are null. With a null phone and website "w", the text becomes
			// "\nw".
			if (poi.getContacts().getPhone() == null 
					&& poi.getContacts().getWebsite() == null
					&& poi.getContacts().getEmail() == null) {
				LinearLayout contactLayout = (LinearLayout) getActivity().findViewById(R.id.contact_layout);
				contactLayout.setVisibility(View.GONE);
			} else {
				ImageView contactIcon = (ImageView) getActivity().findViewById(R.id.contact_icon);
				contactIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.poi_contacts));
				TextView contactDescription = (TextView) getActivity().findViewById(R.id.contactDescription);
				String contacts = "";
				if (poi.getContacts().getPhone() != null) {
					contacts = contacts + poi.getContacts().getPhone();
				}
				if (poi.getContacts().getWebsite() != null) {
					contacts = contacts + "\n" + poi.getContacts().getWebsite();
				}
				if (poi.getContacts().getEmail() != null) {
					contacts = contacts + "\n" + poi.getContacts().getEmail();
				}
				contactDescription.setText(contacts);
			}

			if (poi.getContacts().getGetthere() == null) {
				LinearLayout getThereLayout = (LinearLayout) getActivity().findViewById(R.id.getthere_layout);
				getThereLayout.setVisibility(View.GONE);
			} else {
				ImageView getthereIcon = (ImageView) getActivity().findViewById(R.id.getthere_icon);
				getthereIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.poi_get_there));		
				TextView getThereDescription = (TextView) getActivity().findViewById(R.id.getthereDescription);
				String getthere = "";
				if (poi.getContacts().getGetthere() != null) {
					getthere = getthere + poi.getContacts().getGetthere();
				}	
				getThereDescription.setText(getthere);
			}

			if (poi.getOpenHours() == null) {
				LinearLayout openingLayout = (LinearLayout) getActivity().findViewById(R.id.opening_layout);
				openingLayout.setVisibility(View.GONE);
			} else {
				ImageView openingIcon = (ImageView) getActivity().findViewById(R.id.opening_icon);
				openingIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.poi_opening_hours));
				TextView openingHours = (TextView)  getActivity().findViewById(R.id.openingDescription);
				String opening = "";
				if (poi.getOpenHours() != null) {
					opening = opening + poi.getOpenHours();
				}	
				openingHours.setText(opening);
			}
		}
	}

	/**
	 * The collapsed state lives in topMessage's tag: customizeSoundBarCollapsed sets it and
	 * customizeSoundBarExpanded clears it, while the default branch of customizeSoundBar leaves it
	 * as it is.
	 */
	public Boolean isSoundBarCollapsed() {
		return topMessage.getTag() != null 
				? true 
						: false;
	}

	/**
	 * Collapsed style: one line of 16sp white text on the timeline blue, and the tag is set so
	 * isSoundBarCollapsed reports true.
	 */
	public void customizeSoundBarCollapsed() {
		LinearLayout layout = (LinearLayout) slidingView.findViewById(R.id.background_controllers);
			topMessage.setLines(1);
			topMessage.setTag(true);
			topMessage.setTextSize(16f);

			topMessage.setBackgroundColor(getResources().getColor(R.color.blue_time_lime));
			topMessage.setTextColor(getResources().getColor(R.color.white));
		
	}

	/**
	 * Expanded style: two lines of 18sp black text, on light grey when the service is playing this
	 * asset's id and on dark grey when it is playing something else.
	 */
	public void customizeSoundBarExpanded() {

		topMessage.setLines(2);
		topMessage.setTag(null);
		topMessage.setTextSize(18f);
		topMessage.setTextColor(getResources().getColor(R.color.black));

		try {
			if (tourService.getCurrentPlayingId() == asset.getId()) {
				topMessage.setBackgroundColor(getResources().getColor(R.color.lightgrey_background));
			} else 
				topMessage.setBackgroundColor(getResources().getColor(R.color.darkgrey_background));
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Any exception while styling is swallowed, so a failure can leave the bar partly restyled.
	 * States other than 2 and 3 get the light grey default on both the message and the controllers
	 * background, without changing the tag.
	 */
	private void customizeSoundBar(int pos) {

		if (slidingView == null) return;
		try {
		LinearLayout backgroundControllers = (LinearLayout) slidingView.findViewById(R.id.background_controllers);
			// pos is the sliding panel state: 2 collapsed, 3 expanded
			if (pos == 2) {
				customizeSoundBarCollapsed();
			} else if (pos == 3) {
				customizeSoundBarExpanded();
			} else {
				topMessage.setLines(2);
				topMessage.setTextSize(18f);
				topMessage.setTextColor(getResources().getColor(R.color.black));
				topMessage.setBackgroundColor(getResources().getColor(R.color.lightgrey_background));
				backgroundControllers.setBackgroundColor(getResources().getColor(R.color.lightgrey_background));
			}
			

		} catch (Exception e1) {
		}
	}

	/**
	 * The checks run in order. If this asset is playing, the bar shows "playing" plus its name in
	 * bold on light grey. If another asset is playing, it shows that asset's name on dark grey. If
	 * nothing is playing and the tour is not planned, it shows this asset's plain name. For
	 * planned tours it shows arrived, heading or finished, and when none of these fit the text is
	 * left unchanged.
	 */
	private void updateStatusMessage() {
		LinearLayout backgroundControllers = (LinearLayout) slidingView.findViewById(R.id.background_controllers);
		try {
			if (tourService.isPlaying()) {

				if (tourService.getCurrentPlayingId() == asset.getId()) {
					topMessage.setText(Html.fromHtml(getString(R.string.playing) + " <b>" + asset.getName() + "</b>"));
					backgroundControllers.setBackgroundColor(getResources().getColor(R.color.lightgrey_background));
				} else {

					// The playing id is looked up among POIs first, then snippets, then geo
					// snippets, and the first match is used.
					Asset nowPlaying = tour.getPoiById(tourService.getCurrentPlayingId());
					if (nowPlaying == null)
						nowPlaying = tour.getSnippetById(tourService.getCurrentPlayingId());
					if (nowPlaying == null)
						nowPlaying = tour.getGeoSnippetById(tourService.getCurrentPlayingId());

					backgroundControllers.setBackgroundColor(getResources().getColor(R.color.darkgrey_background));

					topMessage.setText(Html.fromHtml(getString(R.string.playing) + " <b>" + nowPlaying.getName() + "</b>"));
				}
			} else if (!tour.isPlannedTour()) {
				topMessage.setText(asset.getName());
				topMessage.setBackgroundColor(getResources().getColor(R.color.lightgrey_background));
				backgroundControllers.setBackgroundColor(getResources().getColor(R.color.lightgrey_background));
			}
			else if (tour.getHeadingPoi() != null && tour.getHeadingPoi().getArrived())
				topMessage.setText(Html.fromHtml(getString(R.string.arrived) + " <b>" + tour.getHeadingPoi().getName() + "</b>"));
			else if (tour.getHeadingPoi() != null && !tour.isVisitFinished())  
				topMessage.setText(Html.fromHtml(getString(R.string.heading) + " <b>" + tour.getHeadingPoi().getName() + "</b>"));
			else if (tour.isVisitFinished()) 
				topMessage.setText(getString(R.string.tour_finished));

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * fullscreen to show asset picture full screen
	 */
	private void onAssetImageClick() {
		// Only the image file name is passed under "assetImage", not the full path.
		Bundle args = new Bundle();
		if (asset instanceof VisitablePOI)
			args.putString("assetImage", ((VisitablePOI) asset).getCurrentImage());
		else args.putString("assetImage", ((SnippetObject) asset).getCurrentImage());
		mCallBack.goToFullScreenImage(args);
	}

	/**
	 * After a provider login succeeds, this reloads the asset's picture as a mutable bitmap, draws
	 * the image credits in its lower right corner and dispatches on the provider name.
	 */
	private final class ResponseListener implements DialogListener {
		@Override
		public void onComplete(Bundle values) {

			final String TAG = "Share-Menu";
			MyLog.d(TAG, "Authentication Successful");
			String providerName = values.getString("provider");
			MyLog.d("Share-Bar", "Provider Name = " + providerName);
			Toast.makeText(getActivity(), providerName + " connected", Toast.LENGTH_SHORT).show();

			try {
				String imagePath = "/images/" + (asset instanceof VisitablePOI ? ((VisitablePOI) asset).getCurrentImage() : ((SnippetObject) asset).getCurrentImage());	
				String credits = asset instanceof VisitablePOI ? ((VisitablePOI) asset).getCurrentImageCredits() : ((SnippetObject) asset).getCurrentImageCredits();

				// Credit text is 14 units scaled by screen density; at density 2.0 it is 28
				// pixels.
				final float scale = getResources().getDisplayMetrics().density;

				BitmapFactory.Options opt = new BitmapFactory.Options();
				// A mutable bitmap is required because the Canvas below draws straight onto the
				// decoded image.
				opt.inMutable = true;
				bitmap = BitmapFactory.decodeFile(mObbPath + imagePath, opt);

				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();
				paint.setColor(Color.WHITE);
				paint.setTextSize((int) (14 * scale));
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				Rect bounds = new Rect();
				paint.getTextBounds(credits, 0, credits.length(), bounds);

				// x leaves 20 pixels between the text and the right edge, and y is the text
				// baseline. For an 800x600 picture with 200x30 text bounds, x is 580 and y is 570.
				int x = (bitmap.getWidth() - bounds.width() - 20);
				int y = (bitmap.getHeight() - bounds.height());

				canvas.drawText(credits, x, y, paint); //image credits

				// Provider names are compared with the enum names, ignoring case.
				if (providerName.equalsIgnoreCase(AHSocialAuthAdapter.Provider.FACEBOOK.name())) {

					adapter.uploadImageAsync(getString(R.string.my_curated_jittapp, asset.getName()), mObbPath + imagePath, bitmap, 100, new MessageListener());
				} else if (providerName.equalsIgnoreCase(AHSocialAuthAdapter.Provider.TWITTER.name())) {
					String poiName = asset.getName();
					// When the formatted message is longer than 140 characters and the name has a
					// "|", the name is cut before its last "|" and trimmed; "A | B | C" becomes "A
					// | B".
					if (getString(R.string.my_curated_jittapp, poiName).length() > 140 && poiName.contains("|"))
						poiName = asset.getName().substring(0, asset.getName().lastIndexOf("|")).trim();
					adapter.uploadImageAsync(getString(R.string.my_curated_jittapp, poiName), mObbPath + imagePath, bitmap, 100, new MessageListener());
				} else if (providerName.equalsIgnoreCase(AHSocialAuthAdapter.Provider.INSTAGRAM.name())) {
					String type = "image/*";
					String mediaPath = mObbPath + imagePath;
					// Instagram gets no upload: it receives a send intent whose caption is built
					// from the app_city string.
					String captionText = getString(R.string.my_curated_jitt, getString(R.string.app_city));
					createInstagramIntent(type, mediaPath, captionText);
				}
			} catch (Exception e) {
				e.printStackTrace();
				MyLog.d(TAG, "Error uploading image.");
			}
		}

		@Override
		public void onError(SocialAuthError error) {
			error.printStackTrace();
			MyLog.d("Share-Menu", error.getMessage());
		}

		@Override
		public void onCancel() {
			String TAG = "Share-Menu";
			MyLog.d(TAG, "Authentication Cancelled");
		}

		@Override
		public void onBack() {
			final String TAG = "Share-Menu";
			MyLog.d(TAG, "Dialog Closed by pressing Back Key");
			if (tour.isPlannedTour()) {}
		}
	}

	/**
	 * Status 200, 201 and 204 count as posted; any other status shows the not-posted toast, and
	 * errors are ignored.
	 */
	private final class MessageListener implements SocialAuthListener<Integer> {
		@Override
		public void onExecute(String provider, Integer status) {
			if (status.intValue() == 200 || status.intValue() == 201 || status.intValue() == 204)
				Toast.makeText(getActivity(), "Message posted on " + provider, Toast.LENGTH_LONG).show();
			else Toast.makeText(getActivity(), "Message not posted on" + provider, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError(SocialAuthError e) {}
	}

	private void shareIt() {
		// Builds an email-style chooser with an empty body; the second setType replaces
		// "text/plain" with "message/rfc822".
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody ="";
		sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		sharingIntent.setType("message/rfc822");

		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}

	private void createInstagramIntent(String type, String mediaPath, String caption) {

		// The picture is decoded from the current asset's image, not from the mediaPath argument.
		String imagePath = "/images/" + (asset instanceof VisitablePOI ? ((VisitablePOI) asset).getCurrentImage() : ((SnippetObject) asset).getCurrentImage());
		bitmap = BitmapFactory.decodeFile(mObbPath + imagePath);
		Bitmap efect = bitmap;
		// The copy is forced to 640x640 without filtering and without keeping the aspect ratio, so
		// a 1280x960 picture is stretched to a square.
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, 640, 640, false);

		// Create the new Intent using the 'Send' action.
		Intent share = new Intent(Intent.ACTION_SEND);

		// Set the MIME type
		share.setType(type);

		// Create the URI from the media
		@SuppressWarnings("unused")
		File media = new File(mediaPath);
		// The resized copy is written to the media store, and the resulting content URI becomes
		// the shared stream.
		Uri uri = getImageUri(getActivity(), resizedBitmap);

		// Add the URI to the Intent.
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_TEXT, caption);
		// Broadcast the Intent.
		share.setPackage("com.instagram.android");
		startActivity(Intent.createChooser(share, "Share to"));
	}
	
	 /**
	  * Inserts the bitmap into the device media store under the title "Title" and returns the URI
	  * string it gives back. MediaStore.insertImage returns null when the insert fails.
	  */
	 public Uri getImageUri(Context inContext, Bitmap inImage) {
		  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		  inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		  String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		  return Uri.parse(path);
		}
}
