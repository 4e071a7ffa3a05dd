/*
 * Builds every screen in the same order: the platform's onCreate runs first, then the subclass
 * supplies its layout through setContentView, and only then is the support action bar configured
 * from the hook methods. Subclasses change behaviour only by overriding the small hooks. By
 * default the toolbar is shown, isParentReachable is false, and getParentClassNamesArray is empty,
 * so NavigationHelper never offers Up unless a subclass lists a parent.
 */
package com.garvevik.pebble;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: sets the subclass's content view and its action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    public static class NavigationHelper {
        /** Up is offered only to a screen that names a parent class. */
        public boolean canNavigateUp(AndromoActivity activity, String style) {
            // The style argument is never read; only the array's length decides.
            return activity.getParentClassNamesArray().length > 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // This is null when the theme gives no action bar, and then neither hook is consulted.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onDelayedAdLoad() {
    }
}
