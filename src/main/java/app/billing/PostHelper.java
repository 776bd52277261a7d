/*
 * Acts on a downloaded item: copies its text to the clipboard, opens the social app resolved from
 * its URL, or sends its media or text to that app's share activity. openPlatform and shareContent
 * both return silently when SocialApp.resolve finds no app, and both show a "use latest" toast
 * when launching throws.
 */
package app.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mt.downloader.ui.main.MultiFragment;
import com.mt.downloader.utils.FileUriUtils;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import app.social.SocialApp;
import model.DownloadItem;

import java.util.ArrayList;

public class PostHelper {

    /**
     * Appends content and label only when non-empty, after the URL and title text built by
     * ShareHelper.
     */
    public static void copyContent(DownloadItem item) {
        StringBuilder sb =
                com.mt.downloader.utils.ShareHelper.newStringBuilder(item.getUrl(), item.getTitle());
        if (!TextUtils.isEmpty(item.getContent())) {
            sb.append(item.getContent());
        }
        if (!TextUtils.isEmpty(item.getLabel())) {
            sb.append(item.getLabel());
        }
        ClipboardUtils.copyText(sb.toString());
        ToastManager.getInstance().show(R.string.tip_copy_content_yet);
    }

    public static void openPlatform(DownloadItem item, Activity activity) {
        SocialApp app = SocialApp.resolve(item.getUrl());
        if (app == null) {
            return;
        }
        try {
            // Only WEICO gets the item's query, and only when one is present, before the app is
            // opened with request code 1001.
            if (app == SocialApp.WEICO && !TextUtils.isEmpty(item.getQuery())) {
                app.setQuery(item.getQuery());
            }
            com.mt.downloader.utils.ShareHelper.openPlatformApp(app, activity, 1001);
        } catch (Exception e) {
            ToastManager.getInstance().show(AdConfig.getString(activity, R.string.tip_use_latest, app.getDisplayName()));
        }
    }

    public static void shareContent(DownloadItem item, Activity activity, String realFilePath) {
        SocialApp app = SocialApp.resolve(item.getUrl());
        if (app == null) {
            return;
        }

        Intent it = new Intent();
        it.setAction(Intent.ACTION_SEND);

        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Targets the app's share activity explicitly, so launching fails, rather than offering a
        // chooser, when that activity is absent.
        it.setClassName(app.getPackageName(), app.getShareActivity());

        if (item.getType() == 1) {
            it.setType("image/*");
        } else if (item.getType() == 2) {
            it.setType("video/*");
        } else if (item.getType() == 3 || item.getType() == 4) {
            it.setType("text/plain");
            it.putExtra(Intent.EXTRA_TEXT, item.getContent());
        } else {
            it.setType("*/*");
        }

        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        if ((item.getType() == 1 || item.getType() == 2) && !TextUtils.isEmpty(item.getFilePath())) {
            // Media paths are joined by the literal "BreakChar" separator. Instagram, or a single
            // path, gets one stream built from realFilePath rather than from the split entries;
            // otherwise every path becomes a URI and the action switches to ACTION_SEND_MULTIPLE.
            String[] files = item.getFilePath().split("BreakChar");
            if (files != null && files.length > 0) {
                if (app == SocialApp.INSTAGRAM || files.length == 1) {
                    it.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getUriForFile(realFilePath));

                } else {
                    //分享多个文件
                    for (String file : files) {
                        imageUris.add(FileUriUtils.getUriForFile(file));
                    }
                    it.setAction(Intent.ACTION_SEND_MULTIPLE);

                    it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                }
            }
        }

        try {
            activity.startActivityForResult(it, MultiFragment.REQUEST_CODE_REPOST);
            ToastManager.getInstance().show(AdConfig.getString(activity, R.string.tip_is_transferring, app.getDisplayName()));
        } catch (Exception e) {
            ToastManager.getInstance().show(AdConfig.getString(activity, R.string.tip_use_latest, app.getDisplayName()));
        }
    }

}
