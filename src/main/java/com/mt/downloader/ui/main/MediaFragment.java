/*
 * Shows one media entry and picks its view by an integer type: 1 renders an image, 2 and 5 play a
 * video, 3 loads a web page, and 4 (the default) shows text or HTML. newInstance packs the entry
 * into arguments, onCreate reads them back, initView looks up only the views that type needs, and
 * onActivityCreated fills them; when the page-ad flag is set, both of those steps do nothing.
 * Image and video entries whose address is still a URL are switched to their local save path, and
 * if that file is missing, reDownload fetches it, shows it, rewrites the stored path list in the
 * database and reports the result to the download listener. Video playback follows the fragment's
 * visibility hint and lifecycle, so only a visible page plays.
 */
package com.mt.downloader.ui.main;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.mt.downloader.InsApplication;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.http.WebViewPhotoManageScriptInterface;
import com.mt.downloader.utils.DownloadHelper;
import com.mt.downloader.utils.FileUriUtils;
import com.mt.downloader.utils.ImageLoader;
import com.mt.downloader.utils.MediaPathUtils;
import com.mt.downloader.widget.SpecialVideoView;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.billing.AdConfig;
import common.DateUtils;
import app.billing.UrlUtils;
import common.WebSettingsHelper;

import config.CrashReporter;
import display.DensityUtils;
import log.Logger;
import model.DownloadItem;
import com.bumptech.glide.request.target.ImageViewTarget;

public class MediaFragment extends AdFragment {

    public static final String KEY_INTENT_ID = "key_intent_id";
    public static final String KEY_INTENT_POSITION = "key_intent_position";
    public static final String KEY_INTENT_FROM = "key_intent_from";
    public static final String KEY_INTENT_URL = "key_intent_url";
    public static final String KEY_INTENT_TYPE = "key_intent_type";
    public static final String KEY_INTENT_AD = "key_intent_ad";
    private PhotoView mImageView;
    private ProgressBar mProgressBar;
    private SpecialVideoView mVideoView;
    /**
     * Defaults to 4, so a fragment created without arguments takes the text branch.
     */
    private int mMediaType = 4;
    /**
     * Depending on the type this holds a remote URL, a local file path, a web page address or the
     * text itself; checkLocalUrl and a successful video download overwrite it with the local path.
     */
    private String mMediaUrl;
    private WebView mWebView;
    private TextView mContentTv;
    private ScrollView mContentSv;
    /**
     * Stays -1 only if there are no arguments; newInstance stores 0 for a null id, and the
     * database lookup in reDownload then searches for id 0.
     */
    private long mMediaId = -1;
    private int mMediaPosition;

    /**
     * 长图支持
     */
    private static final int MAX_SCALE = 6;
    /**
     * An image goes to the subsampling view when either side is at least this many pixels, or when
     * one side is at least MAX_SCALE times the other.
     */
    private static final int MAX_SIZE = 4096;
    private SubsamplingScaleImageView mScaleIv;

    private DetailActivity.IDownloadListener mDownloadListener;
    /**
     * When true, initView and onActivityCreated set up no media view, so only the progress bar is
     * looked up.
     */
    private boolean mShowPageAd;

    /**
     * Returns false only when a download has been started, so callers must stop and leave display
     * to the download callback; a value that is not a URL is taken as already displayable and
     * returns true.
     */
    private boolean checkLocalUrl() {
        if (UrlUtils.hasUrl(mMediaUrl)) {
            File file = new File(getFilePath());
            if (file.exists() || file.isFile()) {
                // From here on the fragment works with the local file path instead of the URL.
                mMediaUrl = file.getPath();
                return true;
            } else {
                reDownload();
                return false;
            }
        }
        return true;
    }

    /**
     * The extension comes from the media type, or from the name when the type does not settle it,
     * and DownloadHelper builds the save location from the URL, the type and that extension.
     */
    private String getFilePath() {
        FileUriUtils.MediaType mediaType = FileUriUtils.MediaType.fromNameOrType(mMediaType, mMediaUrl);
        return DownloadHelper.getSavePath(mMediaUrl, mMediaType, mediaType.getExtension());
    }

    /**
     * A null id is stored as 0.
     */
    public static MediaFragment newInstance(int position, Long id, String url, String thumbUrl, int type, boolean showAd, DetailActivity.IDownloadListener downloadListener) {

        MediaFragment mediaFragment = new MediaFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_INTENT_POSITION, position);
        bundle.putLong(KEY_INTENT_ID, id == null ? 0 : id);
        bundle.putString(KEY_INTENT_FROM, thumbUrl);
        bundle.putInt(KEY_INTENT_TYPE, type);
        bundle.putString(KEY_INTENT_URL, url);
        bundle.putBoolean(KEY_INTENT_AD, showAd);

        // The listener is held on the instance and is not put in the bundle, so it is only present
        // on fragments built here.
        mediaFragment.setDownloadListener(downloadListener);

        mediaFragment.setArguments(bundle);
        return mediaFragment;
    }

    private void showImage(String url) {
        int width;
        int height;
        if (!TextUtils.isEmpty(url)) {

            int[] size = MediaPathUtils.getImageSize(url);
            // Without a readable size nothing is shown and the listener is not called.
            if (size == null) {
                return;
            }
            width = size[0];
            height = size[1];

            // 长图支持
            if (width == 0 || height == 0)
                return;

            // The estimated decoded size in megabytes is only logged and does not affect which
            // view is used.
            float sizeM = (width * height * DensityUtils.getPixelFactor() * 4.0F) / 1024 / 1024;
            Logger.tag("MtDownload").d(width + ":" + height + "大小：" + sizeM);
            // Integer division truncates the ratio. For example, 500x3000 gives 3000/500 = 6 and
            // uses the scaled view, while 600x3500 gives 5 with both sides under 4096 and uses
            // PhotoView. The zero check above keeps these divisions safe.
            if (height >= MAX_SIZE || (height / width) >= MAX_SCALE || width >= MAX_SIZE || width / height >= MAX_SCALE) {
                mImageView.setVisibility(View.GONE);
                mScaleIv.setVisibility(View.VISIBLE);

                float scaleRatio = MediaPathUtils.getScaleRatio(url);
                // The view starts at the ratio from MediaPathUtils, with the top-left corner as
                // centre and no rotation.
                mScaleIv.setImage(ImageSource.uri(url), new ImageViewState(scaleRatio, new PointF(0, 0), 0));
            } else {

                // A custom target lets the progress bar follow the load: it is shown on start only
                // if nothing is displayed yet, and hidden once a drawable arrives.
                ImageViewTarget<Drawable> target = new ImageViewTarget<Drawable>(mImageView) {

                    @Override
                    public void onStart() {
                        super.onStart();
                        if (mImageView.getDrawable() == null) {
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void setResource(Drawable drawable) {
                        // A null resource leaves the old image and the progress bar as they are.
                        if (drawable != null) {
                            mImageView.setImageDrawable(drawable);
                            mProgressBar.setVisibility(View.GONE);
                        }
                    }
                };

                ImageLoader.loadUrl(getActivity(), url, target);
            }
            // Success is reported once the image display has been started, not when the load
            // completes.
            if (mDownloadListener != null) {
                mDownloadListener.onDownload(true);
            }

        } else {
            // An empty path is reported to the listener as a failed download.
            if (mDownloadListener != null) {
                mDownloadListener.onDownload(false);
            }
        }
    }

    /**
     * Does nothing until initView has found a video view, which is why it can be called from
     * setUserVisibleHint before the views exist.
     */
    private void startPlayVideo() {
        if (mVideoView != null) {
            File file = new File(mMediaUrl);
            String time = DateUtils.formatTime(file.lastModified());
            Logger.tag("MtDownload").d("date:" + time);

            if (file.exists()) {
                mVideoView.setVideoPath(mMediaUrl);
            }
            // The view is made visible even when the file is missing, in which case no path is
            // set.
            mVideoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.media_fragment;
    }

    @Override
    public void initView() {
        // Looked up for every type, because reDownload and the web client show and hide it.
        mProgressBar = getElementView(R.id.progress_bar);

        if (!mShowPageAd) {
            switch (mMediaType) {
                case 1:
                    mImageView = getElementView(R.id.iv_image);

                    // 长图支持
                    mScaleIv = getElementView(R.id.iv_scale);

                    // A tap on the photo closes the host activity.
                    mImageView.getAttacher().setOnPhotoTapListener(new OnPhotoTapListener() {
                        @Override
                        public void onPhotoTap(ImageView view, float x, float y) {
                            getActivity().finish();
                        }
                    });
                    break;
                case 2:
                case 5:
                    mVideoView = getElementView(R.id.video_view);
                    break;
                case 3:
                    mWebView = getElementView(R.id.web_view);

                    mWebView.setBackgroundColor(Color.TRANSPARENT);
                    // Scripts on the page reach the object under the name "photoManager"; the
                    // injected click handler calls its saveResource.
                    mWebView.addJavascriptInterface(new WebViewPhotoManageScriptInterface(getActivity()), "photoManager");
                    WebSettings settings = mWebView.getSettings();
                    WebSettingsHelper.applySettings(settings);

                    mWebView.setWebChromeClient(new WebChromeClient() {
                    });
                    mWebView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // JavaScript is switched on again at both page start and page finish,
                            // so the image-click script can run whatever the helper's settings
                            // were.
                            view.getSettings().setJavaScriptEnabled(true);
                            super.onPageFinished(view, url);
                            Logger.tag("MtDownload").d("InsDetailFragment onPageFinished:" + url);
                            mProgressBar.setVisibility(View.GONE);

                            addImageClickListener(view);
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            view.getSettings().setJavaScriptEnabled(true);
                            super.onPageStarted(view, url, favicon);
                            Logger.tag("MtDownload").d("InsDetailFragment onPageStarted:" + url);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                            // When there is no hit-test result, the page is reloaded and the
                            // navigation is consumed.
                            if (view.getHitTestResult() == null) {
                                view.reload();
                                Logger.tag("MtDownload").d("InsDetailFragment shouldOverrideUrlLoading:reload");
                                return true;
                            } else {
                                // the page keeps to its own site: the photoManager bridge is not handed to other sites
                                return !TextUtils.equals(Uri.parse(mMediaUrl).getHost(), request.getUrl().getHost())
                                        || super.shouldOverrideUrlLoading(view, request);
                            }
                        }

                        // Hooks every image so a click hands its source to the "photoManager" interface
                        private void addImageClickListener(WebView webView) {
                            // The script runs once when loading finishes, so only img elements
                            // present at that moment receive the handler.
                            webView.loadUrl("javascript:(function(){var objs = document.getElementsByTagName(\"img\"); for(var i=0;i<objs.length;i++)  {    objs[i].onclick=function()      {          window.photoManager.saveResource(this.src);      }  }})()");
                        }
                    });
                    break;
                case 4:
                    mContentTv = getElementView(R.id.tv_content);
                    mContentSv = getElementView(R.id.sv_content);
                    // Lets the text area stretch to fill the scroll view when the content is
                    // short.
                    mContentSv.setFillViewport(true);
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!mShowPageAd) {
            switch (mMediaType) {
                case 1:
                    if (!checkLocalUrl()) {
                        return;
                    }
                    showImage(mMediaUrl);
                    break;
                case 2:
                case 5:
                    if (!checkLocalUrl()) {
                        return;
                    }
                    // Only the page the user can see starts playing; the others wait for
                    // setUserVisibleHint.
                    if (getUserVisibleHint()) {
                        startPlayVideo();
                    }
                    break;
                case 3:
                    // The progress bar stays visible until onPageFinished hides it.
                    mProgressBar.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.VISIBLE);
                    mWebView.loadUrl(mMediaUrl);
                    break;
                case 4:
                    mContentSv.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(mMediaUrl)) {
                        mContentTv.setText("Nothing");
                    } else {
                        // Text that AdConfig recognises as HTML is rendered with markup; anything
                        // else is shown literally, and empty content shows "Nothing".
                        if (AdConfig.isHtml(mMediaUrl)) {
                            mContentTv.setText(Html.fromHtml(mMediaUrl));
                        } else {
                            mContentTv.setText(mMediaUrl);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The cast requires the video view's parent to be a FrameLayout. Landscape removes the
        // bottom margin, and portrait restores a 25dp margin.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            if (mVideoView != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
                layoutParams.bottomMargin = 0;
                mVideoView.setLayoutParams(layoutParams);
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            if (mVideoView != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
                layoutParams.bottomMargin = DensityUtils.dp2px(25);
                mVideoView.setLayoutParams(layoutParams);
            }
        }

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, every field keeps its default value.
        if (getArguments() != null) {
            mMediaId = getArguments().getLong(KEY_INTENT_ID);
            mMediaPosition = getArguments().getInt(KEY_INTENT_POSITION);
            mMediaUrl = getArguments().getString(KEY_INTENT_URL);
            mMediaType = getArguments().getInt(KEY_INTENT_TYPE);
            mShowPageAd = getArguments().getBoolean(KEY_INTENT_AD);
        }
    }

    @Override
    public void onDestroyView() {

        // The video view is released before the base class tears down the views.
        if (mVideoView != null) {
            mVideoView.onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback resumes only for the visible page, in line with onActivityCreated and
        // setUserVisibleHint.
        if (mVideoView != null && getUserVisibleHint()) {
            mVideoView.onResume();
        }
    }

    public void reDownload() {
        // Keeps the original URL, because the video branch overwrites mMediaUrl before the
        // database step searches for the old entry.
        String mediaUrl = mMediaUrl;
        mProgressBar.setVisibility(View.VISIBLE);
        DownloadHelper.download(mMediaType, mMediaUrl, getFilePath(), new MediaPathUtils.DownloadCallback() {
            @Override
            public void onDownloadProgress(int progress) {


            }

            @Override
            public void onFakeDownload() {
            }

            @Override
            public void onDownloadStatus(boolean isSuccess, String filePath, Exception e) {
                if (isSuccess) {
                    if (mMediaType == 1) {

                        // post hands the UI update to the view's message queue, so it runs on the
                        // main thread whatever thread calls the callback.
                        mProgressBar.post(() -> {
                            showImage(filePath);
                        });

                    } else if (mMediaType == 2 || mMediaType == 5) {
                        // Only the video branch saves the new path in mMediaUrl, because
                        // startPlayVideo reads the field instead of taking a parameter.
                        mMediaUrl = filePath;
                        mProgressBar.post(() -> {
                            startPlayVideo();
                        });
                    }

                    // 更新数据库
                    InsBeanDao downloadItemDao = InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
                    // Finds the stored entry by mMediaId; if none matches, the database is left
                    // untouched.
                    List<DownloadItem> insBeans = downloadItemDao.queryRaw("where " + InsBeanDao.Properties.Id.columnName + "=?", String.valueOf(mMediaId));
                    if (insBeans.size() > 0) {
                        DownloadItem insBean = insBeans.get(0);
                        String url = insBean.getFilePath();
                        if (!TextUtils.isEmpty(url)) {
                            // The stored path is a list joined by the literal "BreakChar". The
                            // entry equal to the original URL is replaced by the local path, and
                            // if the URL is not in the list nothing is written.
                            String[] urls = url.split("BreakChar");
                            int index = Arrays.asList(urls).indexOf(mediaUrl);
                            if (index >= 0) {
                                urls[index] = filePath;
                                StringBuilder stringBuilder = new StringBuilder();
                                for (String urlString : urls) {
                                    stringBuilder.append(urlString).append("BreakChar");
                                }

                                String newUrl = stringBuilder.toString();
                                // Removes the trailing separator, which is 9 characters long. For
                                // example, [a, /p] is joined as "aBreakChar/pBreakChar" and saved
                                // as "aBreakChar/p".
                                insBean.setFilePath(newUrl.substring(0, newUrl.length() - 9));
                                downloadItemDao.update(insBean);
                            }
                        }
                    }
                } else {
                    // On failure the exception is reported and a toast is shown; the stored paths
                    // are not changed.
                    CrashReporter.getInstance().report(e);
                    ToastManager.getInstance().show(R.string.tip_download_fail);
                }
                // The listener is told the result on success and on failure alike.
                if (mDownloadListener != null) {
                    mDownloadListener.onDownload(isSuccess);
                }
                // The progress bar is hidden in both cases, through the main thread.
                mProgressBar.post(() -> {
                    mProgressBar.setVisibility(View.GONE);
                });
            }
        });
    }

    public void setDownloadListener(DetailActivity.IDownloadListener downloadListener) {
        mDownloadListener = downloadListener;
    }

    /**
     * Only replaces the field; nothing is reloaded until a later lifecycle or visibility call uses
     * it.
     */
    public void setMediaUrl(String mediaUrl) {
        mMediaUrl = mediaUrl;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible starts playback, and becoming hidden pauses it; both calls do nothing
        // for types without a video view.
        if (isVisibleToUser) {
            startPlayVideo();
        } else {
            if (mVideoView != null) {
                mVideoView.onPause();
            }
        }
    }
}
