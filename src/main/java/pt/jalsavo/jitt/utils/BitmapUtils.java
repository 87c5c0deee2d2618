package pt.jalsavo.jitt.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes bitmaps no larger than needed for the size they are shown at.
 */
public class BitmapUtils {

	/** Reads the size first, then decodes at the largest power-of-two reduction that still covers reqWidth x reqHeight. */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass decodes no pixels; it only fills outWidth and outHeight.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int sampleSize = 1;
		// A 2000x1500 image for 480x360 stops at 4, giving 500x375; 8 would give 250x187, smaller
		// than needed.
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
