/*
 * Shows a swipeable full-screen viewer over a list of previews passed in as a JSON array, and lets
 * the user download, set as wallpaper, share, favourite or inspect the page on screen. start packs
 * the id, the JSON and the starting index into the intent. onCreate sets up the window, the banner
 * and the progress dialog, then calls initButtons and initViewPager. Every button goes through
 * onClick to a handler that resolves the visible page through currentItem or currentId. Downloads
 * run in AsyncDownloader, whose result either goes to wallpaper setting, steered by the shared
 * goTo flag, or to successDownload. The info button chains a background size lookup, a Volley
 * request, the listener and showInfo.
 */
package com.kv.hdwallpapers.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kv.hdwallpapers.R;
import com.kv.hdwallpapers.adapter.DetailPagerAdapter;
import com.kv.hdwallpapers.db.Favourite;
import com.kv.hdwallpapers.db.FavouriteRepository;
import com.kv.hdwallpapers.model.VolleySingleton;
import com.kv.hdwallpapers.model.entities.Preview;
import com.kv.hdwallpapers.model.enums.PREVIEW_TYPE;
import com.kv.hdwallpapers.util.PermissionManager;
import com.kv.hdwallpapers.util.StorageHelper;
import com.kv.hdwallpapers.util.Utils;
import com.kv.hdwallpapers.util.filters.OrRequestFilter;
import com.kv.hdwallpapers.util.filters.TagRequestFilter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class PictureActivity extends AdActivity implements View.OnClickListener, Response.ErrorListener {

    /**
     * Extra key for the id passed to start, stored as only its last path segment.
     */
    public final static String ID = "id";
    /**
     * Extra key for the index of the page to open first; read twice in initViewPager with a
     * default of 0.
     */
    public final static String CURRENT_POSITION = "current_position";
    private final static String TAG = "PictureActivity";
    private final static String IMAGE_PNG = "image/png";
    private final static String IMAGE_JPEG = "image/jpeg";
    private final static String DOWNLOAD = "download";
    /**
     * Extra key for the JSON array of Preview objects that initViewPager parses with Gson.
     */
    public final static String PREVIEWS = "previews";
    public FrameLayout adContainerView;
    private AdView adView;
    /**
     * Written by the background thread in downloadWithAsyncForInfo and read by showInfo; null when
     * the size lookup threw.
     */
    String imagesize;
    SharedPreferences preferences;
    View setButton;
    View shareButton;
    View infoButton;
    ProgressDialog progressDialog;
    View downloadButton;
    LinearLayout progressBar;
    View closeButton;
    RelativeLayout relTopBar;
    RelativeLayout relativeLayout;
    /**
     * Last file found or downloaded; the Snackbar OPEN action in successDownload opens it, so both
     * callers set it before calling successDownload.
     */
    File savedFile;
    /**
     * The running download; the Cancel button of progressDialog cancels it with interruption.
     */
    AsyncDownloader myTask;
    MyBounceInterpolator interpolator;
    Animation myAnim;
    /**
     * True while the controls are shown; toggleControls flips it, and every pager scroll state
     * change sets it back to true.
     */
    boolean isVisibleButton = true;
    private DetailPagerAdapter adapter;
    private ViewPager viewPager;
    private Button favouriteButton;
    private AlertDialog dialog;
    /**
     * The preview at the starting index, used to set the favourite icon before any page change
     * fires.
     */
    private Preview firstItem;
    private FavouriteRepository favouriteRepository;

    /**
     * The id is cut to the text after its last '/', so "a/b/123.jpg" becomes "123.jpg"; with no
     * '/' lastIndexOf gives -1, +1 gives 0 and the whole string is kept.
     */
    public static void start(Context context, String id, String previews, int position) {
        Intent intent = new Intent(context, PictureActivity.class);
        intent.putExtra(ID, id.substring(id.lastIndexOf("/") + 1));
        intent.putExtra(PREVIEWS, previews);
        intent.putExtra(CURRENT_POSITION, position);
        context.startActivity(intent);
    }

    /**
     * Scales dp by densityDpi over the 160 dpi baseline using the system resources, e.g. 24 dp at
     * 480 dpi gives round(24 * 3) = 72 px.
     */
    public static int convertDpToPixel(float dp) {
        return Math.round(dp * ((float) Resources.getSystem().getDisplayMetrics().densityDpi
                / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void doBeforeOnCreate() {
        super.doBeforeOnCreate();
        // requestWindowFeature only works before the window content is set, so the no-title
        // feature is requested in this hook and not later in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressBar = findViewById(R.id.llProgressBar);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        adContainerView = findViewById(R.id.linearLayout);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad));
        adContainerView.addView(adView);
        // Branches on Utils.getTimeAgo for the stored reward_time (0 when never stored): when true
        // the window is laid out without limits and the ad container only gets a minimum height
        // with no banner loaded; otherwise the layout draws behind the system bars and loadBanner
        // runs.
        if (Utils.getTimeAgo(preferences.getLong("reward_time", 0))) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            adContainerView.setMinimumHeight((int) getResources().getDimension(R.dimen.buttons_bottom));
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // Status and navigation bar colours can only be set from Lollipop on.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                getWindow().setNavigationBarColor(getResources().getColor(R.color.background_color));
            }
            loadBanner();
        }
        favouriteRepository = new FavouriteRepository(getApplicationContext());
        myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        // Use bounce interpolator with amplitude 0.1 and frequency 20
        interpolator = new MyBounceInterpolator(0.1, 20);
        myAnim.setInterpolator(interpolator);
        // One progress dialog is built here and reused for every download. It ignores back
        // presses, so the Cancel button is the only way to close it early.
        progressDialog = new ProgressDialog(this, R.style.DialogStyle);
        progressDialog.setMessage("Downloading in Progress...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.dismiss();
                Toast.makeText(PictureActivity.this, R.string.download_canceled, Toast.LENGTH_SHORT).show();
                // myTask is assigned in downloadWithAsync right after the dialog is shown on the
                // same UI thread, so it is set by the time this button can be pressed.
                myTask.cancel(true);
            }
        });
        relTopBar = findViewById(R.id.relTop);
        relativeLayout = findViewById(R.id.relativeLayout);
        // getIdentifier returns 0 when the platform has no such dimension; the value then stays 0
        // and the margin step below is skipped, otherwise it is replaced by the pixel height.
        int statusBarHeight =
                getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeight > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(statusBarHeight);
        }
        // The top bar is pushed down only when the status bar is taller than 24 dp, e.g. a 96 px
        // bar on a 3x screen where 24 dp is 72 px.
        if (statusBarHeight > convertDpToPixel(24)) {
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeLayoutParams.setMargins(0, statusBarHeight, 0, 0);
            relTopBar.setLayoutParams(relativeLayoutParams);
        }
        initButtons();
        initViewPager();
    }

    /**
     * Loads an adaptive banner sized for the current width; the container is made visible only
     * once onAdLoaded reports an ad, and the other callbacks do nothing.
     */
    private void loadBanner() {
        AdRequest adRequest =
                new AdRequest.Builder().addTestDevice("106DC32DE9EC75A1AE2588E2C0B25C66").build();
        adView.setAdSize(getAdSize());
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adContainerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLeftApplication() {
            }
        });
    }

    /**
     * Converts the display width from pixels to dp for the adaptive size, e.g. 1080 px at density
     * 2.75 gives (int) 392.7 = 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Return the adaptive banner size used for this screen width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * All six buttons share this activity as their click listener, and onClick tells them apart by
     * view id.
     */
    private void initButtons() {
        downloadButton = findViewById(R.id.download_button);
        closeButton = findViewById(R.id.close_button);
        setButton = findViewById(R.id.set_button);
        favouriteButton = findViewById(R.id.favourite_button);
        shareButton = findViewById(R.id.share_button);
        infoButton = findViewById(R.id.info_button);
        closeButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.view_pager);
        // The adapter reports each gesture on a page as a string, which toggleControls uses to
        // hide or show the controls.
        adapter = new DetailPagerAdapter(this, R.layout.activity_wallpaper, type -> {
            toggleControls(type);
        });
        getResources().getConfiguration();
        adapter.setOrientationType();
        // Stays an empty array below KitKat; on newer versions requireNonNull throws when the
        // intent carries no extras.
        Preview[] previews = {};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            previews =
                    new Gson().fromJson(Objects.requireNonNull(getIntent().getExtras()).getString(PREVIEWS),
                            new TypeToken<Preview[]>() {
                            }.getType());
        }
        // An index outside the parsed array throws ArrayIndexOutOfBoundsException here, before the
        // adapter gets any items.
        firstItem = previews[getIntent().getIntExtra(CURRENT_POSITION, 0)];
        adapter.addItems(previews);
        viewPager.setAdapter(adapter);
        // Runs before the page listener is attached and before setCurrentItem, because the start
        // page never produces an idle scroll event to refresh the icon.
        checkFirstItem();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only when the pager comes to rest is the favourite icon re-read for the page now
                // in view; intermediate drag and settle states skip the lookup.
                isVisibleButton = true;
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    checkIfInFavourites();
                }
            }
        });
        viewPager.setCurrentItem(getIntent().getIntExtra(CURRENT_POSITION, 0));
    }

    /**
     * "long" hides every control, the ad container and the top bar, but only while they are shown;
     * "click" brings them back only while they are hidden. Any other string, or the same gesture
     * twice, leaves the views and the flag unchanged.
     */
    public void toggleControls(String type) {
        if (isVisibleButton && TextUtils.equals(type, "long")) {
            downloadButton.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.INVISIBLE);
            setButton.setVisibility(View.INVISIBLE);
            favouriteButton.setVisibility(View.INVISIBLE);
            shareButton.setVisibility(View.INVISIBLE);
            infoButton.setVisibility(View.INVISIBLE);
            adContainerView.setVisibility(View.INVISIBLE);
            relTopBar.setVisibility(View.INVISIBLE);
            isVisibleButton = false;
        }
        else if (!isVisibleButton && TextUtils.equals(type, "click")) {
            downloadButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            setButton.setVisibility(View.VISIBLE);
            favouriteButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            relTopBar.setVisibility(View.VISIBLE);
            isVisibleButton = true;
            // Mirrors onCreate: when getTimeAgo is true the ad container only gets its minimum
            // height, otherwise it is made visible again.
            if (Utils.getTimeAgo(preferences.getLong("reward_time", 0))) {
                adContainerView.setMinimumHeight((int) getResources().getDimension(R.dimen.buttons_bottom));
            }
            else {
                adContainerView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void checkFirstItem() {
        // Same check as checkIfInFavourites, but against firstItem, since the pager may not report
        // a current page yet.
        if (isFavourited(firstItem.getId())) {
            favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.ic_favorite_32dp), null,
                    null);
        } else {
            favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.ic_favorite_border_32dp), null,
                    null);
        }
    }

    public void checkIfInFavourites() {
        // Filled heart when the visible page's id is stored, outline heart otherwise; called after
        // each pager idle state and after each favourite insert or delete.
        if (isFavourited(currentItem().getId())) {
            favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.ic_favorite_32dp), null,
                    null);
        } else {
            favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.ic_favorite_border_32dp), null,
                    null);
        }
    }

    private boolean isFavourited(int id) {
        // The repository returns the stored Favourite or null, so any non-null result counts as
        // favourited.
        return getFavourite(id) != null;
    }

    private Favourite getFavourite(int id) {
        return favouriteRepository.isExist(id);
    }

    /**
     * Looks for the exact destination file that downloadWithAsync writes, the lowercase type name
     * followed by the file name, e.g. orsrc plus "123.jpg" gives "orsrc123.jpg", compared by File
     * equality against the album listing.
     */
    private boolean albumContainsImage(PREVIEW_TYPE type, String fileName) {
        File album =
                StorageHelper.getAlbum(PictureActivity.this, getResources().getString(R.string.directory_name));
        return Arrays.asList(album.listFiles())
                .contains(new File(album, String.format("%s%s", type.name().toLowerCase(), fileName)));
    }

    /**
     * Shared end point for finished downloads, whether the file already existed or was just
     * fetched. It closes the permission popup, then on success registers the file with the media
     * store, offers an OPEN Snackbar, may show an interstitial and counts the download for the
     * visible page.
     */
    public void successDownload(boolean success, String path) {
        hidePopup();
        if (success) {
            // make image available on device gallery
            if (path != null) {
                performScan(path);
            }
            if (StorageHelper.isExternalStorageWritable()) {
                Snackbar snackbar = Snackbar.make(relativeLayout, R.string.downloaded,
                        Snackbar.LENGTH_SHORT).setAction("OPEN", view -> {
                    Uri uri = FileProvider.getUriForFile(PictureActivity.this,
                            "com.kv.hdwallpapers.fileprovider", savedFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    MimeTypeMap map = MimeTypeMap.getSingleton();
                    String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                    String type = "*/*";
                    if (map.hasExtension(ext)) type = map.getMimeTypeFromExtension(ext);
                    intent.setDataAndType(uri, type);
                    startActivity(intent);
                });
                snackbar.setActionTextColor(getResources().getColor(R.color.selected_color));
                View snackbarView = snackbar.getView();
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                // When getTimeAgo is true the Snackbar is lifted by snackbar_bottom, otherwise it
                // sits flush with the bottom.
                if (Utils.getTimeAgo(preferences.getLong("reward_time", 0))) {
                    params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.snackbar_bottom));
                } else {
                    params.setMargins(0, 0, 0, 0);
                }
                snackbar.getView().setLayoutParams(params);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_background));
                snackbar.show();
            }
            long reward_time = preferences.getLong("reward_time", 0);
            // An interstitial is shown only when shouldShowInterstitialAd agrees and getTimeAgo is
            // false for the stored reward_time.
            if (shouldShowInterstitialAd() && !Utils.getTimeAgo(reward_time))
                showInterstitialAd();
            // Counts against the page visible now, which can differ from the page whose download
            // started if the user swiped meanwhile.
            incrementDownloadCount((adapter.getItem(viewPager.getCurrentItem())).getId());
        } else {
            Toast.makeText(this, R.string.download_canceled, Toast.LENGTH_SHORT).show();
        }
    }

    private void performScan(String filepath) {
        // Scans the one path so it shows up in the gallery; the completion listener ignores the
        // result.
        MediaScannerConnection.scanFile(this, new String[]{filepath},
                new String[]{IMAGE_PNG, IMAGE_JPEG}, new MyOnScanCompletedListener());
    }

    private void hidePopup() {
        // Only the permission explanation dialog is held in this field; the field is cleared so
        // later calls see no dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onPause() {
        // Cancels queued Volley requests using a filter built from every tag that
        // downloadWithAsync has added so far.
        VolleySingleton.getInstance(this)
                .cancelAll(new OrRequestFilter(filters.toArray(new RequestQueue.RequestFilter[0])));
        super.onPause();
        // Swaps the default transition for a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private ArrayList<RequestQueue.RequestFilter> filters = new ArrayList<>();
    /**
     * Lets the user pick where the wallpaper goes. The home option sets goTo to 1 before onSet so
     * the file goes to SetWallpaperActivity; the other option leaves goTo at 0 and the system
     * chooser opens. This local dialog shadows the field, so hidePopup never closes it.
     */
    private void showDialog(final String fileName) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_layout);
        dialog.setTitle("Apply to");
        View txt_home = dialog.findViewById(R.id.txt_home);
        LinearLayout txt_other  = dialog.findViewById(R.id.txt_other);
        txt_home.setOnClickListener(view -> {
            goTo = 1;
            onSet(fileName);
            dialog.dismiss();
        });
        txt_other.setOnClickListener(view -> {
            onSet(fileName);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * 0 routes a ready file to setAsWallpaper, 1 routes it to SetWallpaperActivity; it is reset to
     * 0 after the activity is started.
     */
    int goTo = 0;

    /**
     * Needs writable external storage and write permission. With both, an existing album file is
     * used at once and a missing one is downloaded with shouldCrop true. Without permission it
     * asks with request code 1000, so onRequestPermissionsResult reruns onSet for the page then
     * visible.
     */
    public void onSet(String fileName) {
        if (!StorageHelper.isExternalStorageWritable()) return;
        if (PermissionManager.storageWritePermissionAllowed(this)) {
            PREVIEW_TYPE type = PREVIEW_TYPE.orsrc;
            if (albumContainsImage(type, fileName)) {
                File file = new File(
                        StorageHelper.getAlbum(PictureActivity.this, getResources().getString(R.string.directory_name)),
                        String.format("%s%s", type.name().toLowerCase(), fileName));
                if (goTo == 0) {
                    setAsWallpaper(file);
                } else {
                    // The file URI reaches SetWallpaperActivity through its static field rather
                    // than through the intent.
                    SetWallpaperActivity.uri_setwall = Uri.fromFile(file);
                    startActivity(new Intent(PictureActivity.this, SetWallpaperActivity.class));
                    goTo = 0;
                }
            }
            else {
                downloadWithAsync(fileName, true, type);
            }
        }
        else {
            if (PermissionManager.shouldShowExplanation(this)) {
                showPermissionExplanation((dialog, which) ->
                        PermissionManager.requestWriteStoragePermission(PictureActivity.this, 1000));
            }
            else
                PermissionManager.requestWriteStoragePermission(PictureActivity.this, 1000);
        }
    }

    /**
     * The progress bar shown here is hidden again by the response listener or by onErrorResponse.
     */
    public void onInfo(String fileName) {
        progressBar.setVisibility(View.VISIBLE);
        downloadWithAsyncForInfo(fileName);
    }

    private void downloadWithAsyncForInfo(String fileName) {
        // Same URL shape as the download: PAGES_URL, then "orsrc", then the file name.
        String url = String.format("%s/%s/%s", VolleySingleton.PAGES_URL,
                PREVIEW_TYPE.orsrc.name().toLowerCase(), fileName);
        // This thread policy allows network calls on the calling thread. The size lookup below
        // runs on a thread of its own, so the screen does not wait for it, and then the info
        // request is made on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        new Thread(() -> {
            try {
                URL u = new URL(url);
                URLConnection uc = u.openConnection();
                uc.connect();
                // getContentLength gives -1 when the server sends no length. On an IOException
                // no size is shown.
                int size = uc.getContentLength();
                imagesize = Utils.humanReadableByteCount(size, true);
            } catch (IOException e) {
                imagesize = null;
            }
            // requestInfo runs on the UI thread after the lookup whether it succeeded or not, so
            // imagesize is already set when showInfo reads it.
            runOnUiThread(this::requestInfo);
        }).start();
    }

    /**
     * Asks the API for info on the page visible when this runs. The cache entry for the request is
     * fully expired first, so Volley fetches fresh data rather than answering from cache.
     */
    public void requestInfo() {
        StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, VolleySingleton.WALLPAPERS_API_URL + "?action=info&id=" + currentItem().getId(), listener, PictureActivity.this);
        VolleySingleton.getInstance(PictureActivity.this).getCache().invalidate(request.getCacheKey(), true);
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Takes the category from the first two array entries only, while width and height are
     * overwritten on each entry, so the last entry wins. E.g. two entries with categories 5
     * "Nature" and 9 "Sky" give ids 5 and 9; a single entry leaves the second id 0 and its name
     * empty.
     */
    private Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            try {
                JSONArray jsonArray = new JSONArray(response);
                String width = "";
                String height = "";
                String category_name = "";
                String category_name2 = "";
                int category_id1 = 0;
                int category_id2 = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (i == 0) {
                        category_id1 = jsonObject.getInt("category_id");
                        category_name = jsonObject.getString("category");
                    } else if (i == 1) {
                        category_id2 = jsonObject.getInt("category_id");
                        category_name2 = jsonObject.getString("category");
                    }
                    width = jsonObject.getString("width");
                    height = jsonObject.getString("height");
                }
                // If parsing throws, no dialog opens and the progress bar is hidden.
                showInfo(width, height, category_name, category_name2, category_id1, category_id2);
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Runs when read permission is granted. A file already in the album counts as an instant
     * success with no network call; otherwise it downloads with shouldCrop false. Without
     * permission it asks for write permission with code 1001, which makes
     * onRequestPermissionsResult rerun onDownload.
     */
    public void onDownload(String fileName) {
        if (!StorageHelper.isExternalStorageWritable()) return;
        if (PermissionManager.storageReadPermissionAllowed(this)) {
            PREVIEW_TYPE type = PREVIEW_TYPE.orsrc;
            if (albumContainsImage(type, fileName)) {
                savedFile = new File(StorageHelper.getAlbum(PictureActivity.this, getResources().getString(R.string.directory_name)), String.format("%s%s", type.name().toLowerCase(), fileName));
                successDownload(true, savedFile.getAbsolutePath());
            } else {
                downloadWithAsync(fileName, false, PREVIEW_TYPE.orsrc);
            }
        } else {
            if (PermissionManager.shouldShowExplanation(this)) {
                showPermissionExplanation((dialog, which) ->
                        PermissionManager.requestWriteStoragePermission(PictureActivity.this, 1001));
            } else
                PermissionManager.requestWriteStoragePermission(PictureActivity.this, 1001);
        }
    }

    //Download wallpaper using AsyncTask
    private void downloadWithAsync(String fileName, boolean shouldCrop, PREVIEW_TYPE type) {
        // Uses the same prefix scheme as albumContainsImage, so a later call finds this file and
        // skips the download.
        String destFileName = String.format("%s%s", type.name().toLowerCase(), fileName);
        progressDialog.show();
        myTask = new AsyncDownloader(
                String.format("%s/%s/%s", VolleySingleton.PAGES_URL, type.name().toLowerCase(), fileName),
                destFileName, shouldCrop);
        // shouldCrop true sends the finished file down the wallpaper path in onPostExecute; false
        // sends it to successDownload.
        myTask.execute();
        // The tag goes into the filters that onPause cancels in the Volley queue; the download
        // itself runs through OkHttp in AsyncDownloader.
        filters.add(new TagRequestFilter(DOWNLOAD + fileName));
    }

    public void onClose() {
        // Stores the visible index in MainActivity's static field before leaving, as onBackPressed
        // also does.
        MainActivity.gotoPosition = viewPager.getCurrentItem();
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Always finishes; the index is handed over through the static field, not through a result
        // intent.
        MainActivity.gotoPosition = viewPager.getCurrentItem();
        finish();
    }

    public void onShare() {
        // Looks up the cached copy of the image by the last segment of its URL.
        File shareFile =
                StorageHelper.getCacheImage(this,
                        currentItem().getUrl().substring(currentItem().getUrl().lastIndexOf('/') + 1));
        // File.length is 0 for a missing or empty file, so nothing is shared until the cache holds
        // the image.
        if (shareFile.length() > 0) {
            Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                    "com.kv.hdwallpapers.fileprovider", shareFile);
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sharingIntent.setType(IMAGE_JPEG);
            startActivity(sharingIntent);
        }
    }

    //Favourites logic
    public void onFavourite(final int id, final String url, final String tags) {
        // Decides between insert and delete by the visible page's id, not by the id parameter.
        if (!isFavourited(currentItem().getId())) {
            // Null tags are stored as an empty string.
            String theTags = (tags == null) ? "" : tags;
            long now = System.currentTimeMillis();
            Favourite fav = new Favourite(id, theTags, now, url);
            favouriteRepository.insert(fav, new FavouriteRepository.RequestBinder() {
                @Override
                public void bind(Favourite result) {
                    // The success toast is shown only when the repository hands back null; the
                    // icon is refreshed either way.
                    if (result == null) {
                        Toast.makeText(PictureActivity.this, R.string.message_favourite_success, Toast.LENGTH_SHORT)
                                .show();
                    }
                    checkIfInFavourites();
                }
            });
        } else {
            // Removes by the visible page's id; the result callback uses the same null rule for
            // its toast.
            favouriteRepository.delete(currentItem().getId(), new FavouriteRepository.RequestBinder() {
                @Override
                public void bind(Favourite result) {
                    if (result == null) {
                        Toast.makeText(PictureActivity.this, R.string.message_favourite_removal, Toast.LENGTH_SHORT)
                                .show();
                    }
                    checkIfInFavourites();
                }
            });
        }
    }

    /**
     * The dialog is kept in the field so hidePopup can close it once a download finishes; OK runs
     * the given listener, which asks again for the permission.
     */
    private void showPermissionExplanation(
            DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", onClickListener);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null);
        builder.setView(view);
        dialog = builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked; 1000 reruns onSet and 1001 reruns onDownload,
        // each for the page visible now.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1000) {
                onSet(currentId());
            }
            else if (requestCode == 1001) {
                onDownload(currentId());
            }
        }
    }

    @Override
    public int getContentView() {
        // Layout for this screen, handed to the base activity.
        return R.layout.activity_picture;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_button:
                onClose();
                break;
            case R.id.set_button:
                showDialog(currentId());
                break;
            case R.id.download_button:
                // Cancelling first restarts the bounce on every tap, even if the last one is still
                // running.
                myAnim.cancel();
                downloadButton.startAnimation(myAnim);
                onDownload(currentId());
                break;
            case R.id.favourite_button:
                // Passes the visible page's id, URL and tags, which onFavourite stores on insert.
                onFavourite(currentItem().getId(), currentItem().getUrl(), currentItem().getTags());
                break;
            case R.id.info_button:
                onInfo(currentId());
                break;
            case R.id.share_button:
                shareButton.startAnimation(myAnim);
                onShare();
                break;
            default:
                break;
        }
    }

    /**
     * The file name is the last segment of the page URL, e.g. ".../files/123.jpg" gives "123.jpg".
     */
    private String currentId() {
        String url = currentItem().getUrl();
        return url.substring(url.lastIndexOf("/") + 1);
    }

    private Preview currentItem() {
        // Resolves the page through the adapter at the pager's current index; every handler reads
        // the visible page through this.
        return adapter.getItem(viewPager.getCurrentItem());
    }

    /**
     * Error path for the info request: logs whatever the error holds, hides the progress bar and
     * always shows the bad-connection toast.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, String.format("VOLLEY ERROR: %s", error));
        progressBar.setVisibility(View.GONE);
        if (error != null) {
            error.printStackTrace();
            Log.e(TAG, String.format("Error message: %s", error.getMessage()));
            NetworkResponse errorResponse = error.networkResponse;
            if (errorResponse != null) {
                Log.e(TAG, String.format("Error code: %d", errorResponse.statusCode));
                Log.e(TAG, String.format("Error headers:%s", errorResponse.headers));
                // Decodes the error body with the platform default charset.
                Log.e(TAG, String.format("Error data:%s", new String(errorResponse.data)));
            } else {
                Log.e(TAG, "NETWORK RESPONSE IN ERROR IS NULL");
            }
        } else {
            Log.e(TAG, "VOLLEY_ERROR IS NULL");
        }
        Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds and shows the info dialog. The second category line is hidden when its name is empty.
     * Tapping a category sets MainActivity's static category fields, starts MainActivity with
     * FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
     */
    public void showInfo(String width, String height, String category_name, String category_name2, final int category_id1, final int category_id2) {

        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        d.setContentView(R.layout.dialog_info);
        TextView category_name_v = d.findViewById(R.id.tvCategory1);
        category_name_v.setText(category_name);
        TextView category_name_v2 = d.findViewById(R.id.tvCategory2);
        category_name_v2.setText(category_name2);
        if(TextUtils.isEmpty(category_name2)) {
            category_name_v2.setVisibility(View.GONE);
        } else {
            category_name_v2.setVisibility(View.VISIBLE);
        }
        category_name_v.setOnClickListener(view -> {
            MainActivity.IntentPic = 1;
            Intent cat = new Intent(PictureActivity.this, MainActivity.class);
            MainActivity.categoryid = category_id1;
            MainActivity.fromInfo =true;
            cat.putExtra("categoryname", category_name);
            cat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(cat);
            finish();
        });
        category_name_v2.setOnClickListener(view -> {
            MainActivity.IntentPic = 1;
            Intent cat = new Intent(PictureActivity.this, MainActivity.class);
            MainActivity.categoryid = category_id2;
            MainActivity.fromInfo =true;
            cat.putExtra("categoryname", category_name2);
            cat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(cat);
            finish();
        });
        TextView tvRatio = d.findViewById(R.id.tvRatio);
        // Shown as height then width, e.g. height "1920" and width "1080" give "1920 x 1080".
        String ratio = height + " x " + width;
        tvRatio.setText(ratio);
        TextView tvSize = d.findViewById(R.id.tvSize);
        // A null size from a failed lookup leaves this field empty.
        tvSize.setText(imagesize);
        d.show();
        // The width and gravity are set after show.
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        d.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Hands the file to a chooser of apps that accept image data, through a FileProvider content
     * URI with temporary read permission and request code 555.
     */
    public void setAsWallpaper(File imageFile) {
        Uri photoUri = FileProvider.getUriForFile(this, "com.kv.hdwallpapers.fileprovider", imageFile);
        Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
        wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        wallpaperIntent.addCategory(Intent.CATEGORY_DEFAULT);
        wallpaperIntent.setDataAndType(photoUri, "image/*");
        wallpaperIntent.putExtra("mimeType", "image/*");
        startActivityForResult(Intent.createChooser(wallpaperIntent, "Set As"), 555);
    }

    /**
     * Eases with f(t) = 1 - e^(-t / amplitude) * cos(frequency * t), a cosine whose swing decays
     * around 1. E.g. with 0.1 and 20, t = 0 gives 0, t = 0.1 gives 1 - 0.368 * cos(2) ≈ 1.153, and
     * t = 1 gives almost exactly 1.
     */
    class MyBounceInterpolator implements Interpolator {
        private double mAmplitude;
        private double mFrequency;

        MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }
    }

    /**
     * Scan completion callback that does nothing.
     */
    private static class MyOnScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {

        @Override
        public void onScanCompleted(String path, Uri uri) {
        }
    }

    /**
     * Downloads one URL into the album on a background thread, reporting progress as (downloaded,
     * total) byte pairs. It returns the file, or null on a non-200 status, an IOException or
     * cancellation.
     */
    private class AsyncDownloader extends AsyncTask<Void, Long, File> {
        private String fileName;
        private String url;
        private File album;
        private boolean saveForCrop;

        private AsyncDownloader(String url, String fileName, boolean saveForCrop) {
            this.url = url;
            // The album directory is resolved when the task is built on the UI thread, before
            // doInBackground runs.
            album = StorageHelper.getAlbum(getApplicationContext(), getResources().getString(R.string.directory_name));
            this.fileName = fileName;
            this.saveForCrop = saveForCrop;
        }

        @Override
        public File doInBackground(Void... params) {
            // Connection and read timeouts are both 50,000 ms, i.e. 50 seconds.
            final int READ_TIMEOUT_MILISECONDS = 50000;
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(READ_TIMEOUT_MILISECONDS, TimeUnit.MILLISECONDS);
            builder.readTimeout(READ_TIMEOUT_MILISECONDS, TimeUnit.MILLISECONDS);
            OkHttpClient client = builder.build();
            Log.d("URL", url + "-" + fileName);
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            try (okhttp3.Response response = client.newCall(request).execute()) {
                // Any status other than 200 returns null, which onPostExecute reports as a
                // cancelled download. The response is closed on every way out.
                if (response.code() != HttpURLConnection.HTTP_OK)
                    return null;
                else {
                    InputStream inputStream = response.body().byteStream();

                    byte buff[] = new byte[4096];
                    long downloaded = 0;
                    long target = 0;
                    File file = new File(album, fileName);
                    FileOutputStream out = new FileOutputStream(file);
                    BufferedOutputStream bos = new BufferedOutputStream(out);

                    // contentLength is -1 when the server sends no length.
                    target = response.body().contentLength();
                    // An initial 0 of total update sets the bar's maximum before any bytes arrive.
                    publishProgress(0L, response.body().contentLength());
                    while (true) {
                        // Reads 4096 bytes at a time, writes each chunk and publishes progress
                        // after each chunk.
                        int readed = inputStream.read(buff);

                        if (readed == -1) {
                            break;
                        }
                        downloaded += readed;
                        out.write(buff, 0, readed);
                        publishProgress(downloaded, target);

                        // Cancellation is checked after each chunk: the partial file is closed and
                        // deleted and null is returned.
                        if (isCancelled()) {
                            out.close();
                            file.delete();
                            // The media store is told of the removed file by a scan of its path.
                            StorageHelper.scanFile(PictureActivity.this, file);
                            if (inputStream != null) inputStream.close();
                            return null;
                        }
                    }
                    out.flush();
                    out.close();
                    inputStream.close();
                    return file;
                }
            } catch (IOException e) {
                // Any IOException from the call, the stream or the file yields null.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Long... values) {
            // values[1] is the total and values[0] the downloaded count, both cut to int for the
            // dialog; the number text shows both as readable sizes.
            progressDialog.setMax(values[1].intValue());
            progressDialog.setProgress(values[0].intValue());
            progressDialog.
                    setProgressNumberFormat(String.format("%s / %s", Utils.humanReadableByteCount(values[0], true),
                            Utils.humanReadableByteCount(values[1], true)));

        }

        @Override
        public void onPostExecute(File file) {
            if (file != null) {
                Log.e("Here", "Result");
                savedFile = file;
                // Registers the new file with the media store before it is handed on.
                StorageHelper.scanFile(PictureActivity.this, file);
                if (saveForCrop) {
                    progressDialog.dismiss();
                    // Same routing by goTo as in onSet; goTo is reset after starting
                    // SetWallpaperActivity.
                    if (goTo == 0) {
                        setAsWallpaper(file);
                    } else {
                        SetWallpaperActivity.uri_setwall = Uri.fromFile(file);
                        startActivity(new Intent(PictureActivity.this, SetWallpaperActivity.class));
                        goTo = 0;
                    }
                } else {
                    progressDialog.dismiss();
                    successDownload(true, file.getAbsolutePath());
                }
            } else {
                successDownload(false, null);
            }
        }
    }
}
