package com.kv.hdwallpapers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import wallpaperserver.WallpapersServer;

/** What a device does before the app runs: the server is up, and Picasso's provider is set up. */
public final class TestSupport {
    private static WallpapersServer server;

    private TestSupport() {
    }

    public static void startDevice() throws IOException {
        if (server == null) {
            try {
                server = WallpapersServer.start();
            } catch (BindException alreadyUp) {
                // Another sandbox of this JVM started it.
            }
        }
        Robolectric.setupContentProvider(PicassoProvider.class, "com.kv.hdwallpapers.com.squareup.picasso");
    }

    /** Runs the main looper until the condition holds, as the app waits for its replies. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
