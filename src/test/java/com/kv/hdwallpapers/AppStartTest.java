/*
 * A Robolectric test that starts MainActivity against the local wallpapers server. It checks that
 * both base URLs are built from the server address and that the grid and the drawer fill from the
 * server's replies. It then prints a text summary of the home screen.
 */
package com.kv.hdwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.kv.hdwallpapers.activities.MainActivity;
import com.kv.hdwallpapers.model.VolleySingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app as the launcher starts it; the README's start command runs this and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnTheHomeScreen() throws Exception {
        // This must run before the activity is built, so that the server is up and Picasso's
        // provider is registered before any request goes out.
        TestSupport.startDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The server address comes from the wallpapers.server system property. For example,
        // address + "/api.php" must equal BASEURL.
        String server = System.getProperty("wallpapers.server");
        assertEquals(server + "/api.php", AppController.BASEURL);
        assertEquals(server + "/pages", VolleySingleton.PAGES_URL);

        RecyclerView grid = activity.findViewById(R.id.recycler_grid);
        ExpandableListView drawer = activity.findViewById(R.id.expandable_list_view);
        // Loading is asynchronous, so waitFor runs the main looper, for up to 15 seconds, until
        // there is at least one thumbnail and more than four drawer groups.
        TestSupport.waitFor("the grid and the categories",
                () -> grid.getAdapter().getItemCount() > 0 && drawer.getExpandableListAdapter().getGroupCount() > 4);
        assertNotNull(activity.getSupportActionBar());
        // The drawer layout needs at least two children: the content and the drawer.
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getChildCount() >= 2);
        assertEquals(View.VISIBLE, grid.getVisibility());

        StringBuilder screen = new StringBuilder("Home screen\n  title: ")
                .append(((TextView) activity.findViewById(R.id.category_text_view)).getText())
                .append("\n  drawer:");
        for (int i = 0; i < drawer.getExpandableListAdapter().getGroupCount(); i++) {
            screen.append(' ').append(drawer.getExpandableListAdapter().getGroup(i)).append(';');
        }
        // "3 columns" is fixed text in the printout; it is not read from the layout manager.
        screen.append("\n  grid: ").append(grid.getAdapter().getItemCount()).append(" thumbnails, 3 columns");
        System.out.println(screen);
    }
}
