/*
 * Drives the favourites screen and the live-wallpaper settings screen end to end under
 * Robolectric, each opened from the intent that MainActivity's options menu starts. The favourites
 * test writes rows through FavouriteRepository, then checks the grid and the picture pager that a
 * tap opens. The settings test walks the folder picker round trip, the interval radio buttons, the
 * double-tap switch and the storage-permission gate in front of the live-wallpaper chooser. Both
 * tests read back the default SharedPreferences, which setUp fetches after
 * TestSupport.startDevice.
 */
package com.kv.hdwallpapers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.kv.hdwallpapers.Const;
import com.kv.hdwallpapers.R;
import com.kv.hdwallpapers.TestSupport;
import com.kv.hdwallpapers.db.Favourite;
import com.kv.hdwallpapers.db.FavouriteRepository;
import com.kv.hdwallpapers.service.AnotherLWPService;
import com.kv.hdwallpapers.util.StorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import lib.folderpicker.FolderPicker;

@RunWith(RobolectricTestRunner.class)
public class FavouritesAndSettingsTest {
    /**
     * Default preferences of the test application; the settings screen is checked through what it
     * writes here, not only through its views.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.startDevice();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a fully set-up MainActivity, clicks the given menu item and returns the intent it
     * started, so each screen is launched the way the app launches it rather than from a hand-made
     * intent.
     */
    private Intent fromMenu(int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(item);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void favouritesShowTheEmptyMessageThenTheGridAndATapOpensThePicture() {
        Intent open = fromMenu(R.id.favourites);
        FavouritesActivity empty = Robolectric.buildActivity(FavouritesActivity.class, open).setup().get();
        // The message is filled in asynchronously, so the test waits for non-empty text before
        // comparing it with the empty-favourites string.
        TestSupport.waitFor("the empty message", () -> ((TextView) empty.findViewById(R.id.message)).length() > 0);
        assertEquals(empty.getString(R.string.message_favourites_empty), ((TextView) empty.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.ivFav).getVisibility());

        FavouriteRepository repository = new FavouriteRepository(RuntimeEnvironment.getApplication());
        String pages = System.getProperty("wallpapers.server") + "/pages/pic_v/";
        // A one-slot array lets the insert callbacks, which are lambdas, count completions; both
        // inserts must finish before a fresh screen queries the database.
        int[] saved = {0};
        repository.insert(new Favourite(3, "city", 1000, pages + "w03.png"), r -> saved[0]++);
        repository.insert(new Favourite(8, "sea", 2000, pages + "w08.png"), r -> saved[0]++);
        TestSupport.waitFor("the favourites", () -> saved[0] == 2);

        // A second screen is built on the same intent, because the first one already showed the
        // empty state.
        FavouritesActivity favourites = Robolectric.buildActivity(FavouritesActivity.class, open).setup().get();
        RecyclerView grid = favourites.findViewById(R.id.recycler_view);
        TestSupport.waitFor("the grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, favourites.findViewById(R.id.ivFav).getVisibility());
        // Item 1 has a view holder only after layout, so its click waits for that.
        TestSupport.waitFor("a laid out grid", () -> grid.findViewHolderForAdapterPosition(1) != null);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent picture = shadowOf(favourites).getNextStartedActivity();
        // Position 1 holds the city favourite (w03.png), so the grid lists the sea entry ahead of
        // it; the picture screen receives the file name as its ID extra.
        assertEquals("w03.png", picture.getStringExtra(PictureActivity.ID));
        PictureActivity screen = Robolectric.buildActivity(PictureActivity.class, picture).setup().get();
        ViewPager pager = screen.findViewById(R.id.view_pager);
        // The pager holds both favourites and opens on the tapped one, index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void settingsSaveTheFolderTheIntervalAndTheDoubleTapAndStartTheChooser() {
        Intent open = fromMenu(R.id.settings);
        MyLWPSettingsActivity settings = Robolectric.buildActivity(MyLWPSettingsActivity.class, open).setup().get();
        TextView path = settings.findViewById(R.id.lwp_setting_path);
        assertEquals(StorageHelper.getAlbum(settings, settings.getString(R.string.directory_name)).getAbsolutePath(),
                path.getText().toString());

        // The folder picker: start at the album's parent, go into the album, choose it.
        File album = new File(path.getText().toString());
        // Clicking the path starts the folder picker; its intent is captured, given a start
        // location and then run as a real FolderPicker activity.
        path.performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        pick.putExtra(FolderPicker.EXTRA_LOCATION, album.getParent());
        FolderPicker picker = Robolectric.buildActivity(FolderPicker.class, pick).setup().get();
        // The picker's root layout is read by child index: child 1 is the folder list and child 0
        // is the button that confirms the current folder.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView folders = (ListView) layout.getChildAt(1);
        // The scan stops only when the album's name is found, so the album must be listed under
        // its parent.
        int row = 0;
        while (!album.getName().equals(folders.getItemAtPosition(row))) row++;
        folders.performItemClick(null, row, row);
        layout.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is handed back to the settings screen by hand; the screen then saves
        // the folder and shows it in the path view.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(album.getAbsolutePath(), prefs.getString(Const.PREF_FOLDER_LOCATION, null));
        assertEquals(album.getAbsolutePath(), path.getText().toString());

        // The interval table: each of the eight choices saves its own seconds, and is the one checked.
        int[] buttons = {R.id.freq_15m, R.id.freq_30m, R.id.freq_1h, R.id.freq_2h, R.id.freq_6h, R.id.freq_12h, R.id.freq_1d, R.id.freq_3d};
        // Seconds for each button, in the same order: 15 min = 15 × 60 = 900, 1 h = 3600, 1 day =
        // 86400, and 3 days = 3 × 86400 = 259200.
        int[] seconds = {900, 1800, 3600, 7200, 21600, 43200, 86400, 259200};
        // Fifteen minutes is checked before any click, as the default.
        assertTrue(((RadioButton) settings.findViewById(R.id.freq_15m)).isChecked());
        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            assertEquals(seconds[i], prefs.getInt(Const.PREF_FREQUENCY, -1));
            // A fresh settings screen must restore the checked button from the saved value alone.
            MyLWPSettingsActivity again = Robolectric.buildActivity(MyLWPSettingsActivity.class).setup().get();
            assertTrue(((RadioButton) again.findViewById(buttons[i])).isChecked());
        }

        Switch doubleTap = settings.findViewById(R.id.lwp_setting_double_tap);
        // Double tap starts enabled. The getBoolean call below defaults to true, so it passes only
        // if the click really saved false.
        assertTrue(doubleTap.isChecked());
        doubleTap.performClick();
        assertFalse(prefs.getBoolean(Const.PREF_DOUBLE_TAP, true));

        // Without the storage permission the button asks for it, with the explanation when due.
        settings.findViewById(R.id.lwp_set_awc).performClick();
        // With no storage permission, the first click requests it under code 1000.
        assertEquals(1000, shadowOf(settings).getLastRequestedPermission().requestCode);
        // Clears the started intents so that the chooser check below sees only the one from the
        // granted click.
        shadowOf(settings).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        settings.findViewById(R.id.lwp_set_awc).performClick();
        // When a rationale is due, a dialog explains first; its positive button leads to the same
        // request once the main looper runs the click.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, shadowOf(settings).getLastRequestedPermission().requestCode);

        // Granting read access alone is enough for the button to start the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        settings.findViewById(R.id.lwp_set_awc).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        // The chooser intent names AnotherLWPService as the live wallpaper to preview.
        assertEquals(new ComponentName(settings, AnotherLWPService.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }
}
