/*
 * Drives the filter panel of the free-tour map. A radio group picks how points are ordered, and
 * two on/off segment pairs show or hide the wifi and public-utility layers. A set of links opens
 * credits, terms, privacy, sharing and store rating. Every user action ends in a call on the host
 * activity through mCallBack, which onAttach binds, so the activity must implement
 * onJustGoFiltersListener. Layer choices persist in the default SharedPreferences and are read
 * back in onCreateView to paint the toggles, while sort choices are written into the application's
 * Tour before the activity is asked to reorder.
 */
package net.jalsavo.jitt.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import net.jalsavo.jitt.R;
import net.jalsavo.jitt.callbacks.onJustGoFiltersListener;
import net.jalsavo.jitt.custom.elements.CustomTextView;
import net.jalsavo.jitt.xml.UtilitiesImport;
import net.jalsavo.jitt.xml.WifiHotspotsImport;
import net.jalsavo.jitt.xml.WifiXmlFileContentHandler;

import pt.jalsavo.jitt.JittApplication;
import pt.jalsavo.jitt.geotools.Tour;
import pt.jalsavo.jitt.geotools.Visitable;

public class JustGoFiltersFragment extends Fragment implements
		PopupMenu.OnMenuItemClickListener {

	private WifiXmlFileContentHandler WHS;

	private static final String TAG = null;
	Boolean alphabetic;
	Boolean relevance;
	Boolean distance;

	/**
	 * Keys in the default SharedPreferences for the two layer toggles; the same strings are also
	 * passed to removeLayers to name the layer the activity should drop.
	 */
	private String LOAD_WIFI = "loadWifi";
	private String LOAD_UTILITIES = "loadUtilities";
	// Container Activity must implement this interface
	onJustGoFiltersListener mCallBack;
	// the pois list
	ArrayList<Visitable> pois;

	Visitable endPoint;
	private Context applicationContext;

	JittApplication jittApplication;
	private Tour tour;

	boolean filter;

	/**
	 * Binds the host activity as the callback target that every click handler below relies on. A
	 * ClassCastException is rethrown with the activity's description, so a host lacking the
	 * interface fails at attach time rather than at the first tap.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mCallBack = (onJustGoFiltersListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement onJustGoFiltersListener");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceStat) {

		View justGo = inflater
				.inflate(R.layout.justgo_filters, container, false);
		// obter os objectos da view que serao necessários
		final RadioButton alphabeticButton = (RadioButton) justGo
				.findViewById(R.id.alphabetic);
		final RadioButton relevanceButton = (RadioButton) justGo
				.findViewById(R.id.relevance);
		final RadioButton sortingButton = (RadioButton) justGo
				.findViewById(R.id.sorting);
		final RadioGroup radio = (RadioGroup) justGo.findViewById(R.id.options);
		final RadioButton relevance = (RadioButton) justGo
				.findViewById(R.id.relevance);
		// Relevance is checked before the change listener is installed further down, so this
		// default does not trigger a reorder. The radio therefore always opens on relevance,
		// whatever order code the Tour currently holds.
		relevance.setChecked(true);

		// Credits and terms
		CustomTextView credits_terms = (CustomTextView) justGo
				.findViewById(R.id.terms_conditions);
		credits_terms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopup(v);
			}
		});

		// sortBy RadioGroup button
		radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// Maps the checked button to one of the three reorder methods. For example, tapping
			// the sorting button yields R.id.sorting, which calls reorganizePoisDistance and
			// stores order code 2. Ids outside the three cases do nothing.
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.alphabetic:
					reorganizePoisAlphabetic();
					break;

				case R.id.relevance:
					reorganizePoisRelevance();
					break;

				case R.id.sorting:
					reorganizePoisDistance();
					break;

				}
			}
		});

		// botao para esconder/mostrar layer Wifi
		final LinearLayout buttonWifiOff = (LinearLayout) justGo
				.findViewById(R.id.linear_layout_wifi_off);
		final LinearLayout buttonWifiOn = (LinearLayout) justGo
				.findViewById(R.id.linear_layout_wifi_on);

		final CustomTextView textButtonWifiOn = (CustomTextView) justGo
				.findViewById(R.id.text_view_wifi_on);
		final CustomTextView textButtonWifiOff = (CustomTextView) justGo
				.findViewById(R.id.text_view_wifi_off);

		// Read here only to paint the initial state of both toggle pairs; a missing key counts as
		// false, so on a first launch both layers show as off.
		final SharedPreferences getPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity()
						.getApplicationContext());
		// chckes sharepreferences to set buttons
		if (getPrefs.getBoolean(LOAD_WIFI, false)) {
			buttonWifiOff.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.utilities_right_button_off));
			buttonWifiOn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.utilities_left_button_on));
			textButtonWifiOff
					.setTextColor(getResources().getColor(R.color.blue_text_and_icons));
			textButtonWifiOn
					.setTextColor(getResources().getColor(R.color.white));
		} else {
			buttonWifiOff.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.utilities_right_button_on));
			buttonWifiOn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.utilities_left_button_off));
			textButtonWifiOff
					.setTextColor(getResources().getColor(R.color.white));
			textButtonWifiOn
					.setTextColor(getResources().getColor(R.color.blue_text_and_icons));
		}

		buttonWifiOff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Repaints to the off look at once, then commits false synchronously before the
				// activity is told to remove the wifi layer, so a later onCreateView restores the
				// off state.
				buttonWifiOff.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.utilities_right_button_on));
				buttonWifiOn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.utilities_left_button_off));
				textButtonWifiOff
						.setTextColor(getResources().getColor(R.color.white));
				textButtonWifiOn
						.setTextColor(getResources().getColor(R.color.blue_text_and_icons));

				// shared preferences to save state
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity()
								.getApplicationContext());
				SharedPreferences.Editor prefsEditor = prefs.edit();

				prefsEditor.putBoolean(LOAD_WIFI, false);
				prefsEditor.commit();
				// send info to the activity to remove layer
				mCallBack.removeLayers(LOAD_WIFI);

			}

		});

		buttonWifiOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				buttonWifiOff.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.utilities_right_button_off));
				buttonWifiOn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.utilities_left_button_on));
				textButtonWifiOff
						.setTextColor(getResources().getColor(R.color.blue_text_and_icons));
				textButtonWifiOn
						.setTextColor(getResources().getColor(R.color.white));
				// shared preferences to save state
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity()
								.getApplicationContext());
				SharedPreferences.Editor prefsEditor = prefs.edit();
				// add wifi layer
				WifiHotspotsImport wf = new WifiHotspotsImport(getActivity()
						.getApplicationContext());
				wf.Import();

				// shared preferences to save state
				prefsEditor.putBoolean(LOAD_WIFI, true);
				prefsEditor.commit();

				// The array reaches the activity only after true is committed, so the stored state
				// already says on when the layer is drawn.
				mCallBack.wifiLayer(wf.getWifiArray());
			}

		});

		// botao para esconder/mostrar UTILITIES
		final LinearLayout buttonUtilitiesOff = (LinearLayout) justGo
				.findViewById(R.id.linear_layout_public_fac_off);
		final LinearLayout buttonUtilitiesOn = (LinearLayout) justGo
				.findViewById(R.id.linear_layout_public_fac_on);

		final CustomTextView textButtonUtilitiesOn = (CustomTextView) justGo
				.findViewById(R.id.text_view_public_fac_on);
		final CustomTextView textButtonUtilitiesOff = (CustomTextView) justGo
				.findViewById(R.id.text_view_public_fac_off);

		// Same painting rule as the wifi pair, driven by the utilities key instead.
		if (getPrefs.getBoolean(LOAD_UTILITIES, false)) {
			buttonUtilitiesOff.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.utilities_right_button_off));
			buttonUtilitiesOn.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.utilities_left_button_on));
			textButtonUtilitiesOff.setTextColor(getResources().getColor(
					R.color.blue_text_and_icons));
			textButtonUtilitiesOn.setTextColor(getResources().getColor(
					R.color.white));
		} else {
			buttonUtilitiesOff.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.utilities_right_button_on));
			buttonUtilitiesOn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.utilities_left_button_off));
			textButtonUtilitiesOff.setTextColor(getResources().getColor(
					R.color.white));
			textButtonUtilitiesOn.setTextColor(getResources().getColor(
					R.color.blue_text_and_icons));
		}

		buttonUtilitiesOff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Mirrors the wifi off handler: the off look is painted, false is committed under
				// LOAD_UTILITIES, and removeLayers receives that same key.
				buttonUtilitiesOff.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.utilities_right_button_on));
				buttonUtilitiesOn.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.utilities_left_button_off));
				textButtonUtilitiesOff.setTextColor(getResources().getColor(
						R.color.white));
				textButtonUtilitiesOn.setTextColor(getResources().getColor(
						R.color.blue_text_and_icons));

				// shared preferences to save state
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity()
								.getApplicationContext());
				SharedPreferences.Editor prefsEditor = prefs.edit();

				prefsEditor.putBoolean(LOAD_UTILITIES, false);
				prefsEditor.commit();
				// send info to the activity to remove layer
				mCallBack.removeLayers(LOAD_UTILITIES);

			}

		});

		buttonUtilitiesOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				buttonUtilitiesOff.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.utilities_right_button_off));
				buttonUtilitiesOn.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.utilities_left_button_on));
				textButtonUtilitiesOff.setTextColor(getResources().getColor(
						R.color.blue_text_and_icons));
				textButtonUtilitiesOn.setTextColor(getResources().getColor(
						R.color.white));
				// shared preferences to save state
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity()
								.getApplicationContext());
				SharedPreferences.Editor prefsEditor = prefs.edit();
				// add utilities layer
				UtilitiesImport ui = new UtilitiesImport(getActivity()
						.getApplicationContext());
				ui.Import();

				// shared preferences to save state
				prefsEditor.putBoolean(LOAD_UTILITIES, true);
				prefsEditor.commit();

				mCallBack.utilitiesLayer(ui.getUtilitiesArray());
			}

		});

		// share the app
		LinearLayout share = (LinearLayout) justGo
				.findViewById(R.id.linear_layout_share);
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareApp();
			}
		});
		// rate the app
		LinearLayout rate = (LinearLayout) justGo
				.findViewById(R.id.linear_layout_rateapp);
		rate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rateApp();
			}
		});

		return justGo;
	}

	/*
	 * Show popUp to open credits and terms
	 */
	public void showPopup(View v) {
		// The popup is anchored to the tapped credits view, and this fragment is its listener, so
		// menu choices arrive in onMenuItemClick.
		PopupMenu popup = new PopupMenu(getActivity(), v);
		MenuInflater inflater = popup.getMenuInflater();
		popup.setOnMenuItemClickListener(this);
		inflater.inflate(R.menu.terms_menu, popup.getMenu());
		popup.show();
	}

	/**
	 * Each known item forwards a fixed name string to the activity, which chooses the fragment to
	 * show. Returning false for any other id reports the click as not handled here.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.conditions:
			openTerms(item);
			return true;
		case R.id.privacy:
			openPrivacyPolicy();
			return true;
		case R.id.credits_menu:
			openCredits(item);
			return true;
		default:
			return false;
		}

	}

	private void openCredits(MenuItem item) {

		mCallBack.setFragmentForTermsPrivacityAndCredits("creditsTextFragment");

	}

	private void openPrivacyPolicy() {
		mCallBack.setFragmentForTermsPrivacityAndCredits("privacyTextFragment");
	}

	private void openTerms(MenuItem item) {

		mCallBack.setFragmentForTermsPrivacityAndCredits("termsTextFragment");

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Kept here because the three reorder methods read and write the Tour through it; the
		// radio listener installed in onCreateView relies on this having run before a user tap
		// reaches them.
		jittApplication = (JittApplication) getActivity().getApplication();

	}

	/**
	 * Order code 0 is stored only for a free tour; for a planned tour the radio still moves, but
	 * neither the Tour nor the activity is touched. The Tour is written back to the application
	 * first, so it already holds the new code when reorganizePois runs.
	 */
	public void reorganizePoisAlphabetic() {

		tour = jittApplication.getTour();
		if (!tour.isPlannedTour()) {
			tour.setFreeTourOrderBy(0);
			jittApplication.setTour(tour);
			mCallBack.reorganizePois();

		}

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Same flow as the alphabetic case, with order code 1.
	 */
	public void reorganizePoisRelevance() {
		tour = jittApplication.getTour();
		if (!tour.isPlannedTour()) {
			tour.setFreeTourOrderBy(1);
			jittApplication.setTour(tour);
			mCallBack.reorganizePois();
		}

	}

	/**
	 * Same flow with order code 2, reached from the radio button whose id is sorting.
	 */
	public void reorganizePoisDistance() {

		tour = jittApplication.getTour();
		if (!tour.isPlannedTour()) {
			tour.setFreeTourOrderBy(2);
			jittApplication.setTour(tour);
			mCallBack.reorganizePois();
		}
	}

	public void wifiLayerOn(boolean wifiOn) {
	}

	private void shareApp() {
		// The later setType call replaces text/plain, so the chooser lists apps that handle
		// message/rfc822, the email MIME type.
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = "";
		sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		sharingIntent.setType("message/rfc822");
		startActivity(Intent.createChooser(sharingIntent, "Share via"));

	}

	/**
	 * Opens the store page for this app's package through the market scheme. When no installed app
	 * handles that scheme, startActivity throws ActivityNotFoundException and the same page is
	 * opened as a web address instead.
	 */
	private void rateApp() {
		String appPackageName = getActivity().getApplicationContext().getPackageName();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
		
	}

}
