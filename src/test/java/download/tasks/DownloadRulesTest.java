/*
 * Runs DownloadTask against the local PostServer for several post ids, as the download screen does
 * with auto-confirm on. It checks the stored item, the files saved under DCIM/WbTake, the database
 * row count and the failure messages. download() turns the listener's callbacks into one
 * CompletableFuture value: the item from showMedia, the exception from downloadFail, or "already"
 * from onDownloaded. Server switches such as chunked or failing media check how the task saves and
 * retries.
 */
package download.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.mt.downloader.HostSupport;
import com.mt.downloader.InsApplication;
import com.mt.downloader.bean.InsBeanDao;
import com.wbtake.downloader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import app.social.SocialApp;
import model.DownloadItem;
import poststub.PostServer;

/** The rules a download rests on: each page kind, the direct .mp4 link, a verified-fail page, media without a length, failing media requests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSupport.ScannerShadow.class)
public class DownloadRulesTest {
    /**
     * Started fresh in setUp and stopped in tearDown.
     */
    private PostServer server;
    /**
     * The app's DAO from its DaoSession; its count() gives the number of stored rows.
     */
    private InsBeanDao dao;
    /**
     * A plain activity that the listener hands to the task as its host.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = HostSupport.startServer();
        HostSupport.grantStorage();
        // Legacy external storage lets the task write straight into the public DCIM directory that
        // files() checks.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dao = InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the task as DownloadFragment does (autoConfirm); the result is the stored item or the failure. */
    private Object download(String postId) throws Exception {
        // SocialApp.fromUrl picks the page kind from this link, and the task gets it as an
        // argument.
        String link = server.linkOf(postId);
        CompletableFuture<Object> result = new CompletableFuture<>();
        new DownloadTask(link, SocialApp.fromUrl(link), dao, true, new DownloadTask.DownloadListener() {
            public Activity getActivity() { return activity; }
            public void showProgressBar(DownloadItem item) { }
            public void showLoading() { }
            // Whichever callback fires first decides the result; complete() ignores any later
            // calls.
            public void showMedia(DownloadItem item) { result.complete(item); }
            public boolean isDownloadingStatus() { return true; }
            public void downloadFail(Exception e, DownloadItem item) { result.complete(e); }
            public void dismissLoading() { }
            public void hideProgressBar() { }
            public void changeCountDownIntervalTime(boolean longInterval) { }
            public void resetProgressBar(DownloadItem item) { }
            public void cancelCountDownTimer(DownloadItem item) { }
            public void startCountDownTimer(DownloadItem item) { }
            public void onDownloadProgressChanged(int progress, DownloadItem item) { }
            public void onDownloaded(DownloadItem item) { result.complete("already"); }
        }).run();
        HostSupport.waitFor(result::isDone, 20);
        // One of three values: a DownloadItem, an Exception or the string "already".
        return result.get();
    }

    private static String[] files(DownloadItem item) {
        // Every saved path is joined by "BreakChar" in one field, so a two-file post splits into
        // two entries.
        String[] paths = item.getFilePath().split("BreakChar");
        // Each entry must be an existing file directly in DCIM/WbTake; the path serves as the
        // assertion message.
        String dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "WbTake").getPath();
        for (String p : paths) {
            assertTrue(p, new File(p).isFile() && new File(p).getParent().equals(dir));
        }
        return paths;
    }

    @Test
    public void eachPageKindAndTheMp4LinkGiveTheirFilesAndRow() throws Exception {
        DownloadItem weibo = (DownloadItem) download("4800000000000001");
        assertEquals(1, weibo.getType());
        assertEquals(2, files(weibo).length);
        assertEquals("1000000001", weibo.getUserId());
        assertEquals("Sunny Lee", weibo.getUserName());
        assertTrue(weibo.getCreateTime() > 0);

        // This post's saved file must be named VIDEO_, then 32 lowercase hex digits, then .mp4.
        DownloadItem video = (DownloadItem) download("4800000000000002");
        assertEquals(2, video.getType());
        assertTrue(files(video)[0].matches(".*/VIDEO_[0-9a-f]{32}\\.mp4"));
        assertTrue(server.requests().contains("GET /media/4800000000000002/hd/clip.mp4")); // auto-confirmed: the HD one

        DownloadItem weico = (DownloadItem) download("4800000000000003");
        assertEquals(1, files(weico).length);
        assertEquals("1000000003", weico.getUserId());
        assertEquals("Maple Wu", weico.getUserName());

        DownloadItem oasis = (DownloadItem) download("4800000000000004");
        assertEquals(2, files(oasis).length);
        assertEquals("Leaf Zhang", oasis.getUserName());
        assertEquals("#Nature#Rain", oasis.getLabel());

        // The direct .mp4 link gives a single file and the same type as the video post.
        DownloadItem mp4 = (DownloadItem) download("4800000000000005");
        assertEquals(2, mp4.getType());
        assertEquals(1, files(mp4).length);

        // One row per successful download: five posts give five rows.
        assertEquals(5, dao.count());
        // A second download of a stored link reports onDownloaded and adds no row.
        assertEquals("already", download("4800000000000005"));
        assertEquals(5, dao.count());
    }

    @Test
    public void verifiedFailPageIsRefusedWithoutRow() throws Exception {
        Object result = download("4800000000000007");
        assertEquals("This post is not supported~", ((Exception) result).getMessage());
        // The toast may come after the failure callback, so it is polled for up to 5.
        HostSupport.waitFor(() -> ShadowToast.showedToast(
                InsApplication.getInsApplication().getString(R.string.tip_post_not_supported)), 5);
        assertEquals(0, dao.count());

        // an Oasis page that shows only the verified-fail notice, no post
        assertEquals("This post is not supported~", ((Exception) download("4800000000000010")).getMessage());
        assertEquals(0, dao.count());
    }

    @Test
    public void mediaWithoutContentLengthIsSavedWhole() throws Exception {
        // The server sends media without a Content-Length; the saved size must still equal the
        // source file's size.
        server.setChunkedMedia(true);
        String[] saved = files((DownloadItem) download("4800000000000003"));
        assertEquals(new File("stubs/posts/weibointl-image/photo.jpg").length(), new File(saved[0]).length());
    }

    @Test
    public void failingMediaIsRetriedThriceThenFails() throws Exception {
        // The first two media requests fail and the third succeeds, so within three tries the file
        // is still saved.
        server.failNextMedia(2);
        assertEquals(1, files((DownloadItem) download("4800000000000005")).length);

        // Now every media request fails: exactly three GETs for the photo, then an exception. The
        // single row is the one from the download above.
        server.setFailMedia(true);
        assertTrue(download("4800000000000003") instanceof Exception);
        assertEquals(3, server.requests().stream().filter(r -> r.equals("GET /media/4800000000000003/large/photo.jpg")).count());
        assertEquals(1, dao.count());
    }
}
