/*
 * Reads picture and video paths from MediaStore through a single loader per process. loadFolders
 * runs the folder query twice, first for images and then for videos, into one map, so a folder
 * that holds both kinds appears once with its images listed before its videos. loadImages and
 * loadVideos list the paths under one directory, newest modification first. Query errors are
 * printed, and whatever was collected up to that point is returned.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.album.AlbumFolder;
import app.album.AlbumItem;

/**
 * Reads the pictures and videos of the device from MediaStore.
 */
public class AlbumLoader {

    private static AlbumLoader sInstance;

    private final Context mContext;

    private AlbumLoader(Context context) {
        // Keeps the application context, so the shared instance holds no reference to an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; the context passed on later calls is ignored.
     */
    public static synchronized AlbumLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AlbumLoader(context);
        }
        return sInstance;
    }

    /**
     * The album folders (buckets) of images and videos, newest first inside each folder.
     */
    public List<AlbumFolder> loadFolders(boolean refresh) {
        // LinkedHashMap keeps folders in the order they are first seen, which starts with image
        // folders ordered by their newest image.
        Map<String, AlbumFolder> folders = new LinkedHashMap<>();
        queryFolders(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, folders);
        queryFolders(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, folders);
        return new ArrayList<>(folders.values());
    }

    public List<AlbumItem> loadImages(Context context, String dir) {
        return queryItems(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dir);
    }

    public List<AlbumItem> loadVideos(Context context, String dir) {
        return queryItems(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dir);
    }

    private void queryFolders(Uri uri, Map<String, AlbumFolder> folders) {
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME};
        try (Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                String bucketId = cursor.getString(1);
                String bucketName = cursor.getString(2);
                // Rows are grouped by bucket id; a null id falls back to the bucket name, and when
                // both are null the key is the string "null".
                String key = bucketId != null ? bucketId : String.valueOf(bucketName);
                AlbumFolder folder = folders.get(key);
                if (folder == null) {
                    folder = new AlbumFolder();
                    folder.name = bucketName;
                    folders.put(key, folder);
                }
                folder.images.add(new AlbumItem(path));
                // count grows together with images, so it always equals images.size().
                folder.count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<AlbumItem> queryItems(Context context, Uri uri, String dir) {
        List<AlbumItem> items = new ArrayList<>();
        String[] projection = {MediaStore.MediaColumns.DATA};
        String selection = null;
        String[] args = null;
        // An empty or null dir applies no filter and returns every item of that media type.
        if (!TextUtils.isEmpty(dir)) {
            selection = MediaStore.MediaColumns.DATA + " LIKE ?";
            // The trailing slash limits the match to that folder and its subfolders:
            // "/sdcard/DCIM" becomes "/sdcard/DCIM/%", which does not match "/sdcard/DCIM2/a.jpg".
            args = new String[]{(dir.endsWith("/") ? dir : dir + "/") + "%"};
        }
        // This query uses the context passed in, not the stored application context.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, args, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            if (cursor == null) {
                return items;
            }
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (!TextUtils.isEmpty(path)) {
                    items.add(new AlbumItem(path));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }
}
