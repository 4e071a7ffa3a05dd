// Stand-in for the ad service, which is not rebuilt here: it is handed the ad container and
// shows no ad in it.
package com.garvevik.pebble;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader
{
    public static void loadAd(Activity activity, LinearLayout adContainer) {
    }
}
