/*
 * Robolectric tests of the frequent-visits panel, the FrequentVisit child fragment inside
 * MainFragment on the main screen. Rows are written straight into the DAO with no media file, then
 * MainActivity is built and the panel's user list is awaited until it holds the expected count;
 * each test here counts five entries beyond the seeded users. The tests then tap a user, leave the
 * screen mid-query, or push a latest-download broadcast, and check the viewer intent, the shared
 * cache, the card and the crash-log share.
 */
package com.mt.downloader.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mt.downloader.HostSupport;
import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.ui.adapter.FrequentAdapter;
import com.wbtake.downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.List;

import config.AppConfig;
import config.CrashReporter;
import model.DownRequest;
import model.DownloadItem;

/** J7: the frequent-visits panel of MainFragment (FrequentVisit, FrequentAdapter). */
@RunWith(RobolectricTestRunner.class)
public class FrequentVisitTest {

    private final InsApplication app = (InsApplication) RuntimeEnvironment.getApplication();

    /**
     * Each row gets a link ending in n and type 4, with no file path. Posts with the same user id
     * and platform form one panel entry, as the test with two olivia posts shows.
     */
    private DownloadItem addPost(int platform, String userId, String user, int n) {
        DownloadItem item = new DownloadItem();
        item.setUrl("https://oasis.weibo.cn/v1/h5/share?sid=" + n);
        item.setPlatform(platform);
        item.setType(4);
        item.setUserId(userId);
        item.setUserName(user);
        item.setContent("post " + n);
        app.getDaoSession().getInsBeanDao().insert(item);
        return item;
    }

    /**
     * The panel is nested, so it is searched among MainFragment's child fragments rather than in
     * the activity's own manager. An AssertionError makes a missing panel fail the test with a
     * clear message.
     */
    private static FrequentVisit panel(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (child instanceof FrequentVisit) return (FrequentVisit) child;
                }
            }
        }
        throw new AssertionError("no FrequentVisit");
    }

    private static RecyclerView users(MainActivity main) {
        // Lays the panel's list out at 1080 and 3000 on every call, so view holders can be looked
        // up afterwards.
        return HostSupport.layOut((RecyclerView) panel(main).getView().findViewById(R.id.recycler_view), 1080, 3000);
    }

    private MainActivity openMain(int users) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // The count is awaited rather than asserted at once, because the panel's entries come in
        // after setup.
        HostSupport.waitFor(() -> users(main).getAdapter().getItemCount() == users, 10);
        return main;
    }

    @Test
    public void usersByPostCountTapOpensTheirPostsInTheViewer() {
        // olivia has two posts on platform 2 and wendy one on platform 3. The panel lists olivia
        // first with count 2, then wendy, then the five extra entries, starting with sampleuser1.
        addPost(2, "501", "olivia", 1);
        addPost(3, "502", "wendy", 2);
        addPost(2, "501", "olivia", 3);
        MainActivity main = openMain(2 + 5);

        List<DownRequest> shown = ((FrequentAdapter) users(main).getAdapter()).getData();
        assertEquals("olivia", shown.get(0).getUserName());
        assertEquals(2, shown.get(0).getCount());
        assertEquals("wendy", shown.get(1).getUserName());
        assertEquals("sampleuser1", shown.get(2).getUserName());

        // Oasis has no user page to open: the tap shows her posts in the viewer
        users(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The viewer starts only after a query, so the test waits for a started intent before
        // taking it.
        HostSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer opens at index 0. olivia's two posts travel in the app cache under
        // extra_data_list, not in the intent, so the cache is read directly.
        assertEquals(0, viewer.getIntExtra("extra_data_index", -1));
        List<DownloadItem> posts = (List<DownloadItem>) AppConfig.getInstance().getCache().get("extra_data_list");
        assertEquals(2, posts.size());
        assertEquals("olivia", posts.get(1).getUserName());
    }

    /** Leaving the screen right after a tap: the query's answer and the delayed loading dialog find no screen. */
    @Test
    public void leavingRightAfterATapOpensNothing() throws Exception {
        addPost(2, "501", "olivia", 1);
        // The controller is kept so the activity can be paused, stopped and destroyed right after
        // the tap.
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        HostSupport.waitFor(() -> users(ctl.get()).getAdapter().getItemCount() == 1 + 5, 10);
        users(ctl.get()).findViewHolderForAdapterPosition(0).itemView.performClick();
        Thread.sleep(500);     // the query ends on its own thread; its answer waits on the main looper
        ctl.pause().stop().destroy();
        // One second of main-looper time runs the posted answer and any delayed dialog after the
        // screen is gone, and nothing may start the viewer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void latestDownloadCardAndDoubleTapSharesTheCrashLog() throws Exception {
        // Needed because this test shares the crash log through a file provider.
        HostSupport.forgetFileProviderRoots();
        MainActivity main = openMain(5);
        DownloadItem latest = addPost(3, "502", "wendy", 7);
        // The latest download reaches the panel in two steps. First the item is put in the cache
        // under extra_down_item, then the filter_down_item local broadcast tells the panel to read
        // it. The looper is idled to deliver the broadcast.
        AppConfig.getInstance().getCache().put("extra_down_item", latest);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("filter_down_item"));
        shadowOf(Looper.getMainLooper()).idle();
        View panel = panel(main).getView();
        View card = panel.findViewById(R.id.layout_small_view);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("wendy", ((TextView) card.findViewById(R.id.tv_name)).getText().toString());
        // The same item also joins the user list at position 5, after the five entries that were
        // there from the start.
        assertEquals("wendy", ((FrequentAdapter) users(main).getAdapter()).getData().get(5).getUserName());
        card.performClick();
        assertEquals(DetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        View upload = panel.findViewById(R.id.btn_upload);
        // Two taps on the tips text: the first hides the upload button and the second shows it
        // again.
        panel.findViewById(R.id.tv_tips).performClick();
        assertEquals(View.GONE, upload.getVisibility());
        panel.findViewById(R.id.tv_tips).performClick();
        assertEquals(View.VISIBLE, upload.getVisibility());
        // The crash log is written just before upload so the share has a file to attach. Its
        // stream URI must end with the log's name.
        File log = new File(CrashReporter.getInstance().getCrashLogPath(main));
        log.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(log)) {
            out.write("crash");
        }
        upload.performClick();
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(log.getName()));
    }
}
