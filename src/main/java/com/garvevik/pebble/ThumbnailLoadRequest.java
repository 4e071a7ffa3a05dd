/*
 * Pairs an ImageView with the asset path it was bound to, so a thumbnail decoded later can check
 * whether the view still wants it.
 */
package com.garvevik.pebble;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/** A thumbnail a bound ImageView waits for; the view's tag names the path it waits for. */
public final class ThumbnailLoadRequest
{
    private final ImageView imageView;
    private final String photoPath;

    public ThumbnailLoadRequest(ImageView imageView, String photoPath) {
        this.imageView = imageView;
        this.photoPath = photoPath;
    }

    /** Runs on the main thread. A view re-bound to another path since the request keeps its tag. */
    void deliver(BitmapDrawable drawable) {
        if (photoPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            // Clearing the tag marks the view as filled, so any later delivery for the same path
            // fails the equals check and is dropped.
            imageView.setTag(null);
        }
    }
}
