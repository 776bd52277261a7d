/*
 * Shows a dialog that cannot be cancelled, loads one URL in a WebView and, once a matching page
 * finishes, pulls the page's markup back into Java through a JavaScript bridge. show() puts the
 * URL in the arguments and attaches the listener, and initView() wires the WebView clients and
 * starts the load. onPageFinished() calls getWholeHtml(), which after mIntervalTime runs a script
 * that hands the html element to Bridge.getSource(). getSource() delivers the markup to
 * IHtmlListener once, blanks the page and dismisses. During loading, back presses and outside
 * touches ask for confirmation and report dismiss() to the listener.
 */
package com.mt.downloader.ui.main;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.mt.downloader.InsApplication;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import java.util.Map;

import common.WebSettingsHelper;

import app.social.SocialApp;

import org.jsoup.nodes.Element;

import log.Logger;

import html.HtmlUtils;

public class WebDialogFragment extends BaseDialogFragment {

    private static final String KEY_INTENT_URL = "key_intent_url";
    private static final String WEB_DIALOG = "web_dialog";
    /**
     * Delay in milliseconds before each markup grab. It is static, so a change applies to every
     * instance. It also sets the polling interval while a "/show" page waits for its video source.
     */
    public static long mIntervalTime = 1000;

    /**
     * Read from the arguments in initView(). onPageFinished() compares against it, a failed load
     * retries it, and getSource() checks it for "/show".
     */
    private String mWebUrl;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Receives the markup at most once, because getSource() clears it after delivery; later
     * snapshots then deliver nothing.
     */
    private IHtmlListener mHtmlListener;

    private ViewGroup mLoadingLayout;

    /**
     * Set after the first retry so that onReceivedError() reloads and shows the failure toast only
     * once per dialog instance.
     */
    private boolean mRetryToast = false;

    /**
     * The URL travels in the arguments bundle, the listener is set on the instance directly, and
     * the dialog is shown under the WEB_DIALOG tag.
     */
    public static WebDialogFragment show(Context context, String url, IHtmlListener listener) {
        WebDialogFragment dialogFragment = new WebDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_INTENT_URL, url);
        dialogFragment.setArguments(bundle);
        dialogFragment.setHtmlListener(listener);
        BaseDialogFragment.dialogShow(context, dialogFragment, WEB_DIALOG);
        return dialogFragment;
    }

    public void setHtmlListener(IHtmlListener htmlListener) {
        this.mHtmlListener = htmlListener;
    }

    @Override
    public int getInflateResource() {
        return R.layout.web_fragment;
    }

    @Override
    public void initView() {
        mProgressBar = findView(R.id.pb_progress);
        mWebView = findView(R.id.web_view);
        //透明背景
        mWebView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mLoadingLayout = findView(R.id.fl_loading);

        WebSettings webSettings = mWebView.getSettings();
        WebSettingsHelper.applySettings(webSettings);

        // The name "java_obj" must match window.java_obj in the script built by getWholeHtml();
        // that script is how page markup reaches Bridge.getSource().
        mWebView.addJavascriptInterface(new Bridge(), "java_obj");
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgressBar.setProgress(newProgress);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.tag("MtDownload").d("WebDialogFragment onPageStarted:" + url);
                // The back-key handler checks this overlay: while it is visible, back asks to stop
                // rather than stepping back through WebView history.
                mLoadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Markup is grabbed when the finished URL equals the requested one, is a Weibo
                // page, or shares the suffix after the last dot. For example, requested
                // ".../a/1.html" and finished ".../b/2.html" both end in ".html" and qualify. If a
                // path has no dot, the suffix comes from the host, such as ".com/x". Both URLs
                // must be non-empty and contain a dot for the suffix test.
                SocialApp socialApp = SocialApp.fromUrl(url);
                //与请求的url相同、微博页面、或最后一个点之后的后缀相同时获取网页源码
                if (url.equals(mWebUrl) || socialApp == SocialApp.WEIBO || (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(mWebUrl) && url.contains(".") && mWebUrl.contains(".") && url.substring(url.lastIndexOf(".")).equals(mWebUrl.substring(mWebUrl.lastIndexOf("."))))) {
                    getWholeHtml();
                }
                Logger.tag("MtDownload").d("WebDialogFragment onPageFinished:" + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.tag("MtDownload").d("onReceivedError errorCode" + errorCode + " description:" + description + " failingUrl:" + failingUrl);
                // WebViewClient error codes are negative, and -1 is the unknown error. So this
                // retries on specific failures such as a host lookup or a timeout, and ignores
                // unknown errors.
                if (errorCode < -1) {
                    //失败提醒不能弹出很多次
                    if (!mRetryToast) {
                        // Reloads the requested mWebUrl rather than failingUrl, which restarts the
                        // whole flow from the original page.
                        view.loadUrl(mWebUrl);
                        mRetryToast = true;
                        ToastManager.getInstance().show(R.string.tip_query_fail);
                    }
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                // Only logged: an HTTP error status neither stops the load nor triggers a retry.
                StringBuilder sb = new StringBuilder("onReceivedHttpError code:" + errorResponse.getStatusCode());
                sb.append(" ReasonPhrase:" + errorResponse.getReasonPhrase());
                appendHeaders(sb, errorResponse.getResponseHeaders());

                Logger.tag("MtDownload").d("onReceivedHttpError" + sb.toString());

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The superclass's default handling cancels the request, so the page stops
                // loading; here the error is only logged.
                super.onReceivedSslError(view, handler, error);
                Logger.tag("MtDownload").d("onReceivedSslError errorCode" + error.getPrimaryError() + error.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("WebDialogFragment shouldOverrideUrlLoading:");

                // Request URL, method and headers are read only on Lollipop and later; earlier
                // versions log just the prefix.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    stringBuilder.append(request.getUrl());
                    stringBuilder.append("\n");
                    stringBuilder.append(request.getMethod());
                    stringBuilder.append("\n");
                    appendHeaders(stringBuilder, request.getRequestHeaders());
                }

                Logger.tag("MtDownload").d(stringBuilder.toString());

                // With no hit-test result, the new URL is not followed: the current page reloads
                // and returning true consumes the navigation. Otherwise the superclass lets the
                // WebView load it.
                if (view.getHitTestResult() == null) {
                    view.reload();
                    Logger.tag("MtDownload").d("WebDialogFragment shouldOverrideUrlLoading:reload");
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        // Stored before loading so that onPageFinished() and onReceivedError() can compare against
        // it from the first callback.
        mWebUrl = getArguments().getString(KEY_INTENT_URL);
        mWebView.loadUrl(mWebUrl);

        Logger.tag("MtDownload").d("mWebUrl:" + mWebUrl);

        initDialog();
    }

    private void getWholeHtml() {

        // The overlay serves as the handler that schedules the delayed snapshot; without it
        // nothing is scheduled.
        if (mLoadingLayout == null) {
            return;
        }

        // evaluateJavascript exists from KitKat; older versions run the same script through a
        // javascript: URL. Both take the snapshot mIntervalTime milliseconds after the page
        // reports it has finished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mLoadingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (mWebView == null)
                        return;

                    // innerHTML omits the element's own tag, so the script wraps it in html tags
                    // before passing the string to Bridge.getSource().
                    mWebView.evaluateJavascript("javascript:window.java_obj.getSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');", null);
                }
            }, mIntervalTime);

        } else {
            mLoadingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mWebView == null)
                        return;
                    mWebView.loadUrl("javascript:window.java_obj.getSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
            }, mIntervalTime);
        }
    }

    /**
     * Each header becomes "key：value" on its own line, using a full-width colon; a null map adds
     * nothing.
     */
    private void appendHeaders(StringBuilder sb, Map<String, String> headers) {
        if (headers != null) {
            for (String key : headers.keySet()) {
                sb.append(key + "：" + headers.get(key) + "\n");
            }
        }
    }

    /**
     * Confirming calls the listener's dismiss() and closes the dialog; cancelling leaves the load
     * running.
     */
    private void showExit() {
        InsApplication.getInsApplication().showConfirmDialog(getActivity(), R.string.text_confirm_stop_download, new ConfirmListener() {
            @Override
            public void onConfirm(Object data) {
                if (mHtmlListener != null)
                    mHtmlListener.dismiss();
                dismissAllowingStateLoss();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void initDialog() {
        // With cancelling disabled, back presses and outside touches reach the listeners below
        // instead of closing the dialog directly.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts on key release only. If the overlay is visible it asks to stop; otherwise
                // it steps back in history. With no history it returns false, and because the
                // dialog is not cancelable the press has no effect.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (mLoadingLayout.getVisibility() == View.VISIBLE) {
                            showExit();
                            return true;
                        } else if (mWebView.canGoBack()) {
                            mWebView.goBack();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        getDialog().getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The hit box is the root view grown by 10 px on the left, top and right, and
                    // by 20 px at the bottom. With a 600x400 root, a touch at (605, 415) counts as
                    // inside, while one at (615, 100) opens the stop confirmation. Returning true
                    // consumes every touch on the decor view.
                    if (event.getX() >= -10 && event.getY() >= -10 && event.getX() < mRootView.getWidth() + 10 && event.getY() < mRootView.getHeight() + 20) {

                        // 对话框内部点击事件

                    } else {

                        showExit();

                    }
                }
                return true;
            }
        });
    }

    public final class Bridge {

        @JavascriptInterface
        public void getSource(String html) {

            // For URLs containing "/show" in any case, the markup is accepted only once it has a
            // video element with a non-empty src. Otherwise another snapshot is scheduled, so this
            // polls every mIntervalTime until the video appears.
            if (mWebUrl.toLowerCase().contains("/show")) {
                Element video = HtmlUtils.parse(html).selectFirst("video");
                if (video != null) {
                    String url = video.attr("src");
                    if (TextUtils.isEmpty(url)) {
                        getWholeHtml();
                        return;
                    }
                } else {
                    getWholeHtml();
                    return;
                }
            }

            if (mHtmlListener != null) {
                mHtmlListener.receiveData(html);
                // Cleared right after delivery, so a later finished page or repeated snapshot can
                // neither deliver twice nor dismiss again.
                mHtmlListener = null;

                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the page with a blank one so its content stops before the
                        // dialog closes.
                        mWebView.loadUrl("about:blank");
                    }
                });
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * receiveData() gets the page markup at most once; dismiss() is called only when the user
     * confirms stopping.
     */
    public interface IHtmlListener {
        void receiveData(String html);

        void dismiss();
    }
}
