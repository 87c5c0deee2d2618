/*
 * Shows the credits string resource as HTML-formatted text in a single text view.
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

public class CreditsTextFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.credits_text,
				container, false);

		TextView credits_text = (TextView) rootView.findViewById(R.id.creditsSpot);
		// Html.fromHtml turns markup in the string into styled text, so tags render rather than
		// appearing literally.
		credits_text.setText( Html.fromHtml(getString(R.string.credits_text))) ;
		return rootView;
	}
}
