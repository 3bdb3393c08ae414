package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class in its methods, so on
 * SDK 35 WallpaperManager fails to load without it (robolectric/robolectric#11520). Test-only.
 */
public final class WallpaperDescription {
}
