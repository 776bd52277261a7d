/*
 * Measures and empties the app's internal and external cache folders: getSize adds up file lengths
 * through the recursive sizeOf, and clear walks the same two roots through deleteContents.
 */
package app.billing;

import android.content.Context;

import com.mt.downloader.utils.FileUtils;

import java.io.File;

public class CacheUtils {

    /** Size of the app's cache folders (internal and external), e.g. "1.2M". */
    public static String getSize(Context context) {
        long size = sizeOf(context.getCacheDir());
        size += sizeOf(context.getExternalCacheDir());
        // A total of zero prints as "0K" directly; any other total is formatted by
        // FileUtils.formatSize.
        return size == 0 ? "0K" : FileUtils.formatSize(size);
    }

    /** Empties the app's cache folders. */
    public static void clear(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static long sizeOf(File file) {
        // A null or missing folder counts as 0, which covers a null getExternalCacheDir(); a
        // directory that cannot be listed also adds nothing.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Subfolders are emptied before their own delete call, because File.delete only
                // removes an empty directory; the two cache roots themselves are kept.
                if (child.isDirectory()) {
                    deleteContents(child);
                }
                child.delete();
            }
        }
    }
}
