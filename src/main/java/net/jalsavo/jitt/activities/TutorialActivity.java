/*
 * Shows the first get-started fragment only on the first launch. A default-preferences flag that
 * starts as true is cleared on entry, so later launches finish at once.
 */
package net.jalsavo.jitt.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import net.jalsavo.jitt.fragments.getstarted.GetStartedOne;

/**
 * The tutorial page of the walk-through, shown once after the get-started screens.
 */
public class TutorialActivity extends FragmentActivity {

	private static final String LOAD_TUTORIAL = "loadTutorial";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!prefs.getBoolean(LOAD_TUTORIAL, true)) {
			finish();
			return;
		}
		// The flag is cleared before the fragment is added, so a launch that dies partway through
		// still counts as seen.
		prefs.edit().putBoolean(LOAD_TUTORIAL, false).commit();
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, GetStartedOne.newInstance("Fragment 5")).commit();
		}
	}
}
