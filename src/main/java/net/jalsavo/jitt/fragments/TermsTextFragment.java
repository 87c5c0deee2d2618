/*
 * Shows the terms and conditions text, parsing the string resource as HTML so its tags render as
 * formatting rather than as literal characters.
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

public class TermsTextFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View termsView = inflater.inflate(R.layout.terms_text, container,
				false);
		TextView terms_text = (TextView) termsView
				.findViewById(R.id.termsSpot);
		terms_text.setText(Html.fromHtml(getString(R.string.terms_text)));
		return termsView;
	}

}
