/*
 * Hosts a full-screen WebView for the URL passed by launch in the "url" extra. Before loading,
 * onCreate adds a JavaScript interface named photoManager, a download listener, shared settings
 * and a cookie. A loading overlay shows only until the first page finishes, tracked by isFirst.
 * Back goes through the web history first, and then needs a second press within 3000 ms to leave.
 */
package com.mt.downloader.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mt.downloader.http.WebViewPhotoManageScriptInterface;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import common.WebSettingsHelper;

import log.Logger;

public class WebActivity extends ParentActivity {

    private WebView mWebView;
    private ViewGroup mLoadingLayout;
    /**
     * True until the first page finishes loading; after that, later page starts no longer show the
     * overlay.
     */
    private boolean isFirst = true;

    /**
     * Time of the last back press that showed the exit hint; starting at 0 makes the first press
     * always show the hint.
     */
    public long mExitTime = 0;

    public static void launch(Context context, String url) {
        Intent i = new Intent(context, WebActivity.class);
        i.putExtra("url", url);
        // NEW_TASK allows launch to be called from a context that is not an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    public void launchBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            // For example, a press at t=10000 shows the hint and stores the time, and a press at
            // 12000 (2000 ms later) leaves; a press 3000 ms or more later shows the hint again.
            if ((System.currentTimeMillis() - mExitTime) > 3000) {
                ToastManager.getInstance().show(R.string.str_app_game);
                mExitTime = System.currentTimeMillis();
            } else {
                super.launchBack();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setInitStatusBar(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);

        String targetUrl = getIntent().getStringExtra("url");
        mWebView = findViewById(R.id.web_view);
        mWebView.addJavascriptInterface(new WebViewPhotoManageScriptInterface(this), "photoManager");
        // The download URL is turned into a script string by the interface helper and loaded into
        // this same WebView, so the download is handled by page script rather than a system
        // download.
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            String js = WebViewPhotoManageScriptInterface.getBase64StringFromBlobUrl(url);

            mWebView.loadUrl(js);
        });

        mLoadingLayout = findViewById(R.id.fl_loading);

        WebSettingsHelper.applySettings(mWebView.getSettings());
        // The sync manager is created before the cookie is set, and sync runs before loadUrl, so
        // the first request for the target URL carries the fixed cookie.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setCookie(targetUrl, "name=xxx;age=18");
        CookieSyncManager.getInstance().sync();

        // Passes console messages on to the default handling unchanged.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.tag("MtDownload").d("WebDialogFragment onPageFinished:" + url);

                // Any finished page hides the overlay and clears isFirst, so later navigations
                // load without it.
                mLoadingLayout.setVisibility(View.GONE);
                isFirst = false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.tag("MtDownload").d("WebDialogFragment onPageStarted:" + url);

                if (isFirst) {
                    mLoadingLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // With no hit-test result the navigation is cancelled and the current page is
                // reloaded; otherwise the default handling lets the WebView load the new URL
                // itself.
                if (view.getHitTestResult() == null) {
                    view.reload();
                    Logger.tag("MtDownload").d("WebDialogFragment shouldOverrideUrlLoading:reload");
                    return true;
                } else {
                    Logger.tag("MtDownload").d("WebDialogFragment shouldOverrideUrlLoading:" + mWebView.getUrl());
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }
        });
        mWebView.loadUrl(targetUrl);
    }

}
