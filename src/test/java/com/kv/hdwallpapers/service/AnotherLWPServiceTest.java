/*
 * Robolectric tests for the live-wallpaper engine of AnotherLWPService. The engine picks an image
 * from the folder set in preferences, draws it on the surface and stores the chosen file and its
 * change time, in wall-clock seconds, back in preferences. Each test copies stub images into a
 * temporary folder and writes the preferences. It then attaches a fake 90 x 160 surface and
 * connection by reflection and drives the engine through visibility changes, looper time and touch
 * events. Frames are counted as canvas posts, so every assert on posted says whether a draw
 * happened.
 */
package com.kv.hdwallpapers.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.android.internal.view.BaseSurfaceHolder;
import com.kv.hdwallpapers.Const;
import com.kv.hdwallpapers.TestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnotherLWPServiceTest {
    /**
     * Each test gets fresh folders that are removed afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private SharedPreferences prefs;
    private WallpaperService.Engine engine;
    private Canvas canvas;
    /**
     * Counts unlockCanvasAndPost calls, one per frame the engine finishes.
     */
    private int posted;

    @Before
    public void setUp() throws Exception {
        TestSupport.startDevice();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Copies the named files from stubs/data/images into a new folder of that name.
     */
    private File folder(String name, String... images) throws Exception {
        File folder = temp.newFolder(name);
        for (String image : images) {
            Files.copy(new File("stubs/data/images/" + image).toPath(), new File(folder, image).toPath());
        }
        return folder;
    }

    /** The system's part: the engine gets a 90 x 160 surface to draw on, and is shown. */
    private void attachAndShow() throws Exception {
        // An engine from a Robolectric service has no surface or connection, so both are put into
        // private Engine fields below.
        engine = Robolectric.setupService(AnotherLWPService.class).onCreateEngine();
        Field holder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
        holder.setAccessible(true);
        // Each lock hands out a new 90 x 160 bitmap canvas and keeps it in canvas, so a test can
        // inspect what the last frame drew.
        holder.set(engine, new BaseSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                canvas = new Canvas(Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888));
                return canvas;
            }

            @Override
            public void unlockCanvasAndPost(Canvas c) {
                posted++;
            }

            @Override
            public void onUpdateSurface() {
            }

            @Override
            public void onRelayoutContainer() {
            }

            @Override
            public boolean onAllowLockCanvas() {
                return true;
            }

            @Override
            public boolean isCreating() {
                return false;
            }

            @Override
            public void setKeepScreenOn(boolean screenOn) {
            }
        });
        Field connection = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
        connection.setAccessible(true);
        // The connection object is allocated without running any constructor; only its requested
        // height, 160, is set.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, connection.getType());
        Field height = connection.getType().getDeclaredField("mReqHeight");
        height.setAccessible(true);
        height.setInt(wrapper, 160);
        connection.set(engine, wrapper);
        engine.onVisibilityChanged(true);
        // Draws triggered by becoming visible run on the main looper, so it is idled before the
        // counts are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Two taps at the same point 120 ms apart, each pressed for 40 to 50 ms, reach the engine as a
     * double tap, as the asserts below show.
     */
    private void doubleTap() {
        long t = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 80, 0));
        engine.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40, 80, 0));
        engine.onTouchEvent(MotionEvent.obtain(t + 120, t + 120, MotionEvent.ACTION_DOWN, 40, 80, 0));
        engine.onTouchEvent(MotionEvent.obtain(t + 120, t + 160, MotionEvent.ACTION_UP, 40, 80, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawsAPictureOfTheFolderAndChangesItAfterTheIntervalOrOnADoubleTap() throws Exception {
        File folder = folder("pictures", "w01.png", "w02.png", "w03.png");
        // A non-image file sits in the folder; the picked file is checked to be a PNG.
        new File(folder, "notes.txt").createNewFile();
        // A frequency of 900 is measured in seconds against the stored change time.
        prefs.edit().putString(Const.PREF_FOLDER_LOCATION, folder.getAbsolutePath()).putInt(Const.PREF_FREQUENCY, 900).apply();
        attachAndShow();
        String first = prefs.getString(Const.PREF_LAST_FILE, null);
        assertEquals(folder.getAbsolutePath(), new File(first).getParent());
        assertTrue(first.endsWith(".png"));
        assertTrue(prefs.getLong(Const.PREF_LAST_CHANGE, 0) > 0);
        assertEquals(1, posted);

        // 600 s of looper time brings no new frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        assertEquals(1, posted);
        // The engine reads the wall clock, which a test can't move: the last change is made older.
        prefs.edit().putLong(Const.PREF_LAST_CHANGE, System.currentTimeMillis() / 1000 - 1000).apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        assertEquals(2, posted);
        String second = prefs.getString(Const.PREF_LAST_FILE, null);
        assertNotEquals(first, second);
        // A redraw within the interval keeps the picture and the time that it changed.
        long changed = System.currentTimeMillis() / 1000 - 600;
        prefs.edit().putLong(Const.PREF_LAST_CHANGE, changed).apply();
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, posted);
        assertEquals(second, prefs.getString(Const.PREF_LAST_FILE, null));
        assertEquals(changed, prefs.getLong(Const.PREF_LAST_CHANGE, 0));

        // A double tap changes the file at once, even inside the interval.
        doubleTap();
        assertEquals(4, posted);
        assertNotEquals(second, prefs.getString(Const.PREF_LAST_FILE, null));

        // With double tap turned off in preferences, the same gesture draws nothing.
        prefs.edit().putBoolean(Const.PREF_DOUBLE_TAP, false).apply();
        doubleTap();
        assertEquals(4, posted);
    }

    @Test
    public void anEmptyFolderDrawsNoFilesFoundAndANewFolderTakesEffectAtOnce() throws Exception {
        File empty = folder("empty");
        prefs.edit().putString(Const.PREF_FOLDER_LOCATION, empty.getAbsolutePath()).apply();
        attachAndShow();
        assertEquals(1, posted);
        // The frame's first drawn text is the message naming the empty folder, and no file is
        // recorded.
        assertEquals("No files found in empty folder", shadowOf(canvas).getDrawnTextEvent(0).text);
        assertNull(prefs.getString(Const.PREF_LAST_FILE, null));

        File full = folder("full", "w04.png");
        // Changing the folder preference alone, once the looper runs, draws a frame from the new
        // folder.
        prefs.edit().putString(Const.PREF_FOLDER_LOCATION, full.getAbsolutePath()).apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, posted);
        assertEquals(new File(full, "w04.png").getAbsolutePath(), prefs.getString(Const.PREF_LAST_FILE, null));
    }

    @Test
    public void theFileChoiceTheCropAndTheExtensionRules() throws Exception {
        File folder = folder("rules", "w01.png", "w02.png", "w03.png");
        prefs.edit().putString(Const.PREF_FOLDER_LOCATION, folder.getAbsolutePath()).apply();
        attachAndShow();
        Class<?> type = engine.getClass();
        Method extension = type.getMethod("getFileExtension", String.class);
        // The extension is the text after the last dot, null when there is no dot or the dot
        // starts the name, and empty for a trailing dot.
        assertEquals("png", extension.invoke(engine, "a.b.png"));
        assertNull(extension.invoke(engine, ".png"));
        assertNull(extension.invoke(engine, "png"));
        assertEquals("", extension.invoke(engine, "a."));

        Method random = type.getDeclaredMethod("getRandomFile", File[].class);
        random.setAccessible(true);
        File[] one = {new File(folder, "w01.png")};
        // A single-file folder always yields that file.
        assertEquals(one[0], random.invoke(engine, (Object) one));
        File[] files = folder.listFiles();
        String last = prefs.getString(Const.PREF_LAST_FILE, null);
        // Within the interval the last picture stays.
        assertEquals(last, ((File) random.invoke(engine, (Object) files)).getAbsolutePath());
        // The double-tap flag is set before each of 20 calls, and each time the last picture is
        // never chosen again.
        Field tapped = type.getField("mDoubleTapped");
        for (int i = 0; i < 20; i++) {
            tapped.setBoolean(engine, true);
            assertNotEquals(last, ((File) random.invoke(engine, (Object) files)).getAbsolutePath());
        }

        Method crop = type.getDeclaredMethod("generateBitmap", File.class, int.class, int.class);
        crop.setAccessible(true);
        // w01 is 120 x 213, w04 is 160 x 90: each fills 90 x 160 exactly.
        for (String image : new String[]{"w01.png", "w04.png"}) {
            File source = new File("stubs/data/images/" + image);
            Bitmap filled = (Bitmap) crop.invoke(engine, source, 90, 160);
            assertEquals(90, filled.getWidth());
            assertEquals(160, filled.getHeight());
        }
    }
}
