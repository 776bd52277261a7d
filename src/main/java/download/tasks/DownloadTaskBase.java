package download.tasks;

import android.text.TextUtils;

import app.social.SocialApp;

import com.mt.downloader.bean.InsBeanDao;

import model.DownloadItem;

public abstract class DownloadTaskBase {
    public DownloadTask.DownloadListener listener;

    public abstract void onDownloadSuccess(InsBeanDao insBeanDao, DownloadItem downloadItem);

    // no parser asks for a second pass after the media are merged
    public boolean needsConfirm(DownloadItem downloadItem) {
        return false;
    }

    // the Weibo render data (pics, video) and a direct .mp4 link give "large/HD BreakChar small/SD" pairs
    public boolean needsWatermark(DownloadItem downloadItem) {
        if (TextUtils.isEmpty(downloadItem.getFilePath())
                || downloadItem.getPlatform() != SocialApp.WEIBO.getCode()) {
            return false;
        }
        return downloadItem.getFilePath().split("BreakChar").length % 2 == 0;
    }

    // keeps the large/HD url of each pair when hq, else the small/SD one
    public void applyWatermark(boolean hq, DownloadItem downloadItem) {
        String[] urls = downloadItem.getFilePath().split("BreakChar");
        StringBuilder builder = new StringBuilder();
        for (int i = hq ? 0 : 1; i < urls.length; i += 2) {
            if (builder.length() > 0) {
                builder.append("BreakChar");
            }
            builder.append(urls[i]);
        }
        downloadItem.setFilePath(builder.toString());
    }

    public void doDownload(DownloadItem downloadItem, InsBeanDao insBeanDao) {
        onDownloadSuccess(insBeanDao, downloadItem);
    }
}
