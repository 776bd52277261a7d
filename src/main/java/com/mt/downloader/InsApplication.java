/*
 * Application subclass that sets up app-wide state in the main process and gives screens helpers
 * for ads, confirm dialogs and jumps to the Play Store, email or Instagram. onCreate must run
 * first: it fills the static instance, the config and preference store and the database session,
 * which getInsApplication and getDaoSession hand out. The dialog helpers each build a
 * ConfirmDialog through its builder. Helpers that call startActivity on the application itself set
 * FLAG_ACTIVITY_NEW_TASK, because an application context has no task of its own. The interstitial
 * and reward-page helpers show ads only when AdPolicy reports a free user.
 */
package com.mt.downloader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;

import app.billing.ActivityUtils;
import app.billing.AdConfig;
import app.billing.AdInitializer;
import app.billing.AdLoaderFactory;
import app.billing.AdPolicy;
import app.billing.BillingHelper;
import app.billing.CachedLinkStore;
import app.billing.ResourceUtil;

import app.social.SocialApp;

import com.mt.downloader.ui.NoticeService;
import com.mt.downloader.ui.VipActivity;
import com.mt.downloader.ui.WebActivity;
import com.mt.downloader.utils.AppUtils;
import com.mt.downloader.utils.FileUtils;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.downloader.widget.ConfirmDialog;
import com.mt.framework.application.FrameworkApplication;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import config.AppConfig;
import config.ConfigSource;
import config.CrashReporter;

import util.GoogleServices;
import util.ProcessUtils;

import dao.DaoMaster;
import dao.DaoSession;

import media.FileInfoHelper;

import thread.ThreadUtils;

import log.Logger;

public class InsApplication extends MyApplication {

    /**
     * Set only in the main process inside onCreate; it stays null in other processes and before
     * onCreate runs.
     */
    private static InsApplication sInsApplication;
    /**
     * Opened in onCreate on the writable database; it stays null when onCreate returns early for a
     * non-main process.
     */
    private DaoSession mDaoSession;
    /**
     * The latest star rating from the rate dialog; it is read on confirm to choose between the
     * feed page and the store page.
     */
    private float mRatingStar = 5.0f;

    /**
     * Three outcomes. With isDisplayAd true, the reward ad is shown at once. Otherwise, if the
     * activity is still alive, a dialog asks first: confirm shows the ad and cancel reports false.
     * If the activity is gone, the callback gets false with no UI. The callback calls made
     * directly here are null-checked.
     */
    private void displayAdReward(final Activity activity, final AdRewardCallback callback, boolean isDisplayAd) {
        if (isDisplayAd) {
            AdLoaderFactory.showReward(activity, callback);
        } else if (ActivityUtils.isAlive(activity)) {
            showNormalDialog(activity, R.string.text_reward, R.string.text_no_watermark_video, null, new BaseDialogFragment.ConfirmListener() {
                @Override
                public void onConfirm(Object tag) {
                    AdLoaderFactory.showReward(activity, callback);
                }

                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            }, null);
        } else if (callback != null) {
            callback.onResult(false);
        }
    }

    public static InsApplication getInsApplication() {
        return sInsApplication;
    }

    /**
     * Probes whether Google is reachable with a HEAD request on a ThreadUtils worker, so the
     * callback runs off the main thread. Only a final status from 200 to 299 gives true; any other
     * status, a timeout or any exception gives false. The callback is called without a null check,
     * so it must be non-null.
     */
    public void checkGoogle(final GoogleCheckCallback callback) {
        ThreadUtils.execute(() -> {
            try {
                // setFollowRedirects is static, so it turns on redirect following for every
                // HttpURLConnection in the process, not just this one.
                HttpURLConnection.setFollowRedirects(true);
                HttpURLConnection con = (HttpURLConnection) new URL("https://www.google.com/").openConnection();
                // Connect and read each time out after 5 seconds, so false arrives after about 10
                // seconds at most.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.setRequestMethod("HEAD");
                int response = con.getResponseCode();
                if (response >= 200 && response < 300) {
                    callback.onResult(true);
                } else {
                    callback.onResult(false);
                }
            } catch (Exception e) {
                callback.onResult(false);
                Logger.tag("MtDownload").d("checkGoogle:" + e.getMessage());
            }
        });
    }

    /**
     * Opens the app's Play Store page. If no activity handles that intent, it toasts that the app
     * can't be found when the store is installed, and otherwise opens the app's base URL in a
     * browser. If that also fails, a long toast shows the URL so the user can visit it by hand.
     */
    public void downloadApp(Context context, SocialApp app) {
        try {
            Uri uri = Uri.parse("market://details?id=" + app.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Pinning the store package means only the Play Store app can handle the market URI;
            // if none resolves, ActivityNotFoundException leads to the fallback path.
            intent.setPackage("com.android.vending");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // This toast is shown only after startActivity returns without throwing.
            ToastManager.getInstance().show(AdConfig.getString(context, R.string.tip_go_download, app.getDisplayName()));
        } catch (ActivityNotFoundException e) {
            Logger.tag("MtDownload").d(e.getMessage());
            try {
                if (AppUtils.isPackageInstalled(this, "com.android.vending")) {
                    ToastManager.getInstance().show(app.getDisplayName() + " cannot be found in GooglePlay~");
                } else {
                    Uri uri = Uri.parse(app.getBaseUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } catch (Exception e2) {
                ToastManager.getInstance().showLong(AdConfig.getString(context, R.string.tip_go_download, app.getDisplayName()) + " " + app.getBaseUrl());
            }
        }
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    public void go2VipActivity(Context context) {
        context.startActivity(new Intent(context, VipActivity.class));
    }

    /**
     * A null or empty package name returns silently. The toast comes before the launch, so it
     * still shows when startActivity throws, and that error is only logged.
     */
    public void goAppDetail(Context context, String packageName) {
        if (AppUtils.isPackageInstalled(this, "com.android.vending")) {
            try {
                if (TextUtils.isEmpty(packageName)) {
                    return;
                }
                ToastManager.getInstance().show(AdConfig.getString(context, R.string.tip_is_transferring, "GooglePlay Store"));
                final Uri uri = Uri.parse("market://details?id=" + packageName);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage("com.android.vending");
                startActivity(intent);

            } catch (Exception e) {
                Logger.tag("MtDownload").d("goAppDetail:" + e.getMessage());
            }
        } else {
            ToastManager.getInstance().show("Download GooglePlay First!");
        }

    }

    public void goAppGame(Activity activity) {
        // The game center is offered only when Google services are available; the page opens in
        // WebActivity after the user confirms, and cancel does nothing.
        if (GoogleServices.isAvailable()) {
            showConfirmDialog(activity, R.string.tip_go_game_center, new BaseDialogFragment.ConfirmListener() {
                @Override
                public void onConfirm(Object tag) {
                    WebActivity.launch(InsApplication.this, "https://www.gamezop.com/?id=YOUR_GAMEZOP_ID");
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            ToastManager.getInstance().show(R.string.tip_google_not_availabe);
        }
    }

    public void goEmailPage(Context context) {
        // ACTION_SENDTO with mailto data limits the handlers to email apps; the chooser lets the
        // user pick one, and the subject and body come from string resources.
        final Intent email = new Intent(Intent.ACTION_SENDTO, null);
        email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        email.setData(Uri.parse("mailto:support@samplestudio.example"));
        email.putExtra(Intent.EXTRA_SUBJECT, ResourceUtil.getString(context, R.string.str_email_title));
        email.putExtra(Intent.EXTRA_TEXT, ResourceUtil.getString(context, R.string.str_email_content));
        context.startActivity(Intent.createChooser(email, ResourceUtil.getString(context, R.string.str_email_client)));
    }

    public void goFamilyApp(Context context) {
        // Opens the publisher search in the Play Store app; without that app installed, only a
        // toast is shown.
        if (AppUtils.isPackageInstalled(this, "com.android.vending")) {
            Uri uri = Uri.parse("market://search?q=pub:SampleStudio");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.vending");
            try {
                ToastManager.getInstance().show(AdConfig.getString(context, R.string.tip_is_transferring, "GooglePlay Store"));
                startActivity(intent);
            } catch (Exception e) {
                Logger.tag("MtDownload").d(e.getMessage());
            }
        } else {
            ToastManager.getInstance().show("Download GooglePlay First!");
        }
    }

    public void goFeedPage(Context context) {
        SocialApp ins = SocialApp.INSTAGRAM;
        if (AppUtils.isPackageInstalled(this, ins.getPackageName())) {
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.addCategory(Intent.CATEGORY_BROWSABLE);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The ComponentName targets Instagram's URL-handling activity directly so the post
            // opens in the app, not a browser. If that activity is missing, the failure is only
            // logged after the toast.
            ComponentName comp = new ComponentName(ins.getPackageName(),
                    ins.getUrlActivity());
            it.setData(Uri.parse("https://www.instagram.com/p/SamplePost/"));
            it.setComponent(comp);

            try {
                ToastManager.getInstance().show(AdConfig.getString(context, R.string.tip_is_transferring, ins.getDisplayName()));
                startActivity(it);
            } catch (ActivityNotFoundException e) {
                Logger.tag("MtDownload").d(e.getMessage());
            }
        } else {
            ToastManager.getInstance().show("Download Instagram First,Follow us -sample.studio!");
        }
    }

    public void goFollowPage(Context context) {
        SocialApp ins = SocialApp.INSTAGRAM;
        if (AppUtils.isPackageInstalled(this, ins.getPackageName())) {

            // Same launch pattern as goFeedPage, but with a profile link instead of a post link.
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.addCategory(Intent.CATEGORY_BROWSABLE);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName(ins.getPackageName(),
                    ins.getUrlActivity());
            it.setData(Uri.parse("http://instagram.com/_u/sample.studio"));
            it.setComponent(comp);

            try {
                ToastManager.getInstance().show(AdConfig.getString(context, R.string.tip_is_transferring, ins.getDisplayName()));
                startActivity(it);
            } catch (ActivityNotFoundException e) {
                Logger.tag("MtDownload").d(e.getMessage());
            }
        } else {
            ToastManager.getInstance().show("Download Instagram First,Follow us -sample.studio!");
        }
    }

    @Override
    public void onCreate() {
        // isDebug is set before super.onCreate so the parent's setup sees the release value.
        // Because it is forced false, crash reporting starts in every process, before the
        // main-process check below.
        FrameworkApplication.isDebug = false;
        Logger.tag("MtDownload").d("isDebug:" + FrameworkApplication.isDebug);
        super.onCreate();
        if (!FrameworkApplication.isDebug) {
            CrashReporter.getInstance().init(this);
        }
        // Only the main process initializes the app state
        if (!ProcessUtils.getProcessName(this).equals("com.wbtake.downloader")) {
            // Returning here leaves sInsApplication and mDaoSession null, so callers in other
            // processes must not rely on getInsApplication or getDaoSession.
            return;
        }
        sInsApplication = this;
        // AppConfig must be initialized before any getInstance call below; the preference store is
        // then opened before its theme flag is read.
        AppConfig.init(ConfigSource.class);
        AppConfig.getInstance().getPrefStore().init(this, "pref_ins_download");
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "ins_download");
        mDaoSession = new DaoMaster(helper.getWritableDb()).newSession();
        AppUtils.init(this);
        CachedLinkStore.init(this);
        // A missing theme_night key falls back to false, which selects day mode.
        int mode = AppConfig.getInstance().getPrefStore().get("theme_night", false) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        AppCompatDelegate.setDefaultNightMode(mode);
        AdInitializer.init();
        BillingHelper.initClient(this);
    }

    public void sendNoticeBroadCast(boolean openNotice) {
        // The on/off flag travels as an extra under NoticeService's own action and key constants,
        // so receivers registered for that action can read it.
        Intent broadcast = new Intent(NoticeService.INTENT_ACTION_MESSAGE_NOTICE);
        broadcast.putExtra(NoticeService.INTENT_KEY_OPEN_NOTICE, openNotice);
        sendBroadcast(broadcast);
    }

    public void showAdNewPage() {
        if (AdPolicy.isFreeUser()) {
            AdLoaderFactory.showInterstitial(this, AdConfig.getNewPageAdId(), null);
        }
    }

    public void showAdPage() {
        // The interstitial is skipped both for paying users and when AdPolicy reports the first
        // download.
        if (AdPolicy.isFreeUser() && !AdPolicy.isFirstDownload()) {
            AdLoaderFactory.showInterstitial(this, AdConfig.getPageAdId(), null);
        }
    }

    public void showAdPageReward(Activity activity) {
        if (AdPolicy.isFreeUser()) {
            AdLoaderFactory.showRewardPage(activity, null);
        }
    }

    public void showAdReward(Activity activity, final AdRewardCallback callback, boolean isDisplayAd) {
        // The network is checked first. Without it, a toast shows and the callback gets false at
        // once, with no null check. With it, displayAdReward is posted to the UI thread because it
        // may show a dialog.
        if (AppUtils.getInstance().isNetworkAvailable(activity)) {
            activity.runOnUiThread(() -> displayAdReward(activity, callback, isDisplayAd));
        } else {
            ToastManager.getInstance().show(R.string.tip_google_not_availabe);
            callback.onResult(false);
        }
    }

    public void showChoiceDialog(Context context, Object content, Object checkBoxName, BaseDialogFragment.ConfirmListener confirmListener, ConfirmDialog.CheckedListener checkListener) {
        // Passes a null title so the dialog shows only the content and the check box.
        showNormalDialog(context, null, content, checkBoxName, confirmListener, checkListener);
    }

    public void showClaimDialog(Context context, final Object title, Object content, BaseDialogFragment.ConfirmListener confirmListener) {
        // A one-button notice: cancel is hidden and confirm uses the str_known text. The listener
        // may be null, as showDetailDialog passes.
        new ConfirmDialog.Builder().setContext(context)
                .setTitle(title)
                .setContent(content)
                .setConfirmText(R.string.str_known)
                .setCancelVisible(false)
                .setConfirmListener(confirmListener).create().show();
    }

    public void showConfirmDialog(Context context, Object content, BaseDialogFragment.ConfirmListener confirmListener) {
        new ConfirmDialog.Builder().setContext(context)
                .setContent(content)
                .setConfirmListener(confirmListener).create().show();
    }

    public void showConfirmDialog(Context context, final Object title, Object content, Object confirmText, Object cancelText, BaseDialogFragment.ConfirmListener confirmListener) {
        new ConfirmDialog.Builder().setContext(context)
                .setTitle(title)
                .setContent(content)
                .setConfirmText(confirmText)
                .setCancelText(cancelText)
                .setConfirmListener(confirmListener).create().show();
    }

    // type: 1 for an image, 2 for a video
    public void showDetailDialog(final Context context, String path, int type) {
        // Builds a text summary for a local file path or a content URI and shows it in a
        // one-button dialog; any other source type shows nothing.
        FileUtils.SourceType sourceType = FileUtils.SourceType.fromUrl(path);
        Integer title = R.string.text_title_detail;
        if (sourceType == FileUtils.SourceType.FILE) {
            File file = new File(path);
            // The first line holds the path and the formatted size; File.length gives 0 for a
            // missing file.
            StringBuilder builder = new StringBuilder(ResourceUtil.getString(context, R.string.text_format_file_base, file.getPath(), FileUtils.formatSize(file.length())));
            if (type == 2) {
                FileInfoHelper.appendVideoInfo(context, builder, path);
            } else if (type == 1) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the header, so height, width and MIME type are
                // filled in without allocating the bitmap. If decoding fails, the sizes stay -1
                // and the MIME type stays null.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                builder.append(ResourceUtil.getString(context, R.string.text_format_file_img, options.outHeight, options.outWidth, options.outMimeType));
            }
            showClaimDialog(context, title, builder.toString(), null);
        } else if (sourceType == FileUtils.SourceType.URI) {
            Uri uri = Uri.parse(path);
            ContentResolver cr = context.getContentResolver();
            StringBuilder builder = new StringBuilder();
            String[] VIDEO_PROJECTION = {MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.DURATION};
            String[] IMAGE_PROJECTION = {MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.MIME_TYPE};
            // Any type other than 1 queries the video columns. The cursor indices below follow the
            // projection order: 0 size, 1 height, 2 width, and 3 MIME type for images or duration
            // for videos.
            final String[] PROJECTION = type == 1 ?
                    IMAGE_PROJECTION
                    : VIDEO_PROJECTION;
            Cursor cursor = cr.query(uri, PROJECTION, null,
                    null, null);
            // With no row there is no dialog, and the cursor is still closed on this early return.
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) cursor.close();
                return;
            }
            long size = Long.valueOf(cursor.getString(0));
            builder.append(ResourceUtil.getString(context, R.string.text_format_file_base, uri.toString(), FileUtils.formatSize(size)));
            if (type == 2) {
                // Video details come from FileInfoHelper using the raw path; the cursor's height,
                // width and duration columns are not read for videos.
                FileInfoHelper.appendVideoInfo(context, builder, path);
            } else if (type == 1) {
                int height = Integer.valueOf(cursor.getString(1));
                int width = Integer.valueOf(cursor.getString(2));
                String mimeType = cursor.getString(3);
                builder.append(ResourceUtil.getString(context, R.string.text_format_file_img, height, width, mimeType));
            }
            cursor.close();
            showClaimDialog(context, title, builder.toString(), null);
        }

    }

    public void showEditDialog(Context context, Object content, BaseDialogFragment.ConfirmListener confirmListener) {
        // Input mode turns the dialog into a text prompt; the entered value is delivered through
        // the confirm listener.
        new ConfirmDialog.Builder().setContext(context)
                .setInputMode(true)
                .setContent(content)
                .setConfirmListener(confirmListener).create().show();
    }

    public void showGroupDialog(Context context, int content, BaseDialogFragment.ConfirmListener confirmListener) {
        new ConfirmDialog.Builder().setContext(context)
                .setContent(content)
                .setConfirmListener(confirmListener).create().show();
    }

    public void showNormalDialog(Context context, final Object title, Object content, Object checkBoxName, BaseDialogFragment.ConfirmListener confirmListener, ConfirmDialog.CheckedListener checkListener) {
        try {
            // Any exception from building or showing is printed and swallowed, so the caller then
            // gets neither a dialog nor a listener call.
            new ConfirmDialog.Builder().setContext(context)
                    .setTitle(title)
                    .setContent(content)
                    .setConfirmListener(confirmListener)
                    .setCheckListener(checkListener)
                    .setCheckBoxText(checkBoxName)
                    .create().show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showRateDialog(Context context) {
        // The rating is reset to 5 each time so a value from an earlier dialog can't carry over,
        // and the rating listener updates it as the user picks stars. On confirm, a rating below 4
        // (for example 3.5) opens the Instagram post via goFeedPage, while 4 or more (for example
        // 4.0) opens this app's store page via goAppDetail.
        mRatingStar = 5;
        new ConfirmDialog.Builder().setContext(context)
                .setTitle(R.string.str_evaluate_app)
                .setContent(R.string.text_evaluate)
                .setConfirmText(R.string.str_rate)
                .setConfirmListener(new BaseDialogFragment.ConfirmListener() {

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm(Object tag) {
                        if (mRatingStar < 4) {
                            goFeedPage(context);
                        } else {
                            goAppDetail(context, getPackageName());
                        }
                    }
                }).setRatingListener(rating -> mRatingStar = rating).create().show();
    }

    public void startNoticeService(Activity activity) {
        Intent intent = new Intent(activity, NoticeService.class);
        // From API 26, a service started in the background must use startForegroundService, and
        // the service must then call startForeground promptly; older versions use plain
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        } else {
            startService(intent);
        }
    }


    /**
     * In this class it receives false on a declined dialog, a dead activity or no network; in the
     * ad path it is passed to AdLoaderFactory.showReward.
     */
    public interface AdRewardCallback {
        void onResult(boolean result);
    }

    /**
     * Called once per checkGoogle call, on the worker thread rather than the main thread.
     */
    public interface GoogleCheckCallback {
        void onResult(boolean success);
    }
}
