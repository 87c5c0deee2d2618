/*
 * Shows the privacy policy text; the string resource is parsed as HTML, so its markup appears as
 * styled text inside the inflated layout.
 */
package net.jalsavo.jitt.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.jalsavo.jitt.R;

public class PrivacyTextFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View privacyView = inflater.inflate(R.layout.privacy_text, container,
				false);
		TextView privacy_text = (TextView) privacyView
				.findViewById(R.id.privacySpot);
		privacy_text.setText(Html.fromHtml(getString(R.string.privacy_text)));
		return privacyView;
	}
}
