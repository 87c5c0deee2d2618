package org.brickred.socialauth.android;

/**
 * Stand-in for socialauth-android's request listener (the library is served by no registry).
 */
public interface SocialAuthListener<T> {

	void onExecute(String provider, T t);

	void onError(SocialAuthError e);
}
