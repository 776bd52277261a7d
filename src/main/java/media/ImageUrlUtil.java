package media;

import android.text.TextUtils;

import model.DownloadItem;

public class ImageUrlUtil {

    /** The post's cover, else its first media path ("BreakChar"-joined list); null if it has neither. */
    public static String getCoverUrl(DownloadItem item) {
        if (!TextUtils.isEmpty(item.getCover())) {
            return item.getCover();
        }
        if (!TextUtils.isEmpty(item.getFilePath())) {
            return item.getFilePath().split("BreakChar")[0];
        }
        return null;
    }
}
