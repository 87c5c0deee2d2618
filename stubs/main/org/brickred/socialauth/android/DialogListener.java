package org.brickred.socialauth.android;

import android.os.Bundle;

/**
 * Stand-in for socialauth-android's sign-in listener (the library is served by no registry).
 */
public interface DialogListener {

	void onComplete(Bundle values);

	void onError(SocialAuthError error);

	void onCancel();

	void onBack();
}
