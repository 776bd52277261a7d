/*
 * Base for screens where the user downloads from a pasted link. A link comes from the text field
 * or, shortly after each resume, from a subclass clipboard check. Storage permissions are verified
 * before the link is resolved and handed to the subclass. A denied request leads to a dialog that
 * either re-requests or opens app settings, and returning from settings re-runs the request. It
 * also drives a time-based progress bar with a CountDownTimer that climbs toward 99%. onCreate
 * must run before the permission methods, because it fills the permission array. checkCopyBoard
 * must run before executeDownloadTask, because only checkCopyBoard creates mCheckTask.
 */
package app.download;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.billing.ActivityUtils;
import app.billing.AdPolicy;
import app.billing.UrlUtils;
import app.social.SocialApp;
import download.tasks.LinkChecker;

import com.mt.downloader.InsApplication;
import com.mt.downloader.ui.main.MainFragment;
import com.mt.downloader.ui.main.PostFragment;
import com.mt.downloader.utils.AppUtils;
import com.mt.downloader.widget.BaseDialogFragment;
import com.wbtake.downloader.R;

import model.DownloadItem;
import thread.ThreadUtils;

import util.KeyboardUtils;

public abstract class PasteDownloadFragment extends PostFragment {
    public EditText mUrlEt;
    public volatile boolean mDownloadingStatus = false;
    public LinkChecker mCheckTask;
    /**
     * Set true only while the go-to-settings dialog is open. Either button on that dialog resets
     * it.
     */
    public boolean mApplyAppStoragePermission = false;
    private final long mDownloadingTimeout = 3 * 60 * 1000;  // 3分钟超时下载时间
    private final long mCountDownMaxProgress = 99;  // 下载进度倒计时最大到百分之99
    /**
     * onCreate halves this interval for users who are not free users. changeCountDownIntervalTime
     * overwrites it later, and each timer reads the value only when it is created.
     */
    private long mCountDownIntervalTime = 1200;  // 下载进度倒计时每1200ms变化一次
    /**
     * Filled in onCreate according to the SDK level. It stays null until then, and every
     * permission method loops over it.
     */
    private String[] PERMISSIONS_STORAGE;
    private TextView mCopyTv;

    @Override
    public void initView() {
        super.initView();

        mUrlEt = getElementView(R.id.et_url);
        // Tapping the field brings back the cursor that resetUrlEditText hides.
        mUrlEt.setOnClickListener(v -> mUrlEt.setCursorVisible(true));
        // 粘贴
        mCopyTv = getElementView(R.id.tv_paste);
        mCopyTv.setOnClickListener(this);
    }

    /**
     * Hides the keyboard first, then passes the typed text through the same path as the clipboard
     * check.
     */
    public void handlePastClick(View v) {
        KeyboardUtils.hideKeyboard(v);
        checkCopyBoard(mUrlEt.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The 200 ms delay lets the resumed screen become the top activity before checkCopyBoard
        // tests it. An empty link leaves the content to handleCopyBoard.
        mRootView.postDelayed(() -> checkCopyBoard(""), 200);
    }

    public abstract void handleCopyBoard(String url);

    /**
     * Returns early unless the activity named by getParentClassName is on top. The LinkChecker is
     * created once here, before handleCopyBoard runs.
     */
    public void checkCopyBoard(String normalLink) {
        if (!AppUtils.isTopActivity(getParentClassName())) return;
        if (mCheckTask == null) mCheckTask = new LinkChecker();

        handleCopyBoard(normalLink);
    }

    public abstract String getParentClassName();

    /**
     * On M and later, the full permission set is requested once if any permission is missing, and
     * the break stops repeated requests. Below M, the request is made unconditionally. The answer
     * arrives in onRequestPermissionsResult under REQUEST_CODE_APPLY.
     */
    public void applyPermission() {
        dismissLoading();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < PERMISSIONS_STORAGE.length; i++) {
                if (ContextCompat.checkSelfPermission(getActivity(), PERMISSIONS_STORAGE[i]) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_STORAGE, MainFragment.REQUEST_CODE_APPLY);
                    break;
                }
            }
        } else {
            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_STORAGE, MainFragment.REQUEST_CODE_APPLY);
        }
    }

    /**
     * Starts the download right away only when every permission is already granted. Otherwise it
     * requests permissions, and the download resumes from onRequestPermissionsResult through
     * getCurrentTaskUrl.
     */
    public void checkPermission(String url) {
        boolean hasPermission = true;
        for (int i = 0; i < PERMISSIONS_STORAGE.length; i++) {
            if (ContextCompat.checkSelfPermission(getActivity(), PERMISSIONS_STORAGE[i]) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                break;
            }
        }
        if (hasPermission) {
            executeDownloadTask(url);
        } else {
            applyPermission();
        }
    }

    /**
     * A link that matches no SocialApp fails at once, and the link is kept in the DownloadItem.
     * For supported platforms, the redirect is resolved on a worker thread and the result is
     * handed over on the UI thread. An empty resolved URL falls back to the original link, and
     * nothing happens if the activity has died meanwhile. Unsupported platforms skip resolution
     * and the loading indicator.
     */
    public void executeDownloadTask(String link) {
        SocialApp socialApp = SocialApp.fromUrl(link);
        if (socialApp == null) {
            downloadFail(new Exception("app is null"), new DownloadItem().setUrl(link));
            return;
        }
        if (mCheckTask.isSupportedPlatform(socialApp)) {
            showLoading();
            ThreadUtils.execute(() -> {
                String realUrl = UrlUtils.resolveRedirect(link);
                if (ActivityUtils.isAlive(getActivity())) {
                    getActivity().runOnUiThread(() -> {
                        handleDownloadTask(!TextUtils.isEmpty(realUrl) ? realUrl : link, socialApp);
                    });
                }
            });
        } else {
            handleDownloadTask(link, socialApp);
        }
    }

    public abstract void handleDownloadTask(String url, SocialApp socialApp);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Returning from the app settings screen re-checks the permissions and requests any
            // that are still missing.
            case MainFragment.REQUEST_CODE_PERMISSION: {
                applyPermission();
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MainFragment.REQUEST_CODE_APPLY: {
                // An empty permissions array, as when a request is interrupted, falls through
                // without a dialog or a download.
                if (permissions != null && permissions.length > 0) {
                    boolean hasPermission = true;
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            continue;
                        } else {
                            // When no rationale should be shown, the user is sent to app settings.
                            // Otherwise a dialog offers to request again. Either way the loop
                            // breaks at the first denial, so only one dialog appears.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i])) {
                                mApplyAppStoragePermission = true;
                                InsApplication.getInsApplication()
                                        .showConfirmDialog(getActivity(),
                                                R.string.permission_title_permission_rationale,
                                                R.string.permission_message_permission_rationale,
                                                R.string.permission_resume,
                                                R.string.permission_cancel,
                                                new BaseDialogFragment.ConfirmListener() {
                                                    @Override
                                                    public void onConfirm(Object data) {
                                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                                        startActivityForResult(intent, MainFragment.REQUEST_CODE_PERMISSION);
                                                        mApplyAppStoragePermission = false;
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                        mApplyAppStoragePermission = false;
                                                        downloadFail(new Exception("no permission"), null);
                                                    }
                                                });
                            } else {
                                InsApplication.getInsApplication()
                                        .showConfirmDialog(getActivity(),
                                                R.string.tip_grant_permission,
                                                new BaseDialogFragment.ConfirmListener() {
                                                    @Override
                                                    public void onConfirm(Object data) {
                                                        ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_STORAGE, MainFragment.REQUEST_CODE_APPLY);
                                                        mApplyAppStoragePermission = false;
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                        downloadFail(new Exception("Permission onCancel"), null);
                                                        mApplyAppStoragePermission = false;
                                                    }
                                                });
                            }
                            hasPermission = false;
                            break;
                        }
                    }
                    // Only when every result is granted does the pending task restart, using the
                    // subclass's current URL.
                    if (hasPermission) {
                        executeDownloadTask(getCurrentTaskUrl());
                    }
                }
                break;
            }
        }
    }

    public abstract String getCurrentTaskUrl();

    public abstract void downloadFail(Exception e, DownloadItem downloadItem);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Free users keep 1200 ms ticks, and other users get 600 ms.
        mCountDownIntervalTime = AdPolicy.isFreeUser() ? mCountDownIntervalTime : (mCountDownIntervalTime / 2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PERMISSIONS_STORAGE = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"};
        } else {
            PERMISSIONS_STORAGE = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
    }

    /**
     * Intervals in ms. For long intervals, free users get 1800 and others 1200. For short
     * intervals, free users get 1200 and others 600. Only timers started after this call use the
     * new value.
     */
    public void changeCountDownIntervalTime(boolean longInterval) {
        if (longInterval) {
            mCountDownIntervalTime = AdPolicy.isFreeUser() ? (600 * 3) : 1200;
        } else {
            mCountDownIntervalTime = AdPolicy.isFreeUser() ? (600 * 2) : 600;
        }
    }

    /**
     * Progress is the elapsed share of the 180000 ms timeout, not real download data. For example,
     * after 18000 ms, millisUntilFinished is 162000, giving 18000 * 100 / 180000 = 10%. onFinish
     * does nothing, so when the timeout ends, the bar simply stops at its last value.
     */
    public CountDownTimer startCountDownTimer(ProgressBar progressBar, TextView progressTv, DownloadItem downloadItem) {
        CountDownTimer downloadTimer = new CountDownTimer(mDownloadingTimeout, mCountDownIntervalTime) {
            @Override
            public void onTick(long millisUntilFinished) {
                // onDownloadProgressChanged never sets the bar above 99. This branch cancels
                // through the subclass only once the bar has been moved past 99 by other means.
                if (progressBar.getProgress() > mCountDownMaxProgress) {
                    cancelCountDownTimerMethod(downloadItem);
                } else {
                    int realProgress = (int) ((mDownloadingTimeout - millisUntilFinished) * 100 / mDownloadingTimeout);
                    onDownloadProgressChanged(realProgress, progressBar, progressTv);
                }
            }

            @Override
            public void onFinish() {
            }
        };
        downloadTimer.start();
        return downloadTimer;
    }

    public abstract void cancelCountDownTimerMethod(DownloadItem downloadItem);

    /**
     * Cancels on the UI thread and tolerates a null timer. Nothing is cancelled if the activity is
     * no longer alive.
     */
    public void cancelCountDownTimer(CountDownTimer downloadTimer) {
        if (ActivityUtils.isAlive(getActivity())) {
            getActivity().runOnUiThread(() -> {
                if (downloadTimer != null) downloadTimer.cancel();
            });
        }
    }

    public void onDownloadProgressChanged(int progress, ProgressBar progressBar, TextView progressTv) {
        if (ActivityUtils.isAlive(getActivity())) {
            getActivity().runOnUiThread(() -> {
                // Values from 0 to 99 show the bar and only ever raise it, so a smaller value is
                // ignored. Any other value, such as -1 or 100, hides the bar.
                if (progress >= 0 && progress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    if (progressBar.getProgress() < progress) {
                        progressBar.setProgress(progress);
                        if (progressTv != null) progressTv.setText(progress + "%");
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Clears the link and hides the cursor until the field is tapped again.
     */
    public void resetUrlEditText() {
        mUrlEt.setText("");
        mUrlEt.setCursorVisible(false);
    }
}
