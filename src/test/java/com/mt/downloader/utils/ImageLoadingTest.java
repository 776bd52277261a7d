/*
 * Checks that the app's Glide setup fetches images through OkHttp, and that scrolling the
 * multi-download list pauses Glide. Each test starts a local PostServer, whose request log it
 * polls through requested(), and stops it afterwards. The single test builds MainActivity and
 * pastes a post link into the URL field. It then waits for the avatar request, for the
 * latest-download card's two images and for Glide's log line. Last, it moves the pager to the list
 * page, scrolls, and checks Glide's paused state before and after the scroll stops.
 */
package com.mt.downloader.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.mt.downloader.HostSupport;
import com.mt.downloader.MainActivity;
import com.mt.downloader.ui.main.MultiFragment;
import com.wbtake.downloader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

import poststub.PostServer;

/** J19: the app's Glide module (OkHttp loader), covers and avatars from the stand-in server, list scrolling. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSupport.ScannerShadow.class)
public class ImageLoadingTest {
    /**
     * Created in setUp and stopped in tearDown, so each test gets its own server and request log.
     */
    private PostServer server;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, so baseUrl() and linkOf() point at a listening
        // server.
        server = HostSupport.startServer();
        HostSupport.grantStorage();
    }

    @After
    public void tearDown() {
        // Runs even when the test fails, so a leftover server never carries into the next test.
        server.stop();
    }

    /**
     * A condition that waitFor re-checks on each poll. It matches by prefix, so "GET
     * /media/x/avatar.png" followed by anything else still counts.
     */
    private BooleanSupplier requested(String path) {
        return () -> server.requests().stream().anyMatch(r -> r.startsWith("GET " + path));
    }

    @Test
    public void glideModuleLoadsCoverAndAvatarsThroughOkHttpAndListScrollPausesIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition is already true, so this is a single pass of waitFor before the Glide
        // registry is read.
        HostSupport.waitFor(() -> true, 1);
        // getModelLoaders lists every loader registered for a GlideUrl; the check passes only if
        // one of them is the OkHttp integration's loader.
        assertTrue(Glide.get(main).getRegistry().getModelLoaders(new GlideUrl(server.baseUrl()))
                .stream().anyMatch(l -> l instanceof OkHttpUrlLoader));

        ((EditText) main.findViewById(R.id.et_url)).setText(server.linkOf("4800000000000001"));
        // The click starts the download of the link just typed, which reaches the server as the
        // media and avatar requests.
        main.findViewById(R.id.tv_paste).performClick();
        // Waiting on the server's log first means the later drawable poll only covers decoding,
        // not the network.
        HostSupport.waitFor(requested("/media/4800000000000001/avatar.png"), 30);
        // the latest-download card: cover (the saved first picture) and the avatar fetched from the server
        ImageView cover = main.findViewById(R.id.layout_small_view).findViewById(R.id.iv_image);
        ImageView avatar = main.findViewById(R.id.layout_small_view).findViewById(R.id.iv_avatar);
        // Glide sets the drawables from its own threads, so both views are polled together instead
        // of read once.
        HostSupport.waitFor(() -> cover.getDrawable() != null && avatar.getDrawable() != null, 20);
        // AppModule.applyOptions' debug log level: Glide reports each finished load
        assertTrue(ShadowLog.getLogsForTag("Glide").stream().anyMatch(l -> l.msg.startsWith("Finished loading")
                && l.msg.contains(server.baseUrl() + "media/4800000000000001/avatar.png")));

        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        // get() throws if no MultiFragment is attached, which fails the test right here.
        RecyclerView list = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MultiFragment).findFirst().get().getView().findViewById(R.id.recycler_view);
        // Without a laid-out row the list could not scroll, and its scroll state would never
        // change.
        HostSupport.waitFor(() -> list.getChildCount() > 0, 10);
        // While the scroll is running Glide must report paused; stopScroll returns the list to
        // idle, and that resumes it.
        list.smoothScrollBy(0, 400);
        assertTrue(Glide.with(main).isPaused());
        list.stopScroll();
        assertFalse(Glide.with(main).isPaused());
    }
}
