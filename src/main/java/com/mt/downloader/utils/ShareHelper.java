/*
 * Builds and launches Android intents that hand files or text to other apps or open a social
 * platform's app. getFileUri turns a file into a content URI on Android N and above and into a
 * file URI below that. shareSingle and shareMultiple use it, set a MIME type from the media
 * category and open a chooser for a result. Both platform openers route through
 * startPlatformIntent, which shows a toast on success; if no activity answers and the package is
 * not installed, it shows a confirm dialog that downloads the app.
 */
package com.mt.downloader.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.mt.downloader.InsApplication;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.billing.ResourceUtil;
import app.social.SocialApp;

public class ShareHelper {


    // Both arguments are ignored; an empty builder is returned.
    public static StringBuilder newStringBuilder(String start, String end) {
        StringBuilder sb = new StringBuilder();
        return sb;
    }

    /**
     * setFlags replaces the whole flag set, so on N and above the intent ends up holding only the
     * read grant that lets the receiver open the content URI; flags set before this call are
     * dropped.
     */
    public static Uri getFileUri(Intent intent, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(InsApplication.getInsApplication(),
                    "com.wbtake.downloader.fileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Returns false without launching when the code maps to no app, the needed key is empty or no
     * URI can be built. Instagram ignores shortCode and needs postShortCode; every other app uses
     * shortCode. The intent is pinned to the app's package, and for Instagram also to its URL
     * activity. Request code 0 makes startPlatformIntent use plain startActivity.
     */
    public static boolean openInPlatformApp(Context context, int platformId, String shortCode, String postShortCode) {
        SocialApp app = SocialApp.fromCode(platformId);
        if (app == null) {
            return false;
        }

        String key = shortCode;
        if (app == SocialApp.INSTAGRAM) {
            if (TextUtils.isEmpty(postShortCode)) {
                return false;
            }
            key = postShortCode;
        }

        if (TextUtils.isEmpty(key)) {
            return false;
        }
        Uri uri = SocialApp.buildUserUri(app, key);
        if (uri == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(app.getPackageName());
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (app == SocialApp.INSTAGRAM) {
            intent.setComponent(new ComponentName(app.getPackageName(), app.getUrlActivity()));
        }
        return startPlatformIntent(context, intent, app, 0);
    }

    /**
     * The toast asking for the latest version appears only when startPlatformIntent returns false,
     * meaning the package is installed but nothing in it handled the intent.
     */
    public static void openPlatformApp(SocialApp socialApp, Activity context, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(socialApp.getQuery()));
        intent.setComponent(new ComponentName(socialApp.getPackageName(), socialApp.getUrlActivity()));

        if (!startPlatformIntent(context, intent, socialApp, requestCode)) {
            ToastManager.getInstance().show(ResourceUtil.getString(context, R.string.tip_use_latest, socialApp.getDisplayName()));
        }
    }

    /**
     * Returns false only in the installed-but-unresolved case; success and the not-installed case
     * both return true, the latter after showing the download dialog. A requestCode above 0 needs
     * context to be an Activity because of the cast; 0 or below uses startActivity.
     */
    public static boolean startPlatformIntent(Context context, Intent intent, SocialApp socialApp, int requestCode) {
        try {
            if (requestCode > 0) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
            ToastManager.getInstance().show(ResourceUtil.getString(context, R.string.tip_is_transferring, socialApp.getDisplayName()));
        } catch (ActivityNotFoundException e) {
            if (AppUtils.getInstance().isInstalled(socialApp.getPackageName())) {
                return false;
            } else {
                String msg = ResourceUtil.getString(context, R.string.text_confirm_go_market, socialApp.getDisplayName());
                InsApplication.getInsApplication().showConfirmDialog(context, msg, new BaseDialogFragment.ConfirmListener() {
                    @Override
                    public void onConfirm(Object object) {
                        InsApplication.getInsApplication().downloadApp(context, socialApp);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                return true;
            }
        }
        return true;
    }

    public static void shareSingle(final android.app.Activity context, final int requestCode, String src) {
        FileUriUtils.MediaType mediaType = FileUriUtils.MediaType.fromName(src);
        int category = mediaType.getCategory();
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(src);
        if (TextUtils.isEmpty(src)) {
            ToastManager.getInstance().show("path is null !");
            return;
        } else if (file.exists()) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, getFileUri(intent, file));
        } else {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, src);
        }

        if (category == 1) {
            intent.setType("image/*");
        } else if (category == 2) {
            intent.setType("video/*");
        } else if (category == 4) {
            intent.setType("text/plain");
        } else {
            intent.setType("*/*");
        }
        context.startActivityForResult(Intent.createChooser(intent, ResourceUtil.getString(context, R.string.str_share_client)), requestCode);
    }

    /**
     * A one-element list goes to shareSingle, which can fall back to text; longer lists send only
     * paths whose files exist and skip the rest.
     */
    public static void shareMultiple(final android.app.Activity context, final int requestCode, List<String> paths) {
        if (paths != null && paths.size() == 1) {
            shareSingle(context, requestCode, paths.get(0));
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ArrayList<Uri> imageUris = new ArrayList<>();
        int lastCategory = 0;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                imageUris.add(getFileUri(shareIntent, file));
                FileUriUtils.MediaType mediaType = FileUriUtils.MediaType.fromName(path);
                int category = mediaType.getCategory();

                // mixed categories fall back to -1 ("*/*")
                if (lastCategory == 0 || lastCategory == category) {
                    lastCategory = category;
                } else {
                    lastCategory = -1;
                }
            }
        }
        if (lastCategory == 1) {
            shareIntent.setType("image/*");
        } else if (lastCategory == 2) {
            shareIntent.setType("video/*");
        } else if (lastCategory == 4) {
            shareIntent.setType("text/plain");
        } else {
            shareIntent.setType("*/*");
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        context.startActivityForResult(Intent.createChooser(shareIntent, ResourceUtil.getString(context, R.string.str_share_client)), requestCode);
    }
}
