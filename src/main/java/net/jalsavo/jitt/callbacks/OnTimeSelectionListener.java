package net.jalsavo.jitt.callbacks;

/**
 * interface for the fragments
 */
public interface OnTimeSelectionListener {

	public void newTour(int dur);

	/**
	 * Returns a yes/no answer for the given coordinates rather than navigating.
	 */
	public boolean canGoToMap(double mLat, double mLong);
	
}
