/*
 * Robolectric tests that pin down three adapter behaviours. HomeGridAdapter places native-ad rows
 * among wallpaper previews and maps adapter positions back to preview indices. CategoriesAdapter
 * resolves the selected id and name from a group and sub-category position.
 * EndlessRecyclerViewScrollListener asks for a new page once per growth of the item count.
 * Previews are built as JSON and parsed with MainActivity.GSON, so the adapters get entities
 * shaped the way the app deserializes them.
 */
package com.kv.hdwallpapers.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.kv.hdwallpapers.TestSupport;
import com.kv.hdwallpapers.activities.MainActivity;
import com.kv.hdwallpapers.model.entities.Category;
import com.kv.hdwallpapers.model.entities.Preview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {

    /**
     * Builds count previews with ids from through from + count - 1, each URL ending in its id. For
     * example, previews(24, 24) gives ids 24 to 47.
     */
    private static Preview[] previews(int from, int count) {
        StringBuilder json = new StringBuilder("[");
        for (int i = from; i < from + count; i++) {
            // A comma is written before every element but the first, so the array stays valid
            // JSON.
            json.append(i > from ? "," : "").append("{\"id\":").append(i).append(",\"url\":\"http://h/ico_v/").append(i).append(".png\"}");
        }
        return MainActivity.GSON.fromJson(json.append("]").toString(), Preview[].class);
    }

    @Test
    public void nativeAdsTakeOneSlotAfterEvery24PreviewsAndTapsMapPastThem() throws Exception {
        TestSupport.startDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeGridAdapter adapter = new HomeGridAdapter(activity, 10, 10);
        adapter.addItems(previews(0, 24));
        // With 24 previews and no ads held yet, the adapter asks for ads.
        assertTrue(adapter.shouldLoadMoreAds());
        adapter.addUnifiedNativeAd(new UnifiedNativeAd());
        // With exactly 24 previews the slot after them does not exist yet.
        assertEquals(0, adapter.getVisibleNativeAdCount());
        // Each insert notification is appended as a flat pair of position start and item count.
        List<Integer> inserted = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.addAll(Arrays.asList(positionStart, itemCount));
            }
        });
        adapter.addItems(previews(24, 24));
        // The page goes in after the 24 shown, then the ad row at 24.
        assertEquals(Arrays.asList(24, 24, 24, 1), inserted);
        assertEquals(1, adapter.getVisibleNativeAdCount());
        assertEquals(1, adapter.getItemViewType(24));
        adapter.addUnifiedNativeAd(new UnifiedNativeAd());
        adapter.addUnifiedNativeAd(new UnifiedNativeAd());
        // The second slot comes after preview 47, the last one yet: it waits for more previews.
        assertEquals(1, adapter.getVisibleNativeAdCount());
        // With three ads held but only one placed, the adapter stops asking for more.
        assertFalse(adapter.shouldLoadMoreAds());
        adapter.addItems(previews(48, 24));
        // 72 previews make room for the second slot (after preview 47), and 80 for the third
        // (after preview 71). Ad rows thus sit at 24, 49 and 74, one every 25 adapter positions.
        assertEquals(2, adapter.getVisibleNativeAdCount());
        adapter.addItems(previews(72, 8));
        assertEquals(3, adapter.getVisibleNativeAdCount());
        assertEquals(1, adapter.getItemViewType(49));
        assertEquals(1, adapter.getItemViewType(74));
        assertEquals(HomeGridAdapter.TYPE_NORMAL, adapter.getItemViewType(73));

        // The private mapper is reached by reflection, because taps on grid cells resolve through
        // it.
        Method position = HomeGridAdapter.class.getDeclaredMethod("getWallpaperPosition", int.class);
        position.setAccessible(true);
        // Each pair is an adapter position and the preview index it maps to, which is the position
        // minus the ad rows before it. For example, 50 has ads at 24 and 49 before it and maps to
        // 48, while 73 has two ad rows before it and maps to 71.
        int[][] adapterToPreview = {{23, 23}, {25, 24}, {48, 47}, {50, 48}, {73, 71}, {75, 72}, {80, 77}};
        for (int[] pair : adapterToPreview) assertEquals(pair[1], position.invoke(adapter, pair[0]));

        // Clearing empties the previews and the placed ads together.
        adapter.clearItems();
        assertEquals(0, adapter.getItemCount());
        assertEquals(0, adapter.getVisibleNativeAdCount());
    }

    @Test
    public void categorySelectionKeepsOneGroupAndAtMostOneSubCategory() {
        Category[] categories = MainActivity.GSON.fromJson(
                "[{\"id\":10,\"name\":\"Recent\",\"count\":0,\"children\":[]},"
                        + "{\"id\":0,\"name\":\"Random\",\"count\":0,\"children\":[]},"
                        + "{\"id\":1,\"name\":\"Nature\",\"count\":2,\"children\":[{\"id\":101,\"name\":\"Mountains\"},{\"id\":102,\"name\":\"Sea\"}]}]",
                Category[].class);
        // Group 2 and child 1 are passed in and resolve to the second child of Nature, id 102.
        CategoriesAdapter adapter = new CategoriesAdapter(RuntimeEnvironment.getApplication(), categories, 2, 1);
        assertEquals(102, adapter.getSelectedId());
        assertEquals("Sea", adapter.getSelectedName());
        // Choosing group 0 drops the sub-category, so the id and name come from the group itself.
        adapter.setSelectedCategoryPosition(0);
        assertEquals(CategoriesAdapter.POSITION_NONE, adapter.getSelectedSubCategoryPosition());
        assertEquals(10, adapter.getSelectedId());
        assertEquals("Recent", adapter.getSelectedName());
        // With no group chosen, the id is -1 and the name is empty.
        adapter.setSelectedCategoryPosition(CategoriesAdapter.POSITION_NONE);
        assertEquals(-1, adapter.getSelectedId());
        assertEquals("", adapter.getSelectedName());
        // Random, which has no children, reports group type 1; Nature, which has two, reports type
        // 0.
        assertEquals(1, adapter.getGroupType(1));
        assertEquals(0, adapter.getGroupType(2));
        assertEquals(2, adapter.getChildrenCount(2));
    }

    @Test
    public void endlessScrollLoadsOnceNearTheEndUntilTheCountGrows() {
        // Three columns of 10 x 100 px items in a 30 x 300 px list show three rows, which is items
        // 0 to 8.
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        GridLayoutManager layoutManager = new GridLayoutManager(RuntimeEnvironment.getApplication(), 3);
        list.setLayoutManager(layoutManager);
        // The count is held in an array so the test can grow it after the adapter is set.
        int[] size = {30};
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(10, 100));
                return new RecyclerView.ViewHolder(view) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return size[0];
            }
        });
        int[] loads = {0};
        // Only the most recent page number is kept, so each assert shows whether a new call
        // happened.
        EndlessRecyclerViewScrollListener listener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loads[0] = page;
            }
        };
        listener.setVisibleThreshold(9);
        // Measure and layout are run by hand, because nothing else lays out this detached list.
        Runnable layout = () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 30, 300);
        };
        layout.run();
        // Rows 0-2 shown: the last visible item (8) is not within 9 of 30.
        listener.onScrolled(list, 0, 0);
        assertEquals(0, loads[0]);
        // After scrolling to the end, the last visible item is 29, within 9 of the 30 items, so
        // the first load fires.
        layoutManager.scrollToPosition(29);
        layout.run();
        listener.onScrolled(list, 0, 0);
        assertEquals(1, loads[0]);
        listener.onScrolled(list, 0, 0);
        assertEquals("no second load before the count grows", 1, loads[0]);
        // Raising the count to 36 lets the next scroll load page 2, since 29 is still within 9 of
        // 36.
        size[0] = 36;
        listener.onScrolled(list, 0, 0);
        assertEquals(2, loads[0]);
    }
}
