package net.jalsavo.jitt.callbacks;

public interface OnGetStartedViewListener {
	/**
	 * Go to the login screen
	 */
	public void goToLogin();
}
