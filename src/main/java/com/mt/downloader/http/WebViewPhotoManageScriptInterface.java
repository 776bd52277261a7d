/*
 * Turns what page JavaScript hands over into a saved file: getBase64StringFromBlobUrl builds the
 * script a page runs, and that script calls saveResource through the bridge object photoManager.
 * Data urls are decoded and written here, then added to the gallery; any other url goes to
 * DownloadHelper. Both paths report to mCallback, which only shows a success or failure toast.
 */
package com.mt.downloader.http;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.mt.downloader.utils.DownloadHelper;
import com.mt.downloader.utils.FileUriUtils;
import com.mt.downloader.utils.FileUtils;
import com.mt.downloader.utils.MediaPathUtils;
import com.mt.framework.application.FrameworkApplication;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The "photoManager" JavaScript bridge of the web pages: saves a tapped image or a downloaded blob into the save folder.
 */
public class WebViewPhotoManageScriptInterface {

    public WebViewPhotoManageScriptInterface(Activity activity) {
    }

    /**
     * JavaScript that reads a blob url as a base64 data url and hands it to {@link #saveResource(String)};
     * any other url is handed over as it is.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl) {
        // Blob urls resolve only inside the page that made them, so the script fetches the blob
        // there and a FileReader turns it into a data url for saveResource.
        if (blobUrl != null && blobUrl.startsWith("blob")) {
            return "javascript: var xhr = new XMLHttpRequest();"
                    + "xhr.open('GET', '" + blobUrl + "', true);"
                    + "xhr.responseType = 'blob';"
                    + "xhr.onload = function(e) {"
                    + "  if (this.status == 200) {"
                    + "    var reader = new FileReader();"
                    + "    reader.onloadend = function() { window.photoManager.saveResource(reader.result); };"
                    + "    reader.readAsDataURL(this.response);"
                    + "  }"
                    + "};"
                    + "xhr.send();";
        }
        // The url sits in a single-quoted script string, so its single quotes are escaped; null
        // becomes an empty string, which saveResource ignores.
        return "javascript:window.photoManager.saveResource('" + (blobUrl == null ? "" : blobUrl.replace("'", "\\'")) + "');";
    }

    @JavascriptInterface
    public void saveResource(String src) {
        if (TextUtils.isEmpty(src)) {
            return;
        }
        if (src.startsWith("data:")) {
            saveDataUrl(src);
            return;
        }
        // Category 2 is the value saveDataUrl uses for video; any other or unknown type saves as
        // category 1, and the type's extension is kept only when its category matches, else .jpg.
        FileUriUtils.MediaType mediaType = FileUriUtils.MediaType.fromName(src);
        int category = mediaType != null && mediaType.getCategory() == 2 ? 2 : 1;
        String suffix = mediaType != null && mediaType.getCategory() == category ? mediaType.getExtension() : ".jpg";
        DownloadHelper.download(category, src, DownloadHelper.getSavePath(src, category, suffix), mCallback);
    }

    private void saveDataUrl(String dataUrl) {
        // The comma splits header from payload; without one, failure is reported with no path.
        int comma = dataUrl.indexOf(',');
        if (comma < 0) {
            mCallback.onDownloadStatus(false, null, new IOException("bad data url"));
            return;
        }
        // data:image/png;base64,....
        String header = dataUrl.substring(5, comma);
        // Index 5 skips 'data:' and the mime ends at the first ';', so 'image/png;base64' gives
        // 'image/png' and then suffix '.png', while 'data:;base64,...' gives an empty mime,
        // category 1 and '.jpg'.
        String mime = header.contains(";") ? header.substring(0, header.indexOf(';')) : header;
        int category = mime.startsWith("video") ? 2 : 1;
        String suffix = mime.contains("/") ? "." + mime.substring(mime.indexOf('/') + 1) : (category == 2 ? ".mp4" : ".jpg");
        File file = new File(DownloadHelper.getSavePath(dataUrl, category, suffix));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only a header ending in ';base64' is base64-decoded; any other payload is
            // percent-decoded text written as UTF-8 bytes.
            out.write(header.endsWith(";base64") ? Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT)
                    : Uri.decode(dataUrl.substring(comma + 1)).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            mCallback.onDownloadStatus(false, file.getPath(), e);
            return;
        }
        // Reached only after the stream closed without error, so the gallery gets the complete
        // file.
        FileUtils.saveToGallery(FrameworkApplication.getApplication(), file, mCallback);
    }

    private final MediaPathUtils.DownloadCallback mCallback = new MediaPathUtils.DownloadCallback() {
        @Override
        public void onDownloadStatus(boolean isSuccess, String path, Exception e) {
            ToastManager.getInstance().show(isSuccess ? R.string.tip_download_success : R.string.tip_download_fail);
        }

        @Override
        public void onDownloadProgress(int progress) {
        }

        @Override
        public void onFakeDownload() {
        }
    };
}
