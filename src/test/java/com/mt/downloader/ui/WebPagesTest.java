/*
 * Tests two web screens. Since the shadow WebView runs no JavaScript, page callbacks and
 * JavaScript bridges are called directly with what a page would pass them. The game page opens
 * from MainActivity after a confirm dialog, toggles its loading overlay with the page callbacks,
 * saves a blob download through the "photoManager" bridge, and needs two back presses to close.
 * The capture dialog opens when a show link on a local PostServer is pasted. It stays open until
 * the HTML passed to its "java_obj" bridge holds a video, then closes and stores one download.
 * Cancelling it fails the download and stores nothing. The private helper openCaptureDialog builds
 * MainActivity, pastes the link and waits for the dialog fragment.
 */
package com.mt.downloader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.mt.downloader.HostSupport;
import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.http.WebViewPhotoManageScriptInterface;
import com.mt.downloader.ui.main.WebDialogFragment;
import com.wbtake.downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import poststub.PostServer;

/** J17 the game web page, J18 the Weibo "/show" video capture dialog (WebView runs no JS: the bridges are called as it would). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSupport.ScannerShadow.class)
public class WebPagesTest {

    /**
     * The Robolectric application, used for its DAO session, strings and activity-start shadows.
     */
    private final InsApplication app = (InsApplication) RuntimeEnvironment.getApplication();

    @Test
    public void gamePageLoadsWithOverlaySavesBlobAndNeedsTwoBacks() {
        HostSupport.grantStorage();
        // Registers a package named com.google.android.gms with the package manager shadow before
        // MainActivity is built.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.iv_game).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = web.findViewById(R.id.web_view);
        String url = intent.getStringExtra("url");
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        View loading = web.findViewById(R.id.fl_loading);
        // The client's callbacks are invoked directly: page start shows the loading overlay and
        // page finish hides it.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, loading.getVisibility());

        // A blob URL cannot be fetched from outside the page, so the download listener loads a
        // javascript URL that calls window.photoManager.saveResource; the last loaded URL shows
        // it.
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://www.gamezop.com/1", "ua", "", "image/png", 3);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("window.photoManager.saveResource"));
        WebViewPhotoManageScriptInterface bridge =
                (WebViewPhotoManageScriptInterface) shadowOf(webView).getJavascriptInterface("photoManager");
        ShadowToast.reset();
        bridge.saveResource("data:image/png;base64,iVBORw0KGgo=");          // what the blob JS hands over
        HostSupport.waitFor(() -> app.getString(R.string.tip_download_success).equals(ShadowToast.getTextOfLatestToast()), 10);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press leaves the activity open and only the second one finishes it.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(web.isFinishing());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(web.isFinishing());
    }

    @Test
    public void showLinkOpensCaptureDialogAndHandsThePageOnceItHasAVideo() throws Exception {
        HostSupport.grantStorage();
        PostServer server = HostSupport.startServer();
        try {
            // The link is built on the local server's base URL, so the page and media requests go
            // to the PostServer.
            String link = server.baseUrl() + "weibo.com/tv/show/1034:4800000000000002";
            WebDialogFragment dialog = openCaptureDialog(link);
            WebView webView = dialog.getDialog().findViewById(R.id.web_view);
            assertEquals(link, shadowOf(webView).getLastLoadedUrl());
            Object bridge = shadowOf(webView).getJavascriptInterface("java_obj");

            ((WebDialogFragment.Bridge) bridge).getSource("<html><body><div>no video yet</div></body></html>");
            HostSupport.waitFor(() -> true, 1);
            assertTrue(dialog.isAdded());                                    // waits for the player

            String media = server.baseUrl() + "media/4800000000000002/clip.mp4";
            ((WebDialogFragment.Bridge) bridge).getSource("<html><body><video src=\"" + media + "\"></video>"
                    + "<div class=\"woo-avatar\"><img src=\"" + server.baseUrl() + "media/4800000000000002/avatar.png\"></div>"
                    + "<div class=\"star-autocut\">River Chen</div></body></html>");
            // Once the HTML holds a video, the dialog removes itself and one download row is
            // stored; the server log shows that clip.mp4 was fetched.
            HostSupport.waitFor(() -> !dialog.isAdded(), 10);
            HostSupport.waitFor(() -> app.getDaoSession().getInsBeanDao().count() == 1, 20);
            assertTrue(server.requests().stream().anyMatch(r -> r.contains("clip.mp4")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancellingTheCaptureDialogFailsTheDownloadCleanly() throws Exception {
        HostSupport.grantStorage();
        PostServer server = HostSupport.startServer();
        try {
            String link = server.baseUrl() + "weibo.com/tv/show/1034:4800000000000002";
            WebDialogFragment dialog = openCaptureDialog(link);
            Dialog window = dialog.getDialog();
            // The loading overlay is visible when the dialog opens, before any page callback has
            // run.
            assertEquals(View.VISIBLE, window.findViewById(R.id.fl_loading).getVisibility());
            WebView webView = window.findViewById(R.id.web_view);
            // After two reported errors the last loaded URL is still about:blank, so at most one
            // reload was made.
            for (int i = 0; i < 2; i++) {     // no connection: the page is loaded again once, not on every failure
                webView.loadUrl("about:blank");
                shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", link);
            }
            assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
            ShadowToast.reset();
            // The back key on the dialog window asks for confirmation. Confirming closes the
            // dialog, toasts tip_download_fail and stores no row.
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
            HostSupport.waitFor(() -> !dialog.isAdded(), 5);
            HostSupport.waitFor(() -> app.getString(R.string.tip_download_fail).equals(ShadowToast.getTextOfLatestToast()), 5);
            assertEquals(0, app.getDaoSession().getInsBeanDao().count());
        } finally {
            server.stop();
        }
    }

    /**
     * Builds MainActivity, pastes the link into the URL field and returns the capture dialog once
     * it has been created.
     */
    private WebDialogFragment openCaptureDialog(String link) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.et_url)).setText(link);
        main.findViewById(R.id.tv_paste).performClick();
        DialogFragment[] found = {null};
        // The assignment inside the condition keeps the fragment found under the tag "web_dialog".
        // The wait lasts until that fragment's dialog exists, using the framework fragment manager
        // because WebDialogFragment is cast from android.app.DialogFragment.
        HostSupport.waitFor(() -> (found[0] = (DialogFragment) main.getFragmentManager().findFragmentByTag("web_dialog")) != null
                && found[0].getDialog() != null, 15);
        assertNotNull(found[0]);
        return (WebDialogFragment) found[0];
    }
}
