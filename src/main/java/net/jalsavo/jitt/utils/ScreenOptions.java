package net.jalsavo.jitt.utils;

import android.content.Context;

import pt.jalsavo.jitt.utils.ScreenTools;

/**
 * Screen conversions for the UI, handed on to ScreenTools.
 */
public class ScreenOptions {

	public static float convertDpToPixel(float dp, Context context) {
		// The cast drops the fraction: 1.5 dp is converted as 1.
		return ScreenTools.dpToPixels(context, (int) dp);
	}
}
