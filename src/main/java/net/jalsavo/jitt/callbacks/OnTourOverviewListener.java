/*
 * Callbacks for opening a point's detail from a tour overview and for refreshing the tour.
 */
package net.jalsavo.jitt.callbacks;

import java.io.Serializable;

public interface OnTourOverviewListener {

	public void goToDetailPOI(Serializable poi);

	public void refreshTour();
}
