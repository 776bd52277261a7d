/*
 * Robolectric tests of DetailActivity, the post viewer, run with the scanner shadow. Some tests
 * reach it the way the app does: a post is downloaded from a local PostServer through the Main
 * tab, then the latest card or a Downloads row is tapped, and the started intent is used to build
 * the viewer. Other tests put a list of items in the app cache under extra_data_list and build the
 * viewer directly from a plain intent. The server is kept in a field so the After method can stop
 * it when a test started one.
 */
package com.mt.downloader.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mt.downloader.HostSupport;
import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.bean.InsBeanDao;
import com.wbtake.downloader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.mt.downloader.utils.MediaPathUtils;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import config.AppConfig;
import model.DownloadItem;
import poststub.PostServer;

/** J6: the post viewer, opened as the app opens it, and what its pages and buttons do. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSupport.ScannerShadow.class)
public class ViewerTest {

    /**
     * Set only by tests that start a server and null otherwise, which stop() checks before
     * stopping it.
     */
    private PostServer server;

    /** FileProvider keeps its roots in a static cache; here each test has its own storage folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        HostSupport.forgetFileProviderRoots();
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** Downloads a post through the Main tab as J2 does; returns the main screen. */
    private MainActivity download(String postId) throws Exception {
        // Grants storage, starts the post server and pastes the server's link for postId into the
        // URL field. It then waits until the DAO holds exactly one row and the latest card is
        // shown; both must hold together.
        HostSupport.grantStorage();
        server = HostSupport.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.et_url)).setText(server.linkOf(postId));
        main.findViewById(R.id.tv_paste).performClick();
        InsBeanDao dao = InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
        HostSupport.waitFor(() -> dao.count() == 1 && main.findViewById(R.id.layout_small_view).isShown(), 30);
        return main;
    }

    private DetailActivity openStarted(Application app) {
        // Takes the next started intent, checks that it targets DetailActivity, and builds that
        // activity from it, so the viewer gets the same extras the app sent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    @Test
    public void latestCardAndDownloadsRowOpenThePostsPages() throws Exception {
        // The server's post with this id has two pages, as the "1/2" indicator and the pager count
        // of 2 show.
        MainActivity main = download("4800000000000001");
        Application app = RuntimeEnvironment.getApplication();

        main.findViewById(R.id.layout_small_view).performClick();
        DetailActivity detail = openStarted(app);
        // The indicator counts from 1, so after moving to index 1 it reads "2/2".
        assertEquals("1/2", ((TextView) detail.findViewById(R.id.indicator)).getText().toString());
        ViewPager pager = detail.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        assertEquals("2/2", ((TextView) detail.findViewById(R.id.indicator)).getText().toString());

        // Switches the main pager straight to the Downloads page through its field, then searches
        // the support fragments for MultiFragment; the last match found is kept.
        main.mPager.setCurrentItem(1);
        MultiFragment downloads = null;
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MultiFragment) downloads = (MultiFragment) f;
        RecyclerView rows = downloads.getView().findViewById(R.id.recycler_view);
        HostSupport.waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null, 5);
        // Tapping the first row's image opens the viewer on the same post, again at page 1 of 2.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_image).performClick();
        HostSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5);
        detail = openStarted(app);
        assertEquals("1/2", ((TextView) detail.findViewById(R.id.indicator)).getText().toString());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A page whose file was never saved or was deleted: the viewer fetches it again and records the saved path. */
    @Test
    public void missingMediaFileIsDownloadedAgainAndRetriedAfterAFailure() throws Exception {
        HostSupport.grantStorage();
        server = HostSupport.startServer();
        // The page's file path is the remote media URL, so the viewer treats the file as never
        // saved and fetches it.
        String url = server.baseUrl() + "media/4800000000000001/pic1.jpg";
        InsBeanDao dao = InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
        DownloadItem post = new DownloadItem();
        post.setUrl(server.linkOf("4800000000000001"));
        post.setUserName("Sunny Lee");
        post.setType(1);
        post.setFilePath(url);
        dao.insert(post);
        // The viewer reads its pages from the cache; a mutable list holding this one post is
        // passed.
        AppConfig.getInstance().getCache().put("extra_data_list", new ArrayList<>(Arrays.asList(post)));
        Application app = RuntimeEnvironment.getApplication();

        // While media requests fail, the first fetch shows the failure toast, reveals the download
        // button, and leaves the stored path as the URL.
        server.setFailMedia(true);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)).setup().get();
        HostSupport.waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()), 10);
        HostSupport.waitFor(() -> detail.findViewById(R.id.iv_download).getVisibility() == View.VISIBLE, 5);
        assertEquals(url, dao.load(post.getId()).getFilePath());

        // Once the server serves media again, tapping the button fetches the file again. The DAO
        // path then points to a real file, and the button becomes INVISIBLE rather than GONE.
        server.setFailMedia(false);
        detail.findViewById(R.id.iv_download).performClick();
        HostSupport.waitFor(() -> new File(dao.load(post.getId()).getFilePath()).isFile(), 10);
        HostSupport.waitFor(() -> detail.findViewById(R.id.iv_download).getVisibility() == View.INVISIBLE, 5);
    }

    @Test
    public void buttonsActOnTheShownPage() throws Exception {
        MainActivity main = download("4800000000000001");
        Application app = RuntimeEnvironment.getApplication();
        main.findViewById(R.id.layout_small_view).performClick();
        DetailActivity detail = openStarted(app);
        // The stored path can hold several files joined by "BreakChar", so the first part is taken
        // as the file of the first page.
        String file = InsApplication.getInsApplication().getDaoSession().getInsBeanDao().loadAll().get(0).getFilePath().split("BreakChar")[0];

        // Info opens a dialog naming the shown file, and it is dismissed before the other buttons
        // are tried.
        detail.findViewById(R.id.iv_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(((TextView) info.findViewById(R.id.tv_content)).getText().toString().contains(new File(file).getName()));
        info.dismiss();

        // The viewer starts the share itself, so the intent is read from the activity's shadow
        // rather than the application's.
        detail.findViewById(R.id.iv_share).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.hasExtra(Intent.EXTRA_STREAM));

        // Copy places the post text, which contains the served caption, on the clipboard.
        detail.findViewById(R.id.iv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Spring walk"));

        // Repost targets the named package and carries the file as a stream. Origin opens the post
        // with ACTION_VIEW in that same package.
        detail.findViewById(R.id.iv_repost).performClick();
        Intent repost = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.sina.weibo", repost.getComponent().getPackageName());
        assertTrue(repost.hasExtra(Intent.EXTRA_STREAM));

        detail.findViewById(R.id.iv_origin).performClick();
        Intent origin = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, origin.getAction());
        assertEquals("com.sina.weibo", origin.getComponent().getPackageName());

        // Tapping the indicator opens a dialog whose confirm button starts VipActivity and
        // finishes the viewer.
        detail.findViewById(R.id.indicator).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("com.mt.downloader.ui.VipActivity", shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    /** Pages as the album and a text post give them: a long image, a video, a text. */
    @Test
    public void eachKindOfPageShowsInItsView() throws Exception {
        HostSupport.grantStorage();
        // The files go in the default save folder: a 100 by 900 PNG written with javax.imageio so
        // the image is tall, and a copy of a video from the stubs folder.
        File dir = new File(MediaPathUtils.getDefaultSaveDir());
        File longImage = new File(dir, "IMG_long.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(100, 900, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", longImage);
        File video = new File(dir, "VIDEO_v.mp4");
        java.nio.file.Files.copy(new File("stubs/posts/mp4-direct/video.mp4").toPath(), video.toPath());
        List<DownloadItem> pages = new ArrayList<>();
        // These two items carry only a path, so the viewer has to choose the page kind from the
        // file. The third item is type 4, with its HTML text in the url field.
        for (File f : new File[]{longImage, video}) {
            DownloadItem item = new DownloadItem();
            item.setFilePath(f.getPath());
            pages.add(item);
        }
        DownloadItem textPost = new DownloadItem();
        textPost.setType(4);
        textPost.setUrl("<b>Only</b> words");
        pages.add(textPost);
        AppConfig.getInstance().getCache().put("extra_data_list", pages);
        Application app = RuntimeEnvironment.getApplication();

        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ViewPager pager = detail.findViewById(R.id.pager);
        assertEquals("1/3", text(detail, R.id.indicator));
        View[] views = new View[3];
        // instantiateItem returns each page's fragment, so each page's view can be checked,
        // including pages not yet shown.
        for (int i = 0; i < 3; i++) views[i] = ((androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
        // The tall image shows in iv_scale with iv_image gone, the video page shows its video
        // view, and the text page shows the HTML as plain text.
        assertEquals(View.VISIBLE, views[0].findViewById(R.id.iv_scale).getVisibility());
        assertEquals(View.GONE, views[0].findViewById(R.id.iv_image).getVisibility());
        pager.setCurrentItem(1);
        assertEquals("2/3", text(detail, R.id.indicator));
        assertEquals(View.VISIBLE, views[1].findViewById(R.id.video_view).getVisibility());
        assertEquals("Only words", ((TextView) views[2].findViewById(R.id.tv_content)).getText().toString());

        pager.setCurrentItem(2); // the text page is shared as text
        // The share carries the url field's raw text, tags included, as EXTRA_TEXT.
        detail.findViewById(R.id.iv_share).performClick();
        Intent sent = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("<b>Only</b> words", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A post shown as its web page: links keep to the post's site, where the photoManager bridge is meant for. */
    @Test
    public void postPageKeepsToItsOwnSite() {
        DownloadItem page = new DownloadItem();
        // Type 3 with a post URL makes the only page a web view.
        page.setType(3);
        page.setUrl("https://m.weibo.cn/detail/4800000000000001");
        AppConfig.getInstance().getCache().put("extra_data_list", new ArrayList<>(Arrays.asList(page)));
        Application app = RuntimeEnvironment.getApplication();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ViewPager pager = detail.findViewById(R.id.pager);
        WebView web = ((androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false lets the WebView load a link on the post's own site, while returning
        // true stops a link to another site.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://m.weibo.cn/u/1001")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/page")));
    }

    /**
     * Builds a WebResourceRequest with a dynamic proxy. getUrl returns the parsed URL and every
     * other method returns null, so the client may only call getUrl; a method with a primitive
     * return type would throw.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(ViewerTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }
}
