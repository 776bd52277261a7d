/*
 * Starts the app the way the launcher does: the launch intent is resolved from the manifest, the
 * splash activity is built from it, and the main looper is moved on until its countdown finishes.
 * The intent the splash fires is then turned into MainActivity, which is drawn off screen into a
 * PNG under target/screenshots. NATIVE graphics mode is what lets decor.draw produce real pixels.
 * When the system property wbtake.link is set, the test also pastes that link and prints where the
 * saved file went.
 */
package com.mt.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.wbtake.downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import app.billing.AdPolicy;
import model.DownloadItem;

/**
 * J1, and the README's start command: the app started as Android starts it (InsApplication from the manifest,
 * the launcher activity from the launcher intent), the splash countdown run to its end, MainActivity shown.
 * Prints which activity is on screen and writes a PNG screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSupport.ScannerShadow.class)
public class AppStartTest {

    @Test
    public void launcherStartsSplashThenMainWithItsTabs() throws Exception {
        InsApplication app = (InsApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setIsExternalStorageLegacy(true); // targetSdk 29 + requestLegacyExternalStorage
        // Resolves the launcher activity from the package manager rather than naming it, so the
        // assert checks the manifest's launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(AdPolicy.isFreeUser());

        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        TextView timer = splash.findViewById(R.id.timer);
        // At 1.5 s the countdown shows one digit from 1 to 6 and the splash is still open. After 6
        // more seconds, 7.5 s in total, it has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(timer.getText().toString().matches("[1-6]"));
        assertTrue(!splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(splash.isFinishing());

        // The splash's start of MainActivity is only recorded, so MainActivity is built from that
        // intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("On screen: " + main.getClass().getName());
        assertTrue(main.findViewById(R.id.tab_strip).isShown());

        File png = new File("target/screenshots/main_activity.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        View decor = main.getWindow().getDecorView();
        // The decor view is never attached to a real window, so it is measured and laid out at
        // exactly 1080×1920 before drawing; without this it would draw at size zero.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless and ignores the quality argument. Try-with-resources closes the file
            // even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);

        // Runs only when the wbtake.link property is given. It uses waitFor without ticking and
        // allows up to 60 s for a real download.
        String link = System.getProperty("wbtake.link");
        if (link != null) {
            HostSupport.grantStorage();
            long before = app.getDaoSession().getInsBeanDao().count();
            ((TextView) main.findViewById(R.id.et_url)).setText(link);
            main.findViewById(R.id.tv_paste).performClick();
            // Compares against the count taken before the paste, so rows already present do not
            // satisfy the wait.
            HostSupport.waitFor(() -> app.getDaoSession().getInsBeanDao().count() > before, 60);
            List<DownloadItem> rows = app.getDaoSession().getInsBeanDao().loadAll();
            // Prints the path of the last item returned by loadAll.
            System.out.println("Saved: " + rows.get(rows.size() - 1).getFilePath());
        }
    }
}
