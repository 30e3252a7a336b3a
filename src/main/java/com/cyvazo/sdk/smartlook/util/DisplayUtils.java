package com.cyvazo.sdk.smartlook.util;

import android.util.DisplayMetrics;

import com.cyvazo.sdk.smartlook.core.AppContext;

public final class DisplayUtils {
    /**
     * The shorter side of the screen in pixels, the scale that touch thresholds are fractions of.
     */
    public static float getDisplayFactor() {
        DisplayMetrics dm = AppContext.getContext().getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels);
    }
}
