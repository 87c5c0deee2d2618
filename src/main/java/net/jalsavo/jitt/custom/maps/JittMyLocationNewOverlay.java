package net.jalsavo.jitt.custom.maps;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import android.content.Context;

/**
 * The user's position on the map, as osmdroid draws it.
 */
public class JittMyLocationNewOverlay extends MyLocationNewOverlay {

	public JittMyLocationNewOverlay(Context context, MapView mapView) {
		// Behaves as MyLocationNewOverlay. The subtype only gives it the app's name.
		super(context, mapView);
	}
}
