package com.mapbox.mapboxsdk;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Stand-in for the Mapbox SDK's marker (not served by any registry): an osmdroid overlay item.
 */
public class Marker extends OverlayItem {

	public Marker(String title, String description, GeoPoint point) {
		super(title, description, point);
	}
}
