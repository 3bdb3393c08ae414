/*
 * Covers the full-screen picture pager that a tap on a home-grid cell opens: page position and
 * control toggling, the scroll on return, downloading into the album, setting a wallpaper,
 * favourites, sharing, the info dialog, load failures, storage permissions and ads. openFromGrid
 * builds MainActivity, taps a cell, keeps the tapped Preview decoded from the intent, and builds
 * PictureActivity from that same intent, so every test works on a real preview from the test
 * server. The main controller is kept so tests can pause and resume the home screen after the
 * picture screen closes. loads() reads the server's load counter over HTTP.
 */
package com.kv.hdwallpapers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.kv.hdwallpapers.R;
import com.kv.hdwallpapers.TestSupport;
import com.kv.hdwallpapers.model.entities.Preview;
import com.kv.hdwallpapers.util.StorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest {
    /**
     * Grid cell 4, the fifth thumbnail of page 1, which lies before the ad row.
     */
    private static final int TAPPED = 4;
    private PictureActivity activity;
    private Preview tapped;
    /**
     * Kept so the home screen can be paused and resumed after the picture screen ends, as happens
     * on a return.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startDevice();
        MainActivity.gotoPosition = 0;
    }

    private void grantStorage() {
        // Tests that skip this call go through the permission request instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A tap on the fifth thumbnail of the home grid, then the picture screen that it starts. */
    private void openFromGrid() {
        openFromGrid(TAPPED);
    }

    /** A tap on the grid's cell, brought up from below as a scroll down does, past page 1 after the ad row (cell 24). */
    private void openFromGrid(int cell) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView grid = main.get().findViewById(R.id.recycler_grid);
        TestSupport.waitFor("the grid", () -> grid.getAdapter().getItemCount() == 24);
        // Cells from 24 on need page 2, so the grid is scrolled to the end, back to the top, then
        // to the cell, which brings the cell in from below.
        if (cell >= 24) {
            grid.scrollBy(0, 100000);
            TestSupport.waitFor("page 2 and the ad", () -> grid.getAdapter().getItemCount() == 31);
            grid.scrollToPosition(0);
            shadowOf(Looper.getMainLooper()).idle();
            grid.scrollToPosition(cell);
        }
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(cell).itemView.performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The tapped preview is read from the same JSON and position that the picture screen
        // receives, so the test never has to apply the ad-row offset itself.
        tapped = new Gson().fromJson(intent.getStringExtra(PictureActivity.PREVIEWS), Preview[].class)[
                intent.getIntExtra(PictureActivity.CURRENT_POSITION, -1)];
        // Window focus is granted, as for a visible screen.
        activity = Robolectric.buildActivity(PictureActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    private String fileName() {
        // The URL's last path segment names the cached copy and, with the orsrc prefix, the saved
        // download.
        return tapped.getUrl().substring(tapped.getUrl().lastIndexOf('/') + 1);
    }

    private File album() {
        return StorageHelper.getAlbum(activity, activity.getString(R.string.directory_name));
    }

    /** The server's load count of a wallpaper, read by counting one more load ourselves. */
    private static int loads(int id) throws IOException {
        // The request is a form POST of action=increment, so each call adds one load of its own.
        // Every non-digit is then stripped from the reply, and what remains is parsed as the
        // count.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("wallpapers.server") + "/api.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("action=increment&field=loads&id=" + id).getBytes(StandardCharsets.UTF_8));
        }
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return Integer.parseInt(body.replaceAll("\\D", ""));
    }

    @Test
    public void thePagerOpensOnTheTappedPictureAndTapsToggleTheControls() {
        openFromGrid();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The pager holds all 24 previews of page 1 and opens on the tapped index.
        assertEquals(24, pager.getAdapter().getCount());
        assertEquals(TAPPED, pager.getCurrentItem());
        assertTrue(tapped.getUrl().contains("/pic_v/"));
        // The pager makes the current page first, then its neighbours.
        View image = pager.getChildAt(0).findViewById(R.id.image_view);
        // A long press hides the controls, and a plain tap brings them back.
        image.performLongClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.download_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.relTop).getVisibility());
        image.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_button).getVisibility());

        pager.setCurrentItem(20);
        // Closing stores the pager's position in MainActivity.gotoPosition.
        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(20, MainActivity.gotoPosition);
        // Resuming the home screen scrolls its grid until preview 20's cell is visible.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = main.get().findViewById(R.id.recycler_grid);
        assertTrue(((GridLayoutManager) grid.getLayoutManager()).findLastVisibleItemPosition() >= 20);
    }

    @Test
    public void aReturnPastTheAdRowLandsOnTheShownPreviewsCell() {
        // The rows after the ad are cells 25-27 and 28-30: cell 27 (preview 26) is tapped at the
        // screen's bottom, and preview 27, shown next, sits in cell 28 of the row below.
        openFromGrid(27);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(27);
        activity.onBackPressed();
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = main.get().findViewById(R.id.recycler_grid);
        // Past the ad row, the cell number is the preview index + 1, so preview 27 needs cell 28
        // in view.
        assertTrue(((GridLayoutManager) grid.getLayoutManager()).findLastVisibleItemPosition() >= 28);
    }

    @Test
    public void downloadFetchesTheOriginalIntoTheAlbumAndCountsTheLoadOnce() throws Exception {
        grantStorage();
        openFromGrid();
        // This reading is taken before the download, and the reading itself counts one load.
        int before = loads(tapped.getId());
        activity.findViewById(R.id.download_button).performClick();
        // The original is saved in the album as orsrc followed by the URL's file name.
        File saved = new File(album(), "orsrc" + fileName());
        TestSupport.waitFor("the download", saved::isFile);
        TestSupport.waitFor("the snackbar", () -> activity.findViewById(R.id.snackbar_text) != null);
        // The saved file must have the same length as the stub image.
        assertEquals(new File("stubs/data/images/" + fileName()).length(), saved.length());
        assertEquals(activity.getString(R.string.downloaded),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        activity.findViewById(R.id.snackbar_action).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The snackbar action views the file through the app's FileProvider, with the space in the
        // album name encoded as %20.
        assertEquals("content://com.kv.hdwallpapers.fileprovider/external/Pictures/HD%20Wallpapers/orsrc" + fileName(),
                open.getDataString());
        TestSupport.waitFor("the POST increment", () -> {
            try {
                return loads(tapped.getId()) >= before + 3;
            } catch (IOException e) {
                return false;
            }
        });

        // Already in the album: no second fetch, straight to the snackbar.
        long modified = saved.lastModified();
        // Reset so that a progress dialog from this click, if one appeared, would be the latest
        // dialog.
        ShadowDialog.reset();
        activity.findViewById(R.id.download_button).performClick();
        // No dialog and an unchanged modification time show that the existing file was reused
        // without a fetch.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(modified, saved.lastModified());
    }

    @Test
    public void cancelStopsTheDownload() {
        grantStorage();
        openFromGrid();
        // An executor that never runs its tasks keeps the download's AsyncTask from starting, so
        // the progress dialog stays up for the cancel click.
        java.util.concurrent.Executor paused = runnable -> { };
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(paused);
        try {
            activity.findViewById(R.id.download_button).performClick();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(progress.isShowing());
            // Cancelling closes the dialog, toasts download_canceled and leaves no file behind.
            assertEquals(activity.getString(R.string.download_canceled), ShadowToast.getTextOfLatestToast());
            assertFalse(new File(album(), "orsrc" + fileName()).exists());
        } finally {
            // Restores the default executor so later tests run their tasks.
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    @Test
    public void setAsHomeWallpaperDownloadsFirstThenSetsIt() throws Exception {
        grantStorage();
        openFromGrid();
        activity.findViewById(R.id.set_button).performClick();
        Dialog apply = ShadowDialog.getLatestDialog();
        // Home first downloads the original, then starts SetWallpaperActivity with the file's path
        // in the static uri_setwall.
        apply.findViewById(R.id.txt_home).performClick();
        TestSupport.waitFor("SetWallpaperActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent set = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetWallpaperActivity.class.getName(), set.getComponent().getClassName());
        assertEquals(new File(album(), "orsrc" + fileName()).getAbsolutePath(), SetWallpaperActivity.uri_setwall.getPath());
        // Running SetWallpaperActivity puts a bitmap on the shadow WallpaperManager's system
        // wallpaper.
        Robolectric.buildActivity(SetWallpaperActivity.class, set).setup();
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        // The other choice: the file is there now, and the system's chooser opens on it.
        activity.findViewById(R.id.set_button).performClick();
        // With the file already saved, Other opens a chooser around an ATTACH_DATA intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_other).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // Only the FileProvider's external prefix is compared; the rest of the URI is the album
        // path.
        assertEquals("content://com.kv.hdwallpapers.fileprovider/external/", attach.getData().toString()
                .substring(0, "content://com.kv.hdwallpapers.fileprovider/external/".length()));
    }

    @Test
    public void theHeartTogglesTheFavourite() {
        openFromGrid();
        TextView heart = activity.findViewById(R.id.favourite_button);
        // Compound drawable 1 is the top one, and its resource tells the empty heart from the
        // filled one.
        assertEquals(R.drawable.ic_favorite_border_32dp, shadowOf(heart.getCompoundDrawables()[1]).getCreatedFromResId());
        // The favourite is saved asynchronously, so the test waits for the toast.
        heart.performClick();
        TestSupport.waitFor("the favourite", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.message_favourite_success), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorite_32dp, shadowOf(heart.getCompoundDrawables()[1]).getCreatedFromResId());
        // Cleared so that the wait below sees only the removal's toast.
        ShadowToast.reset();
        heart.performClick();
        TestSupport.waitFor("the removal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.message_favourite_removal), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorite_border_32dp, shadowOf(heart.getCompoundDrawables()[1]).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheCachedPictureThroughTheFileProvider() {
        openFromGrid();
        File cached = StorageHelper.getCacheImage(activity, fileName());
        // The pager caches the shown picture under its file name, and sharing needs that file to
        // be non-empty.
        TestSupport.waitFor("the cached picture", () -> cached.length() > 0);
        activity.findViewById(R.id.share_button).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream is the cached file, served through the FileProvider's cache path.
        assertEquals("content://com.kv.hdwallpapers.fileprovider/cache/" + fileName(),
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void infoShowsSizeResolutionAndCategoriesAndACategoryOpensTheGrid() throws Exception {
        openFromGrid();
        activity.findViewById(R.id.info_button).performClick();
        TestSupport.waitFor("the info dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvRatio) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        // pngSize returns width, then height, read from the stub file, while the dialog shows
        // height first.
        int[] size = pngSize(new File("stubs/data/images/" + fileName()));
        assertEquals(size[1] + " x " + size[0], ((TextView) info.findViewById(R.id.tvRatio)).getText().toString());
        long bytes = new File("stubs/data/images/" + fileName()).length();
        // The size is the stub file's length in bytes followed by " B".
        assertEquals(bytes + " B", ((TextView) info.findViewById(R.id.tvSize)).getText().toString());
        TextView category = info.findViewById(R.id.tvCategory1);
        String name = category.getText().toString();
        assertFalse(name.isEmpty());
        // A category click starts MainActivity with the name in categoryname; that screen then
        // titles and loads the category.
        category.performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(name, home.getStringExtra("categoryname"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertEquals(name, ((TextView) main.findViewById(R.id.category_text_view)).getText().toString());
        RecyclerView grid = main.findViewById(R.id.recycler_grid);
        TestSupport.waitFor("the category's grid", () -> grid.getAdapter().getItemCount() > 0);
    }

    @Test
    public void theSizeLookupOfInfoLeavesTheScreenFreeOnASlowNetwork() throws Exception {
        openFromGrid();
        // The click must return within a second while TestSupport.failingServer(2000, …) is in
        // force, which shows that the size lookup runs off the main thread.
        TestSupport.failingServer(2000, () -> {
            long start = System.nanoTime();
            activity.findViewById(R.id.info_button).performClick();
            assertTrue(System.nanoTime() - start < 1_000_000_000L);
        });
        // The info request's progress bar is hidden once the request ends.
        TestSupport.waitFor("the info request", () -> activity.findViewById(R.id.llProgressBar).getVisibility() == View.GONE);
    }

    @Test
    public void aPictureThatFailsToLoadEndsItsProgressWithAMessage() {
        openFromGrid();
        Intent intent = activity.getIntent();
        // Renames the tapped preview's file in the PREVIEWS JSON so its picture cannot be fetched.
        intent.putExtra(PictureActivity.PREVIEWS, intent.getStringExtra(PictureActivity.PREVIEWS).replace(fileName(), "missing.png"));
        activity = Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
        View page = ((ViewPager) activity.findViewById(R.id.view_pager)).getChildAt(0);
        // The current page is child 0; on failure its progress bar is hidden and bad_connection is
        // toasted.
        TestSupport.waitFor("the failed load", () -> page.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.bad_connection), ShadowToast.getTextOfLatestToast());
    }

    private static int[] pngSize(File png) throws IOException {
        byte[] b = java.nio.file.Files.readAllBytes(png.toPath());
        // The PNG header stores the width as a big-endian int at byte 16 and the height at byte
        // 20; ByteBuffer reads big-endian by default.
        return new int[]{java.nio.ByteBuffer.wrap(b, 16, 8).getInt(), java.nio.ByteBuffer.wrap(b, 20, 4).getInt()};
    }

    @Test
    public void withoutTheStoragePermissionItIsAskedAndGrantingItGoesOn() {
        openFromGrid();
        activity.findViewById(R.id.download_button).performClick();
        // A download without permission requests it under code 1001.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Set, then Other, with a rationale due, shows an explaining alert whose positive button
        // requests under code 1000.
        activity.findViewById(R.id.set_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_other).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);

        grantStorage();
        // Delivering the grant for 1001 resumes the pending download, which then lands in the
        // album.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.waitFor("the download", () -> new File(album(), "orsrc" + fileName()).isFile());
    }

    @Test
    public void bannerAndInterstitialShowUnlessARewardTimeIsInForce() {
        grantStorage();
        // Five downloads are counted before this session.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("download_count", 5).apply();
        openFromGrid();
        FrameLayout banner = activity.findViewById(R.id.linearLayout);
        // The banner slot holds one ad view.
        assertEquals(1, banner.getChildCount());
        activity.findViewById(R.id.download_button).performClick();
        TestSupport.waitFor("the download", () -> new File(album(), "orsrc" + fileName()).isFile());
        shadowOf(Looper.getMainLooper()).idle();
        // The interstitial closed at once and reset the count; this download counts one.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("download_count", -1));

        // A reward time an hour ahead, read when the screen is created, turns the ads off for a
        // fresh screen.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("reward_time", System.currentTimeMillis() + 3600000).apply();
        activity = Robolectric.buildActivity(PictureActivity.class, activity.getIntent()).setup().get();
        banner = activity.findViewById(R.id.linearLayout);
        // The slot then keeps only its reserved height, from buttons_bottom.
        assertEquals((int) activity.getResources().getDimension(R.dimen.buttons_bottom), banner.getMinimumHeight());
        activity.findViewById(R.id.download_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No interstitial runs, so the count simply goes from 1 to 2.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("download_count", -1));
    }
}
