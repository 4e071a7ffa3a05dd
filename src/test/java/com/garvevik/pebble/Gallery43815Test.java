/*
 * Runs each test on a freshly built Gallery43815 whose grid thumbnails have already loaded. The
 * tests drive the screen as a user would: they tap and long-press cells, pick entries from the
 * photo menu, answer permission requests and dialogs. Then they inspect, through Robolectric
 * shadows, the started intents, the files written under the public Pictures folder, broadcasts,
 * MediaStore inserts and toasts. The helpers follow one pattern: act, then idle the main looper so
 * that posted work runs before any assertion. Native graphics mode decodes bitmaps for real, so
 * pixel colours can be compared.
 */
package com.garvevik.pebble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Gallery43815Test
{
    /**
     * The one permission the wallpaper path asks for; it is shared by grantWrite and by the
     * simulated permission results, so their names match.
     */
    private static final String[] WRITE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Authority prefix of FileAssetProvider; the asset-relative path follows the final slash.
     */
    private static final String PROVIDER = "content://com.garvevik.pebble.provider.FileAssetProvider/";

    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity, taken
     * through create, start and resume by setup().
     */
    private final Gallery43815 gallery = Robolectric.buildActivity(Gallery43815.class).setup().get();
    private final RecyclerView grid = gallery.findViewById(R.id.recycler);
    /**
     * The folder where copies of chosen photos are expected; the wallpaper tests read them back
     * from here.
     */
    private final File wallpapers = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Pebble Wallpapers");

    @Before
    public void waitForThumbnails() throws InterruptedException {
        // Before any test acts, every visible cell holds its thumbnail, and because the grid has
        // not scrolled, child index equals adapter position.
        Start.awaitThumbnails(grid);
    }

    /**
     * Returns the latest dialog Robolectric recorded, which is the photo menu only if the long
     * press actually opened one.
     */
    private AlertDialog longPress(int position) {
        assertTrue(grid.getChildAt(position).performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * item is the list index in the menu: 0 sets the wallpaper and 1 shares. Idling then runs
     * whatever the click posted to the main thread.
     */
    private void choose(int position, int item) {
        shadowOf(longPress(position)).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast holds because the screen builds its dialogs with the support AlertDialog; a
     * platform dialog would throw ClassCastException here.
     */
    private static void press(Dialog dialog, int button) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the raw bytes of a position's photo from the same asset folder the app uses, for
     * byte-for-byte comparison.
     */
    private byte[] asset(int position) throws IOException {
        String[] files = gallery.getResources().getStringArray(R.array.Gallery43815_photo_files);
        try (InputStream in = gallery.getAssets().open("Gallery43815/gallery_0/" + files[position])) {
            return in.readAllBytes();
        }
    }

    private static byte[] read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return in.readAllBytes();
        }
    }

    /**
     * A single pixel is compared instead of whole bitmaps, because a shown or set bitmap may
     * differ in size from the decoded asset.
     */
    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private int assetCentre(int position) throws IOException {
        byte[] bytes = asset(position);
        return centre(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }

    /**
     * Grants through the application shadow so later permission checks pass; this does not call
     * onRequestPermissionsResult by itself.
     */
    private void grantWrite() {
        shadowOf(gallery.getApplication()).grantPermissions(WRITE);
    }

    @Test
    public void opensTheGalleryWithAThumbnailForEachPhoto() throws Exception {
        assertEquals("Pebble Gallery", gallery.getSupportActionBar().getTitle());
        // awaitThumbnails counts cells with a drawable, so 5 means every photo got its thumbnail.
        assertEquals(5, Start.awaitThumbnails(grid));
        assertEquals(5, grid.getAdapter().getItemCount());
        // Robolectric's 320x470 screen: 320/106 columns round up to 4 of 80, 4 dp apart.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The width is in pixels; at Robolectric's default mdpi density it equals the same number
        // of dp.
        assertEquals(80, grid.getChildAt(0).findViewById(R.id.thumbnail).getLayoutParams().width);
        assertEquals(4, grid.getChildAt(1).getLeft() - grid.getChildAt(0).getRight());

        // A cached path is set at once on the next bind.
        Gallery43815.PhotoAdapter.PhotoViewHolder holder = gallery.adapter.onCreateViewHolder(grid, 0);
        gallery.adapter.onBindViewHolder(holder, 3);
        assertNotNull(holder.thumbnail.getDrawable());
        // A null tag shows that no load request is left pending for this holder.
        assertNull(holder.thumbnail.getTag());
    }

    @Test
    public void aThumbnailLandsOnlyInTheCellStillWaitingForIt() {
        BitmapDrawable drawable = new BitmapDrawable(gallery.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ImageView recycled = new ImageView(gallery);
        // The tag records the path the recycled view now waits for.
        recycled.setTag("Gallery43815/gallery_0/purple_bar.png");
        // A delivery for a path the view no longer waits for is dropped.
        new ThumbnailLoadRequest(recycled, "Gallery43815/gallery_0/red_square.png").deliver(drawable);
        assertNull(recycled.getDrawable());

        new ThumbnailLoadRequest(recycled, "Gallery43815/gallery_0/purple_bar.png").deliver(drawable);
        assertSame(drawable, recycled.getDrawable());
        // The matching delivery is set and clears the tag, so a late duplicate would be ignored.
        assertNull(recycled.getTag());
    }

    @Test
    public void tappingAThumbnailOpensThatPhoto() throws Exception {
        grid.getChildAt(1).performClick();
        Intent opened = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery43815_Content.class.getName(), opened.getComponent().getClassName());
        // A default of -1 makes a missing extra fail this check, where the content screen's own
        // default of 0 could pass it by chance.
        assertEquals(1, opened.getIntExtra("index_position", -1));

        // The content screen is built from the captured intent, so it sees exactly the extra the
        // gallery sent.
        Gallery43815_Content content = Robolectric.buildActivity(Gallery43815_Content.class, opened).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) content.findViewById(R.id.photo)).getDrawable()).getBitmap();
        // Matching the centre pixel with the decoded asset shows the screen loaded the right file,
        // not just any image.
        assertEquals(assetCentre(1), centre(shown));
        // Neither class overrides back handling, so the default finishes the screen.
        content.onBackPressed();
        assertTrue(content.isFinishing());
    }

    @Test
    public void longPressOpensThePhotoMenu() throws Exception {
        AlertDialog menu = longPress(2);
        // Each entry's group and item ids are pinned as they stand, so a change to the menu's ids
        // fails here.
        assertEquals("Photo", shadowOf(menu).getTitle());
        MenuItem wallpaper = (MenuItem) menu.getListView().getAdapter().getItem(0);
        MenuItem share = (MenuItem) menu.getListView().getAdapter().getItem(1);
        assertEquals("Set as wallpaper", wallpaper.getTitle());
        assertEquals(1, wallpaper.getGroupId());
        assertEquals(2, wallpaper.getItemId());
        assertEquals("Share", share.getTitle());
        assertEquals(3, share.getGroupId());
        assertEquals(2, share.getItemId());
    }

    @Test
    public void setsAPhotoAsWallpaperAfterTheGrant() throws Exception {
        // Without a grant, choosing the wallpaper must request the permission with code 2 instead
        // of copying anything.
        choose(1, 0);
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Robolectric records the request as a started ACTION_REQUEST_PERMISSIONS activity. This
        // line takes it off the queue, so the next call returns the chooser.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gallery).getNextStartedActivity().getAction());
        // The grant comes before the result because a simulated result alone does not change what
        // the permission check reports.
        grantWrite();
        gallery.onRequestPermissionsResult(2, WRITE, new int[] { PackageManager.PERMISSION_GRANTED });

        // The first copy uses the plain name.
        File copy = new File(wallpapers, "wallpaper.png");
        assertArrayEquals(asset(1), read(copy));
        // A media-scan broadcast must name exactly this file's path.
        assertTrue(shadowOf(gallery.getApplication()).getBroadcastIntents().stream().anyMatch(
                i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && copy.getPath().equals(i.getData().getPath())));
        // get(0) expects the copy to be the first MediaStore insert, with its DATA column holding
        // the file path.
        assertEquals(copy.getPath(), shadowOf(gallery.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DATA));

        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Set as", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // ATTACH_DATA points at a MediaStore image row, not at the file or at the asset provider.
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));

        // Held now: the next photo goes straight on, under a free name.
        choose(3, 0);
        // With wallpaper.png taken, the second copy must land in wallpaper1.png.
        assertArrayEquals(asset(3), read(new File(wallpapers, "wallpaper1.png")));
    }

    @Test
    public void aDeniedRequestDoesNothing() {
        choose(0, 0);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gallery).getNextStartedActivity().getAction());
        // A denial and an empty result array, which the platform sends when the request is
        // cancelled, must both start nothing and write nothing.
        gallery.onRequestPermissionsResult(2, WRITE, new int[] { PackageManager.PERMISSION_DENIED });
        gallery.onRequestPermissionsResult(2, WRITE, new int[0]);
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertFalse(new File(wallpapers, "wallpaper.png").exists());
    }

    @Test
    public void theRationaleAsksOnlyOnOk() throws Exception {
        // Forces the rationale branch, so choosing the wallpaper first shows an explanation
        // instead of requesting.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE[0], true);
        choose(0, 0);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.file_save_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // The negative button must leave the permission unrequested.
        press(rationale, Dialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(gallery).getLastRequestedPermission());

        choose(0, 0);
        // The second choice opens a fresh rationale, and its positive button leads to the request
        // with code 2.
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    }

    @Test
    public void withNoChooserAppThePhotoIsSetDirectly() throws Exception {
        grantWrite();
        // With checkActivities on, starting an intent that nothing resolves throws, so the chooser
        // cannot open and the photo is expected to be set through WallpaperManager.
        shadowOf(gallery.getApplication()).checkActivities(true);
        choose(2, 0);
        // FLAG_SYSTEM reads the home-screen bitmap that the shadow recorded.
        Bitmap set = shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(assetCentre(2), centre(set));
    }

    @Test
    public void theWallpaperNoticeShowsOnceAndOnlyForThisApp() {
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // A change the app did not cause must show no toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        grantWrite();
        choose(0, 0);
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // Broadcasts reach their receivers only when the main looper runs; two changes after one
        // set must give a single toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesAPhotoThroughTheAppsProvider() throws Exception {
        // Item 1 is Share.
        choose(2, 1);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Position 2's asset is blue_triangle.png, named under the provider's authority.
        assertEquals(PROVIDER + "Gallery43815/gallery_0/blue_triangle.png", stream.toString());
        // Opening it through the content resolver calls FileAssetProvider.openAssetFile and must
        // give back the asset's exact bytes.
        try (InputStream in = gallery.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(asset(2), in.readAllBytes());
        }

        assertThrows(FileNotFoundException.class,
                () -> gallery.getContentResolver().openInputStream(Uri.parse(PROVIDER + "Gallery43815/gallery_0/none.png")));
    }
}
