/*
 * Offers three ways to sign in: Facebook and Google through the Kii social-login API, and e-mail
 * through a separate sign-in fragment. Each social button first checks connectivity with the
 * CheckConnection helper, which onActivityCreated creates. It then starts a Kii login whose
 * callback reports success or failure through showAlert. The Google flow comes back as an activity
 * result, which onActivityResult hands to the Kii connector. Pressing OK on a success alert
 * finishes the host activity, while a failure alert only closes.
 */
package net.jalsavo.jitt.fragments.getstarted;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiSocialCallBack;
import com.brivelor.cloud.storage.social.KiiSocialConnect;
import com.brivelor.cloud.storage.social.KiiSocialConnect.SocialNetwork;
import com.brivelor.cloud.storage.social.connector.KiiSocialNetworkConnector;

import net.jalsavo.jitt.R;
import net.jalsavo.jitt.utils.CheckConnection;

public class ConnectWithFragment extends Fragment {

	private Activity activity;
	private CheckConnection cc;
	private static final String TAG = "LoginFragment";
	private net.jalsavo.jitt.kiicloud.SignInWithEmailFragment signFrag;

	public ConnectWithFragment() {

	}

	/**
	 * Passes the message through setArguments, so the bundle is kept when the framework recreates
	 * the fragment.
	 */
	public static final ConnectWithFragment newInstance(String message) {
		ConnectWithFragment f = new ConnectWithFragment();
		Bundle bdl = new Bundle(1);
		bdl.putString("EXTRA_MESSAGE", message);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code used by the Kii social connector
		if (requestCode == 32667) {
			// Hands the result to the same SOCIALNETWORK_CONNECTOR type the Google button logs in
			// with, so that login can complete.
			Kii.socialConnect(SocialNetwork.SOCIALNETWORK_CONNECTOR)
					.respondAuthOnActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// cc is created here, after onCreateView has set the click listeners; they read it only on
		// a tap, by which time this has run.
		cc = new CheckConnection(getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.get_started_login_options,
				container, false);
		// Kept in a field for the Kii logIn calls made inside the anonymous listeners.
		activity = getActivity();

		RelativeLayout facebookBtn = (RelativeLayout) view
				.findViewById(R.id.connect_with_facebook_button);
		facebookBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no connection no login is attempted and the no-internet alert is shown
				// instead.
				if (cc.isConnectingToInternet()) {
					KiiSocialConnect conn = Kii
							.socialConnect(SocialNetwork.FACEBOOK);
					// The Facebook connection is initialised with the app id string resource
					// before each login.
					conn.initialize(getString(R.string.app_id_facebook), null,
							null);
					Bundle options = new Bundle();
					// Requests the e-mail and public_profile permissions from Facebook.
					options.putStringArray("permissions", new String[] { "email", "public_profile" });
					conn.logIn(activity, options, new KiiSocialCallBack() {

						@Override
						public void onLoginCompleted(SocialNetwork network,
								KiiUser user, Exception exception) {
							// Any exception, whatever its cause, is reported with the no-internet
							// message. A fragment left meanwhile shows nothing.
							if (getActivity() == null) return;
							if (exception == null) {
								showAlert(true, getString(R.string.user_loggedIn_success));
							} else {
								showAlert(false, getString(R.string.kii_no_internet));
							}
						}

					});

				} else {
					showAlert(false, getString(R.string.kii_no_internet));
				}
			}
		});

		RelativeLayout googleBtn = (RelativeLayout) view
				.findViewById(R.id.connect_with_google_button);
		googleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cc.isConnectingToInternet()) {
					KiiSocialConnect connect = Kii
							.socialConnect(SocialNetwork.SOCIALNETWORK_CONNECTOR);
					Bundle options = new Bundle();
					// The generic connector picks its provider from the "provider" parcelable,
					// GOOGLE here; its result returns through onActivityResult.
					options.putParcelable("provider",
							KiiSocialNetworkConnector.Provider.GOOGLE);
					connect.logIn(activity, options, new KiiSocialCallBack() {
						@Override
						public void onLoginCompleted(SocialNetwork network,
								KiiUser user, Exception exception) {
							// Same guard as the Facebook callback, because getString and showAlert
							// need an attached activity.
							if (getActivity() == null) return;
							if (exception == null) {
								showAlert(true, getString(R.string.user_loggedIn_success));
							} else {
								showAlert(false, getString(R.string.kii_no_internet));
							}
						}
					});
				} else {
					showAlert(false, getString(R.string.kii_no_internet));
				}
			}
		});

		// When the app_site string resource is "ZH-Hans" or "ZH-Hant", both social buttons are
		// hidden; INVISIBLE keeps their space, so the e-mail button stays where the layout puts
		// it.
		if ("ZH-Hans".equals(getString(R.string.app_site)) || "ZH-Hant".equals(getString(R.string.app_site))) {
			facebookBtn.setVisibility(View.INVISIBLE);
			googleBtn.setVisibility(View.INVISIBLE);
		}

		RelativeLayout loginBtn = (RelativeLayout) view
				.findViewById(R.id.connect_with_email_button);
		// The sign-in fragment goes through the activity's platform FragmentManager rather than
		// this support fragment's manager, so the back-stack entry belongs to the activity.
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The e-mail sign-in screen opens over the activity's content; back closes it.
				getActivity().getFragmentManager().beginTransaction().add(android.R.id.content, new net.jalsavo.jitt.kiicloud.SignInWithEmailFragment()).addToBackStack(null).commit();

			}
		});
		return view;
	}

	/**
	 * Shows a one-button dialog titled with the app name; with dissmissActivity true, OK finishes
	 * the host activity, otherwise OK only closes the dialog. It is built on getActivity(), so it
	 * must run while attached, which both login callbacks check first.
	 */
	void showAlert(final boolean dissmissActivity, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						if (dissmissActivity) {
							getActivity().finish();
						}
					}
				});
		builder.setMessage(message).setTitle(getString(R.string.app_name));

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
