package helper;

import android.media.MediaScannerConnection;
import android.util.Log;

import com.mt.framework.application.FrameworkApplication;

public class MediaScanner {

    /** Lets the media store (re)index the file at path. */
    public static void scanFile(String path) {
        MediaScannerConnection.scanFile(FrameworkApplication.getApplication(), new String[]{path}, null,
                (scannedPath, uri) -> Log.d("MediaScanner", "scanned " + scannedPath + " -> " + uri));
    }
}
