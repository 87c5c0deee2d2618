package net.jalsavo.jitt.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import net.jalsavo.jitt.fragments.getstarted.LoginFragment;

/**
 * Hosts the log-in / sign-up screen; the intent's "signUp" extra opens it in sign-up mode.
 */
public class LoginActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation. After recreation the fragment manager restores the fragment, so
		// adding it again would stack a second one.
		if (savedInstanceState == null) {
			LoginFragment login = LoginFragment.newInstance("LoginActivity");
			// Requires newInstance to have set an arguments Bundle.
			login.getArguments().putBoolean("signUp", getIntent().getBooleanExtra("signUp", false));
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, login).commit();
		}
	}
}
