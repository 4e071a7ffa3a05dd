/*
 * Starts the given intent through the given activity and adds nothing of its own.
 */
package com.garvevik.pebble;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher
{
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
