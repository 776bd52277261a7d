/*
 * Drives the download screen through Robolectric, with posts served by the PostServer each test
 * starts and stops. Each test opens DownActivity, pastes a server link into et_url and waits for
 * the row, the stored "down_count" quota and the DAO row count to reach their expected values. The
 * download runs on background threads while the main looper is advanced, so every check goes
 * through HostSupport.waitTicking rather than being asserted straight after a click. The
 * free-download counter drops only when a download succeeds, never when it fails or is refused.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mt.downloader.HostSupport;
import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.ui.DownActivity;
import com.mt.downloader.ui.main.DetailActivity;
import com.wbtake.downloader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import config.AppConfig;
import poststub.PostServer;

/** J4: the download screen (MainActivity iv_download → DownActivity / DownloadFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSupport.ScannerShadow.class)
public class DownloadScreenTest {
    /**
     * A fresh server per test, so server.requests() starts empty in each test and counts only that
     * test's fetches.
     */
    private PostServer server;
    private InsApplication app;

    @Before
    public void setUp() throws Exception {
        server = HostSupport.startServer();
        app = (InsApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Robolectric records a started activity but does not create it, so the intent MainActivity
     * fires is checked for its target and then built by hand. This keeps the extras exactly as
     * MainActivity set them.
     */
    private Activity openFromMain() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_download).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DownActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DownActivity.class, next).setup().get();
    }

    private void paste(Activity down, String link) {
        ((EditText) down.findViewById(R.id.et_url)).setText(link);
        down.findViewById(R.id.tv_paste).performClick();
    }

    /**
     * Reads only the first row. It returns "" while the list has no children, so a wait condition
     * stays false instead of failing on a missing view.
     */
    private static String rowProgress(RecyclerView list) {
        return list.getChildCount() == 0 ? ""
                : ((TextView) list.getChildAt(0).findViewById(R.id.tv_down_progress)).getText().toString();
    }

    /**
     * Falls back to 3 when the key was never written, which is why a fresh test reads 3 and one
     * successful download leaves 2.
     */
    private static int freeCount() {
        return AppConfig.getInstance().getPrefStore().get("down_count", 3);
    }

    @Test
    public void pastedLinkDownloadsCountsDownAndOpensTheFinishedRow() throws Exception {
        HostSupport.grantStorage();
        Activity down = openFromMain();
        paste(down, server.linkOf("4800000000000001"));
        RecyclerView list = down.findViewById(R.id.recycler_view);
        // The ticking wait is needed because progress updates are posted with delays on the main
        // looper; a plain idle would never reach "100%".
        HostSupport.waitTicking(() -> "100%".equals(rowProgress(list)), 20);
        assertEquals(2, freeCount());
        assertEquals("Free downloads left: 2", ((TextView) down.findViewById(R.id.tv_free)).getText().toString());
        assertEquals(1, app.getDaoSession().getInsBeanDao().count());

        // Clicking the finished row should open DetailActivity at index 0, the first and only
        // stored item.
        list.getChildAt(0).performClick();
        HostSupport.waitTicking(() -> shadowOf(app).peekNextStartedActivity() != null, 10);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(0, detail.getIntExtra("extra_data_index", -1));
    }

    @Test
    public void usedUpQuotaWithoutRewardAndMissingPermissionDownloadNothingUntilGranted() throws Exception {
        // A quota of 0 makes the paste stop before any permission check or network request.
        AppConfig.getInstance().getPrefStore().put("down_count", 0);
        Activity down = Robolectric.buildActivity(DownActivity.class, new Intent(app, DownActivity.class)).setup().get();
        String link = server.linkOf("4800000000000001");
        paste(down, link);
        // Waits for a dialog to have been shown and then closed. The test never touches it itself.
        HostSupport.waitTicking(() -> !ShadowDialog.getShownDialogs().isEmpty() && !ShadowDialog.getLatestDialog().isShowing(), 10);
        assertEquals(0, freeCount());
        assertTrue(server.requests().isEmpty());
        // A null last request proves the permission prompt was never reached.
        assertEquals(null, shadowOf(down).getLastRequestedPermission());

        AppConfig.getInstance().getPrefStore().put("down_count", 1);
        paste(down, link);
        HostSupport.waitTicking(() -> shadowOf(down).getLastRequestedPermission() != null, 10);
        ShadowActivity.PermissionsRequest asked = shadowOf(down).getLastRequestedPermission();
        assertEquals(1005, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(server.requests().isEmpty());

        HostSupport.grantStorage();
        // Both result entries are 0, PackageManager.PERMISSION_GRANTED, and the request code must
        // match the one asked so the screen resumes the pending download.
        down.onRequestPermissionsResult(1005, asked.requestedPermissions, new int[]{0, 0});
        HostSupport.waitTicking(() -> app.getDaoSession().getInsBeanDao().count() == 1, 20);
        // The one remaining download, taken after the grant, brings the counter from 1 to 0.
        assertEquals(0, freeCount());
    }

    @Test
    public void failedDownloadLeavesAFailedRowThatRetryCompletes() throws Exception {
        HostSupport.grantStorage();
        // Media fetches fail, so the row ends as "Failed" while the counter keeps its default 3
        // and no DAO row is written.
        server.setFailMedia(true);
        Activity down = Robolectric.buildActivity(DownActivity.class, new Intent(app, DownActivity.class)).setup().get();
        paste(down, server.linkOf("4800000000000001"));
        RecyclerView list = down.findViewById(R.id.recycler_view);
        HostSupport.waitTicking(() -> "Failed".equals(rowProgress(list)), 20);
        assertEquals(3, freeCount());
        assertEquals(0, app.getDaoSession().getInsBeanDao().count());

        server.setFailMedia(false);
        // The retry reuses the failed row. The child count stays 1 and only this success takes the
        // counter from 3 to 2.
        list.getChildAt(0).findViewById(R.id.tv_down_action).performClick();
        HostSupport.waitTicking(() -> "100%".equals(rowProgress(list)), 20);
        assertEquals(1, list.getChildCount());
        assertEquals(1, app.getDaoSession().getInsBeanDao().count());
        assertEquals(2, freeCount());
    }

    @Test
    public void pendingRowFromLastVisitWarnsOnBackUntilDeleted() {
        // A list saved by a previous visit with two entries. Only one of them is restored as a
        // row, and it shows "Failed".
        AppConfig.getInstance().getPrefStore().put("down_list",
                "[{\"url\":\"https://m.weibo.cn/detail/4800000000000009\",\"downloadStatus\":\"1\"},"
                        + "{\"url\":\"https://m.weibo.cn/detail/4800000000000008\",\"downloadStatus\":\"2\"}]");
        Activity down = Robolectric.buildActivity(DownActivity.class, new Intent(app, DownActivity.class)).setup().get();
        RecyclerView list = down.findViewById(R.id.recycler_view);
        HostSupport.waitTicking(() -> list.getChildCount() == 1, 5);
        assertEquals("Failed", rowProgress(list));

        // While a pending row exists, the close button only warns. The idle runs the posted toast
        // before it is read.
        down.findViewById(R.id.fl_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloads are still running. Press back again to leave", ShadowToast.getTextOfLatestToast());
        assertTrue(!down.isFinishing());

        // Deleting the row through its confirm dialog empties both the adapter and the stored
        // "down_list", which is written back as "[]". After that, close finishes the activity.
        list.getChildAt(0).findViewById(R.id.iv_down_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        HostSupport.waitTicking(() -> list.getAdapter().getItemCount() == 0, 5);
        assertEquals("[]", AppConfig.getInstance().getPrefStore().get("down_list", ""));
        down.findViewById(R.id.fl_close).performClick();
        assertTrue(down.isFinishing());
    }
}
