package net.jalsavo.jitt.interfaces;

import android.view.View;

/**
 * Map contract; each load method works on the current city, so the city must be set before calling
 * them.
 */
public interface JITTMap {
	
	// returns the current view for further processing
	public View getView();
	
	// centers the map on the current city
	public void centerMapOnCity();
	
	// loads all markers for the current city
	public void loadMarkers();
	
	// loads possible miniTours paths for the current city
	public void loadPaths();
}
