/*
 * Fixed answers for callers: prefersChooser is always true and hasFallback is always false.
 */
package com.garvevik.pebble;

import android.app.Activity;
import android.content.Intent;

/** Build switches for how a photo becomes the wallpaper. */
public final class WallpaperHelper
{
    private static final boolean preferChooser = true;
    private static final boolean fallbackEnabled = false;

    public static boolean prefersChooser() {
        return preferChooser;
    }

    public static boolean hasFallback() {
        return fallbackEnabled;
    }

    /** Opens the system's wallpaper picker. */
    public static void launchFallback(Activity activity) {
        // Wraps ACTION_SET_WALLPAPER in a chooser titled from set_as_chooser_title, so the user
        // picks which app handles it.
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), activity.getString(R.string.set_as_chooser_title)));
    }
}
