/*
 * Main screen of a wallpaper browser: it fetches pages of preview entries from a wallpapers web
 * API with Volley and shows them in a three-column grid with native ad rows, beside a drawer that
 * lists categories. onCreate restores the page, query and category list from the saved Bundle and
 * wires the views, and onResume starts loading: categories when only the built-in groups exist,
 * the first preview page when the grid is empty, or a paging request that onPause cancelled. Full
 * reloads go through the shared listener, which replaces the grid's items, while paging appends
 * through inline listeners, and every failure ends in onErrorResponse or the error layout. The
 * fields page, query, categoryid, onLoadMore and gotoPosition tie these paths together, and
 * several static fields let other screens steer the next onResume. Opening the drawer also
 * snapshots and blurs the screen behind it, and after enough app opens a rating dialog can lead to
 * the store page.
 */
package com.kv.hdwallpapers.activities;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.renderscript.RSRuntimeException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.kv.hdwallpapers.Const;
import com.kv.hdwallpapers.R;
import com.kv.hdwallpapers.adapter.CategoriesAdapter;
import com.kv.hdwallpapers.adapter.EndlessRecyclerViewScrollListener;
import com.kv.hdwallpapers.adapter.HomeGridAdapter;
import com.kv.hdwallpapers.model.VolleySingleton;
import com.kv.hdwallpapers.model.entities.Category;
import com.kv.hdwallpapers.model.enums.PREVIEW_TYPE;
import com.kv.hdwallpapers.model.responses.PreviewsResponse;
import com.kv.hdwallpapers.util.BlurBuilder;
import com.kv.hdwallpapers.util.Utils;
import com.kv.hdwallpapers.util.filters.CategoriesRequestFilter;
import com.kv.hdwallpapers.util.filters.ImageRequestFilter;
import com.kv.hdwallpapers.util.filters.OrRequestFilter;
import com.kv.hdwallpapers.util.filters.PreviewsRequestFilter;
import com.kv.hdwallpapers.util.filters.TagRequestFilter;
import com.kv.hdwallpapers.util.listeners.ErrorListener;
import com.kv.hdwallpapers.util.progress.ThreeBounce;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The activity is its own listener for the drawer, the category list, swipe refresh, Volley
 * errors, the retry button and grid item clicks, so all of these callbacks read and write the same
 * fields below.
 */
public class MainActivity extends AdActivity implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener, DrawerLayout.DrawerListener,
        SwipeRefreshLayout.OnRefreshListener, Response.ErrorListener, View.OnClickListener,
        HomeGridAdapter.ItemClickListener {
    private static final String TAG = "MainActivity";
    /**
     * Bundle keys for the category list as JSON and for the selected group and child, read back in
     * createCategories.
     */
    private static final String CATEGORIES = "categories";
    private static final String SELECTED_CATEGORY_POSITION = "selected_category_position";
    private static final String SELECTED_SUB_CATEGORY_POSITION = "selected_sub_category_position";
    // request param keys
    private static final String ACTION = "action";
    /**
     * PAGE and TEXT also serve as Bundle keys in onSaveInstanceState and createFields, so the
     * saved page and query share their names with the request parameters.
     */
    private static final String PAGE = "page";
    private static final String CATEGORY = "category";
    private static final String TEXT = "text";
    private static final String TYPE = "type";
    private static final String LIMIT = "limit";
    /**
     * Only written to the Bundle; createFields takes the orientation from the current
     * configuration instead.
     */
    private static final String ORIENTATION = "orientation";
    /**
     * One Gson instance, set in the static block, parses every API reply and also turns the
     * category list into the JSON string kept in the Bundle.
     */
    public static final Gson GSON;
    /**
     * The URL also serves as the Volley tag of the category request, so TagRequestFilter can
     * cancel it in loadCategories and onPause.
     */
    private static final String CATEGORIES_URL = String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL,
            "action=categories");
    /**
     * Blur settings for the drawer backdrop: the screen snapshot is divided by 15 on each side and
     * then blurred with radius 5, so a 1080 by 1920 screen becomes a 72 by 128 bitmap before
     * blurring.
     */
    public static int DEFAULT_BLUR_RADIUS = 5;
    public static float DEFAULT_DOWNSCALEFACTOR = 15.0f;
    public static int IntentPic = 0;
    /**
     * When non-zero, it replaces the drawer's selected id in paging, refresh and onResume
     * requests; any group or child click sets it back to 0.
     */
    public static int categoryid = 0;
    private float mDownScaleFactor = DEFAULT_DOWNSCALEFACTOR;

    public LinearLayout mLoaderContainer;
    /**
     * When true, the next onResume loads page 1 for categoryid, shows the intent's "categoryname"
     * extra as the title, and clears the flag.
     */
    public static boolean fromInfo = false;
    /**
     * Preview index that onResume scrolls to; a back press that exits sets it to 0.
     */
    public static int gotoPosition = 0;
    /**
     * Asks onResume for a full reload, which happens only when Utils.getTimeAgo also accepts the
     * stored reward_time.
     */
    public static boolean refreshReward = false;
    /**
     * Page size sent as LIMIT; the scroll listener pages only once the grid holds at least this
     * many items.
     */
    public int limit = 24;
    /**
     * Search text sent in place of a category when the selected id is -1; since it goes through
     * String.valueOf, a null query becomes the text "null".
     */
    public CharSequence query;
    /**
     * Open count read from preferences before this launch is added; the rating popup needs at
     * least 5.
     */
    int App_Open = 0;
    /**
     * Counts back presses outside the drawer: an odd count shows a toast and an even count exits.
     * Category clicks set it to 0.
     */
    int iExit = 0;
    /**
     * ICO_H in landscape, ICO_V otherwise; its lower-cased name is sent as the request's type.
     */
    public PREVIEW_TYPE smallType;
    public CategoriesAdapter mCategoriesAdapter;
    public HomeGridAdapter adapter;
    private DrawerLayout mDrawerLayout;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Cell size worked out in initPreviewSizes and given to HomeGridAdapter in initGrid.
     */
    private int previewWidth;
    private int previewHeight;
    private int orientation;
    /**
     * Layout params of the loader container, moved between the centre of the screen for full
     * reloads and the bottom for paging.
     */
    RelativeLayout.LayoutParams paramsLoading;
    /**
     * Drawer open state, kept across recreation so initCategoryText can hide the title and the
     * menu button again.
     */
    private boolean opened;
    private TextView categoryText;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * 1-based page of the latest preview request; full reloads set it to 1 and paging sets it to
     * the listener's page plus one.
     */
    public int page;
    /**
     * Set while a paging request is pending; onResume sends it again if the request is still
     * pending, for example after onPause cancelled it.
     */
    public boolean onLoadMore = false;
    /**
     * Stops a second category request while one is pending; a non-empty reply clears it, and so
     * does onResume before it retries.
     */
    private boolean loadingCategories;
    private ImageButton menuButton;
    private RelativeLayout mErrorLayout;
    public TextView tvErrorMsg;
    SharedPreferences preferences;
    Dialog dialog, dialogMessage;
    private ImageView mBlurredImageView;
    /**
     * Allows one snapshot per drawer opening: render clears it, and onDrawerClosed sets it again.
     */
    private boolean prepareToRender = true;
    private int mBlurRadius = DEFAULT_BLUR_RADIUS;
    /**
     * Set to 1 by a reply that holds previews and to 0 by any Volley error; the rating popup needs
     * 1.
     */
    private int isServerResponse = 0;

    /**
     * Joins each entry as key=value with "&" between entries, in the map's iteration order, and
     * puts values in as they are without any encoding. For example, action=previews and page=2
     * give "action=previews&page=2" in some order, and an empty map gives an empty string.
     */
    public static String paramsToString(Map<String, String> params) {
        Set<Map.Entry<String, String>> entries = params.entrySet();
        String[] mapped = new String[entries.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : entries) {
            mapped[i++] = String.format("%s=%s", entry.getKey(), entry.getValue());
        }
        return TextUtils.join("&", mapped);
    }

    @Override
    public void doBeforeOnCreate() {
        super.doBeforeOnCreate();
    }

    /**
     * Sets up the window, views, toolbar and ads, counts this launch, and schedules the rating
     * check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the content draw under the status and navigation bars, which is why the
        // toolbar gets a top margin equal to the status bar height below.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // init fields
        createFields(savedInstanceState == null ? new Bundle() : savedInstanceState);
        //New Instance
        dialog = new Dialog(MainActivity.this);
        // init drawer view
        initDrawer();
        // Order matters here: createFields builds mCategoriesAdapter, which this call and
        // initCategoryText use, and initDrawer sets menuButton, which initCategoryText hides or
        // shows.
        initCategoriesMenu();
        // init category text view
        initCategoryText();
        initSwipeRefreshLayout();
        initGrid();
        // Needs mLoaderContainer, which initGrid has just set.
        paramsLoading = (RelativeLayout.LayoutParams) mLoaderContainer.getLayoutParams();
        // init toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        // Picks the gradient that matches the layout direction of the default locale.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                View.LAYOUT_DIRECTION_LTR) {
            toolbar.setBackground(getResources().getDrawable(R.drawable.menu_gradient));
        } else {
            toolbar.setBackground(getResources().getDrawable(R.drawable.menu_gradient_rtl));
        }

        // Reads the platform's status bar height in pixels, or keeps 0 when the resource is
        // absent, and uses it as the toolbar's top margin so the toolbar sits below the
        // translucent status bar.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        int result = 0;
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        RelativeLayout.LayoutParams below = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        below.setMargins(0, result, 0, 0);
        toolbar.setLayoutParams(below);

        // init ads
        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // The stored reward_time defaults to 0 when it is missing, and native ads are requested
        // here only when Utils.getTimeAgo returns true for it.
        long rewardTime = preferences.getLong("reward_time", 0);
        if (Utils.getTimeAgo(rewardTime)) {
            initAdLoader();
        }

        //rate app
        App_Open = preferences.getInt("OPEN_APP", 0);
        // Each onCreate adds one, so a recreate from the retry button or a configuration change
        // also counts as an open.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("OPEN_APP", App_Open + 1);
        editor.apply();
        // After 3 seconds the popup shows only if at least 5 earlier launches were counted, the
        // network is up, and a reply with previews has arrived. App_Open holds the value read
        // before this launch was added, so a stored 5 means the sixth launch.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (App_Open >= 5 && Const.isNetworkAvailable(MainActivity.this) && isServerResponse == 1) {
                    ratingPopUp();
                }
            }
        }, 3000);
    }


    static {
        // Set once when the class loads, before any instance can parse a reply.
        GSON = new Gson();
    }

    /**
     * Sets up the error panel and the category list. The error text is chosen from the network
     * state at startup, and the panel starts hidden.
     */
    private void initCategoriesMenu() {
        //ErrorLayout
        mErrorLayout = findViewById(R.id.layout_error_connection);
        Button mErrorButtonRetry = findViewById(R.id.error_button_retry);
        tvErrorMsg = findViewById(R.id.error_message);
        if (Const.isNetworkAvailable(MainActivity.this)) {
            tvErrorMsg.setText(getApplication().getString(R.string.server_down));
        } else {
            tvErrorMsg.setText(getApplication().getString(R.string.message_error_connection));
        }

        showErrorLayout(false);
        mErrorButtonRetry.setOnClickListener(this);
        // init expandable list view
        ExpandableListView expandableListView = findViewById(R.id.expandable_list_view);
        expandableListView.setOnGroupClickListener(this);
        expandableListView.setOnChildClickListener(this);
        expandableListView.post(new Runnable() {
            @Override
            public void run() {

            }
        });
        // The header and footer rows and the menu header only close the drawer; they select
        // nothing.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        };
        // add dummy header
        View dummyHeader = LayoutInflater.from(this).inflate(R.layout.dummy_header, expandableListView, false);
        View dummyHeader2 = LayoutInflater.from(this).inflate(R.layout.dummy_header_2, expandableListView, false);
        dummyHeader.setOnClickListener(listener);
        dummyHeader2.setOnClickListener(listener);

        findViewById(R.id.menu_header).setOnClickListener(listener);
        // Header and footer are added before setAdapter, which ListView-based views require on
        // older platform versions.
        expandableListView.addHeaderView(dummyHeader);
        expandableListView.addFooterView(dummyHeader2);
        // mCategoriesAdapter must already exist, which createFields makes sure of.
        expandableListView.setAdapter(mCategoriesAdapter);
    }

    private void initDrawer() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.findViewById(R.id.drawer_background);
        // A transparent scrim leaves the blurred snapshot from render as the only backdrop behind
        // the open drawer.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        mDrawerLayout.addDrawerListener(this);
        mDrawerLayout.closeDrawer(Gravity.START);
        // Needs mDrawerLayout, because the blur view is posted into it.
        initBlurDrawer();
        menuButton = findViewById(R.id.menu_button);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDrawer(view);
            }
        });
    }

    public void openDrawer(View view) {
        mDrawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Derives the preview type and cell sizes from the current orientation and restores page,
     * query, drawer state and categories; on a fresh start the empty Bundle gives page 1, no query
     * and drawer closed.
     */
    private void createFields(Bundle savedInstanceState) {
        orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            smallType = PREVIEW_TYPE.ICO_H;
        } else {
            smallType = PREVIEW_TYPE.ICO_V;
        }
        page = savedInstanceState.getInt(PAGE, 1);
        query = savedInstanceState.getCharSequence(TEXT, null);
        opened = savedInstanceState.getBoolean("opened", false);
        initPreviewSizes(orientation);
        createCategories(savedInstanceState);
    }

    /**
     * The number of built-in groups made in createCategories; onResume compares the group count
     * against one more than this to see whether server categories were added.
     */
    private int getPreCategoryCount() {
        return 4;
    }

    /**
     * Fits three columns into the screen width after the side padding on both edges and three half
     * paddings, then sets a 16:9 or 9:16 height. With a width of 1080, side_padding 16 and
     * half_side_padding 8: (1080 - 32 - 24) / 3 = 341, a portrait height of 341 * 16 / 9 = 606,
     * and cells of 357 by 622 once the two half paddings are added back. Integer division drops
     * the remainders.
     */
    private void initPreviewSizes(int orientation) {
        Resources resources = getResources();
        int sidePadding = resources.getDimensionPixelSize(R.dimen.side_padding) * 2;
        int halfSidePadding = resources.getDimensionPixelSize(R.dimen.half_side_padding);
        int width = (resources.getDisplayMetrics().widthPixels - sidePadding - 3 * halfSidePadding) / 3;
        int height;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = width * 9 / 16;
        } else {
            height = width * 16 / 9;
        }
        width += 2 * halfSidePadding;
        height += 2 * halfSidePadding;
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * A saved JSON list, including any server categories fetched before, takes precedence;
     * otherwise only the four built-in groups exist until loadCategories adds more.
     */
    private void createCategories(Bundle savedInstanceState) {
        Category[] categories;
        if (savedInstanceState.containsKey(CATEGORIES)) {
            categories = GSON.fromJson(savedInstanceState.getString(CATEGORIES), Category[].class);
        } else {
            categories = new Category[getPreCategoryCount()];
            categories[0] = new Category(Category.RECENT, getResources().getString(R.string.category_recent));
            categories[1] = new Category(Category.MOST_POPULAR, getResources().getString(R.string.category_most_popular));
            categories[2] = new Category(Category.OUR_CHOICE, getResources().getString(R.string.category_our_choice));
            categories[3] = new Category(Category.RANDOM, getResources().getString(R.string.category_random));
        }
        // The selected group defaults to the first (Recent), and the selected child defaults to
        // POSITION_NONE.
        mCategoriesAdapter = new CategoriesAdapter(this, categories,
                savedInstanceState.getInt(SELECTED_CATEGORY_POSITION, 0),
                savedInstanceState.getInt(SELECTED_SUB_CATEGORY_POSITION, CategoriesAdapter.POSITION_NONE));
    }

    /**
     * Cancels any earlier category request by its tag, fully expires the cached copy so Volley
     * fetches from the network, and queues a new request with a 10 second timeout under the same
     * tag.
     */
    private void loadCategories() {
        if (!loadingCategories) {
            loadingCategories = true;
            VolleySingleton.getInstance(this).cancelAll(new TagRequestFilter(CATEGORIES_URL));
            StringRequest request = new StringRequest(Request.Method.GET, CATEGORIES_URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            loadCategories(response);
                        }
                    }, new ErrorListener(this, TAG));
            VolleySingleton.getInstance(this).getCache().invalidate(request.getCacheKey(), true);
            request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleySingleton.getInstance(this).addToRequestQueue(request, CATEGORIES_URL);
        }
    }

    /**
     * An empty body changes nothing, and loadingCategories stays set until onResume clears it.
     */
    public void loadCategories(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                // The body is un-escaped ("&amp;" to "&") before parsing, so category names carry
                // a plain ampersand. A malformed body is only logged, and the adapter keeps its
                // current groups.
                Category[] cats = GSON.fromJson(response.replace("&amp;", "&"), Category[].class);
                mCategoriesAdapter.addCategories(cats);
            } catch (JsonSyntaxException ex) {
                Log.i(TAG, ex.toString());
            }
            loadingCategories = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fewer than 5 groups means only the four built-in ones exist, so the categories are
        // requested again, even while an earlier request may still be pending.
        if (mCategoriesAdapter.getGroupCount() < 5) {
            loadingCategories = false;
            loadCategories();
        }
        if (fromInfo) {
            String inputText = getIntent().getStringExtra("categoryname");
            categoryText.setText(inputText);
            page = 1;
            // Uses categoryid as it stands, which can be 0 here, and does not go through the
            // drawer's selection.
            loadPreviews(String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(getApiParams(smallType.name().toLowerCase(), limit, page, categoryid, String.valueOf(query)))));
            fromInfo = false;
        } else {
            // When the grid is empty after onPause cancelled the requests, the first page is
            // loaded again. A non-zero gotoPosition scrolls to the returned position instead. It is
            // the pager's index, which has no ads: in the grid an ad row follows every 24 previews.
            if (adapter.getItemCount() == 0) {
                loadPreviews();
            }
            if (gotoPosition > 0) {
                recyclerView.getLayoutManager().scrollToPosition(gotoPosition
                        + Math.min(gotoPosition / 24, adapter.getVisibleNativeAdCount()));
            } else {
                if (adapter.getItemCount() == 0) {
                    loadPreviews();
                }
            }
            // A reload asked for by refreshReward happens only while Utils.getTimeAgo accepts
            // reward_time; otherwise the flag stays set for a later resume.
            long rewardTime = preferences.getLong("reward_time", 0);
            if (refreshReward && Utils.getTimeAgo(rewardTime)) {
                refreshPreviews();
                refreshReward = false;
            }
            if (onLoadMore) {
                // Requests the same page again with the stored page number, and onRes appends the
                // result instead of clearing the grid.
                Map<String, String> params = getApiParams(smallType.name().toLowerCase(),
                        limit, page, categoryid == 0 ? mCategoriesAdapter.getSelectedId() : categoryid, String.valueOf(query));
                showLoader(true);
                loadPreviews(String.format("%s?%s",
                        VolleySingleton.WALLPAPERS_API_URL, paramsToString(params)), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onRes(response);
                    }
                });
            }
        }


    }

    /**
     * Appends a resent paging reply, clearing onLoadMore first so a later resume does not send it
     * again.
     */
    public void onRes(String response) {
        Log.e("Response", response);
        showLoader(false);
        // A malformed or empty reply is only logged, as in the paging listener.
        onLoadMore = false;
        try {
            PreviewsResponse resp = GSON.fromJson(response,
                    PreviewsResponse.class);
            adapter.setServerPreviewCount(resp.getCount());
            adapter.addItems(resp.getPreviews());
        } catch (JsonSyntaxException | NullPointerException ex) {
            Log.d(TAG, "onRes: " + ex.getMessage());
        }
        long rewardTime = preferences.getLong("reward_time", 0);
        // Asks for another native ad only when the adapter wants more and Utils.getTimeAgo rejects
        // reward_time, the reverse of the startup check in onCreate.
        if (adapter.shouldLoadMoreAds() && !Utils.getTimeAgo(rewardTime)) {
            initAdLoader();
        }
    }

    /**
     * Clicking the title acts like the menu button and opens the drawer, and a drawer restored as
     * open keeps both hidden.
     */
    private void initCategoryText() {
        categoryText = findViewById(R.id.category_text_view);
        categoryText.setText(mCategoriesAdapter.getSelectedName());
        categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuButton.performClick();
            }
        });
        if (opened) {
            categoryText.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);
        } else {
            categoryText.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
        }
    }

    private void initSwipeRefreshLayout() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        showAllContent(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.selected_color),
                getResources().getColor(R.color.color1));
        // A pull of only 20 pixels starts onRefresh, which reloads page 1.
        swipeRefreshLayout.setDistanceToTriggerSync(20);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
    }


    /**
     * Builds the grid and its paging listener. The adapter needs previewWidth and previewHeight,
     * so initPreviewSizes in createFields must run first.
     */
    private void initGrid() {
        final ProgressBar progressBar = findViewById(R.id.grid_loader);
        mLoaderContainer = findViewById(R.id.loader_container);
        recyclerView = findViewById(R.id.recycler_grid);
        final ThreeBounce threeBounce = new ThreeBounce();
        progressBar.setIndeterminateDrawable(threeBounce);
        adapter = new HomeGridAdapter(this, previewWidth, previewHeight);
        recyclerView.setAdapter(adapter);
        // Three columns per row, matching the three-cell width worked out in initPreviewSizes.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setInitialPrefetchItemCount(12);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // non-content items (native ads) take the whole row
                if (adapter != null && adapter.getVisibleNativeAdCount() > 0 &&
                        adapter.getItemViewType(position) != HomeGridAdapter.TYPE_NORMAL) {
                    return 3;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // set scroll listener to load more items
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                // The grid's ad rows are no previews: they are left out of the count.
                if (totalItemsCount >= limit && totalItemsCount - adapter.getVisibleNativeAdCount()
                        < adapter.getServerPreviewCount()) {
                    // Reached only with at least one full page and fewer previews than the
                    // server's count. For example, 48 items holding one ad row give 47 previews,
                    // which is below a count of 100, so the next page is fetched. The loader moves
                    // to the bottom without a background so the grid stays visible.
                    mLoaderContainer.setBackground(null);
                    paramsLoading.removeRule(RelativeLayout.CENTER_IN_PARENT);
                    paramsLoading.setMargins(20, 20, 20, 200);
                    paramsLoading.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    paramsLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    mLoaderContainer.setLayoutParams(paramsLoading);
                    showLoader(true);
                    final Map<String, String> params;
                    // Sends the listener's page plus one and stores it in the activity's page,
                    // which onResume uses if it has to send the request again.
                    MainActivity.this.page = page + 1;
                    if (categoryid == 0) {
                        params = getApiParams(smallType.name().toLowerCase(),
                                limit, MainActivity.this.page, mCategoriesAdapter.getSelectedId(), String.valueOf(query));
                    } else {
                        params = getApiParams(smallType.name().toLowerCase(),
                                limit, MainActivity.this.page, categoryid, String.valueOf(query));
                    }
                    // Set before the request goes out, so onResume can send it again if onPause
                    // cancels it.
                    onLoadMore = true;
                    if (Const.isNetworkAvailable(MainActivity.this)) {
                        loadPreviews(String.format("%s?%s",
                                VolleySingleton.WALLPAPERS_API_URL,
                                paramsToString(params)), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                showLoader(false);
                                onLoadMore = false;
                                try {
                                    PreviewsResponse resp = GSON.fromJson(response,
                                            PreviewsResponse.class);
                                    adapter.
                                            setServerPreviewCount(resp.getCount());
                                    adapter.addItems(resp.getPreviews());
                                    // Requests another native ad after each appended page.
                                    initAdLoader();
                                } catch (JsonSyntaxException | NullPointerException ex) {
                                    Log.d(TAG, "onResponse: " + ex.getMessage());
                                }
                            }
                        });
                    } else {
                        // With no network, the whole content is swapped for the error panel, and
                        // the text says either "server down" or "no connection" based on this
                        // activity's own connection check.
                        showErrorLayout(true);
                        showAllContent(false);
                        showLoader(false);
                        if (isNetworkAvailable()) {
                            tvErrorMsg.setText(getApplication().getString(R.string.server_down));
                            Toast.makeText(MainActivity.this, R.string.server_downT, Toast.LENGTH_SHORT).show();
                        } else {
                            tvErrorMsg.setText(getApplication().getString(R.string.message_error_connection));
                            Toast.makeText(MainActivity.this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        };
        // Nine items is three rows in the three-column grid, the remaining distance at which
        // paging is meant to start.
        scrollListener.setVisibleThreshold(9);
        recyclerView.addOnScrollListener(scrollListener);
        // The grid stays hidden until the shared listener shows it after the first reply.
        showGridContent(false);
    }

    @Override
    public int getContentView() {
        return R.layout.activity_main;
    }

    /**
     * Cancels every pending category, preview and image request that the filters match, so
     * onResume has to reload: an empty grid loads the first page, and a set onLoadMore sends its
     * page again.
     */
    @Override
    public void onPause() {
        super.onPause();
        OrRequestFilter filter = new OrRequestFilter(
                new TagRequestFilter(CATEGORIES_URL),
                new CategoriesRequestFilter(),
                new PreviewsRequestFilter(),
                new ImageRequestFilter());
        VolleySingleton.getInstance(this).cancelAll(filter);
        showLoader(false);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // An open dialog is dismissed, but the press still goes on to close the drawer or count
        // toward exiting.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            iExit = iExit + 1;
            // The first press outside the drawer (count 1) only shows the toast, and the second
            // (count 2) exits and sets gotoPosition back to 0 for the next launch.
            if (iExit % 2 == 0) {
                super.onBackPressed();
                gotoPosition = 0;
                finish();
            } else {
                Toast.makeText(MainActivity.this,
                        "Press back again to exit.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Saves what createFields and createCategories read back, including the full category list as
     * JSON, so server categories survive recreation without a new request.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(ORIENTATION, orientation);
        savedInstanceState.putInt(PAGE, page);
        savedInstanceState.putCharSequence(TEXT, query);
        savedInstanceState.putString(CATEGORIES, GSON.toJson(mCategoriesAdapter.getCategories().toArray()));
        savedInstanceState.putInt(SELECTED_CATEGORY_POSITION, mCategoriesAdapter.getSelectedCategoryPosition());
        savedInstanceState.putInt(SELECTED_SUB_CATEGORY_POSITION, mCategoriesAdapter.getSelectedSubCategoryPosition());
        savedInstanceState.putBoolean("opened", opened);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sample, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Both items start another screen, and the result still comes from the superclass.
        if (id == R.id.favourites) {
            FavouritesActivity.start(this);
        } else if (id == R.id.settings) {
            MyLWPSettingsActivity.start(this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * v is the slide offset from 0 (closed) to 1 (open). Past 0.05 the title and menu button hide,
     * the first call after a close takes the blur snapshot, and the blur's alpha follows the
     * offset, so a half-open drawer shows it at 0.5.
     */
    @Override
    public void onDrawerSlide(View view, float v) {
        if (v > 0.05f) {
            categoryText.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);
        } else {
            categoryText.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
        }
        render();
        setAlpha(mBlurredImageView, v);
    }

    @Override
    public void onDrawerStateChanged(int i) {
    }

    @Override
    public void onDrawerOpened(View view) {
        categoryText.setVisibility(View.INVISIBLE);
        menuButton.setVisibility(View.INVISIBLE);
        opened = true;
    }

    /**
     * Setting prepareToRender again makes the next opening take a new snapshot of the current
     * grid.
     */
    @Override
    public void onDrawerClosed(View view) {
        categoryText.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.VISIBLE);
        opened = false;
        prepareToRender = true;
        mBlurredImageView.setVisibility(View.GONE);
    }

    /**
     * Full reload: clears the grid, centres the loader, scrolls to the top, and hands the reply to
     * the shared listener, which replaces the items.
     */
    private void loadPreviews(String url) {
        adapter.clearItems();
        paramsLoading.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
        mLoaderContainer.setLayoutParams(paramsLoading);

        showLoader(true);
        recyclerView.scrollToPosition(0);
        loadPreviews(url, listener);
    }

    /**
     * Sends a GET with a fully expired cache entry and a 20 second timeout. Errors go to
     * onErrorResponse, and the reply goes to the given listener.
     */
    public void loadPreviews(String url, Response.Listener<String> listener) {
        if (Const.isNetworkAvailable(MainActivity.this)) {
            StringRequest request = new StringRequest(Request.Method.GET, url, listener, this);
            VolleySingleton.getInstance(this).getCache().invalidate(request.getCacheKey(), true);
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleySingleton.getInstance(this).addToRequestQueue(request);
        } else {
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            if (isNetworkAvailable()) {
                tvErrorMsg.setText(getApplication().getString(R.string.server_down));
                Toast.makeText(MainActivity.this, R.string.server_downT, Toast.LENGTH_SHORT).show();
            } else {
                tvErrorMsg.setText(getApplication().getString(R.string.message_error_connection));
                Toast.makeText(MainActivity.this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The orientation argument is the preview type name sent as "type". A type of -1 sends the
     * text instead of a category. For example, ("ico_v", 24, 2, 7, "null") gives action=previews,
     * page=2, type=ico_v, limit=24 and category=7.
     */
    public Map<String, String> getApiParams(String orientation, int limit, int page, int type, String text) {
        Map<String, String> params = new HashMap<>(5);
        params.put(ACTION, "previews");
        params.put(PAGE, String.valueOf(page));
        params.put(TYPE, orientation);
        params.put(LIMIT, String.valueOf(limit));
        if (type != -1) {
            params.put(CATEGORY, String.valueOf(type));
        } else {
            params.put(TEXT, text);
        }
        return params;
    }

    /**
     * Always uses the drawer's selected id, so unlike refreshPreviews it does not use categoryid.
     */
    private void loadPreviews() {
        showErrorLayout(false);
        loadPreviews(String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(getApiParams(smallType.name().toLowerCase(), limit, page, mCategoriesAdapter.getSelectedId(), String.valueOf(query)))));
    }

    /**
     * Reloads page 1 like loadPreviews(String), but checks the network first and prefers a
     * non-zero categoryid over the drawer's selection.
     */
    private void refreshPreviews() {
        if (Const.isNetworkAvailable(MainActivity.this)) {
            page = 1;
            showErrorLayout(false);
            final Map<String, String> params;
            if (categoryid == 0) {
                params = getApiParams(smallType.name().toLowerCase(),
                        limit, page, mCategoriesAdapter.getSelectedId(), String.valueOf(query));
            } else {
                params = getApiParams(smallType.name().toLowerCase(),
                        limit, page, categoryid, String.valueOf(query));
            }
            String url = String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(params));
            adapter.clearItems();
            paramsLoading.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
            mLoaderContainer.setLayoutParams(paramsLoading);
            showLoader(true);
            recyclerView.scrollToPosition(0);

            StringRequest request = new StringRequest(Request.Method.GET, url, listener, this);
            VolleySingleton.getInstance(this).getCache().invalidate(request.getCacheKey(), true);
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleySingleton.getInstance(this).addToRequestQueue(request);
        } else {
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            if (isNetworkAvailable()) {
                tvErrorMsg.setText(getApplication().getString(R.string.server_down));
                Toast.makeText(MainActivity.this, R.string.server_downT, Toast.LENGTH_SHORT).show();
            } else {
                tvErrorMsg.setText(getApplication().getString(R.string.message_error_connection));
                Toast.makeText(MainActivity.this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // The reply replaces whatever the grid holds, because items are cleared before the new
            // previews are added. If parsing yields null, processPreviewResponse shows the error
            // layout, and the exception thrown afterwards lands in the last catch below; a
            // malformed reply shows it from the first. The loader and refresh spinner are stopped
            // either way.
            try {
                PreviewsResponse resp = GSON.fromJson(response,
                        PreviewsResponse.class);
                processPreviewResponse(resp);
                if (adapter.getItemCount() > 0) {
                    adapter.clearItems();
                }
                adapter.setServerPreviewCount(resp.getCount());
                adapter.addItems(resp.getPreviews());
                // Native ads are requested here only when the adapter wants more and
                // Utils.getTimeAgo rejects reward_time.
                long rewardTime = preferences.getLong("reward_time", 0);
                if (adapter.shouldLoadMoreAds() &&
                        !Utils.getTimeAgo(rewardTime)) {
                    initAdLoader();
                }
            } catch (JsonSyntaxException e) {
                processPreviewResponse(null);
            } catch (Exception e) {
                Log.i(TAG, "response was: " + response);
            }
            // Runs after any reply, so the loader and the pull-to-refresh spinner never stay on.
            showLoader(false);
            showGridContent(true);
            stopRefreshing();
        }
    };

    /**
     * Closes the drawer when the group has no children or is already expanded (so the click
     * collapses it). Each click, even on the selected group, clears the query and reloads page 1.
     * Returning false lets the list expand or collapse the group as usual.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        iExit = 0;
        categoryid = 0;
        if (mCategoriesAdapter.getCategories().get(groupPosition).getCount() == 0 || parent.isGroupExpanded(groupPosition)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
        if (groupPosition != mCategoriesAdapter.getSelectedCategoryPosition()) {
            mCategoriesAdapter.setSelectedCategoryPosition(groupPosition);
            parent.invalidateViews();
        }
        query = null;
        setCurrentPage();
        recyclerView.scrollToPosition(0);
        categoryText.setText(mCategoriesAdapter.getSelectedName());
        return false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        iExit = 0;
        categoryid = 0;
        // The loader is centred and shown only when the child changes, but page 1 is reloaded
        // either way.
        if (childPosition != mCategoriesAdapter.getSelectedSubCategoryPosition()) {
            mCategoriesAdapter.setSelectedSubCategoryPosition(childPosition);
            parent.invalidateViews();
            paramsLoading.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
            mLoaderContainer.setLayoutParams(paramsLoading);
            showLoader(true);
        }
        query = null;
        setCurrentPage();
        recyclerView.scrollToPosition(0);
        categoryText.setText(mCategoriesAdapter.getSelectedName());
        mDrawerLayout.closeDrawer(Gravity.START);
        return false;
    }

    /**
     * A null reply hides the grid and shows the error panel. A reply with previews shows the grid
     * and marks that a server reply arrived. A reply with an empty previews array changes nothing
     * here.
     */
    public void processPreviewResponse(PreviewsResponse response) {
        if (response == null) {
            hideGrid();
            showErrorLayout(true);
            showAllContent(false);
            if (isNetworkAvailable()) {
                tvErrorMsg.setText(getApplication().getString(R.string.server_down));
                Toast.makeText(MainActivity.this, R.string.server_downT, Toast.LENGTH_SHORT).show();
            } else {
                tvErrorMsg.setText(getApplication().getString(R.string.message_error_connection));
                Toast.makeText(MainActivity.this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        } else if (response.getPreviews().length > 0) {
            isServerResponse = 1;
            recyclerView.setVisibility(View.VISIBLE);
            showAllContent(true);
            showGridContent(true);
        }
    }

    /**
     * Starts page 1 again for the current selection; loadPreviews(String) clears the items a
     * second time before the request.
     */
    private void setCurrentPage() {
        page = 1;
        adapter.clearItems();
        loadPreviews();
    }

    private void hideGrid() {
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        refreshPreviews();
    }

    public void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Logs what Volley gives, then swaps the content for the error panel. A timeout or a missing
     * connection shows the connection message. Other errors show "server down" only while the
     * network is up; otherwise the panel keeps the text it already has.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        isServerResponse = 0;
        Log.e(TAG, String.format("VOLLEY ERROR: %s", error));
        if (error != null) {
            error.printStackTrace();
            Log.e(TAG, String.format("Error message: %s", error.getMessage()));
            if (error.networkResponse != null) {
                Log.e(TAG, String.format("Error code: %d", error.networkResponse.statusCode));
                Log.e(TAG, String.format("Error headers:%s", error.networkResponse.headers));
                Log.e(TAG, String.format("Error data:%s", new String(error.networkResponse.data)));
            } else {
                Log.e(TAG, "NETWORK RESPONSE IN ERROR IS NULL");
            }
        } else {
            Log.e(TAG, "VOLLEY_ERROR IS NULL");
        }
        if (swipeRefreshLayout.isRefreshing()) {
            stopRefreshing();
        }
        showErrorLayout(true);
        showAllContent(false);
        showLoader(false);
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            tvErrorMsg.setText(getApplication().getString(R.string.message_error_connection));
            Toast.makeText(MainActivity.this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
        } else if (isNetworkAvailable()) {
            tvErrorMsg.setText(getApplication().getString(R.string.server_down));
            Toast.makeText(MainActivity.this, R.string.server_downT, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * GONE instead of INVISIBLE, so a hidden view takes no space in its parent.
     */
    private void showView(View v, boolean shouldShow) {
        if (shouldShow) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.error_button_retry:
                if (isNetworkAvailable()) {
                    // recreate rebuilds the activity from its saved state and counts as another
                    // launch in OPEN_APP.
                    recreate();
                } else {
                    Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    public void showAllContent(boolean shouldShow) {
        showView(swipeRefreshLayout, shouldShow);
    }

    public void showErrorLayout(boolean shouldShow) {
        showView(mErrorLayout, shouldShow);
    }

    public void showGridContent(boolean shouldShow) {
        showView(recyclerView, shouldShow);
    }

    public void showLoader(boolean shouldShow) {
        showView(mLoaderContainer, shouldShow);
    }

    //CheckConnection
    public boolean isNetworkAvailable() {
        // True only when an active network exists and reports that it is connected.
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * Requests one native ad. When it arrives, it is added to the grid only if Utils.getTimeAgo
     * rejects reward_time at that moment.
     */
    public void initAdLoader() {
        String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        AdLoader adLoader = new AdLoader.Builder(this,
                adUnitId)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        long rewardTime = preferences.getLong("reward_time", 0);
                        if (!Utils.getTimeAgo(rewardTime)) {
                            adapter.addUnifiedNativeAd(ad);
                        }
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
        adLoader.loadAds(new AdRequest.Builder().build(), 1);
    }


    /**
     * Initializes blurred image view and adds it to drawer
     */
    private void initBlurDrawer() {
        // Sized to the drawer's width and full height and stretched with FIT_XY, so the small
        // blurred bitmap fills the area behind the drawer.
        mBlurredImageView = new ImageView(this);
        ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.drawer_width), ViewGroup.LayoutParams.MATCH_PARENT);
        mBlurredImageView.setLayoutParams(lp);
        mBlurredImageView.setClickable(false);
        mBlurredImageView.setVisibility(View.GONE);
        mBlurredImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Posted so the view is added once the drawer layout is ready. At index 1 it draws over
        // the first child and under any children after it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerLayout.addView(mBlurredImageView, 1);
            }
        });
    }

    /**
     * Renders blurred screen
     */
    private void render() {
        try {
            // The snapshot covers the whole drawer layout at the first slide event, so later
            // slides only change its alpha. A RenderScript failure is logged and leaves the blur
            // view as it was.
            if (prepareToRender) {
                prepareToRender = false;
                Bitmap bitmap = loadBitmapFromView(mDrawerLayout);
                Bitmap bitmapScaled = scaleBitmap(bitmap);
                bitmapScaled = BlurBuilder.fastBlur(this, bitmapScaled, mBlurRadius);
                mBlurredImageView.setVisibility(View.VISIBLE);
                mBlurredImageView.setImageBitmap(bitmapScaled);
            }
        } catch (RSRuntimeException ex) {
            Log.i(TAG, ex.toString());
        }
    }

    /**
     * Sets alpha for blurred image
     *
     * @param v     view to set alpha to
     * @param value float value of view's alpha
     */
    private void setAlpha(View v, float value) {
        v.setAlpha(value);
    }

    /**
     * Loads bitmap from view
     *
     * @param v view to load bitmap from
     * @return bitmap that was loaded
     */
    private Bitmap loadBitmapFromView(View v) {
        // The bitmap is as large as the view, and drawing the view onto its canvas copies what is
        // on screen.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    /**
     * Scales bitmap down
     *
     * @param bitmap bitmap to scale down
     * @return scaled bitmap
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        // Divides both sides by mDownScaleFactor and truncates, so 1080 by 2340 becomes 72 by 156;
        // false turns off filtering, and the blur smooths the result.
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / mDownScaleFactor), (int) (bitmap.getHeight() / mDownScaleFactor), false);
    }

    @Override
    public void onItemClick(int position, String url, String params) {
        // Clears the scroll listener's loading flag so paging can start again when this screen
        // returns.
        scrollListener.setLoading(false);
        PictureActivity.start(this, url, params, position);
    }

    private void ratingPopUp() {
        // Sets up the rating dialog on the shared dialog field, the same one onBackPressed
        // dismisses. "Later" sets OPEN_APP to 0, so five more launches are needed before it
        // appears again.
        dialog.setOnCancelListener(CancelListener.INSTANCE);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_rating);
        final TextView tvLater = dialog.findViewById(R.id.tvLater);
        final TextView tvSubmit = dialog.findViewById(R.id.tvSubmit);
        final RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                TextView tvRating = dialog.findViewById(R.id.tvRating);
                showRatingText(tvRating, ratingBar, rating, fromUser);
            }
        });
        tvLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("OPEN_APP", 0);
                editor.apply();
            }
        });

        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRating(ratingBar, v);
            }
        });
        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // A stored NEVER flag suppresses the dialog for good, and without window focus it is not
        // shown this time.
        if (preferences.getBoolean("NEVER", false)) {
            dialog.cancel();
        } else {
            if (this.hasWindowFocus()) {
                dialog.show();
                dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setGravity(Gravity.CENTER);
            }

        }
    }

    /**
     * Only whole-star values match a text. A rating such as 3.5 leaves the previous text in place,
     * and a rating of 0 shows none.
     */
    public void showRatingText(TextView tvRating, RatingBar ratingBar, float rating, boolean fromUser) {
        if (rating == 1) {
            tvRating.setText(getResources().getString(R.string.poor));
        } else if (rating == 2) {
            tvRating.setText(getResources().getString(R.string.very_bad));
        } else if (rating == 3) {
            tvRating.setText(getResources().getString(R.string.just_okay));
        } else if (rating == 4) {
            tvRating.setText(getResources().getString(R.string.good));
        } else if (rating == 5) {
            tvRating.setText(getResources().getString(R.string.excellent));
        }
    }

    /**
     * Zero stars only shows a toast. Any rating above 0 and below 5, 4.5 included, closes the
     * dialog, sets the launch count to 0, and shows a thank-you message in a new local dialog that
     * shadows the field. Only 5 stars leads to the store prompt.
     */
    public void submitRating(RatingBar ratingBar, View v) {
        int selectedid;
        float rating = ratingBar.getRating();
        if (rating > 0.0) {
            selectedid = 1;
        } else if (rating == 0.0) {
            selectedid = 0;
        } else {
            selectedid = -1;
        }
        if (selectedid == 0) {
            Toast.makeText(getApplicationContext(), "Please select Stars", Toast.LENGTH_LONG).show();
        } else if (selectedid > 0 && rating < 5) {
            dialog.cancel();
            preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("OPEN_APP", 0);
            editor.apply();
            final Dialog dialog = new Dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_rating_message);
            TextView tvOk = dialog.findViewById(R.id.tvOK);
            tvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
            dialog.show();
            dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        } else if (rating > 4) {
            dialog.cancel();
            showPopUp();
        }
    }

    /**
     * Offers three choices: "already did" stores NEVER, "later" sets the launch count to 0, and
     * "rate now" opens the store. A stored NEVER cancels the dialog without showing it.
     */
    private void showPopUp() {
        dialogMessage = new Dialog(MainActivity.this);
        dialogMessage.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogMessage.setCancelable(true);
        dialogMessage.setContentView(R.layout.dialog_rating_playstore);
        final TextView tvAlreadyDid = dialogMessage.findViewById(R.id.tvAlreadyDid);
        final TextView tvLater = dialogMessage.findViewById(R.id.tvLater);
        final TextView tvRateNow = dialogMessage.findViewById(R.id.tvRateNow);
        tvRateNow.setTextColor(getResources().getColor(R.color.selected_color));
        tvLater.setTextColor(getResources().getColor(R.color.colorRateDialogText));
        tvAlreadyDid.setTextColor(getResources().getColor(R.color.colorRateDialogText));
        tvAlreadyDid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogMessage.cancel();
                preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("NEVER", true);
                editor.apply();
            }
        });
        tvLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogMessage.cancel();
                preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("OPEN_APP", 0);
                editor.apply();
            }
        });
        tvRateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateNow(v);
            }
        });
        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        if (preferences.getBoolean("NEVER", false)) {
            dialogMessage.cancel();
        } else {
            dialogMessage.show();
            dialogMessage.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT);
            dialogMessage.getWindow().setGravity(Gravity.CENTER);
        }
    }

    /**
     * Stores NEVER so no rating prompt appears again. It then opens the store app's page for this
     * package, and falls back to the web store page when no app handles the market link.
     */
    public void rateNow(View v) {
        dialogMessage.cancel();
        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NEVER", true);
        editor.apply();
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        Log.e("Package Name", packageName);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
