// Stand-in for a class of Android 16 that Robolectric 4.18.1's WallpaperManager shadow names in its
// method signatures: the SDK 35 android-all jar lacks it, so WallpaperManager fails to load under
// Robolectric without it. Nothing calls it on SDK 35.
package android.app.wallpaper;

/**
 * Declares nothing but the implicit public no-argument constructor, so loading it runs no code
 * beyond Object's.
 */
public final class WallpaperDescription
{
}
