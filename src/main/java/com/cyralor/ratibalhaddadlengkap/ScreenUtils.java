/*
 * Reads the current orientation and display width from a context's resources.
 */
package com.cyralor.ratibalhaddadlengkap;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils
{
    static boolean isLandscape(Context context)
    {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    static int getScreenWidth(Context context)
    {
        // In pixels, and the width for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
