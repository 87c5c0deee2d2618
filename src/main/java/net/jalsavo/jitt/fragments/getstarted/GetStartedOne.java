/*
 * Shows one page of the get-started walk-through, picked by the "FRAGMENT_NUMBER" string in its
 * arguments. onCreateView inflates a shared layout and fills in the background, icon and text for
 * the page that string names.
 */
package net.jalsavo.jitt.fragments.getstarted;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.jalsavo.jitt.R;
import net.jalsavo.jitt.custom.elements.CustomTextView;

public class GetStartedOne extends Fragment {

	protected static final String TAG = "GetStartedOne";

	public GetStartedOne() {

	}

	/**
	 * onCreateView styles the page only for the exact strings "Fragment 1" to "Fragment 5"; any
	 * other value leaves the layout as inflated.
	 */
	public static final GetStartedOne newInstance(String message) {
		GetStartedOne getStartedOne = new GetStartedOne();
		Bundle bdl = new Bundle(1);
		bdl.putString("FRAGMENT_NUMBER", message);
		getStartedOne.setArguments(bdl);
		return getStartedOne;
	}

	/**
	 * TargetApi and the deprecation suppression cover setBackgroundDrawable and getDrawable(int),
	 * which every page uses.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.walk_through, container, false);
		LinearLayout llWalkThrough = (LinearLayout) view.findViewById(R.id.get_started_walk_through);
		ImageView iconImageView = (ImageView) view.findViewById(R.id.get_started_icon_image_view);
		CustomTextView tvGetStarted = (CustomTextView) view.findViewById(R.id.get_started_custom_text_view);

		// Requires the arguments that newInstance sets, because getArguments() and the stored
		// string are used without null checks.
		if (getArguments().getString("FRAGMENT_NUMBER").equals("Fragment 1")) {

			llWalkThrough.setBackgroundDrawable(getResources().getDrawable(R.drawable.intro_screen1));
			iconImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.ball1blackon));

			tvGetStarted.setText(getResources().getString(R.string.get_started_one_text));
			// Line height is scaled by 0.9 and then 1 pixel is added, so a 20-pixel line becomes
			// 19 pixels (20 × 0.9 + 1).
			tvGetStarted.setLineSpacing(1.0f, 0.9f);
			
		} else if (getArguments().getString("FRAGMENT_NUMBER").equals("Fragment 2")) {

			llWalkThrough.setBackgroundDrawable(getResources().getDrawable(R.drawable.intro_screen2));
			iconImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.ball2blackon));

			tvGetStarted.setText(getResources().getString(R.string.get_started_two_text));
			tvGetStarted.setLineSpacing(1.0f, 0.9f);

		} else if (getArguments().getString("FRAGMENT_NUMBER").equals("Fragment 3")) {

			// Pages 3 to 5 set no icon, so the image view keeps whatever the layout gives it.
			llWalkThrough.setBackgroundDrawable(getResources().getDrawable(R.drawable.intro_screen3));
						
			tvGetStarted.setText(getResources().getString(R.string.get_started_three_text));
			tvGetStarted.setLineSpacing(1.0f, 0.9f);
			
		} else if (getArguments().getString("FRAGMENT_NUMBER").equals("Fragment 4")) {

			llWalkThrough.setBackgroundDrawable(getResources().getDrawable(R.drawable.intro_screen4));
			
			tvGetStarted.setText(getResources().getString(R.string.get_started_four_text));
			tvGetStarted.setLineSpacing(1.0f, 0.9f);
			
		} else if (getArguments().getString("FRAGMENT_NUMBER").equals("Fragment 5")) {

			llWalkThrough.setBackgroundDrawable(getResources().getDrawable(R.drawable.intro_screen5));
			
			tvGetStarted.setText(getResources().getString(R.string.get_started_five_text));
			tvGetStarted.setLineSpacing(1.0f, 0.9f);

		}

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
