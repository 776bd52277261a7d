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
    public boolean autoConfirm;
    public InsBeanDao dao;
    public SocialApp platform;
    public String url;
    private boolean failed;

    public interface DownloadListener {

        Activity getActivity();

        void showProgressBar(DownloadItem downloadItem);

        void showLoading();

        void showMedia(DownloadItem downloadItem);

        boolean isDownloadingStatus();

        void downloadFail(Exception exception, DownloadItem downloadItem);

        void dismissLoading();

        void hideProgressBar();

        void changeCountDownIntervalTime(boolean z);

        void resetProgressBar(DownloadItem downloadItem);

        void cancelCountDownTimer(DownloadItem downloadItem);

        void startCountDownTimer(DownloadItem downloadItem);

        void onDownloadProgressChanged(int i, DownloadItem downloadItem);

        void onDownloaded(DownloadItem downloadItem);
    }

    public DownloadTask(String str, SocialApp socialApp, InsBeanDao insBeanDao, boolean z, DownloadListener downloadItem) {
        this.url = str;
        this.platform = socialApp;
        this.dao = insBeanDao;
        this.listener = downloadItem;
        this.autoConfirm = z;
    }

    @Override
    public void run() {
        parseAndDispatch();
    }

    public void parseAndDispatch() {
        if (this.listener != null) {
            this.listener.showLoading();
            try {
                DownloadItem downloadRelatedRow = null;
                String url2;
                if (this.url.toLowerCase().contains("/show")) {
                    if (!ActivityUtils.isAlive(this.listener.getActivity())) {
                        if (this.listener != null) {
                            this.listener.downloadFail(new Exception("activity is not running"), new DownloadItem().setUrl(this.url));
                        }
                    } else {
                        url2 = this.url;
                        if (!TextUtils.isEmpty(Uri.parse(this.url).getQueryParameter("fid"))) {
                            StringBuilder append = new StringBuilder();
                            append.append("https://weibo.com/tv/show/");
                            append.append(Uri.parse(this.url).getQueryParameter("fid"));
                            append.append("?from=old_pc_videoshow");
                            url2 = append.toString();
                        }
                        WebDialogFragment.show(this.listener.getActivity(), url2, new WebDialogFragment.IHtmlListener() {
                            @Override
                            public void receiveData(String str) {
                                ThreadUtils.execute(() -> handleHtml(str));
                            }

                            @Override
                            public void dismiss() {
                                if (DownloadTask.this.listener != null) {
                                    DownloadTask.this.listener.downloadFail(new Exception("cancel download"), new DownloadItem().setUrl(DownloadTask.this.url));
                                }
                            }

                            private void handleHtml(String str) {
                                try {
                                    DownloadItem parseWeiboCard = WebPostParser.parseWeiboCard(str);
                                    parseWeiboCard.setUrl(DownloadTask.this.url);
                                    if (!TextUtils.equals(parseWeiboCard.getVerifyResult(), "verified-fail")) {
                                        DownloadTask.this.processResource(DownloadTask.this.dao, parseWeiboCard);
                                    } else {
                                        if (DownloadTask.this.listener != null) {
                                            DownloadTask.this.listener.downloadFail(new Exception("This post is not supported~"), parseWeiboCard);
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
                            if (this.url.toLowerCase().contains(".mp4")) {
                                downloadRelatedRow = new DownloadItem();
                                downloadRelatedRow.setPlatform(SocialApp.WEIBO.getCode());
                                downloadRelatedRow.setUrl(this.url);
                                StringBuilder append2 = new StringBuilder();
                                append2.append(this.url);
                                append2.append("BreakChar");
                                append2.append(this.url);
                                downloadRelatedRow.setFilePath(append2.toString());
                                downloadRelatedRow.setUserName("微博视频");
                                downloadRelatedRow.setContent("只有视频~");
                                downloadRelatedRow.setCover("http://img.t.sinajs.cn/t5/style/images/staticlogo/groups2.png");
                                downloadRelatedRow.setType(2);
                                break;
                            }
                            downloadRelatedRow = WebPostParser.parseWeiboRenderData(this.url, 0);
                            break;
                        case WEICO:
                            downloadRelatedRow = WebPostParser.parseWeicoPost(this.url, 0);
                            if (TextUtils.isEmpty(downloadRelatedRow.getUserId()) && TextUtils.isEmpty(downloadRelatedRow.getUserName())) {
                                downloadRelatedRow = WebPostParser.parseWeiboRenderData(this.url, 0);
                            }
                            break;
                        case WEILZ:
                            downloadRelatedRow = WebPostParser.parseWeilzPage(this.url);
                            break;
                    }
                    if (TextUtils.equals(downloadRelatedRow.getVerifyResult(), "verified-fail")) {
                        if (this.listener != null) {
                            this.listener.downloadFail(new Exception("This post is not supported~"), downloadRelatedRow);
                        }
                        ToastManager.getInstance().show(R.string.tip_post_not_supported);
                    } else {
                        processResource(this.dao, downloadRelatedRow);
                    }
                }
            } catch (Exception e) {
                if (this.listener != null) {
                    this.listener.downloadFail(e, new DownloadItem().setUrl(this.url));
                }
            }
        }
    }

    public final void processResource(InsBeanDao insBeanDao, DownloadItem downloadItem) {
        if (this.listener != null) {
            this.listener.dismissLoading();
        }
        if (TextUtils.isEmpty(downloadItem.getFilePath())) {
            downloadItem.setType(4);
        }
        if (TextUtils.isEmpty(downloadItem.getUserId()) && TextUtils.isEmpty(downloadItem.getUserName())) {
            throw new NullPointerException("userId or userName cannot be null");
        } else if (downloadItem.getType() == 3) {
            downloadMultiPart(insBeanDao, downloadItem);
        } else if (!TextUtils.isEmpty(downloadItem.getFilePath())) {
            if (needsConfirm(downloadItem) || needsWatermark(downloadItem)) {
                if (!AdPolicy.shouldShowQualityAd() || downloadItem.getFilePath().split("BreakChar").length % 2 != 0) {
                    prepareDownload(AdPolicy.isHighQuality() || AdPolicy.isFirstDownload() || this.autoConfirm, downloadItem, insBeanDao, false);
                } else if (!ActivityUtils.isAlive(this.listener.getActivity())) {
                    if (this.listener != null) {
                        this.listener.downloadFail(new Exception("isActivityRunning false"), downloadItem);
                    }
                } else if (this.autoConfirm) {
                    prepareDownload(true, downloadItem, insBeanDao, true);
                } else {
                    this.listener.getActivity().runOnUiThread(() -> showWatermarkDialog(downloadItem, insBeanDao));
                }
            } else {
                startDownload(insBeanDao, downloadItem, false);
            }
        } else {
            onDownloadSuccess(insBeanDao, downloadItem);
        }
    }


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
                    AppConfig.getInstance().getPrefStore().put("high_quality", true);
                    AdPolicy.updateQualityAdTime(false);
                }
                prepareDownload(isWatched, item, itemDao, true);
            }
        }, null);
    }

    public final void prepareDownload(boolean z, DownloadItem downloadItem, InsBeanDao insBeanDao, boolean z2) {
        if (needsWatermark(downloadItem)) {
            applyWatermark(z, downloadItem);
        }
        startDownload(insBeanDao, downloadItem, z2);
    }

    public final void startDownload(InsBeanDao insBeanDao, DownloadItem downloadItem, boolean z) {
        if (downloadItem.getType() == 2) {
            ToastManager.getInstance().show(R.string.tip_is_downloading);
        }
        downloadItem.setDownloadStatus("1");
        if (this.listener != null) {
            this.listener.showProgressBar(downloadItem);
            if (ActivityUtils.isAlive(this.listener.getActivity())) {
                this.listener.getActivity().runOnUiThread(() -> updateProgressUi(z));
            }
        }
        List segList = Arrays.asList(downloadItem.getFilePath().split("BreakChar"));
        TreeMap<Integer, String> map = new TreeMap<>();
        if (segList.size() <= 4 && downloadItem.getType() != 2) {
            if (this.listener != null) {
                this.listener.changeCountDownIntervalTime(false);
            }
        } else if (this.listener != null) {
            this.listener.changeCountDownIntervalTime(true);
        }
        for (int i = 0; i < segList.size(); i++) {
            downloadSegment((String) segList.get(i), i, map, segList.size(), insBeanDao, new AtomicInteger(1), downloadItem);
        }
        if (downloadItem.getType() != 1) {
            return;
        }
        if (segList.size() == 1 && this.listener != null) {
            this.listener.startCountDownTimer(downloadItem);
        }
    }

    private void updateProgressUi(boolean z) {
    }

    public final synchronized void onSegmentResult(boolean z, Map<Integer, String> map, Integer num, String str, DownloadItem downloadItem, int i, InsBeanDao insBeanDao, AtomicInteger atomicInteger, String str2, Exception exc) {
        if (z) {
            map.put(num, str);
            notifyProgress((map.size() * 100) / i, downloadItem);
            if (map.size() == i) {
                mergeSegments(map, insBeanDao, downloadItem);
            }
        } else if (atomicInteger.incrementAndGet() <= 3) {
            if (this.listener != null) {
                this.listener.cancelCountDownTimer(downloadItem);
            }
            downloadSegment(str2, num, map, i, insBeanDao, atomicInteger, downloadItem);
        } else {
            notifyProgress((map.size() * 100) / i, downloadItem);
            if (this.listener != null && !failed) {
                failed = true;
                this.listener.downloadFail(exc, new DownloadItem().setUrl(this.url));
            }
        }
    }


    public final void downloadSegment(final String str, final Integer num, final Map<Integer, String> map, int i, final InsBeanDao insBeanDao, final AtomicInteger atomicInteger, final DownloadItem downloadItem) {
        FileUriUtils.MediaType fromNameOrType = FileUriUtils.MediaType.fromNameOrType(downloadItem.getType(), str);
        final int i2 = i;
        MediaPathUtils.DownloadCallback callback = new MediaPathUtils.DownloadCallback() {
            @Override
            public void onDownloadStatus(boolean z, String path, Exception exc) {
                if (DownloadTask.this.listener != null) {
                    if (DownloadTask.this.autoConfirm || DownloadTask.this.listener.isDownloadingStatus()) {
                        DownloadTask.this.onSegmentResult(
                                z,
                                map,
                                num,
                                path,
                                downloadItem,
                                i2,
                                insBeanDao,
                                atomicInteger,
                                str,
                                exc
                        );
                    } else {
                        DownloadTask.this.listener.hideProgressBar();
                    }
                }
            }

            @Override
            public void onDownloadProgress(int i) {
                DownloadTask.this.notifyProgress(i, downloadItem);
            }

            @Override
            public void onFakeDownload() {
                if (DownloadTask.this.listener != null) {
                    DownloadTask.this.listener.startCountDownTimer(downloadItem);
                }
            }
        };
        int category = fromNameOrType.getCategory();
        DownloadHelper.download(category, str, DownloadHelper.getSavePath(str, category, fromNameOrType.getExtension()), callback);
    }

    public final void downloadMultiPart(final InsBeanDao insBeanDao, final DownloadItem downloadItem) {
        String url2 = downloadItem.getUrl();
        if (TextUtils.isEmpty(url2)) {
            onDownloadSuccess(insBeanDao, downloadItem);
            return;
        }
        if (this.listener != null) {
            this.listener.startCountDownTimer(downloadItem);
        }
        FileUriUtils.MediaType fromName = FileUriUtils.MediaType.fromName(url2);
        MediaPathUtils.DownloadCallback callback = new MediaPathUtils.DownloadCallback() {
            @Override
            public void onFakeDownload() {
            }

            @Override
            public void onDownloadProgress(int i) {
                DownloadTask.this.notifyProgress(i, downloadItem);
            }

            @Override
            public void onDownloadStatus(boolean z, String str, Exception exc) {
                if (z) {
                    StringBuilder segments = new StringBuilder()
                            .append(downloadItem.getFilePath())
                            .append("BreakChar")
                            .append(str);

                    downloadItem.setFilePath(segments.toString());
                } else {
                    CrashReporter.getInstance().report(exc);
                    if (DownloadTask.this.listener != null) {
                        DownloadTask.this.listener.downloadFail(exc, new DownloadItem().setUrl(DownloadTask.this.url));
                    }
                    return;
                }
                DownloadTask.this.notifyProgress(100, downloadItem);
                DownloadTask.this.onDownloadSuccess(insBeanDao, downloadItem);
            }
        };
        int category = fromName.getCategory();
        DownloadHelper.download(category, url2, DownloadHelper.getSavePath(url2, category, fromName.getExtension()), callback);
    }

    public final void mergeSegments(Map<Integer, String> map, InsBeanDao insBeanDao, DownloadItem downloadItem) {
        String str = "BreakChar";

        Iterator it = map.keySet().iterator();
        StringBuilder stringBuilder = new StringBuilder();
        while (it.hasNext()) {
            String str2 = (String) map.get((Integer) it.next());
            if (!TextUtils.isEmpty(str2)) {
                stringBuilder.append(str2);
                stringBuilder.append(str);
            }
        }
        String str2 = stringBuilder.toString();
        if (downloadItem == null || TextUtils.isEmpty(str2)) {
            if (this.listener != null) {
                this.listener.downloadFail(new NullPointerException("insertResource result is Empty"), new DownloadItem().setUrl(this.url));
            }
            return;
        }
        downloadItem.setFilePath(str2.substring(0, str2.length() - 9));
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

    public void notifyProgress(int i, DownloadItem downloadItem) {
        if (downloadItem.getType() != 2 && (TextUtils.isEmpty(downloadItem.getFilePath()) || downloadItem.getFilePath().split("BreakChar").length <= 1)) {
            return;
        }
        if (this.listener != null) {
            this.listener.onDownloadProgressChanged(i, downloadItem);
        }
    }
}
