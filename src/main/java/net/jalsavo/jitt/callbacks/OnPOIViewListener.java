/*
 * Callbacks a point-of-interest view uses to have its host open a point, a full-screen image, a
 * tour fragment or a purchase fragment.
 */
package net.jalsavo.jitt.callbacks;

import android.os.Bundle;

import java.io.Serializable;

import pt.jalsavo.jitt.geotools.Visitable;

public interface OnPOIViewListener {

	public void goToPOI(Serializable poi);
	
	public void goToFullScreenImage(Bundle b);
	
	public void setPoiVIewTourFragment(Visitable poi);
	
	public void setAppPurchaseFragment(Bundle b);
	
}
