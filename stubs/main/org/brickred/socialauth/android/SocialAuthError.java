package org.brickred.socialauth.android;

/**
 * Stand-in for socialauth-android's error (the library is served by no registry).
 */
public class SocialAuthError extends Exception {

	public SocialAuthError(String message, Exception cause) {
		super(message, cause);
	}
}
