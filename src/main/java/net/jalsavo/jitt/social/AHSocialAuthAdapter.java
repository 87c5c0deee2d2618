package net.jalsavo.jitt.social;

import java.util.ArrayList;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Share button of the POI sheet: a tap lists the providers added, and the one picked is signed in
 * to; the listener then shares the POI's image.
 */
public class AHSocialAuthAdapter extends SocialAuthAdapter {

	public AHSocialAuthAdapter(DialogListener listener) {
		super(listener);
	}

	public void enable(View button, String image, String obbPath) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Built at each tap, so providers added after enable() are listed too.
				final ArrayList<Provider> list = new ArrayList<Provider>(providers.keySet());
				String[] names = new String[list.size()];
				for (int i = 0; i < names.length; i++) names[i] = list.get(i).name();
				// Item i of names is list.get(i), so "which" picks the provider whose name was
				// tapped.
				new AlertDialog.Builder(v.getContext()).setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						authorize(v.getContext(), list.get(which));
					}
				}).show();
			}
		});
	}
}
