/*
 * A live wallpaper that shows one image file from a folder, taken from a preference or a default
 * album, and swaps it on a timer, on a double tap or when the folder changes. The engine caches
 * its preferences once at construction and reloads them on every change. drawFrame locks the
 * canvas and lists png, jpg and jpeg files. getRandomFile chooses a file, and generateBitmap
 * scales and centre-crops it to the canvas. drawFrame then records the file and the change time
 * and reposts itself through a Handler after TIME. The visibility and surface callbacks start and
 * stop that Handler loop. TIME and locationChanged live on the service and are shared with the
 * engine.
 */
package com.kv.hdwallpapers.service;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.kv.hdwallpapers.Const;
import com.kv.hdwallpapers.R;
import com.kv.hdwallpapers.util.StorageHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

public class AnotherLWPService extends WallpaperService {

  public static final String TAG = AnotherLWPService.class.getCanonicalName();
  public SharedPreferences mPrefs;
  /**
   * This is the change interval in milliseconds. The frequency preference is in seconds, and its
   * default of 900 gives 900000 ms.
   */
  public int TIME = 900 * 1000;
  /**
   * Set when the folder preference changes. getRandomFile clears it and returns a random file
   * without keeping the last one.
   */
  public boolean locationChanged = false;

  @Override
  public Engine onCreateEngine() {
    Log.d("DDDDD", "onCreateEngine");
    // The preferences must be loaded before the engine is built, because the engine constructor
    // reads them and registers its listener on them.
    mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    return new AnotherLWPEngine();
  }

  private class AnotherLWPEngine extends WallpaperService.Engine {

    public final Paint mPaint;
    public final Handler mHandler;
    /**
     * Set on a double tap and cleared in getRandomFile. It forces a file whose path differs from
     * mLastFile.
     */
    public boolean mDoubleTapped = false;
    /**
     * Mirrors the double-tap preference. When it is false, a double tap neither redraws nor leaves
     * mDoubleTapped set.
     */
    public boolean doubleTapChange = true;
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Matched with equals through indexOf, so the check is case-sensitive and "JPG" is not
     * accepted.
     */
    private ArrayList<String> supportedExts;
    private File mDirectory;
    private String mDirectoryString;
    private GestureDetector gestureDetector;
    private String mLastFile;
    /**
     * The time the shown file last changed to a different one, in epoch seconds.
     */
    private long mLastChanged;
    private boolean mVisible = false;
    /**
     * Posted to mHandler for each redraw. It is removed by scheduleNextChange and by the hide,
     * surface-destroy and destroy callbacks.
     */
    public final Runnable mUpdateDisplay = new Runnable() {
      @Override
      public void run() {
        Log.d("DDDDD", "mUpdateDisplay");
        drawFrame();
      }
    };

    private AnotherLWPEngine() {
      Log.d("DDDDD", "AnotherLWPEngine");

      mPaint = new Paint();
      supportedExts = new ArrayList<>(Arrays.asList("png", "jpg", "jpeg"));
      mHandler = new Handler();

      // Any preference change reloads every cached value. A new folder then redraws at once with a
      // fresh pick, and a new frequency restarts the wait with the new interval.
      listener = (sharedPreferences, key) -> {
        Log.d("DDDDD", "onSharedPreferenceChanged");
        TIME = sharedPreferences.getInt(Const.PREF_FREQUENCY, 900) * 1000;
        mDirectoryString = sharedPreferences.getString(Const.PREF_FOLDER_LOCATION, null);
        if (mDirectoryString == null) {
          mDirectory = StorageHelper.getAlbum(getApplicationContext(), getResources().getString(R.string.directory_name));
        } else {
          mDirectory = new File(mDirectoryString);
        }
        mLastFile = sharedPreferences.getString(Const.PREF_LAST_FILE, null);
        // The default places the last change one full interval ago. With 900 s it is now - 900,
        // and getRandomFile's check 900 < 900 fails, so a new file is due.
        mLastChanged = sharedPreferences.getLong(Const.PREF_LAST_CHANGE, (Calendar.getInstance().getTime().getTime() / 1000) - mPrefs.getInt(Const.PREF_FREQUENCY, 900));
        doubleTapChange = sharedPreferences.getBoolean(Const.PREF_DOUBLE_TAP, true);
        switch (key) {
          case Const.PREF_FOLDER_LOCATION:
            locationChanged = true;
            if (mVisible)
              drawFrame();
            break;
          case Const.PREF_FREQUENCY:
            mHandler.removeCallbacks(mUpdateDisplay);
            if (mVisible)
              mHandler.postDelayed(mUpdateDisplay, TIME);
            break;
        }
      };
      gestureDetector = new GestureDetector(AnotherLWPService.this.getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
          Log.e("onDoubleTap", e.toString());
          mDoubleTapped = true;
          if (doubleTapChange)
            mHandler.post(mUpdateDisplay);
          else
            mDoubleTapped = false;
          return true;
        }
      });

      mPrefs.registerOnSharedPreferenceChangeListener(listener);
      // Without this the system hands the engine no touches, so no double tap.
      setTouchEventsEnabled(true);
      // These are the same reads as in the listener, so the first frame uses the stored settings.
      TIME = mPrefs.getInt(Const.PREF_FREQUENCY, 900) * 1000;
      mDirectoryString = mPrefs.getString(Const.PREF_FOLDER_LOCATION, null);

      if (mDirectoryString == null) {
        mDirectory = StorageHelper.getAlbum(getApplicationContext(), getResources().getString(R.string.directory_name));
      } else {
        mDirectory = new File(mDirectoryString);
      }

      doubleTapChange = mPrefs.getBoolean(Const.PREF_DOUBLE_TAP, true);
      mLastFile = mPrefs.getString(Const.PREF_LAST_FILE, null);
      mLastChanged = mPrefs.getLong(Const.PREF_LAST_CHANGE, (Calendar.getInstance().getTime().getTime() / 1000) - mPrefs.getInt(Const.PREF_FREQUENCY, 900));
    }

    /**
     * Draws one frame while visible, then schedules the next one TIME ms later. A canvas that fails
     * to lock only reschedules. Every path that locked the canvas must unlock it.
     */
    public void drawFrame() {
      Log.d("DDDDDDD", "-- " + mDirectoryString);
      // The folder is resolved again on each draw, so a preference change is picked up even
      // without the listener running.
      if (mDirectoryString != null) {
        mDirectory = new File(mDirectoryString);
      } else {
        mDirectory = StorageHelper.getAlbum(getApplicationContext(), getResources().getString(R.string.directory_name));
      }
      final SurfaceHolder holder = getSurfaceHolder();

      if (mVisible) {
        Canvas c = holder.lockCanvas();
        // When the surface cannot be locked, nothing is drawn and the next attempt is queued.
        if (c == null) {
          scheduleNextChange();
        } else {
          // listFiles gives null when the path is not a readable directory. The filter keeps
          // visible, readable, non-directory files whose extension is in supportedExts.
          File[] files = mDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
              String path = pathname.getName();
              return !pathname.isHidden() && pathname.canRead() &&
                !pathname.isDirectory() && !(getFileExtension(path) == null) &&
                (supportedExts.indexOf(getFileExtension(path)) != -1);
            }
          });

          // Each no-file branch paints the message and posts the canvas through drawNoFilesFound,
          // so the canvas is unlocked here too.
          if (!mDirectory.exists()) {
            drawNoFilesFound(c, holder);
          } else if (files == null) {
            drawNoFilesFound(c, holder);
          } else if (!(files.length > 0)) {
            drawNoFilesFound(c, holder);
          } else if (files != null && files.length != 0) {
            File file = getRandomFile(files);
            Bitmap bg = generateBitmap(file, c.getWidth(), c.getHeight());
            // When the file cannot be decoded, the canvas is posted without a new image.
            if (bg != null) {
              c.drawBitmap(bg, 0, 0, null);
              // The bitmap is drawn once and not kept, so its pixel memory is freed right away.
              bg.recycle();
            }
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(Const.PREF_LAST_FILE, file.getAbsolutePath());
            // Seconds, to match the TIME / 1000 comparison in getRandomFile. Only a new file
            // restarts the interval.
            if (!file.getAbsolutePath().equals(mLastFile))
              editor.putLong(Const.PREF_LAST_CHANGE, Calendar.getInstance().getTime().getTime() / 1000);
            editor.apply();
            if (c == null) {
              scheduleNextChange();
            } else {
              holder.unlockCanvasAndPost(c);
            }
          }
          // The next change comes after the interval.
          scheduleNextChange();
        }
      }
    }

    /**
     * Fills the locked canvas black, writes a message naming the folder and posts it. The caller
     * still schedules the next frame.
     */
    public void drawNoFilesFound(Canvas canvas, SurfaceHolder holder) {
      Log.d("DDDDD", "drawNoFilesFound");
      drawText(canvas, mDirectory.getName());
      if (canvas == null) {
        scheduleNextChange();
      } else {
        holder.unlockCanvasAndPost(canvas);
      }
    }

    public void scheduleNextChange() {
      Log.d("DDDDD", "scheduleNextChange");

      // Any pending draw is removed first, so this replaces rather than adds to the queued one. A
      // hidden engine gets no timer.
      mHandler.removeCallbacks(mUpdateDisplay);
      if (mVisible)
        mHandler.postDelayed(mUpdateDisplay, TIME);
    }

    public void drawText(Canvas canvas, String s) {
      Log.d("DDDDD", "drawText");
      canvas.drawColor(Color.BLACK);
      Log.d(TAG, "drawing text");
      Paint paint = new Paint();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.WHITE);
      paint.setTextAlign(Paint.Align.CENTER);
      // 17 scaled pixels, so the text follows the user's font-size setting.
      paint.setTextSize(17 * getResources().getDisplayMetrics().scaledDensity);
      // Centred horizontally on the canvas and placed at half the wallpaper's desired minimum
      // height.
      canvas.drawText(String.format("No files found in %s folder", s), canvas.getWidth() / 2f, getDesiredMinimumHeight() / 2f, paint);
    }

    /**
     * The checks run in this order: a single file, no last file or a changed folder, a double tap,
     * the interval not yet elapsed, and otherwise a different file. For example, with TIME 900000
     * and the last change 600 s ago, an existing last file is kept.
     */
    private File getRandomFile(File[] files) {
      if (files.length == 1) {
        return files[0];
      }

      int j = new Random().nextInt(files.length);

      long currTime = Calendar.getInstance().getTime().getTime() / 1000;

      if (mLastFile == null || locationChanged) {
        locationChanged = false;
        return files[j];
      }

      if (mDoubleTapped) {
        mDoubleTapped = false;
        int i;
        do {
          // With at least two files and paths unique within one listing, this loop ends. If
          // mLastFile is not among the files, the first draw is accepted.
          i = new Random().nextInt(files.length);
        } while (files[i] != null && files[i].getAbsolutePath().equals(mLastFile));

        return files[i];
      }

      File lastFile = new File(mLastFile);

      // TIME / 1000 turns the interval into seconds to match currTime and mLastChanged. The last
      // file is kept only while it still exists.
      if ((currTime - mLastChanged) < TIME / 1000 && lastFile.exists()) {
        return lastFile;
      } else {
        int i;
        do {
          i = new Random().nextInt(files.length);
        } while (files[i] != null && files[i].getAbsolutePath().equals(mLastFile));

        return files[i];
      }
    }

    /**
     * Scales the image to cover the whole canvas while keeping its aspect ratio, then crops the
     * centre. When decodeFile returns null for an unreadable or undecodable file, the
     * NullPointerException that follows turns into a null result.
     */
    private Bitmap generateBitmap(File file, int width, int height) {
      try {
        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());

        int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();
        Bitmap scaledBitmap;

        // This is the image height at the full canvas width. For a 2000x1000 image on a 1080x1920
        // canvas it is 540, less than 1920, so the else branch fits the height instead.
        int scaledHeight = (width * bmHeight) / bmWidth;

        if (scaledHeight >= height) {
          scaledBitmap = Bitmap.createScaledBitmap(bm, width, scaledHeight, false);
          return Bitmap.createBitmap(scaledBitmap, 0, (scaledHeight - height) / 2, width, height);
        } else {
          // In that example the width becomes 2000*1920/1000 = 3840, and the crop starts at x =
          // (3840-1080)/2 = 1380.
          int scaledWidth = (bmWidth * height) / bmHeight;
          scaledBitmap = Bitmap.createScaledBitmap(bm, scaledWidth, height, false);
          return Bitmap.createBitmap(scaledBitmap, (scaledWidth - width) / 2, 0, width, height);
        }
      } catch (NullPointerException e) {
        return null;
      }
    }

    public String getFileExtension(String path) {
      int extStart = path.lastIndexOf('.');
      // extStart > 0 gives null for names with no dot or with only a leading dot, such as ".png".
      // "a.b.jpg" gives "jpg".
      return (extStart > 0) ? path.substring(extStart + 1) : null;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
      gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
      Log.d("DDDDD", "onVisibilityChanged");

      // Showing the wallpaper queues an immediate redraw, and hiding it cancels the pending one.
      mVisible = visible;
      if (visible) {
        mHandler.post(mUpdateDisplay);
      } else {
        mHandler.removeCallbacks(mUpdateDisplay);
      }
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
      super.onSurfaceCreated(holder);

      // The posted draw runs after this method returns, so it already sees mVisible set to true.
      mHandler.post(mUpdateDisplay);
      mVisible = true;
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      Log.d("DDDDD", "onSurfaceChanged");
      try {
        // Reloads the folder and draws at once for the new size. A NullPointerException in the
        // reload or the draw is dropped, and that frame is not drawn.
        mDirectoryString = mPrefs.getString(Const.PREF_FOLDER_LOCATION, null);

        if (mDirectoryString == null) {
          mDirectory = StorageHelper.getAlbum(getApplicationContext(), getResources().getString(R.string.directory_name));
        } else {
          mDirectory = new File(mDirectoryString);
        }

        drawFrame();
      } catch (NullPointerException ignore) {
      }

    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
      super.onSurfaceDestroyed(holder);

      // Stops the redraw loop, since there is no surface left to lock.
      mHandler.removeCallbacks(mUpdateDisplay);
      mVisible = false;
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      // Clearing mVisible also stops scheduleNextChange from posting again if a draw is already
      // under way.
      mVisible = false;
      mHandler.removeCallbacks(mUpdateDisplay);
    }
  }

}
