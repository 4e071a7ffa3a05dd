/*
 * Fixed switch: isWallpaperDisabled always reports false.
 */
package com.garvevik.pebble;

public final class MarketIntentHelper
{
    private static final boolean wallpaperDisabled = false;

    public static boolean isWallpaperDisabled() {
        return wallpaperDisabled;
    }
}
