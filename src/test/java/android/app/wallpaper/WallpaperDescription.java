// Host fix for tests: Robolectric 4.18.1's WallpaperManager shadow names this class of Android 16
// (API 36) in its method signatures, and the API 35 framework the tests run on lacks it, so
// WallpaperManager cannot load without it. Nothing uses it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
