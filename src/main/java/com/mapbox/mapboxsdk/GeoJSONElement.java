/*
 * Ignores its URL and always returns a null markers overlay.
 */
package com.mapbox.mapboxsdk;

import org.osmdroid.views.overlay.ItemizedOverlay;

public class GeoJSONElement {

	public GeoJSONElement(String url) {
	}

	public ItemizedOverlay<Marker> getMarkersOverlay() {
		return null;
	}

}
