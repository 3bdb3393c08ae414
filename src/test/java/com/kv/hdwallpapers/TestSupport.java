package com.kv.hdwallpapers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import androidx.core.content.FileProvider;

import com.kv.hdwallpapers.db.FavouriteDatabase;
import com.kv.hdwallpapers.util.PrefHelper;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import wallpaperserver.WallpapersServer;

/** What a device does before the app runs: the server is up, and Picasso's provider is set up. */
public final class TestSupport {
    private static WallpapersServer server;

    private TestSupport() {
    }

    public static void startDevice() throws Exception {
        // A fresh process: no singleton holds a context of an earlier test's application.
        for (Class<?> c : new Class<?>[]{PrefHelper.class, FavouriteDatabase.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();
        if (server == null) {
            try {
                server = WallpapersServer.start();
            } catch (BindException alreadyUp) {
                // Another sandbox of this JVM started it.
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.kv.hdwallpapers.com.squareup.picasso");
    }

    public interface Body {
        void run() throws Exception;
    }

    /** Runs the body while the server's address answers every request with 500. */
    public static void failingServer(Body body) throws Exception {
        failingServer(0, body);
    }

    /** The same, each answer coming after the delay, as from a slow network. */
    public static void failingServer(long delayMillis, Body body) throws Exception {
        server.stop();
        URI uri = URI.create(System.getProperty("wallpapers.server"));
        HttpServer failing = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        failing.createContext("/", exchange -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            body.run();
        } finally {
            failing.stop(0);
            server = WallpapersServer.start();
        }
    }

    /** Runs the body while the server answers from its catalog filled up to n wallpapers with copies. */
    public static void catalogOf(int n, Body body) throws Exception {
        JsonObject catalog = JsonParser.parseString(Files.readString(Path.of("stubs/data/catalog.json"))).getAsJsonObject();
        JsonArray wallpapers = catalog.getAsJsonArray("wallpapers");
        int originals = wallpapers.size();
        for (int id = originals + 1; id <= n; id++) {
            JsonObject copy = wallpapers.get(id - 1 - originals).getAsJsonObject().deepCopy();
            copy.addProperty("id", id);
            wallpapers.add(copy);
        }
        Path data = Files.createTempDirectory("catalog");
        Files.writeString(data.resolve("catalog.json"), catalog.toString());
        Files.createSymbolicLink(data.resolve("images"), Path.of("stubs/data/images").toAbsolutePath());
        server.stop();
        System.setProperty("wallpapers.data", data.toString());
        try {
            server = WallpapersServer.start();
            body.run();
        } finally {
            System.clearProperty("wallpapers.data");
            server.stop();
            server = WallpapersServer.start();
        }
    }

    /** Lets time pass with frames drawn, as the screen does, so that animations settle. */
    public static void frames(View view, long millis) {
        View root = view.getRootView();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(screen));
        }
    }

    /** Runs the main looper until the condition holds, as the app waits for its replies. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Both clocks move: the fake one that delayed messages wait on, and the real one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
