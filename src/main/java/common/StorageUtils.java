package common;

import android.media.MediaScannerConnection;

import com.mt.framework.application.FrameworkApplication;

public class StorageUtils {

    /** Tells the media store that the file at path is gone (a scan of a missing file drops its row). */
    public static void notifyDeleted(String path) {
        MediaScannerConnection.scanFile(FrameworkApplication.getApplication(), new String[]{path}, null, null);
    }
}
