/*
 * Checks MainActivity rules that need no scrolling: how getApiParams builds the previews query and
 * paramsToString flattens it, which message onErrorResponse puts in the error view for each Volley
 * error, and which requests each request filter matches. The filter test builds Volley requests by
 * hand and needs neither an activity nor a server.
 */
package com.kv.hdwallpapers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.kv.hdwallpapers.R;
import com.kv.hdwallpapers.TestSupport;
import com.kv.hdwallpapers.util.filters.CategoriesRequestFilter;
import com.kv.hdwallpapers.util.filters.ImageRequestFilter;
import com.kv.hdwallpapers.util.filters.OrRequestFilter;
import com.kv.hdwallpapers.util.filters.POSTRequestFilter;
import com.kv.hdwallpapers.util.filters.PreviewsRequestFilter;
import com.kv.hdwallpapers.util.filters.TagRequestFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityRulesTest {

    @Test
    public void apiParamsSendTheCategoryOrForMinusOneTheText() throws Exception {
        TestSupport.startDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, String> params = activity.getApiParams("ico_v", 24, 2, 101, "null");
        // The pairs are compared as sets, since the map's order is not fixed. The text "null" adds
        // no text pair when a real category is given.
        assertEquals(new HashSet<>(Arrays.asList("action=previews", "page=2", "type=ico_v", "limit=24", "category=101")),
                new HashSet<>(Arrays.asList(MainActivity.paramsToString(params).split("&"))));
        // Category -1 switches to a text search: the text is sent and the category key is left
        // out.
        Map<String, String> search = activity.getApiParams("ico_h", 24, 1, -1, "sea");
        assertEquals("sea", search.get("text"));
        assertFalse(search.containsKey("category"));
        assertEquals("previews", activity.getApiParams("ico_v", 24, 1, 0, null).get("action"));
        // Category 0 is still sent, as the string "0".
        assertEquals("0", activity.getApiParams("ico_v", 24, 1, 0, null).get("category"));

        Map<String, String> ordered = new LinkedHashMap<>();
        ordered.put("a", "1");
        ordered.put("b", null);
        // Pairs are joined with & in the map's own order, and a null value prints as null.
        assertEquals("a=1&b=null", MainActivity.paramsToString(ordered));
    }

    @Test
    public void errorsShowTheConnectionMessageForTimeoutsAndLostConnectionsElseServerDown() throws Exception {
        TestSupport.startDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each call replaces the message: a server error gives server_down, and a timeout gives
        // the connection message.
        activity.onErrorResponse(new ServerError());
        assertEquals(activity.getString(R.string.server_down), activity.tvErrorMsg.getText().toString());
        activity.onErrorResponse(new TimeoutError());
        assertEquals(activity.getString(R.string.message_error_connection), activity.tvErrorMsg.getText().toString());
        activity.onErrorResponse(new ServerError());
        // The last error decides: a lost connection after a server error shows the connection
        // message again.
        activity.onErrorResponse(new NoConnectionError());
        assertEquals(activity.getString(R.string.message_error_connection), activity.tvErrorMsg.getText().toString());
    }

    @Test
    public void requestFiltersPickCategoriesPreviewsImagesPostsAndTags() {
        // No request is ever sent; the URL only feeds the filters.
        String api = "http://127.0.0.1:8089/api.php";
        StringRequest categories = new StringRequest(Request.Method.GET, api + "?action=categories", r -> { }, null);
        StringRequest previews = new StringRequest(Request.Method.GET, api + "?page=1&action=previews", r -> { }, null);
        StringRequest post = new StringRequest(Request.Method.POST, api, r -> { }, null);
        ImageRequest image = new ImageRequest(api, b -> { }, 0, 0, null, null, null);
        // Only the categories request carries the tag, so TagRequestFilter can tell it from the
        // previews request.
        categories.setTag("tag");

        assertTrue(new CategoriesRequestFilter().apply(categories));
        assertFalse(new CategoriesRequestFilter().apply(previews));
        assertTrue(new PreviewsRequestFilter().apply(previews));
        assertFalse(new PreviewsRequestFilter().apply(post));
        assertTrue(new ImageRequestFilter().apply(image));
        assertFalse(new ImageRequestFilter().apply(previews));
        assertTrue(new POSTRequestFilter().apply(post));
        assertFalse(new POSTRequestFilter().apply(categories));
        assertTrue(new TagRequestFilter("tag").apply(categories));
        assertFalse(new TagRequestFilter("tag").apply(previews));
        // OrRequestFilter matches when any of its member filters does; the POST request matches
        // neither.
        OrRequestFilter any = new OrRequestFilter(new PreviewsRequestFilter(), new ImageRequestFilter());
        assertTrue(any.apply(previews));
        assertTrue(any.apply(image));
        assertFalse(any.apply(post));
    }
}
