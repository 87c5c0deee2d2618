/*
 * Lets a user log in or register against Kii with an e-mail address and password, with Kii set to
 * the CN site when the view is created. The layout switches between a login form and a sign-up
 * form: the "signUp" argument, or a first tap on the sign-up button, reveals the confirm-password
 * row and hides the login button. Both click handlers show a progress dialog, turn the e-mail into
 * a user name and call Kii with the shared callback. That callback dismisses the dialog and
 * reports through showAlert; after a successful register it logs in with the new token, so both
 * paths end in onLoginCompleted.
 */
package net.jalsavo.jitt.fragments.getstarted;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;
import com.brivelor.cloud.storage.exception.CloudExecutionException;

import net.jalsavo.jitt.R;
import net.jalsavo.jitt.custom.elements.CustomTextView;
import net.jalsavo.jitt.kiicloud.Util;

import pt.jalsavo.jitt.JittApplication;

public class LoginFragment extends Fragment {

	/**
	 * Set in onAttach and cleared in onDetach; the click handlers use it to reach the input-method
	 * service.
	 */
	private Activity activity;
	private boolean mShowingBack = false;
	private View view;
	private TextView mUsernameField;
	private TextView mPasswordField;
	private TextView mConfirmPasswordField;

	private static final String TAG = "SignInWithEmailFragment";
	/**
	 * Shown by each click handler before its Kii call, then dismissed by the callback or by the
	 * catch block.
	 */
	ProgressDialog progressDialog;
	JittApplication jittApplication;
	/**
	 * Becomes true on the first sign-up tap, which switches that button from revealing the form to
	 * submitting it.
	 */
	private boolean signUpActivated = false;

	public LoginFragment() {
	}

	public static final LoginFragment newInstance(String message) {
		LoginFragment f = new LoginFragment();
		Bundle bdl = new Bundle(1);
		bdl.putString("EXTRA_MESSAGE", message);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_login, container, false);

		// Runs on every view creation, before any click can reach KiiUser.
		Kii.initialize(getString(R.string.app_id), getString(R.string.app_key),
				Kii.Site.CN);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		jittApplication = ((JittApplication) getActivity().getApplication());
		// Bundle.getBoolean gives false when the key is absent, as in the arguments newInstance
		// builds, so the login form is shown.
		boolean signUp = getArguments().getBoolean("signUp");

		LinearLayout loginFacebook = (LinearLayout) view
				.findViewById(R.id.login_linear_layout_login_facebbok);
		
		final LinearLayout llConfirmPassword = (LinearLayout) view
				.findViewById(R.id.login_linear_layout_edit_text_confirm_password);
		
		LinearLayout loginGoogle = (LinearLayout) view
				.findViewById(R.id.login_linear_layout_login_google);
		final CustomTextView loginButton = (CustomTextView) view.findViewById(R.id.login_button);
		
		CustomTextView signUpButton = (CustomTextView) view.findViewById(R.id.login_sign_up);

		CustomTextView skipButton = (CustomTextView) view.findViewById(R.id.login_skip_button);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		mUsernameField = (EditText) view.findViewById(R.id.login_edit_text_email);
		mPasswordField = (EditText) view.findViewById(R.id.login_edit_text_password);
		mConfirmPasswordField = (EditText) view.findViewById(R.id.login_edit_text_confirm_password);

		mPasswordField.setTypeface(Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/OpenSans-Light.ttf"));
		
		mConfirmPasswordField.setTypeface(Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/OpenSans-Light.ttf"));
		
		mUsernameField.setTypeface(Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/OpenSans-Light.ttf"));

		mPasswordField.setTransformationMethod(new PasswordTransformationMethod());
		mConfirmPasswordField.setTransformationMethod(new PasswordTransformationMethod());

		// Only the password field gets the password input type, though both password fields mask
		// their text through the transformation.
		mPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		CustomTextView loginBtn = (CustomTextView) view.findViewById(R.id.login_button);
		
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLoginButtonClicked(v);

			}
		});

		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In login mode the first tap only reveals the confirm row; with the signUp
				// argument set, the row is already visible and every tap submits.
				if (!signUpActivated && !signUp) {
					signUpActivated = true;
					llConfirmPassword.setVisibility(View.VISIBLE);
					loginButton.setVisibility(View.GONE);
				} else {
					onSignupButtonClicked(v);
				}
			}
		});

		// INVISIBLE rather than GONE keeps the space of the hidden social rows in the layout.
		if (jittApplication.getStoreManifest().equals("CHINA")) {
			loginFacebook.setVisibility(View.INVISIBLE);
			loginGoogle.setVisibility(View.INVISIBLE);
		}
		
		// Sign-up mode hides the social rows and the login button, while login mode removes the
		// confirm row entirely with GONE.
		if (signUp) {
			loginFacebook.setVisibility(View.INVISIBLE);
			loginGoogle.setVisibility(View.INVISIBLE);
			loginButton.setVisibility(View.GONE);
		} else {
			llConfirmPassword.setVisibility(View.GONE);
		}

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

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	// Event handler for the login and register callbacks
	KiiUserCallBack callback = new KiiUserCallBack() {

		@Override
		public void onLoginCompleted(int token, KiiUser user, Exception e) {
			// progressDialog must already be showing; it is set in the click handlers before any
			// Kii call. A fragment left meanwhile shows nothing.
			progressDialog.dismiss();
			if (getActivity() == null) return;

			if (e == null) {
				boolean finishActivity = true;
				// A host activity whose class name contains "MapActivity" stays open, and OK then
				// pops the back stack through showAlert instead of finishing it.
				if (getActivity().getComponentName()
						.getClassName().contains("MapActivity")) {
					finishActivity = false;
				}
				showAlert(finishActivity, getString(R.string.user_loggedIn_success));
			} else {
				// Kii errors are turned into text by Util.generateAlertMessage; any other
				// exception shows the kii_pass_mail string.
				if (e instanceof CloudExecutionException) {
					showAlert(false, Util
							.generateAlertMessage((CloudExecutionException) e));
				} else {
					showAlert(false, getString(R.string.kii_pass_mail));
				}
			}
		}

		@Override
		public void onRegisterCompleted(int token, KiiUser user, Exception e) {
			progressDialog.dismiss();
			if (e == null) {
				// Logs in with the new user's token right after registering. That login's result
				// reaches onLoginCompleted, which calls progressDialog.dismiss() again and shows the
				// one alert.
				KiiUser.loginWithToken(callback,
						String.valueOf(user.getAccessToken()));
			} else if (getActivity() != null) {
				// Register failures after the fragment has detached show nothing; failures that
				// are not Kii errors show the no-internet message.
				if (e instanceof CloudExecutionException) {
					showAlert(false, Util
							.generateAlertMessage((CloudExecutionException) e));
				} else {
					showAlert(false, getString(R.string.kii_no_internet));
				}
			}
		}
	};

	public void onLoginButtonClicked(View v) {
		// Hide the soft keyboard
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		progressDialog = ProgressDialog.show(getActivity(), "",
				getString(R.string.kii_connect), true);

		String username = mUsernameField.getText().toString();
		String password = mPasswordField.getText().toString();

		if (isValidEmail(username)) {
			username = username.replace('@', '_');
		} else {
			username = "";
		}

		try {
			KiiUser.logIn(callback, username, password);
		} catch (Exception e) {
			// A synchronous failure never reaches the callback, so the progress dialog is
			// dismissed here.
			progressDialog.dismiss();
			showAlert(false, e.getLocalizedMessage());
		}
	}

	/**
	 * OK finishes the host activity when dissmissActivity is true; otherwise it pops the top entry
	 * of the support back stack, for error alerts as well as for success inside MapActivity.
	 */
	void showAlert(final boolean dissmissActivity, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						if (dissmissActivity) {
							getActivity().finish();
						} else {
							// The support FragmentManager that hosts this fragment.
							FragmentManager fm = getFragmentManager();
							fm.popBackStack();
						}
					}
				});
		builder.setMessage(message).setTitle(getString(R.string.app_name));

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Matches the whole text against Patterns.EMAIL_ADDRESS; null gives false.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (target == null)
			return false;
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	 public void onSignupButtonClicked(View v) {
		// Hide the soft keyboard
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		progressDialog = ProgressDialog.show(getActivity(), "",
				getString(R.string.kii_connect), true);

		String username = mUsernameField.getText().toString();
		String password = mPasswordField.getText().toString();
		String confirmPassword = mConfirmPasswordField.getText().toString();

		if (isValidEmail(username)) {
			username = username.replace('@', '_');
		} else {
			username = "";
		}
		
		// A password mismatch also blanks the user name, so the mismatch surfaces as whatever
		// error the empty name produces.
		if (!password.equals(confirmPassword)) {
			username = "";
		}

		try {
			final KiiUser.Builder builder = KiiUser.builderWithName(username);
			// The e-mail is stored as typed, with its '@', while the user name has it replaced.
			builder.withEmail(mUsernameField.getText().toString());
			KiiUser user = builder.build();
			user.register(callback, password);
		} catch (Exception e) {
			progressDialog.dismiss();
			showAlert(false, e.getLocalizedMessage());
		}
	}
}
