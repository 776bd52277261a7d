/*
 * Reads a video's duration, width and height with MediaMetadataRetriever and appends them through
 * a localized format string.
 */
package media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.format.DateUtils;

import com.wbtake.downloader.R;

public class FileInfoHelper {

    /** Appends the video's duration and resolution (path is a file path or a content:// uri). */
    public static void appendVideoInfo(Context context, StringBuilder builder, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("content://")) {
                retriever.setDataSource(context, Uri.parse(path));
            } else {
                retriever.setDataSource(path);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Missing metadata becomes 0, and the milliseconds become seconds for
            // formatElapsedTime, e.g. 125000 ms shows as 02:05.
            long millis = duration == null ? 0 : Long.parseLong(duration);
            builder.append(context.getString(R.string.text_format_file_video,
                    DateUtils.formatElapsedTime(millis / 1000), width == null ? "0" : width, height == null ? "0" : height));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Release runs even after a failure, and an error from release itself is ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
