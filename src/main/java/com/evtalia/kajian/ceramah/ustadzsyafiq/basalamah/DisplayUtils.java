/*
 * Two static reads for the track grid: a boolean preference and a pixel dimension resource.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Display settings and sizes for the track grid.
 */
public class DisplayUtils {

    /**
     * The adaptive columns switch, which the settings screen's CustomCheckboxPreference sets.
     */
    public static boolean useAdaptiveColumns(Context context) {
        // Both the preference key and its default come from resources, and the default applies
        // until the switch has been set once.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.pref_adaptive_columns),
                context.getResources().getBoolean(R.bool.adaptive_columns_default));
    }

    /**
     * The grid width, in pixels, for which the column count resource is right.
     */
    public static int getReferenceWidth(Context context) {
        // getDimensionPixelSize scales the dimension for the screen density and rounds it to whole
        // pixels.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
