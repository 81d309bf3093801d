package com.torvevio.chebakil;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Orientation and size of the screen a context shows on.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean isLandscape(Context context) {
        // Square or undefined orientations count as not landscape.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width in pixels when held in portrait: its shorter side.
     */
    static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side whatever the current orientation: 1920 × 1080 gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
