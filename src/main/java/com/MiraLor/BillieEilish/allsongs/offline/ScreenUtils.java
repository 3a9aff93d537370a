/*
 * Both values come from resources, so they can differ by device configuration, such as screen
 * width, with no code change.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.content.Context;

/**
 * Reads the grid settings from resources.
 */
public final class ScreenUtils {
    /**
     * Only static methods; no instances are made.
     */
    private ScreenUtils() {
    }

    public static boolean isAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The width in pixels that the resource's column count is meant to fill.
     */
    public static int getBaseWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.base_width);
    }
}
