/*
 * Thumbnail store shared across the whole process. loadThumbnail answers from a concurrent map
 * when it can; otherwise it decodes the asset on AsyncTask's shared pool and posts the result to
 * the main looper, where ThumbnailLoadRequest decides whether its view still wants it. The map is
 * written from worker threads and read from the caller's thread, which is why it is a
 * ConcurrentHashMap. Entries are never removed, so every decoded thumbnail stays for the life of
 * the process.
 */
package com.garvevik.pebble;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Decodes gallery assets off the main thread and keeps each one for the next bind of its path. */
public final class ThumbnailCache
{
    private static ThumbnailCache instance;

    private final Resources resources;
    private final Map<String, BitmapDrawable> thumbnails = new ConcurrentHashMap<String, BitmapDrawable>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ThumbnailCache(Context context) {
        // Holds the application's resources rather than the first caller's, so the singleton keeps
        // no activity alive.
        resources = context.getApplicationContext().getResources();
    }

    /**
     * Synchronized so that two first calls cannot build two instances; every context passed after
     * the first is ignored.
     */
    public static synchronized ThumbnailCache getInstance(Context context) {
        if (instance == null) {
            instance = new ThumbnailCache(context);
        }
        return instance;
    }

    /**
     * Returns the cached thumbnail at once, or null after queueing a decode whose result the
     * request receives on the main thread.
     */
    public BitmapDrawable loadThumbnail(final String photoPath, final ThumbnailLoadRequest request) {
        BitmapDrawable cached = thumbnails.get(photoPath);
        if (cached != null) {
            return cached;
        }

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = resources.getAssets().open(photoPath)) {
                    final BitmapDrawable drawable = new BitmapDrawable(resources, BitmapFactory.decodeStream(in));
                    thumbnails.put(photoPath, drawable);
                    // Delivery goes through the main handler because the request touches an
                    // ImageView.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            request.deliver(drawable);
                        }
                    });
                } catch (IOException e) {
                    // On a failed open nothing is cached and the request is never called.
                    e.printStackTrace();
                }
            }
        });
        return null;
    }
}
