/*
 * Resolves a shared post link into a DownloadItem, downloads its media and saves the result
 * through the DAO, reporting each stage to a DownloadListener. run, or a direct call to
 * parseAndDispatch, picks a parser by URL shape and platform. processResource then chooses between
 * saving at once, the multi-part path, an optional watermark dialog with a reward ad, and the
 * segmented download. startDownload splits the item's file path on "BreakChar" and downloads each
 * piece. Piece callbacks funnel into the synchronized onSegmentResult, which retries, tracks
 * progress and calls mergeSegments once every piece is in.
 */
package download.tasks;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import app.billing.ActivityUtils;
import app.billing.AdPolicy;
import app.social.SocialApp;

import com.mt.downloader.InsApplication;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.ui.main.WebDialogFragment;
import com.mt.downloader.utils.DownloadHelper;
import com.mt.downloader.utils.FileUriUtils;
import com.mt.downloader.utils.MediaPathUtils;
import com.mt.downloader.utils.WebPostParser;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import model.DownloadItem;

import config.AppConfig;
import config.CrashReporter;

import thread.ThreadUtils;

import log.Logger;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTask extends DownloadTaskBase implements java.lang.Runnable {
    /**
     * When true, processResource skips the watermark dialog, and piece callbacks are still applied
     * after the listener stops reporting a downloading status.
     */
    public boolean autoConfirm;
    public InsBeanDao dao;
    public SocialApp platform;
    public String url;
    /**
     * Set by the first piece that runs out of retries, so later exhausted pieces of the same task
     * do not call downloadFail again.
     */
    private boolean failed;

    /**
     * Callbacks the task uses to drive the host screen. getActivity also gates the steps that need
     * a live activity, and the countdown-timer methods are started and cancelled around piece
     * retries.
     */
    public interface DownloadListener {

        Activity getActivity();

        void showProgressBar(DownloadItem downloadItem);

        void showLoading();

        void showMedia(DownloadItem downloadItem);

        boolean isDownloadingStatus();

        void downloadFail(Exception exception, DownloadItem downloadItem);

        void dismissLoading();

        void hideProgressBar();

        void changeCountDownIntervalTime(boolean longInterval);

        void resetProgressBar(DownloadItem downloadItem);

        void cancelCountDownTimer(DownloadItem downloadItem);

        void startCountDownTimer(DownloadItem downloadItem);

        void onDownloadProgressChanged(int progress, DownloadItem downloadItem);

        void onDownloaded(DownloadItem downloadItem);
    }

    /**
     * Only stores its arguments; no work starts until run or parseAndDispatch is called.
     */
    public DownloadTask(String url, SocialApp platform, InsBeanDao dao, boolean autoConfirm, DownloadListener listener) {
        this.url = url;
        this.platform = platform;
        this.dao = dao;
        this.listener = listener;
        this.autoConfirm = autoConfirm;
    }

    @Override
    public void run() {
        parseAndDispatch();
    }

    /**
     * Does nothing when there is no listener. Any exception thrown while parsing or inside
     * processResource is caught below and reported as downloadFail with an item that carries only
     * the URL. This includes the one raised for an item with neither a user id nor a user name.
     */
    public void parseAndDispatch() {
        if (this.listener != null) {
            this.listener.showLoading();
            try {
                DownloadItem downloadItem = null;
                String pageUrl;
                // The check ignores case, so a link containing "/SHOW" also takes the web-page
                // path, which needs a live activity to host the dialog.
                if (this.url.toLowerCase().contains("/show")) {
                    if (!ActivityUtils.isAlive(this.listener.getActivity())) {
                        if (this.listener != null) {
                            this.listener.downloadFail(new Exception("activity is not running"), new DownloadItem().setUrl(this.url));
                        }
                    } else {
                        pageUrl = this.url;
                        if (!TextUtils.isEmpty(Uri.parse(this.url).getQueryParameter("fid"))) {
                            StringBuilder builder = new StringBuilder();
                            builder.append("https://weibo.com/tv/show/");
                            builder.append(Uri.parse(this.url).getQueryParameter("fid"));
                            builder.append("?from=old_pc_videoshow");
                            pageUrl = builder.toString();
                        }
                        WebDialogFragment.show(this.listener.getActivity(), pageUrl, new WebDialogFragment.IHtmlListener() {
                            @Override
                            public void receiveData(String html) {
                                // Parsing moves off the calling thread through
                                // ThreadUtils.execute. The parsed item keeps the original shared
                                // URL, not the rebuilt page URL.
                                ThreadUtils.execute(() -> handleHtml(html));
                            }

                            @Override
                            public void dismiss() {
                                if (DownloadTask.this.listener != null) {
                                    DownloadTask.this.listener.downloadFail(new Exception("cancel download"), new DownloadItem().setUrl(DownloadTask.this.url));
                                }
                            }

                            private void handleHtml(String html) {
                                try {
                                    DownloadItem item = WebPostParser.parseWeiboCard(html);
                                    item.setUrl(DownloadTask.this.url);
                                    // Only the exact verify result "verified-fail" stops the
                                    // download; any other value, including null, goes on to
                                    // processResource.
                                    if (!TextUtils.equals(item.getVerifyResult(), "verified-fail")) {
                                        DownloadTask.this.processResource(DownloadTask.this.dao, item);
                                    } else {
                                        if (DownloadTask.this.listener != null) {
                                            DownloadTask.this.listener.downloadFail(new Exception("This post is not supported~"), item);
                                        }
                                        ToastManager.getInstance().show(R.string.tip_post_not_supported);
                                    }
                                } catch (Exception e) {
                                    if (DownloadTask.this.listener != null) {
                                        DownloadTask.this.listener.downloadFail(e, new DownloadItem().setUrl(DownloadTask.this.url));
                                    }
                                }
                            }
                        });
                    }
                } else {
                    switch (this.platform) {
                        case WEIBO:
                            // A direct .mp4 link needs no parsing, so the item is built by hand.
                            // Its file path repeats the URL around the separator, e.g.
                            // "v.mp4BreakCharv.mp4", which splits into two pieces. That even count
                            // lets processResource offer the quality dialog.
                            if (this.url.toLowerCase().contains(".mp4")) {
                                downloadItem = new DownloadItem();
                                downloadItem.setPlatform(SocialApp.WEIBO.getCode());
                                downloadItem.setUrl(this.url);
                                StringBuilder builder = new StringBuilder();
                                builder.append(this.url);
                                builder.append("BreakChar");
                                builder.append(this.url);
                                downloadItem.setFilePath(builder.toString());
                                downloadItem.setUserName("微博视频");
                                downloadItem.setContent("只有视频~");
                                downloadItem.setCover("http://img.t.sinajs.cn/t5/style/images/staticlogo/groups2.png");
                                // Type 2 also makes startDownload show the downloading toast and
                                // use the long countdown interval, and it makes notifyProgress
                                // always report.
                                downloadItem.setType(2);
                                break;
                            }
                            downloadItem = WebPostParser.parseWeiboRenderData(this.url, 0);
                            break;
                        case WEICO:
                            downloadItem = WebPostParser.parseWeicoPost(this.url, 0);
                            // Falls back to the Weibo render-data parser when the Weico parse
                            // yields neither a user id nor a user name.
                            if (TextUtils.isEmpty(downloadItem.getUserId()) && TextUtils.isEmpty(downloadItem.getUserName())) {
                                downloadItem = WebPostParser.parseWeiboRenderData(this.url, 0);
                            }
                            break;
                        case WEILZ:
                            downloadItem = WebPostParser.parseWeilzPage(this.url);
                            break;
                    }
                    // A platform outside these three cases leaves downloadItem null, so this call
                    // throws and the outer catch reports the failure.
                    if (TextUtils.equals(downloadItem.getVerifyResult(), "verified-fail")) {
                        if (this.listener != null) {
                            this.listener.downloadFail(new Exception("This post is not supported~"), downloadItem);
                        }
                        ToastManager.getInstance().show(R.string.tip_post_not_supported);
                    } else {
                        processResource(this.dao, downloadItem);
                    }
                }
            } catch (Exception e) {
                if (this.listener != null) {
                    this.listener.downloadFail(e, new DownloadItem().setUrl(this.url));
                }
            }
        }
    }

    /**
     * Works from the item's file path, a list of URLs or paths joined by "BreakChar". The
     * NullPointerException thrown below is not caught here; the callers in this class wrap
     * processResource in try blocks that turn it into downloadFail.
     */
    public final void processResource(InsBeanDao insBeanDao, DownloadItem downloadItem) {
        if (this.listener != null) {
            this.listener.dismissLoading();
        }
        // An item with nothing to download is marked type 4. If it has a user id or name, the
        // final branch saves it at once.
        if (TextUtils.isEmpty(downloadItem.getFilePath())) {
            downloadItem.setType(4);
        }
        if (TextUtils.isEmpty(downloadItem.getUserId()) && TextUtils.isEmpty(downloadItem.getUserName())) {
            throw new NullPointerException("userId or userName cannot be null");
        } else if (downloadItem.getType() == 3) {
            downloadMultiPart(insBeanDao, downloadItem);
        } else if (!TextUtils.isEmpty(downloadItem.getFilePath())) {
            if (needsConfirm(downloadItem) || needsWatermark(downloadItem)) {
                // The dialog is skipped when no quality ad is due or when the path splits into an
                // odd number of pieces. For example, "a" gives 1 piece and goes straight on, while
                // "aBreakCharb" gives 2 and may show the dialog. On the direct path, high quality
                // is granted if the user already has it, if this is a first download, or if
                // autoConfirm is set.
                if (!AdPolicy.shouldShowQualityAd() || downloadItem.getFilePath().split("BreakChar").length % 2 != 0) {
                    prepareDownload(AdPolicy.isHighQuality() || AdPolicy.isFirstDownload() || this.autoConfirm, downloadItem, insBeanDao, false);
                } else if (!ActivityUtils.isAlive(this.listener.getActivity())) {
                    if (this.listener != null) {
                        this.listener.downloadFail(new Exception("isActivityRunning false"), downloadItem);
                    }
                } else if (this.autoConfirm) {
                    prepareDownload(true, downloadItem, insBeanDao, true);
                } else {
                    // The dialog must be shown on the UI thread, while processResource may be
                    // running on the background thread that parsed the page.
                    this.listener.getActivity().runOnUiThread(() -> showWatermarkDialog(downloadItem, insBeanDao));
                }
            } else {
                startDownload(insBeanDao, downloadItem, false);
            }
        } else {
            onDownloadSuccess(insBeanDao, downloadItem);
        }
    }


    /**
     * Confirming plays a reward ad and continues in high quality only if the ad was watched.
     * Declining continues without high quality, so either choice still starts the download.
     */
    private void showWatermarkDialog(DownloadItem downloadItem, InsBeanDao insBeanDao) {
        InsApplication.getInsApplication().showNormalDialog(this.listener.getActivity(), R.string.text_no_watermark, R.string.text_no_watermark_video, null, new BaseDialogFragment.ConfirmListener() {
            @Override
            public void onConfirm(Object obj) {
                InsApplication.getInsApplication().showAdReward(DownloadTask.this.listener.getActivity(), isWatched -> continueDownload(downloadItem, insBeanDao, isWatched), true);
            }

            @Override
            public void onCancel() {
                prepareDownload(false, downloadItem, insBeanDao, false);
            }

            private void continueDownload(DownloadItem item, InsBeanDao itemDao, boolean isWatched) {
                if (isWatched) {
                    // A watched ad stores the high_quality preference and updates the quality-ad
                    // time before the download starts.
                    AppConfig.getInstance().getPrefStore().put("high_quality", true);
                    AdPolicy.updateQualityAdTime(false);
                }
                prepareDownload(isWatched, item, itemDao, true);
            }
        }, null);
    }

    /**
     * highQuality reaches the watermark step only when needsWatermark is true; prompted is passed
     * on unchanged to startDownload.
     */
    public final void prepareDownload(boolean highQuality, DownloadItem downloadItem, InsBeanDao insBeanDao, boolean prompted) {
        if (needsWatermark(downloadItem)) {
            applyWatermark(highQuality, downloadItem);
        }
        startDownload(insBeanDao, downloadItem, prompted);
    }

    /**
     * Marks the item with status "1" before any piece starts; onDownloadSuccess later sets "2".
     */
    public final void startDownload(InsBeanDao insBeanDao, DownloadItem downloadItem, boolean prompted) {
        if (downloadItem.getType() == 2) {
            ToastManager.getInstance().show(R.string.tip_is_downloading);
        }
        downloadItem.setDownloadStatus("1");
        if (this.listener != null) {
            this.listener.showProgressBar(downloadItem);
            if (ActivityUtils.isAlive(this.listener.getActivity())) {
                this.listener.getActivity().runOnUiThread(() -> updateProgressUi(prompted));
            }
        }
        List<String> segList = Arrays.asList(downloadItem.getFilePath().split("BreakChar"));
        // A TreeMap keyed by piece index keeps results sorted, so mergeSegments joins paths in
        // their original order whatever order the downloads finish in.
        TreeMap<Integer, String> map = new TreeMap<>();
        // Four or fewer pieces of an item that is not type 2 use the short countdown interval.
        // Five or more pieces, or any type 2 item, use the long one.
        if (segList.size() <= 4 && downloadItem.getType() != 2) {
            if (this.listener != null) {
                this.listener.changeCountDownIntervalTime(false);
            }
        } else if (this.listener != null) {
            this.listener.changeCountDownIntervalTime(true);
        }
        for (int i = 0; i < segList.size(); i++) {
            // Each piece gets its own attempt counter starting at 1, so retries of one piece do
            // not use up another's budget. All pieces share the same map and total.
            downloadSegment(segList.get(i), i, map, segList.size(), insBeanDao, new AtomicInteger(1), downloadItem);
        }
        // Only a type 1 item with a single piece starts the countdown timer here.
        if (downloadItem.getType() != 1) {
            return;
        }
        if (segList.size() == 1 && this.listener != null) {
            this.listener.startCountDownTimer(downloadItem);
        }
    }

    private void updateProgressUi(boolean prompted) {
    }

    /**
     * Synchronized because piece callbacks may arrive concurrently and all write the shared map
     * and the failed flag. Progress is completed pieces over total; with 4 pieces and 3 done it
     * reports 3*100/4 = 75. A failing piece is retried while its counter, incremented first, stays
     * at or below 3. Starting from 1, that gives two retries, or three attempts, before the task
     * fails.
     */
    public final synchronized void onSegmentResult(boolean isSuccess, Map<Integer, String> map, Integer index, String path, DownloadItem downloadItem, int total, InsBeanDao insBeanDao, AtomicInteger attempts, String segmentUrl, Exception exception) {
        if (isSuccess) {
            map.put(index, path);
            notifyProgress((map.size() * 100) / total, downloadItem);
            if (map.size() == total) {
                mergeSegments(map, insBeanDao, downloadItem);
            }
        } else if (attempts.incrementAndGet() <= 3) {
            if (this.listener != null) {
                // The countdown is cancelled before the same piece is downloaded again under the
                // same index.
                this.listener.cancelCountDownTimer(downloadItem);
            }
            downloadSegment(segmentUrl, index, map, total, insBeanDao, attempts, downloadItem);
        } else {
            // The progress reported on final failure counts only the pieces that succeeded.
            notifyProgress((map.size() * 100) / total, downloadItem);
            if (this.listener != null && !failed) {
                failed = true;
                this.listener.downloadFail(exception, new DownloadItem().setUrl(this.url));
            }
        }
    }


    /**
     * Picks the media type from the item type and the piece URL, then hands the piece to
     * DownloadHelper with a save path built from that type's category and extension.
     */
    public final void downloadSegment(final String segmentUrl, final Integer index, final Map<Integer, String> map, int total, final InsBeanDao insBeanDao, final AtomicInteger attempts, final DownloadItem downloadItem) {
        FileUriUtils.MediaType mediaType = FileUriUtils.MediaType.fromNameOrType(downloadItem.getType(), segmentUrl);
        MediaPathUtils.DownloadCallback callback = new MediaPathUtils.DownloadCallback() {
            @Override
            public void onDownloadStatus(boolean isSuccess, String path, Exception e) {
                if (DownloadTask.this.listener != null) {
                    // A result is applied only while the listener still reports a downloading
                    // status or autoConfirm is set. Otherwise the result is dropped and the
                    // progress bar hidden, so the pieces are never merged.
                    if (DownloadTask.this.autoConfirm || DownloadTask.this.listener.isDownloadingStatus()) {
                        DownloadTask.this.onSegmentResult(
                                isSuccess,
                                map,
                                index,
                                path,
                                downloadItem,
                                total,
                                insBeanDao,
                                attempts,
                                segmentUrl,
                                e
                        );
                    } else {
                        DownloadTask.this.listener.hideProgressBar();
                    }
                }
            }

            @Override
            public void onDownloadProgress(int progress) {
                DownloadTask.this.notifyProgress(progress, downloadItem);
            }

            @Override
            public void onFakeDownload() {
                if (DownloadTask.this.listener != null) {
                    DownloadTask.this.listener.startCountDownTimer(downloadItem);
                }
            }
        };
        int category = mediaType.getCategory();
        DownloadHelper.download(category, segmentUrl, DownloadHelper.getSavePath(segmentUrl, category, mediaType.getExtension()), callback);
    }

    /**
     * Downloads the single file at the item's URL, not its file path; an item without a URL is
     * saved as it is.
     */
    public final void downloadMultiPart(final InsBeanDao insBeanDao, final DownloadItem downloadItem) {
        String mediaUrl = downloadItem.getUrl();
        if (TextUtils.isEmpty(mediaUrl)) {
            onDownloadSuccess(insBeanDao, downloadItem);
            return;
        }
        if (this.listener != null) {
            this.listener.startCountDownTimer(downloadItem);
        }
        FileUriUtils.MediaType mediaType = FileUriUtils.MediaType.fromName(mediaUrl);
        MediaPathUtils.DownloadCallback callback = new MediaPathUtils.DownloadCallback() {
            @Override
            public void onFakeDownload() {
            }

            @Override
            public void onDownloadProgress(int progress) {
                DownloadTask.this.notifyProgress(progress, downloadItem);
            }

            @Override
            public void onDownloadStatus(boolean isSuccess, String path, Exception e) {
                if (isSuccess) {
                    // The new local path is appended after the existing file path with the
                    // separator, so file path "a" and download "b" give "aBreakCharb".
                    StringBuilder segments = new StringBuilder()
                            .append(downloadItem.getFilePath())
                            .append("BreakChar")
                            .append(path);

                    downloadItem.setFilePath(segments.toString());
                } else {
                    // A failure goes to the crash reporter as well as to the listener, and nothing
                    // is saved.
                    CrashReporter.getInstance().report(e);
                    if (DownloadTask.this.listener != null) {
                        DownloadTask.this.listener.downloadFail(e, new DownloadItem().setUrl(DownloadTask.this.url));
                    }
                    return;
                }
                DownloadTask.this.notifyProgress(100, downloadItem);
                DownloadTask.this.onDownloadSuccess(insBeanDao, downloadItem);
            }
        };
        int category = mediaType.getCategory();
        DownloadHelper.download(category, mediaUrl, DownloadHelper.getSavePath(mediaUrl, category, mediaType.getExtension()), callback);
    }

    /**
     * Joins the downloaded paths in ascending index order, leaves out empty ones, and stores the
     * result as the item's new file path.
     */
    public final void mergeSegments(Map<Integer, String> map, InsBeanDao insBeanDao, DownloadItem downloadItem) {
        Iterator<Integer> it = map.keySet().iterator();
        StringBuilder stringBuilder = new StringBuilder();
        while (it.hasNext()) {
            String path = map.get(it.next());
            if (!TextUtils.isEmpty(path)) {
                stringBuilder.append(path);
                stringBuilder.append("BreakChar");
            }
        }
        String paths = stringBuilder.toString();
        // If there is no item or every path was empty, the download fails instead of saving an
        // empty record.
        if (downloadItem == null || TextUtils.isEmpty(paths)) {
            if (this.listener != null) {
                this.listener.downloadFail(new NullPointerException("insertResource result is Empty"), new DownloadItem().setUrl(this.url));
            }
            return;
        }
        // Strips the trailing separator, which is 9 characters long, so "aBreakCharbBreakChar"
        // becomes "aBreakCharb".
        downloadItem.setFilePath(paths.substring(0, paths.length() - 9));
        // Saves at once unless the item needs confirmation and either a quality pass is due or
        // autoConfirm is set. In that case a further doDownload round follows, after the countdown
        // is cancelled and the progress bar is reset.
        if (!needsConfirm(downloadItem) || (!AdPolicy.shouldShowQuality() && !this.autoConfirm)) {
            onDownloadSuccess(insBeanDao, downloadItem);
            return;
        }
        ToastManager.getInstance().show(R.string.tip_is_downloading);
        if (this.listener != null) {
            this.listener.cancelCountDownTimer(downloadItem);
            this.listener.resetProgressBar(downloadItem);
        }
        doDownload(downloadItem, insBeanDao);
    }


    @Override
    public void onDownloadSuccess(InsBeanDao insBeanDao, DownloadItem downloadItem) {
        try {
            if (AppConfig.getInstance().getPrefStore().get("first_download_time", Long.valueOf(0L)).longValue() == 0) {
                AppConfig.getInstance().getPrefStore().put("first_download_time", System.currentTimeMillis());
            }
            downloadItem.setDownloadStatus("2");
            insBeanDao.insert(downloadItem);
            StringBuilder message = (new StringBuilder()).append("InsBean Id:")
                    .append(downloadItem.getId());
            Logger.tag("MtDownload").d(message.toString());
            ToastManager.getInstance().show(R.string.tip_download_success);
            if (this.listener != null) {
                this.listener.showMedia(downloadItem);
            }
        } catch (Exception e) {
            Logger.tag("MtDownload").d("downloadSuccess:" + e.getMessage());
            if (this.listener != null) {
                this.listener.onDownloaded(downloadItem);
            }
            ToastManager.getInstance().show(R.string.tip_download_yet);
        }
    }

    /**
     * Progress reaches the listener only for type 2 items or for items whose file path splits into
     * at least two pieces; an empty or single-piece path of any other type reports nothing.
     */
    public void notifyProgress(int progress, DownloadItem downloadItem) {
        if (downloadItem.getType() != 2 && (TextUtils.isEmpty(downloadItem.getFilePath()) || downloadItem.getFilePath().split("BreakChar").length <= 1)) {
            return;
        }
        if (this.listener != null) {
            this.listener.onDownloadProgressChanged(progress, downloadItem);
        }
    }
}
