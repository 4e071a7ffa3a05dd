/*
 * Shows a grid of photo thumbnails read from bundled assets, opens a detail screen when one is
 * tapped, and offers a long-press menu to set a photo as wallpaper or to share it. Positions flow
 * from the adapter's view holders into onPhotoSelected or into context menu items, where the item
 * id carries the position and the group id picks the action. The wallpaper path runs through a
 * storage permission check, then applyWallpaper, then either a direct WallpaperManager write or
 * openSetAsChooser, which copies the asset to public storage, resolves a MediaStore Uri and
 * launches a chooser. The wallpaperPending flag is shared with a receiver registered in onCreate
 * and unregistered in onDestroy, so a success toast appears only for a change this screen started.
 */
package com.garvevik.pebble;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements OnPhotoSelectedListener so that the adapter's view holders can hand tapped positions
 * back to this activity.
 */
public class Gallery43815 extends AndromoActivity implements OnPhotoSelectedListener
{
    /**
     * Static so the static nested view holder can read it as well; it is computed once when the
     * class loads, not per activity.
     */
    private static boolean wallpaperEnabled = !MarketIntentHelper.isWallpaperDisabled();
    /**
     * No shown code assigns this again, so the share menu item is offered whenever a context menu
     * opens.
     */
    private static boolean shareEnabled = true;

    /**
     * Shared by every instance of this activity and consulted only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set to 2 just before a permission request; onRequestPermissionsResult matches the same value
     * in its case 2, so the two must stay equal.
     */
    int permissionRequestCode;
    /**
     * Keeps the long-pressed position across the asynchronous permission request, so the grant
     * callback knows which photo to apply.
     */
    private int selectedPosition;

    /**
     * Reacts only while a wallpaper operation from this screen is pending, so wallpaper changes
     * made elsewhere show no toast; clearing the flag limits the toast to one per request.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    private Uri prepareWallpaperUri(final int position, final boolean forWallpaper) {
        // Copy the gallery asset to external storage so that other apps can open it
        final String photoFile = getPhotoPath(position);
        if (photoFile != "") {
            final Uri sourceUri = Uri.parse(photoFile);
            if (sourceUri != null) {
                final AssetManager assetManager = getResources().getAssets();
                String fileName = sourceUri.getLastPathSegment();
                // The extension includes its dot, taken from the last dot in the name: "a.b.jpg"
                // gives ".jpg".
                String fileExt = fileName.substring(fileName.lastIndexOf("."));

                if (forWallpaper) {
                    String baseName = "wallpaper";
                    if (fileName != null && (!"".equals(fileName))) {
                        fileExt = fileName.substring(fileName.lastIndexOf("."));
                        fileName = baseName;
                    }
                    else {
                        fileExt = ".jpg";
                        fileName = baseName;
                    }
                }
                else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileExt = ".jpg";
                }

                // Determine the destination folder to copy to
                File saveFile;
                String appfolder = "Pebble Wallpapers";
                // FROYO added getExternalStoragePublicDirectory; older releases build the same
                // Pictures path by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    saveFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator+appfolder);
                } else {
                    saveFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + appfolder);
                }
                // mkdirs also creates any missing parent folders; its result is not checked, so a
                // failure only shows up later as an IOException from the copy.
                if (!saveFile.exists()) {
                    saveFile.mkdirs();
                }

                // Generate new destination string for unique filename if a file with the same name exists already
                String destPath = saveFile.getAbsolutePath();
                if (destPath != null) {
                    destPath = buildUniqueFileUri(destPath, fileName, fileExt);
                }

                // Convert the destination string to a URI object and create a File accordingly
                Uri dest = null;
                File filePath = null;
                if (destPath != null) {
                    dest = Uri.parse(destPath);
                    if (dest != null)
                        filePath = new File(dest.getPath());
                }

                if (filePath != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the package;
                        // otherwise it throws a FileNotFoundException, which is an IOException and
                        // so leads to the null return below.
                        copyAsset(assetManager.openFd(photoFile), filePath);

                        // Asks the media scanner to index the new file so that it can appear in
                        // MediaStore, where findMediaUri looks it up.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dest);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A null return makes openSetAsChooser show the failure toast instead of
                        // launching a chooser.
                        return null;
                    }
                }

                // Return Uri of the destination file
                return dest;
            }
        }

        return null;
    }

    /**
     * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
     * returns the collection Uri with the row id appended; id 42 gives ".../images/media/42". When
     * no row matches, for example because the scan started above has not finished, it inserts a
     * row holding only the path and returns the Uri from insert. It returns null when the query
     * finds nothing and the file does not exist.
     */
    private static Uri findMediaUri(Context context, File file) {
        final Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver resolver = context.getContentResolver();
        String path = file.getAbsolutePath();

        String[] projection = new String[] { MediaStore.Images.Media._ID };
        // The path is bound to the "?" placeholder through the selection arguments rather than
        // pasted into the SQL.
        final String selection = MediaStore.Images.Media.DATA + "=? ";
        Cursor result = resolver.query(collection, projection, selection, new String[] {path}, null);

        // Only the first matching row is used when several share the same path.
        if (result != null && result.moveToFirst()) {
            int columnIndex = result.getColumnIndex(MediaStore.Images.Media._ID);
            int imageId = result.getInt(columnIndex);
            Uri uri = Uri.withAppendedPath(collection, String.valueOf(imageId));
            // The cursor is closed on both branches before returning, so none is left open.
            result.close();
            return uri;
        }
        else {
            if (result != null) result.close();
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                return resolver.insert(collection, values);
            }
        }

        return null;
    }

    private static String buildUniqueFileUri(String dir, String fileName, String fileExt) {
        String uniqueFileName = fileName + fileExt;
        int fileIndex = 0;
        File newFile = new File(dir, uniqueFileName);

        while (newFile.exists()) {
            fileIndex++;
            uniqueFileName = fileName + fileIndex + fileExt;
            newFile = new File(dir, uniqueFileName);
        }

        return "file://" + dir + File.separator + uniqueFileName;
    }

    /**
     * Streams the asset into dest in 8 KB chunks and rethrows any IOException after printing it,
     * so the caller decides how to fail; both streams are closed in the finally block, input
     * first.
     */
    private static void copyAsset(final AssetFileDescriptor src, final File dest) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));

            byte[] buffer = new byte[8192];
            int nBytes;
            // read returns -1 only at the end of the stream; a shorter read writes only nBytes, so
            // the last partial chunk is copied exactly.
            while ((nBytes = in.read(buffer)) != -1) {
                out.write(buffer, 0, nBytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Turns a grid position into an asset path under the gallery folder by reading the photo_files
     * array; position must be a valid index into that array. The adapter builds thumbnails from a
     * different array, so entries at the same index in the two arrays are expected to describe the
     * same photo.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery43815_photo_files);
        if (photoFiles[position] != "") {
            return "Gallery43815/gallery_0/" + photoFiles[position];
        }

        return "";
    }

    /**
     * Set just before a wallpaper is applied or a chooser opened, cleared on failure here or by
     * WallpaperChangedReceiver once the change arrives.
     */
    private boolean wallpaperPending = false;
    /**
     * One receiver per activity instance, registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();

    /**
     * Does nothing when wallpapers are disabled. Before GINGERBREAD, and only when WallpaperHelper
     * does not prefer a chooser, it writes the asset straight to WallpaperManager; every other
     * case goes through openSetAsChooser.
     */
    private void applyWallpaper(int position) {
        // Try to load wallpaper image as a stream and set the device wallpaper if possible
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
                !WallpaperHelper.prefersChooser()) {
                // Try to load gallery asset via AssetManager and set it as wallpaper
                final String photoFile = getPhotoPath(position);
                if (photoFile != "") {
                    try {
                        // Set before setStream so that the wallpaper-changed broadcast that
                        // follows a successful write finds the flag already raised.
                        wallpaperPending = true;
                        final AssetManager assetManager = this.getResources().getAssets();

                        InputStream photoStream = assetManager.open(photoFile);
                        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        try {
                            wallpaperManager.setStream(photoStream);
                        } finally {
                            // Closing in finally releases the asset stream even when setStream
                            // throws.
                            photoStream.close();
                        }

                        getActivityTitleForAnalytics();
                    }
                    catch (IOException e) {
                        // Resetting the flag on failure keeps a later, unrelated wallpaper change
                        // from showing the success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                // Use the ACTION_ATTACH_DATA intent chooser to set the wallpaper
                openSetAsChooser(position);
            }
        }
    }

    /**
     * Copies the asset to public storage, finds or creates its MediaStore entry and opens a
     * chooser for ACTION_ATTACH_DATA so another app can apply it. If no app handles the chooser,
     * it uses WallpaperHelper's fallback when there is one and otherwise writes the asset directly
     * with WallpaperManager. A failed copy shows a toast; a null MediaStore Uri ends the call
     * silently.
     */
    private void openSetAsChooser(int position) {
        if (wallpaperEnabled) {
            final String photoFile = getPhotoPath(position);
            if (photoFile != "") {
                // Prepare the wallpaper asset for Intent open operations
                Uri uri = prepareWallpaperUri(position, wallpaperEnabled);
                if (uri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                Uri mediaStoreUri = findMediaUri(this, new File(uri.getPath()));

                if (mediaStoreUri != null) {
                    Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAsIntent.setDataAndType(mediaStoreUri, "image/*");
                    // The MIME type is also passed as a plain "mimeType" extra besides the
                    // intent's type, for receivers that read it from there.
                    setAsIntent.putExtra("mimeType", "image/*");
                    // These flags let the app picked in the chooser open the content Uri.
                    setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Create intent chooser dialog with target intent now created
                    Intent intentChooser = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chooser's target start in its own task.
                    intentChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    // Raised before startActivity so that a wallpaper change made by the chosen
                    // app is reported by the receiver.
                    wallpaperPending = true;
                    try {
                        startActivity(intentChooser);
                    }
                    catch (ActivityNotFoundException e) {
                        // ActivityNotFoundException means no activity could be started for the
                        // chooser intent.
                        if (WallpaperHelper.hasFallback()) {
                            // Let the wallpaper helper handle the request
                            WallpaperHelper.launchFallback(this);
                        }
                        else {
                            // Fall back at the last resort to the Android legacy WallpaperManager method
                            try {
                                // Repeats the direct WallpaperManager path of applyWallpaper,
                                // including its pending flag handling and failure toast.
                                if (photoFile != "") {
                                    try {
                                        wallpaperPending = true;
                                        final AssetManager assetManager = this.getResources().getAssets();

                                        InputStream photoStream = assetManager.open(photoFile);
                                        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                        try {
                                            wallpaperManager.setStream(photoStream);
                                        } finally {
                                            photoStream.close();
                                        }

                                        getActivityTitleForAnalytics();
                                    }
                                    catch (IOException e2) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch (NullPointerException e2) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Supplies one square thumbnail per entry of the photo_index_files array, loading images
     * through ThumbnailCache; taps and context menus are wired up in the view holder.
     */
    public static final class PhotoAdapter
            extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
        /**
         * Holds one grid cell; it forwards taps to the listener and builds the long-press menu
         * from the static wallpaper and share flags.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private OnPhotoSelectedListener clickListener;

            public PhotoViewHolder(View itemView, int thumbWidth, OnPhotoSelectedListener listener) {
                super(itemView);
                clickListener = listener;
                itemView.setOnClickListener(this);
                // The context menu listener is attached only when at least one item would appear,
                // so a long press with both features off opens no empty menu.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Width and height are both thumbWidth, so every thumbnail is a square exactly
                    // one grid column wide.
                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbWidth, thumbWidth);
                    thumbnail.setLayoutParams(params);
                }
            }

            @Override
            public final void onClick(View v) {
                if (clickListener != null) {
                    // The position is read when the tap happens rather than saved at bind time, so
                    // it follows the item if the adapter's contents shift.
                    final int position = getAdapterPosition();
                    clickListener.onPhotoSelected(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position becomes the menu item id and the group id names the action;
                // onContextItemSelected decodes both, and an unbound holder yields
                // RecyclerView.NO_POSITION as the id.
                final int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    // Group 1 means wallpaper and group 3 means share; these numbers must match
                    // the cases in onContextItemSelected.
                    menu.add(1 /* wallpaper group id */, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3 /* share group id */, position, 0, R.string.photo_context_menu_share);
                }
            }

        }

        /**
         * Shared cache instance, fetched once in the constructor and queried in every
         * onBindViewHolder call.
         */
        private ThumbnailCache imageCache = null;
        int photoFilesArrayId = R.array.Gallery43815_photo_index_files;

        private final LayoutInflater inflater;
        Resources resources;
        String[] photoFiles;
        private int thumbWidth;
        private OnPhotoSelectedListener clickListener;

        public PhotoAdapter(final Context context, int thumbWidth, OnPhotoSelectedListener clickListener)
        {
            inflater = LayoutInflater.from(context);
            imageCache = ThumbnailCache.getInstance(context);
            resources = context.getResources();
            // The file list is read once here, so the item count stays fixed for the adapter's
            // lifetime.
            this.photoFiles = resources.getStringArray(photoFilesArrayId);
            this.thumbWidth = thumbWidth;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            // An empty array gives an empty grid; each position is an index into photoFiles.
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(PhotoViewHolder holder, int position)
        {
            if (holder != null) {
                if (holder.thumbnail != null) {
                    // Thumbnails use the same folder prefix as getPhotoPath, but the file names
                    // come from the index array.
                    final String photoPath = "Gallery43815/gallery_0/" + photoFiles[position];
                    final ThumbnailLoadRequest request = new ThumbnailLoadRequest(holder.thumbnail, photoPath);
                    // A null result from loadThumbnail leaves this tag set to the path and the
                    // view's current image unchanged here; any later image has to come through the
                    // request passed to the cache. A recycled holder can therefore briefly show
                    // its previous image.
                    holder.thumbnail.setTag(photoPath);

                    BitmapDrawable drawable = imageCache.loadThumbnail(photoPath, request);
                    if (drawable != null) {
                        // If the drawable is in the cache, assign it to the ImageView right away
                        holder.thumbnail.setImageDrawable(drawable);
                        // Remove the tag, to indicate that the ImageView has already been set with a photo
                        holder.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override
        public final PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself; passing the
            // parent still lets the row's layout parameters be resolved.
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            // Every holder gets the same column width and the same listener, which is the
            // activity.
            return new PhotoViewHolder(row, thumbWidth, clickListener);
        }
    }


    /**
     * Resolves the detail activity by class name, clears any instances above it on the back stack
     * and passes the tapped position as "index_position". If the class cannot be loaded, the
     * exception is swallowed and the tap does nothing.
     */
    @Override
    public final void onPhotoSelected(int position) {
        try {
            Class<?> detailClass = Class.forName("com.garvevik.pebble.Gallery43815_Content");
            Intent intent = new Intent(this, detailClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            ActivityLauncher.launch(this, intent);
        }
        catch (ClassNotFoundException e) {
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private int lastIndex = -1;

    PhotoAdapter adapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * itemWidth and spanCount are filled in by onCreate from the screen size; until then they stay
     * 0.
     */
    private int itemWidth = 0;
    private int spanCount = 0;
    /**
     * No shown code changes this, so onCreate always builds the grid layout with spacing.
     */
    private int layoutType = 1;

    /**
     * The same string resource serves as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery43815_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed through unchanged to the navigation helper.
        return navigationHelper.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means the theme has not been resolved yet; onCreate resolves it once and keeps the
     * result.
     */
    int themeId = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Runs the superclass handling first, then loads an ad into the same container that onCreate
     * fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer);
    }

    /**
     * Request code 2 is the storage request made from the wallpaper menu item. grantResults is
     * empty when the request was interrupted, so the length check guards the index; a denial
     * simply does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyWallpaper(selectedPosition);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The group id picks the action and the item id holds the adapter position that
     * PhotoViewHolder wrote into the menu; other group ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();

        switch (item.getGroupId()) {
            // Wallpaper group id
            case 1: {
                // getAdapterPosition returns RecyclerView.NO_POSITION when the holder was not
                // bound. Such items are passed to the superclass.
                if (itemId == RecyclerView.NO_POSITION) {
                    return super.onContextItemSelected(item);
                }
                else {
                    if (wallpaperEnabled) {
                        // Both fields are set before any branch, because the rationale dialog and
                        // the permission request finish asynchronously and read them later.
                        permissionRequestCode = 2;
                        selectedPosition = itemId;

                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED)
                        {
                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            {
                                // Show an explanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.
                                String filePermissionRationale = getString(R.string.file_save_permission_request);
                                // One listener serves both dialog buttons; only the positive
                                // button goes on to request the permission, so cancel just closes
                                // the dialog.
                                DialogInterface.OnClickListener permissionResultClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Request the permission only when the user confirmed the dialog
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            ActivityCompat.requestPermissions(Gallery43815.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                        }
                                    }
                                };

                                // Show dialog box confirming the permission request and result
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                // The dialog is shown without waiting; the permission request
                                // happens later from the listener if the user taps OK.
                                AlertDialog dialog = builder.setMessage(filePermissionRationale).setPositiveButton(android.R.string.ok, permissionResultClickListener).setNegativeButton(android.R.string.cancel, permissionResultClickListener).create();
                                dialog.show();
                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                            }
                        } else {
                            // Permission has already been granted to write files, so set wallpaper now
                            applyWallpaper(selectedPosition);
                        }
                    }
                }
            } return true;

            // Group 2 is consumed without any action
            case 2: {
                if (itemId == RecyclerView.NO_POSITION) {
                    return super.onContextItemSelected(item);
                }
            } return true;

            // Share group id
            case 3: {
                Intent shareIntent = null;

                if (itemId == RecyclerView.NO_POSITION) {
                    return super.onContextItemSelected(item);
                }
                else {
                    if (shareEnabled) {
                        // Sends the photo as a JPEG stream; the Uri joins the package's
                        // FileAssetProvider authority with the asset path, for example
                        // ".../FileAssetProvider/Gallery43815/gallery_0/x.jpg".
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg");
                        final String photoFile = getPhotoPath(itemId /* selected array index */);
                        if (photoFile != "") {
                            Uri shareUri = Uri.parse("content://com.garvevik.pebble.provider.FileAssetProvider/".concat(photoFile));
                            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

                            // Wrapping in a chooser makes the user pick the sharing app each time.
                            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                        }
                        else {
                            // A null intent means nothing is started for a photo with an empty
                            // path.
                            shareIntent = null;
                        }
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            } return true;
        }

        // Menu groups other than 1, 2 and 3 are left to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Registers the wallpaper receiver first, then resolves the theme, sets the title, builds the
     * grid when the recycler view exists and loads an ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register the wallpaper changed broadcast receiver to report completed wallpaper operations
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; while registered, the receiver can report a
        // wallpaper change started by applyWallpaper or openSetAsChooser.
        this.registerReceiver(wallpaperReceiver, filter);

        if (themeId == -1) {
            themeId = ThemeResolver.resolveTheme(this);
        }

        setToolbarTitle(R.string.Gallery43815_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            // Calculate and determine span count based on screen dimensions
            WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            Display screenDisplay = windowManager.getDefaultDisplay();

            // Starts from a third of the shorter screen side, then rounds the column count up and
            // splits the width evenly. For 1000 x 700: min(333, 233) = 233, 1000 / 233 = 4, and 4
            // < 4.29, so spanCount becomes 5 and itemWidth 200. For 1080 x 1920: min(360, 640) =
            // 360 and 1080 / 360 = 3 exactly, so itemWidth stays 360.
            itemWidth = Math.min(screenDisplay.getWidth() / 3, screenDisplay.getHeight() / 3);
            spanCount = screenDisplay.getWidth() / itemWidth;
            // Rounding up means columns fill the whole width with slightly smaller cells, instead
            // of leaving a partial gap on the right.
            if (spanCount < (double) screenDisplay.getWidth() / itemWidth) {
                spanCount++;
            }
            itemWidth = screenDisplay.getWidth() / spanCount;

            // Lets RecyclerView skip re-measuring itself when the adapter's contents change.
            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            adapter = new PhotoAdapter(this, itemWidth, this);

            // Spacing is added only to the grid; the value 4.0 is passed as given to
            // SpacingItemDecoration.
            if (layoutType == 1) {
                float gridSpacing = 4.0f;
                recyclerView.addItemDecoration(new SpacingItemDecoration(this, gridSpacing));
            }

            recyclerView.setAdapter(adapter);
        }

        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Without this call the receiver registered in onCreate would stay registered after the
        // activity is gone.
        this.unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
