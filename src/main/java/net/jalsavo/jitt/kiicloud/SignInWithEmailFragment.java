/*
 * Lets a user log in to, or register with, Kii cloud using an email and password. Both button
 * handlers hide the keyboard, show a progress dialog, build a user name from the email and pass
 * the shared callback to the SDK. The callback closes that dialog and reports the result through
 * showAlert, whose OK button either finishes the host activity or pops the back stack. After a
 * successful registration it logs in with the new token through the same callback, so the user
 * sees the login result.
 */
package net.jalsavo.jitt.kiicloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;
import com.brivelor.cloud.storage.exception.CloudExecutionException;

import net.jalsavo.jitt.R;
import net.jalsavo.jitt.custom.elements.CustomTextView;

/**
 * Entry point of Sign in
 * 
 *
 */
public class SignInWithEmailFragment extends Fragment {

	/**
	 * Set in onAttach and cleared in onDetach. The click handlers read it to get the input method
	 * service, so they need the fragment to be attached.
	 */
	private Activity activity;
	private TextView mMailField;
	private TextView mPasswordField;

	private final static String TAG = SignInWithEmailFragment.class
			.getSimpleName();
	/**
	 * Each button handler creates it, and the callback or the catch block dismisses it. A new
	 * click replaces the reference.
	 */
	ProgressDialog progressDialog;

	// KiiUserCallBack

	KiiUserCallBack callback = new KiiUserCallBack() {
		@Override
		public void onLoginCompleted(int token, KiiUser user, Exception e) {
			progressDialog.dismiss();
			// A fragment left meanwhile shows nothing.
			if (getActivity() == null) return;
			if (e == null) {
				// A successful login finishes the host activity unless the activity's class name
				// contains MapActivity. For example, a host named ...MapActivity gives false, so
				// OK only pops the back stack and the activity stays open.
				boolean finishActivity = true;
				if (getActivity().getComponentName().getClassName()
						.contains("MapActivity")) {
					finishActivity = false;
				}
				showAlert(finishActivity, getString(R.string.user_loggedIn_success));
			} else {
				// Cloud errors get their text from Util.generateAlertMessage. Any other failure
				// shows the kii_pass_mail string.
				if (e instanceof CloudExecutionException)
					showAlert(false,
							Util.generateAlertMessage((CloudExecutionException) e));
				else {
					showAlert(false, getString(R.string.kii_pass_mail));
				}
			}
		}

		@Override
		public void onRegisterCompleted(int token, KiiUser user, Exception e) {
			progressDialog.dismiss();
			if (e == null) {
				// Logs in right after registering with the new access token; this callback handles
				// that login too, and its alert is the one shown.
				KiiUser.loginWithToken(callback, String.valueOf(user.getAccessToken()));
			} else if (getActivity() != null) {
				// Register failures are shown only while the fragment is attached. Non-cloud
				// exceptions show the kii_no_internet string.
				if (e instanceof CloudExecutionException)
					showAlert(false,
							Util.generateAlertMessage((CloudExecutionException) e));
				else {
					showAlert(false, getString(R.string.kii_no_internet));
				}
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sign_in_with_email, container, false);

		mMailField = (EditText) view.findViewById(R.id.email_email_field);
		mPasswordField = (EditText) view.findViewById(R.id.email_password_field);
		mPasswordField.setTransformationMethod(new PasswordTransformationMethod());
		mPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		CustomTextView loginBtn = (CustomTextView) view
				.findViewById(R.id.email_login_button);
		CustomTextView signupBtn = (CustomTextView) view
				.findViewById(R.id.email_signup_button);

		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLoginButtonClicked(v);
			}
		});

		signupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSignupButtonClicked(v);
			}
		});

		return view;

	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

	public static final boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	public void onLoginButtonClicked(View v) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		// An indeterminate dialog with an empty title. It stays up until the callback or the catch
		// below dismisses it.
		progressDialog = ProgressDialog.show(getActivity(), "",
				getString(R.string.kii_connect), true);
		String username;
		String password = mPasswordField.getText().toString();
		if (isValidEmail(mMailField.getText().toString())) {
			username = mMailField.getText().toString().replace('@', '_');
		} else {
			username = "";
		}

		try {
			KiiUser.logIn(callback, username, password);
		} catch (Exception e) {
			progressDialog.dismiss();
			showAlert(false, e.getLocalizedMessage());
		}
	}
	
	/**
	 * When dissmissActivity is true, OK finishes the host activity; otherwise it pops the top
	 * entry of the activity's fragment back stack. Both paths need an attached activity.
	 */
	void showAlert(final boolean dissmissActivity, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (dissmissActivity) {
					getActivity().finish();
				} else {
					FragmentManager fm = getActivity().getFragmentManager();
					fm.popBackStack();
				}
			}
		});
		builder.setMessage(message).setTitle(getString(R.string.app_name));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void onSignupButtonClicked(View v) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		progressDialog = ProgressDialog.show(getActivity(), "",
				getString(R.string.kii_connect), true);
		String username;
		String password = mPasswordField.getText().toString();
		if (isValidEmail(mMailField.getText().toString())) {
			username = mMailField.getText().toString().replace('@', '_');
		} else {
			username = "";
		}

		try {
			KiiUser.Builder builder = KiiUser.builderWithName(username);
			// The stored email keeps its '@'. Only the user name has it replaced, so login and
			// registration derive the same name from the same email.
			builder.withEmail(mMailField.getText().toString());
			KiiUser user = builder.build();
			user.register(callback, password);
		} catch (Exception e) {
			progressDialog.dismiss();
			showAlert(false, e.getLocalizedMessage());
		}
	}

}
