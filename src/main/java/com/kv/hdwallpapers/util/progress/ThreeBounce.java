/*
 * A Drawable that animates itself. Each draw sizes the dots from the uptime clock and, while
 * running, calls invalidateSelf so the host draws it again. start sets the flag and asks for the
 * first frame; stop only clears the flag, so the loop ends after the next draw. When stopped, the
 * dots are drawn at time 0, a fixed pose.
 */
package com.kv.hdwallpapers.util.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * An indeterminate loader: three dots in a row that grow and shrink one after another.
 */
public class ThreeBounce extends Drawable implements Animatable {
    /**
     * One full grow-and-shrink cycle of a dot, in milliseconds.
     */
    private static final long PERIOD = 1400;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;

    public ThreeBounce() {
        paint.setColor(0xFFFFFFFF);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius lets three dots of diameter 2r fit across the width and within the height.
        // For example, bounds of 120×30 give min(20, 15) = 15.
        float radius = Math.min(bounds.width() / 6f, bounds.height() / 2f);
        // At time 0, dot 0 has phase 0 and scale 0.5, dot 1 has phase about 1/3 and scale about
        // 0.93, and dot 2 has phase about 2/3 and scale about 0.07.
        long now = running ? SystemClock.uptimeMillis() : 0;
        for (int i = 0; i < 3; i++) {
            // Each dot runs a sine of the period, a third of a period after the one before it.
            double phase = ((now + i * PERIOD / 3) % PERIOD) / (double) PERIOD;
            float scale = (float) (0.5 + 0.5 * Math.sin(phase * 2 * Math.PI));
            // The dot centres sit at left + r, 3r and 5r, on the vertical centre.
            canvas.drawCircle(bounds.left + radius * (2 * i + 1), bounds.exactCenterY(), radius * scale, paint);
        }
        // Asking for another draw from inside draw keeps the animation going until stop clears the
        // flag.
        if (running) invalidateSelf();
    }

    @Override
    public void start() {
        running = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because only the antialiased dots are painted and the rest stays
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
