/*
 * Decodes downloaded map tiles into drawables and builds their URLs for an osmdroid online tile
 * source. When recycling is on, each decoded drawable is also stored in a static weak map keyed by
 * a running decode count, so recycleTiles can recycle every stored bitmap in one pass. The
 * constructor picks a tile budget from the device memory class, which callers read through
 * maxTiles and can compare with tilesCount.
 */
package net.jalsavo.jitt.custom.maps;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;
import java.util.WeakHashMap;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.MapView;

import pt.jalsavo.jitt.utils.MyLog;

public class JiTTTileSource extends OnlineTileSourceBase {

	private final static String TAG = "JiTTTileSource";
	/**
	 * Static, so stored tiles are shared by all instances; keys are weakly held, so an entry can
	 * disappear once nothing else references its Integer key.
	 */
	private static WeakHashMap<Integer, Drawable> tilesBitmaps = new WeakHashMap<Integer, Drawable>();
	
	private BitmapFactory.Options resample;
	private int requestedBitmaps = 0;
	private boolean recyclingTiles;
	private int maxTiles = 80;
	private Context context;
	
	public JiTTTileSource(Context ctx, String aName, ResourceProxy.string aResourceId,
			int aZoomMinLevel, int aZoomMaxLevel, boolean recycleTiles,
			int aTileSizePixels, String aImageFilenameEnding,
			String... aBaseUrl) {
		super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding,
				aBaseUrl);
		this.context = ctx;
		this.recyclingTiles = recycleTiles;
		this.resample = new BitmapFactory.Options();
		this.resample.inPurgeable = true;
		
		// The 80 on the field is always replaced here; memory class is in megabytes, so 24 falls
		// in the middle band and yields 40.
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		
		// Fewer tiles on devices with a small memory class
		if(activityManager.getMemoryClass() <=16)
		{
			maxTiles = 20;
		}else if(activityManager.getMemoryClass() <=32){
			maxTiles = 40;
		}else{
			maxTiles = 60;
		}
	}
	
	public boolean isRecyclingTiles() {
		return recyclingTiles;
	}
	
		@Override
	public String getTileURLString(MapTile aTile) {
		// Joins base URL, zoom, x and y with slashes: zoom 5, x 10, y 12 and ending ".png" give
		// base + "5/10/12.png", so any slash after the base comes from the base URL itself.
		return getBaseUrl() + aTile.getZoomLevel() + "/" + aTile.getX() + "/"
				+ aTile.getY() + mImageFilenameEnding;
		
	}

	@Override
	public Drawable getDrawable(final InputStream aFileInputStream) throws BitmapTileSourceBase.LowMemoryException {
		try {
			Bitmap bmp = BitmapFactory.decodeStream(aFileInputStream, null, this.resample);
			// Counted before the null check, so a failed decode still advances the key used below.
			requestedBitmaps++;
			if(bmp != null){
				Drawable d = new BitmapDrawable(context.getResources(), bmp);
				if(isRecyclingTiles()){
					// The running count is the key, so each stored tile gets its own entry; the
					// drawable is returned only if the map still holds it, otherwise null.
					tilesBitmaps.put(requestedBitmaps, d);
					if(tilesBitmaps.containsValue(d)){
						return d;
					}else{
						return null;
					}
				}else{
					return d;
				}
			}else{
				return null;
			} 
		} catch (OutOfMemoryError e) {
			Log.i(TAG, "### decoded tiles: "+requestedBitmaps);
			Log.e(TAG, "###JiTT OutOfMemoryError gc");
			return null;
		}
	}

	public int tilesCount(){
		return tilesBitmaps.size();
	}
	
	public int maxTiles(){
		return maxTiles;
	}
	
	
	public void recycleTiles(MapView mapView){
		MyLog.i(TAG, "Destroy and recicle tiles #"+tilesBitmaps.size());
		// Does nothing without a map view and tile provider; otherwise the provider cache is
		// cleared first, each stored bitmap is recycled, and the map and key counter restart from
		// zero.
		if(mapView!=null && mapView.getTileProvider()!=null){
			Log.i(TAG, "Destroy and recicle tiles #"+tilesBitmaps.size());
			mapView.getTileProvider().clearTileCache();
			for(Drawable image: tilesBitmaps.values()){
				((BitmapDrawable) image).getBitmap().recycle();
			}
			tilesBitmaps.clear();
			requestedBitmaps=0;
		}
	}
	
	public void clearTileCache(MapView mapView){
		if(mapView!=null && mapView.getTileProvider()!=null){
			mapView.getTileProvider().clearTileCache();
			// Unlike recycleTiles, the static map and its bitmaps are kept; only the counter
			// restarts, so later tiles reuse keys from 1 and replace the entries stored under
			// them.
			requestedBitmaps=0;
		}
	}

}
