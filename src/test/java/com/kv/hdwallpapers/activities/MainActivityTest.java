/*
 * Exercises the home screen against the test wallpaper server: the first page of previews, the
 * category drawer, paging with an ad row after 24 previews, pull to refresh, the error layout, the
 * rating prompt, the menu and the back key. Most tests go through start(), which builds a focused
 * MainActivity and waits until the grid holds its first 24 items. shown() and previewsOf learn
 * what the grid holds by tapping its first cell and decoding the PREVIEWS JSON passed to the
 * picture screen. Static fields of MainActivity are reset before each test.
 */
package com.kv.hdwallpapers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.kv.hdwallpapers.R;
import com.kv.hdwallpapers.TestSupport;
import com.kv.hdwallpapers.adapter.HomeGridAdapter;
import com.kv.hdwallpapers.model.entities.Preview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        TestSupport.startDevice();
        // These statics are not tied to one activity, so a value left by an earlier test would
        // change the category, the scroll target or the info flag of the next screen.
        MainActivity.categoryid = 0;
        MainActivity.gotoPosition = 0;
        MainActivity.fromInfo = false;
    }

    private void start() {
        // Window focus is granted so the screen behaves as if shown; the first page holds 24
        // previews.
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        grid = activity.findViewById(R.id.recycler_grid);
        TestSupport.waitFor("the first page", () -> grid.getAdapter().getItemCount() == 24);
    }

    private Preview[] shown() {
        return new Gson().fromJson(previewsOf(grid), Preview[].class);
    }

    /** The previews that a tap hands the picture screen: all that the grid holds. */
    private static String previewsOf(RecyclerView grid) {
        // Idling the main looper lays the grid out, so cell 0 has a view holder to click.
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent picture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return picture.getStringExtra(PictureActivity.PREVIEWS);
    }

    @Test
    public void browseLoadsTheFirstPageOfTheSelectedCategoryInThreeColumns() {
        start();
        // The grid shows three columns per row.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals("Recent", ((TextView) activity.findViewById(R.id.category_text_view)).getText().toString());
        Preview[] previews = shown();
        assertEquals(24, previews.length);
        // Picasso loads the thumbnail off the main thread, so the test waits for the drawable.
        TestSupport.waitFor("a thumbnail through Picasso", () -> {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(0);
            return holder != null && ((ImageView) holder.itemView.findViewById(R.id.image_view)).getDrawable() != null;
        });
    }

    @Test
    public void drawerShowsServerCategoriesAndAPickReloadsTheGridAndTitle() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.category_text_view).performClick();
        // Frames are advanced so the drawer's slide finishes before isDrawerOpen is read.
        TestSupport.frames(drawer, 1000);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Child 1 of the drawer layout is a blur image, which must be visible and filled while the
        // drawer is open.
        ImageView blur = (ImageView) drawer.getChildAt(1);
        assertEquals(View.VISIBLE, blur.getVisibility());
        assertNotNull(blur.getDrawable());

        ExpandableListView list = activity.findViewById(R.id.expandable_list_view);
        // The list is filled from the server later, so the group count is awaited before any group
        // is read.
        TestSupport.waitFor("the server's categories", () -> list.getExpandableListAdapter().getGroupCount() == 7);
        assertEquals("Abstract & Art", list.getExpandableListAdapter().getGroup(6));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(4));
        // Cities (group 5) has no sub-categories: picking it closes the drawer and reloads.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(5)), 2);
        TestSupport.frames(drawer, 1000);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals("Cities", ((TextView) activity.findViewById(R.id.category_text_view)).getText().toString());
        TestSupport.waitFor("the Cities grid", () -> grid.getAdapter().getItemCount() == 5);

        // Nature (group 4) opens on its sub-categories; Sea is the second.
        activity.findViewById(R.id.menu_button).performClick();
        // The group click loads Nature's own 15 previews; the child click that follows passes 102
        // as its row id.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(4)), 1);
        TestSupport.waitFor("the Nature grid", () -> grid.getAdapter().getItemCount() == 15);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(4, 1)), 102);
        assertEquals("Sea", ((TextView) activity.findViewById(R.id.category_text_view)).getText().toString());
        TestSupport.waitFor("the Sea grid", () -> grid.getAdapter().getItemCount() == 5);
        // Every Sea preview must carry the sea tag, which shows the grid is filtered by the
        // sub-category.
        for (Preview preview : shown()) assertTrue(preview.getTags().contains("sea"));
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPageUpToTheServersCountWithAnAdAfter24() {
        start();
        // A scroll far past the end triggers the load of page 2.
        grid.scrollBy(0, 100000);
        // 31 rows = 24 previews + 1 ad row + the 6 remaining previews of the 30 the server holds.
        TestSupport.waitFor("page 2 and the ad", () -> grid.getAdapter().getItemCount() == 31);
        assertEquals(2, activity.page);
        // Row 24, right after the first page, is not a normal preview cell.
        assertTrue(((HomeGridAdapter) grid.getAdapter()).getItemViewType(24) != HomeGridAdapter.TYPE_NORMAL);
        grid.scrollBy(0, 100000);
        // A second scroll at the end asks for nothing more: after a second of idling, the count is
        // still 31.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(31, grid.getAdapter().getItemCount());
        // A page resent after a pause whose reply is empty or malformed appends nothing.
        activity.onRes("");
        activity.onRes("<html>");
        assertEquals(31, grid.getAdapter().getItemCount());

        // A tap on the thumbnail after the ad opens the picture screen on the right preview.
        grid.scrollToPosition(26);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(26).itemView.performClick();
        Intent picture = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), picture.getComponent().getClassName());
        // Cell 26 maps to preview 25: the ad row at 24 shifts every later cell by one, and the
        // intent carries only the 30 previews, without the ad.
        int position = picture.getIntExtra(PictureActivity.CURRENT_POSITION, -1);
        assertEquals(25, position);
        Preview[] previews = new Gson().fromJson(picture.getStringExtra(PictureActivity.PREVIEWS), Preview[].class);
        assertEquals(30, previews.length);
    }

    @Test
    public void pagingGoesOnWhileTheAdRowHidesPreviewsStillToLoad() throws Exception {
        // 49 in Recent: two pages show 48 previews and one ad row, 49 rows in all.
        TestSupport.catalogOf(49, () -> {
            start();
            grid.scrollBy(0, 100000);
            TestSupport.waitFor("page 2 and the ad", () -> grid.getAdapter().getItemCount() == 49);
            grid.scrollBy(0, 100000);
            // Page 3 adds the last preview and a second ad row: 48 + 1 previews and 2 ads make 51.
            TestSupport.waitFor("page 3 and the second ad", () -> grid.getAdapter().getItemCount() == 51);
            assertEquals(3, activity.page);
        });
    }

    @Test
    public void pullToRefreshReloadsPageOne() {
        start();
        grid.scrollBy(0, 100000);
        TestSupport.waitFor("page 2", () -> grid.getAdapter().getItemCount() == 31);
        // onRefresh drops the loaded pages and requests page 1 again, so the count falls from 31
        // to 24 and page returns to 1.
        activity.onRefresh();
        TestSupport.waitFor("page 1 again", () -> grid.getAdapter().getItemCount() == 24);
        assertEquals(1, activity.page);
    }

    @Test
    public void withoutNetworkTheErrorLayoutShowsTheConnectionMessage() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no networks and no active info, the screen starts with no connectivity.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        // A network that went away before its info was read.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_error_connection).getVisibility());
        assertEquals(activity.getString(R.string.message_error_connection), activity.tvErrorMsg.getText().toString());
        // Retry while still offline only shows the bad_connection toast.
        activity.findViewById(R.id.error_button_retry).performClick();
        assertEquals(activity.getString(R.string.bad_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailingServerShowsTheServerDownMessageAndRetryRecreates() throws Exception {
        // The screen is built while TestSupport.failingServer is in force, so it shows
        // server_down; the retry click below runs after the block.
        TestSupport.failingServer(() -> {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestSupport.waitFor("the error layout",
                    () -> activity.findViewById(R.id.layout_error_connection).getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.server_down), activity.tvErrorMsg.getText().toString());
        });
        activity.findViewById(R.id.error_button_retry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() starts a fresh screen that loads from the working server.
        assertTrue(activity.isChangingConfigurations() || activity.isDestroyed());
    }

    /** A launch with the stored count at openCount, and the rating dialog it shows. */
    private Dialog ratingPromptAt(SharedPreferences prefs, int openCount) {
        // OPEN_APP holds the stored launch count, and the launch in start() decides from it
        // whether to prompt.
        prefs.edit().putInt("OPEN_APP", openCount).apply();
        start();
        // Three seconds of main-looper time let a delayed dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theRatingPromptComesFromTheSixthLaunch() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A stored count of 5 makes this launch the sixth.
        Dialog rating = ratingPromptAt(prefs, 5);
        assertTrue(rating.isShowing());
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4);
        // Four stars label the rating as good.
        assertEquals(activity.getString(R.string.good), ((TextView) rating.findViewById(R.id.tvRating)).getText().toString());
        rating.findViewById(R.id.tvSubmit).performClick();
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertNotNull(thanks.findViewById(R.id.tvOK));
        // Submitting shows a thanks dialog and resets the launch count to 0.
        assertEquals(0, prefs.getInt("OPEN_APP", -1));
    }

    @Test
    public void fiveStarsLeadToTheStorePrompt() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A stored count of 7 prompts as well.
        Dialog rating = ratingPromptAt(prefs, 7);
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(5);
        rating.findViewById(R.id.tvSubmit).performClick();
        Dialog store = ShadowDialog.getLatestDialog();
        // Later resets the count but leaves NEVER false, so the prompt can come back.
        store.findViewById(R.id.tvLater).performClick();
        assertEquals(0, prefs.getInt("OPEN_APP", -1));
        assertFalse(prefs.getBoolean("NEVER", false));

        // A second prompt, this time answered with Rate now.
        rating = ratingPromptAt(prefs, 5);
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(5);
        rating.findViewById(R.id.tvSubmit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRateNow).performClick();
        // Rate now sets NEVER and opens the store page for the app's own package.
        assertTrue(prefs.getBoolean("NEVER", false));
        Intent store2 = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.kv.hdwallpapers", store2.getDataString());
    }

    @Test
    public void theMenuOpensFavouritesAndSettings() {
        start();
        shadowOf(activity).clickMenuItem(R.id.favourites);
        // Each menu item starts its own screen, and the intents are read in the order they were
        // started.
        assertEquals(FavouritesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(MyLWPSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesTheDrawerThenAsksOnceThenExits() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        TestSupport.frames(drawer, 1000);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // The first back closes the open drawer without finishing.
        activity.onBackPressed();
        TestSupport.frames(drawer, 1000);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The second back only warns with a toast; the third one finishes.
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
