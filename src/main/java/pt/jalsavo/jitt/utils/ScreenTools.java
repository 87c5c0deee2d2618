package pt.jalsavo.jitt.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenTools {

    private static final String TAG = "ScreenTools";

    // Converts a value in dp to pixels for the current display density.
    public static int dpToPixels(Context ctx, int padding_in_dp) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 10 dp at density 1.5 gives
        // 15.5, returned as 15.
        return (int) (padding_in_dp * scale + 0.5f);
    }

    /**
     * Width in pixels of the default display, read from its current metrics.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Logs the default display's metrics at error level; the last two lines print xdpi and ydpi.
     */
    public static void factoids(WindowManager wm) {
        DisplayMetrics metrics = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(metrics);

        MyLog.e(TAG, "Metric: density " + metrics.density);
        MyLog.e(TAG, "Metric: scaledDensity " + metrics.scaledDensity);
        MyLog.e(TAG, "Metric: heightPixels " + metrics.heightPixels);
        MyLog.e(TAG, "Metric: widthPixels " + metrics.widthPixels);
        MyLog.e(TAG, "Metric: density " + metrics.xdpi);
        MyLog.e(TAG, "Metric: density " + metrics.ydpi);
    }
}
