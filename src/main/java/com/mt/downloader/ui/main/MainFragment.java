/*
 * Takes links from the clipboard or the paste button, checks them and downloads them one at a
 * time, showing progress and results in a child fragment. Pending URLs sit in mDownloadQueue,
 * which is saved as JSON under "download_task" after each change and restored in initView. A link
 * enters through handleCopyBoard and addDownloadQueue, and nextDownload starts the head of the
 * queue. Once a link reaches handleDownloadTask, it either reuses an existing database record or
 * runs a DownloadTask. Every finished or failed task goes through downloadFinish, which removes
 * the head and posts nextDownload, so the queue keeps draining.
 */
package com.mt.downloader.ui.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;
import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import app.billing.ActivityUtils;
import app.billing.AdConfig;
import util.DialogCycle;
import app.billing.GsonHolder;
import app.billing.UrlUtils;
import app.download.PasteDownloadFragment;
import app.social.SocialApp;

import download.tasks.LinkChecker;
import download.tasks.DownloadTask;

import model.DownloadItem;

import config.AppConfig;
import config.CrashReporter;

import thread.ThreadUtils;

import log.Logger;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MainFragment extends PasteDownloadFragment {

    public static final int REQUEST_CODE_NOTICE = 1002;
    public static final int REQUEST_CODE_SETTING = 1003;
    public static final int REQUEST_CODE_PERMISSION = 1004;
    public static final int REQUEST_CODE_APPLY = 1005;
    public static final int REQUEST_CODE_UPDATE = 1006;
    public final static long mCheckClipBoardTime = 200L;
    private final int REQUEST_CODE_DOWNLOAD = 1001;
    private ProgressBar mDownProgressBar;
    private TextView mErrorTv;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * The head of the queue is the task in progress. It stays queued until downloadFinish polls
     * it, so getCurrentTaskUrl and a restart both see it.
     */
    private ConcurrentLinkedQueue<String> mDownloadQueue = new ConcurrentLinkedQueue<>();
    /**
     * Holds the start time in milliseconds while a download runs and 0 otherwise. It is written
     * together with the status flag on the UI thread.
     */
    private long mDownloadingTime = 0L;
    private FrequentVisit mFrequentVisit;
    private MainActivity.MediaDownloadStatusListener mDownloadStatusListener;
    private UsageFragment mUsageFragment;
    /**
     * On "filter_down_item", reads the item from the app cache key "extra_down_item", shows it in
     * FrequentVisit and passes it on to the status listener.
     */
    private BroadcastReceiver mDownBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("filter_down_item")) {
                DownloadItem downloadItem = (DownloadItem) AppConfig.getInstance().getCache().get("extra_down_item");
                mFrequentVisit.showPost(downloadItem);
                if (mDownloadStatusListener != null) {
                    mDownloadStatusListener.onDownloaded(downloadItem);
                }
            }
        }
    };
    /**
     * At most one timer is kept. startCountDownTimer creates one only while this is null, and
     * downloadFinish resets it to null.
     */
    public CountDownTimer mCountDownTimer;

    public MainFragment() {
    }

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdLayoutVisible(false);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.main_fragment;
    }

    @Override
    public String getParentClassName() {
        return MainActivity.class.getSimpleName();
    }

    @Override
    public void initView() {
        super.initView();
        mErrorTv = getElementView(R.id.tv_error);
        mDownProgressBar = getElementView(R.id.pb_download_progress);

        // Places the FrequentVisit child fragment into fl_content before any download can report
        // results to it.
        showFrequentVisit();

        //Here is used to initialize the dialog display cycle
        if (AppConfig.getInstance().getPrefStore().get("show_dialog_time", 0L) == 0) {
            AppConfig.getInstance().getPrefStore().put("show_dialog_time", System.currentTimeMillis());
        }

        // An empty stored string makes Gson return null, so the field keeps its empty queue when
        // nothing was saved.
        String json = AppConfig.getInstance().getPrefStore().get("download_task", "");
        ConcurrentLinkedQueue<String> downloadQueue = GsonHolder.getGson().fromJson(json, new TypeToken<ConcurrentLinkedQueue<String>>() {
        }.getType());
        if (downloadQueue != null) {
            mDownloadQueue = downloadQueue;
        }

        // Registered here and unregistered in onDetach, so results are only received while the
        // fragment is attached.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mLocalBroadcastManager.registerReceiver(mDownBroadcastReceiver, new IntentFilter("filter_down_item"));
    }

    @Override
    public void onClick(View v) {
        // A paste is refused while a task runs, but is allowed while a storage permission request
        // is pending.
        if (v.getId() == R.id.tv_paste) {
            if (isDownloading()) {
                ToastManager.getInstance().show(R.string.tip_is_downloading);
                return;
            }
            handlePastClick(v);
        }
    }

    private void showFrequentVisit() {
        if (mFrequentVisit == null) {
            mFrequentVisit = FrequentVisit.getInstance();
            mFrequentVisit.setMediaMultiActionListener(mMediaMultiActionListener);
        }
        // The isAdded check keeps getChildFragmentManager from being called on a detached
        // fragment. commitAllowingStateLoss lets the swap happen even after state has been saved.
        if (isAdded() && !mFrequentVisit.isVisible()) {
            getChildFragmentManager().beginTransaction().replace(R.id.fl_content, mFrequentVisit).commitAllowingStateLoss();
        }
    }

    private boolean isDownloading() {
        // Reports false whenever a storage permission request is pending, even if the status flag
        // is still true.
        return mDownloadingStatus && !mApplyAppStoragePermission;
    }

    private boolean canExecuteNext() {
        // Requires an idle fragment, no pending permission and at least one queued URL.
        return !mDownloadingStatus && !mApplyAppStoragePermission && mDownloadQueue.size() > 0;
    }

    private void nextDownload() {
        if (canExecuteNext()) {
            // The flag is set through a post, so it only becomes true on a later UI loop. The URL
            // is peeked, not polled, so it stays at the head until downloadFinish.
            setDownloadingStatus(true);
            checkPermission(mDownloadQueue.peek());
        }
    }

    /**
     * @param url The parsed link that is complete
     */
    @Override
    public void handleDownloadTask(String url, SocialApp socialApp) {
        mUrlEt.setText(url);
        mUrlEt.setSelection(0);
        mUrlEt.setCursorVisible(false);

        if (mDownloadQueue.size() > 1 && ActivityUtils.isAlive(getActivity())) {
            ToastManager.getInstance().show(AdConfig.formatString(getActivity(), R.string.tip_download_task_left, mDownloadQueue.size()));
        }
        showLoading();
        showFrequentVisit();
        ThreadUtils.execute(() -> {
            InsBeanDao insBeanDao = InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
            List<DownloadItem> insBeanList = insBeanDao.queryRaw("where " + InsBeanDao.Properties.Url.columnName + "=?", url);

            //If it has been downloaded before, it will not be downloaded again.
            if (insBeanList.size() > 0) {
                mUrlEt.postDelayed(() -> {
                    DownloadItem downloadItem = insBeanList.get(0);
                    showMedia(downloadItem);
                    mFrequentVisit.showPost(downloadItem);
                    ToastManager.getInstance().show(R.string.tip_download_yet);
                }, 200L);
            } else {
                handleDownload(url, socialApp, insBeanDao);
            }
        });
    }

    /**
     * Runs the DownloadTask on a worker thread. Listener callbacks that touch views send that work
     * to the UI thread through mUrlEt.post.
     */
    private void handleDownload(String url, SocialApp socialApp, InsBeanDao insBeanDao) {
        ThreadUtils.execute(new DownloadTask(url, socialApp, insBeanDao, false, new DownloadTask.DownloadListener() {
            @Override
            public void resetProgressBar(DownloadItem downloadItem) {
                mUrlEt.post(() -> {
                    // resetProgressBar sets progress to 0, while showProgressBar below sets it to
                    // 1.
                    mDownProgressBar.setVisibility(View.VISIBLE);
                    mDownProgressBar.setProgress(0);
                });
            }

            @Override
            public Activity getActivity() {
                return MainFragment.this.getActivity();
            }

            @Override
            public void onDownloadProgressChanged(int progress, DownloadItem downloadItem) {
                MainFragment.this.onDownloadProgressChanged(progress, mDownProgressBar, null);
            }

            @Override
            public void showLoading() {
                MainFragment.this.showLoading();
            }

            public void resetUrlEditText() {
                MainFragment.this.resetUrlEditText();
            }

            @Override
            public void downloadFail(Exception e, DownloadItem downloadItem) {
                MainFragment.this.downloadFail(e, downloadItem);
            }

            @Override
            public void showMedia(DownloadItem downloadItem) {
                // onDownloaded posts to the same view first, so the fragment shows the media and
                // advances the queue before the activity listener is told.
                onDownloaded(downloadItem);
                mUrlEt.post(() -> {
                    if (mDownloadStatusListener != null) {
                        mDownloadStatusListener.onDownloaded(downloadItem);
                    }
                });
            }

            @Override
            public void cancelCountDownTimer(DownloadItem downloadItem) {
                MainFragment.this.cancelCountDownTimer(mCountDownTimer);
            }

            @Override
            public void startCountDownTimer(DownloadItem downloadItem) {
                // The timer is created on the UI thread. Any existing one is cancelled first, so
                // two timers never drive the bar at once.
                if(mCountDownTimer==null){
                    mUrlEt.post(()->{
                        cancelCountDownTimer(downloadItem);
                        mCountDownTimer=MainFragment.this.startCountDownTimer(mDownProgressBar,null,downloadItem);
                    });
                }
            }

            @Override
            public void changeCountDownIntervalTime(boolean longInterval) {
                MainFragment.this.changeCountDownIntervalTime(longInterval);
            }

            @Override
            public void showProgressBar(DownloadItem downloadItem) {
                mUrlEt.post(()->{
                    mDownProgressBar.setVisibility(View.VISIBLE);
                    mDownProgressBar.setProgress(1);
                });
            }

            @Override
            public void hideProgressBar() {
                mUrlEt.post(()->mDownProgressBar.setVisibility(View.GONE));
            }

            @Override
            public void dismissLoading() {
                MainFragment.this.dismissLoading();
            }

            @Override
            public boolean isDownloadingStatus() {
                // Returns the flag as last written on the UI thread by setDownloadingStatus.
                return mDownloadingStatus;
            }

            @Override
            public void onDownloaded(DownloadItem downloadItem) {
                mUrlEt.post(()-> {
                    MainFragment.this.showMedia(downloadItem);
                    mFrequentVisit.showPost(downloadItem);
                });
            }
        }));
    }


    @Override
    public void handleCopyBoard(final String url) {
        // The callback adds a link to the queue in executeNext, and reports an unsupported link in
        // afterCheck. When checkLink returns true, the next download is tried. If none can start,
        // because a task is busy, the queue is empty or a permission is pending, the periodic
        // dialog may be shown.
        if (mCheckTask.checkLink(url, new LinkChecker.CheckCallback() {
            @Override
            public void executeNext(String url) {
                addDownloadQueue(url);
            }

            @Override
            public void beforeCheck() {
                mErrorTv.setText("");
                showLoading();
            }

            @Override
            public void afterCheck() {
                resetUrlEditText();
                ToastManager.getInstance().show(R.string.tip_link_not_supported);
                dismissLoading();
            }
        })) {
            nextDownload();

            if (!canExecuteNext()) {
                showExtraDialog();
            }
        }
    }

    /**
     * DialogCycle.compute turns the stored time into a day count. The group dialog wins on any
     * nonzero multiple of 3. Otherwise, the rate dialog shows on multiples of 7 until rated. For
     * example, 6 days shows the group dialog, 7 or 14 shows the rate dialog, and 21 shows the
     * group dialog. Either dialog stores the current time, which restarts the cycle.
     */
    private void showExtraDialog() {
        long lastShowTime = AppConfig.getInstance().getPrefStore().get("show_dialog_time", 0L);
        long days = DialogCycle.compute(lastShowTime);
        if (days != 0 && days % 3L == 0) {
            AppConfig.getInstance().getPrefStore().put("show_dialog_time", System.currentTimeMillis());
            InsApplication.getInsApplication().showGroupDialog(getActivity(), R.string.text_app_group_tip, new BaseDialogFragment.ConfirmListener() {
                @Override
                public void onConfirm(Object obj) {
                    InsApplication.getInsApplication().goFamilyApp(getActivity());
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            boolean showRateFlag = AppConfig.getInstance().getPrefStore().get("show_rate_flag", false);
            if (!showRateFlag && days != 0 && days % 7L == 0) {
                AppConfig.getInstance().getPrefStore().put("show_dialog_time", System.currentTimeMillis());
                InsApplication.getInsApplication().showGroupDialog(getActivity(), R.string.text_app_rate_tip, new BaseDialogFragment.ConfirmListener() {
                    @Override
                    public void onConfirm(Object obj) {
                        // The flag is set only on confirm, so cancelling leaves the rate dialog
                        // eligible again.
                        AppConfig.getInstance().getPrefStore().put("show_rate_flag", true);
                        InsApplication.getInsApplication().showRateDialog(getActivity());
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }

    }

    private void addDownloadQueue(String url) {
        // While a permission is pending, the URL is not queued at all. The permission request is
        // repeated instead.
        if (mApplyAppStoragePermission) {
            applyPermission();
            return;
        }

        // A duplicate is not added again. nextDownload is still called, so an idle fragment
        // resumes a queue that already holds the link.
        if (mDownloadQueue.contains(url)) {
            ToastManager.getInstance().show(R.string.tip_link_add_download_queue);
            nextDownload();
            return;
        }

        mDownloadQueue.add(url);
        // The queue is persisted after every add so pending links survive a restart.
        AppConfig.getInstance().getPrefStore().put("download_task", GsonHolder.getGson().toJson(mDownloadQueue));

        if (mDownloadingStatus) {
            ToastManager.getInstance().show(R.string.tip_link_add_download_queue);
            dismissLoading();
        } else {
            nextDownload();
        }
    }

    @Override
    public String getCurrentTaskUrl() {
        // Returns null when the queue is empty.
        return mDownloadQueue.peek();
    }

    /**
     * Ends the current task and moves on to the next queued one
     */
    public void downloadFinish(DownloadItem downloadItem) {
        // The timer is nulled so the next task's startCountDownTimer can create a new one. The bar
        // is then forced to 100.
        cancelCountDownTimer(mCountDownTimer);
        mCountDownTimer = null;
        onDownloadProgressChanged(100, mDownProgressBar, null);

        // Removes the finished head and saves the shorter queue.
        mDownloadQueue.poll();
        AppConfig.getInstance().getPrefStore().put("download_task", GsonHolder.getGson().toJson(mDownloadQueue));
        dismissLoading();
        setDownloadingStatus(false);
        // This post is queued after the one inside setDownloadingStatus, so nextDownload already
        // sees the flag as false and can start the next URL.
        mUrlEt.post(()->nextDownload());
    }

    @Override
    public void cancelCountDownTimerMethod(DownloadItem downloadItem) {
        cancelCountDownTimer(mCountDownTimer);
    }

    /**
     * download failed
     */
    @Override
    public void downloadFail(Exception e, DownloadItem downloadItem) {
        if (e != null) {
            Logger.tag("MtDownload").error(e.getMessage());
            CrashReporter.getInstance().report(e);
        }
        downloadFinish(downloadItem);
        ToastManager.getInstance().show(R.string.tip_download_fail);
    }

    /**
     * Both fields are written on the UI thread via mUrlEt.post, so callers on other threads see
     * the change only after that post runs.
     */
    private void setDownloadingStatus(boolean downloadingStatus) {
        mUrlEt.post(()->{
            mDownloadingStatus = downloadingStatus;
            mDownloadingTime = downloadingStatus ? System.currentTimeMillis() : 0;
        });
    }

    /**
     * Finishing here removes the task from the queue. The periodic dialog is considered only when
     * nothing else can start and the file path is not an http URL.
     */
    private void showMedia(DownloadItem downloadItem) {
        resetUrlEditText();
        downloadFinish(downloadItem);

        if (!canExecuteNext() && !UrlUtils.isHttpUrl(downloadItem.getFilePath())) {
            showExtraDialog();
        }
    }

    public void setMediaUrl(String url) {
        // Sends the URL through the same check path as a clipboard link, handled by the parent
        // class.
        checkCopyBoard(url);
    }

    public void setDownloadStatusListener(MainActivity.MediaDownloadStatusListener downloadStatusListener) {
        mDownloadStatusListener = downloadStatusListener;
    }


    /**
     * Replaces FrequentVisit in fl_content. showFrequentVisit puts it back on the next download.
     */
    public void showHow2Use() {
        if (mUsageFragment == null) {
            mUsageFragment = UsageFragment.getInstance();
        }
        if (isAdded() && !mUsageFragment.isVisible()) {
            getChildFragmentManager().beginTransaction().replace(R.id.fl_content, mUsageFragment).commitAllowingStateLoss();
        }
    }

    public void showPrivacy(MainActivity.Callback listener) {
        if (isAdded()) {
            // A new PrivacyFragment is created on each call, also replacing whatever occupies
            // fl_content.
            getChildFragmentManager().beginTransaction().replace(R.id.fl_content, PrivacyFragment.getInstance(listener)).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDetach() {
        // Stops any running timer and the receiver before detaching, so neither acts on a fragment
        // without an activity.
        cancelCountDownTimer(mCountDownTimer);
        if (mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mDownBroadcastReceiver);
        }
        super.onDetach();
    }

    public void reloadFrequentAd() {
        // Does nothing until FrequentVisit has been created by showFrequentVisit.
        if (mFrequentVisit != null) {
            mFrequentVisit.reloadAd();
        }
    }

}
