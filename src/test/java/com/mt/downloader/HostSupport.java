package com.mt.downloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import poststub.PostServer;

/** What the tests need of the host: the stand-in post server, storage permissions, the media scanner's callback. */
public final class HostSupport {

    /** The host's media scanner calls its listener back; Robolectric's shadow does not. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerShadow {
        /**
         * Calls the listener once per path, synchronously, with a file: URI. A null listener means
         * no callback at all.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            if (callback == null) return;
            for (String path : paths) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }

    /**
     * Serves posts from PostServer.DEFAULT_DIR. Every caller must stop the server, as
     * MainDownloadTest.tearDown does.
     */
    public static PostServer startServer() throws IOException {
        return PostServer.start(new File(PostServer.DEFAULT_DIR));
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** FileProvider keeps its roots in a static cache, while each test has its own storage folders. */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // sCache is FileProvider's private field and is reached by name. If it were renamed, this
        // would throw NoSuchFieldException.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds (background threads and OkHttp work meanwhile). */
    public static void waitFor(BooleanSupplier condition, long seconds) {
        // The deadline is wall clock: 20 s means 20,000 ms. Each pass drains the main looper,
        // checks the condition, then sleeps 50 ms. A timeout fails the test instead of returning.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in " + seconds + " s");
    }

    /** waitFor, with the main looper's clock moving on as the host's does (delayed posts run). */
    public static void waitTicking(BooleanSupplier condition, long seconds) {
        waitFor(() -> {
            // Each poll moves the looper clock on by 200 ms while only about 50 ms of wall time
            // passes. Delayed posts therefore run roughly four times faster than real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            return condition.getAsBoolean();
        }, seconds);
    }

    /** Measures and lays out a view (a list binds its rows only once laid out). */
    public static <V extends android.view.View> V layOut(V view, int width, int height) {
        // EXACTLY specs force the given size whatever the view's layout params say.
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(width, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(height, android.view.View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    private HostSupport() {
    }
}
