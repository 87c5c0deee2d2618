package com.mapbox.mapboxsdk;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;

import android.content.Context;

/**
 * Stand-in for the Mapbox map view (its SDK of this version is served by no registry): osmdroid's
 * MapView, which it extends, does all the work.
 */
public class MapView extends org.osmdroid.views.MapView {

	public MapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase tileProvider) {
		super(context, tileSizePixels, resourceProxy, tileProvider);
	}
}
