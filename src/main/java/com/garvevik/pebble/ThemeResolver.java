/*
 * Asks the package manager for the theme resource declared for the calling activity's component.
 */
package com.garvevik.pebble;

import android.app.Activity;
import android.content.pm.PackageManager;

public final class ThemeResolver
{
    /** The theme resource the manifest gives the activity, or else the application. */
    public static int resolveTheme(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        }
        catch (PackageManager.NameNotFoundException e) {
            // An unknown component yields 0, which is never a valid resource id.
            return 0;
        }
    }
}
