/*
 * Reads the index_position extra, which is 0 when the extra is absent, and looks up that name in
 * Gallery43815_photo_files. It then decodes that asset into the photo view. super.onCreate must
 * come first because it sets the photo_content layout that findViewById searches.
 */
package com.garvevik.pebble;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** The photo screen: shows the photo at index_position of Gallery43815_photo_files. */
public class Gallery43815_Content extends AndromoActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final int position = getIntent().getIntExtra("index_position", 0);
        final String[] photoFiles = getResources().getStringArray(R.array.Gallery43815_photo_files);
        // The same asset folder as Gallery43815.getPhotoPath.
        try (InputStream in = getAssets().open("Gallery43815/gallery_0/" + photoFiles[position])) {
            ((ImageView) findViewById(R.id.photo)).setImageDrawable(Drawable.createFromStream(in, photoFiles[position]));
        }
        catch (IOException e) {
            // A missing or unreadable asset is only logged, which leaves the photo view empty
            // while the screen stays open.
            e.printStackTrace();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content);
    }
}
