/*
 * Shows the list of pasted-link downloads and drives each one from link check to finished file.
 * The list is restored from and saved back to the "down_list" preference. A free allowance kept in
 * the "down_count" preference gates downloads for free users, and a reward ad can top it up. Each
 * accepted link becomes a DownloadTask run on a worker thread. The task's listener callbacks hop
 * to the UI thread and update row holders, which downHolders and countDownTimers key by item URL.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.mt.downloader.InsApplication;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.download.DownAdapter;
import com.mt.downloader.ui.DownActivity;
import com.mt.downloader.ui.ParentActivity;
import com.mt.downloader.utils.DownloadHelper;
import com.mt.downloader.utils.ImageLoader;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.billing.ActivityUtils;
import app.billing.AdLoaderFactory;
import app.billing.AdPolicy;
import app.billing.GsonHolder;
import app.billing.ResourceUtil;

import app.social.SocialApp;

import download.tasks.DownloadTask;
import download.tasks.LinkChecker;

import model.DownRequest;
import model.DownloadItem;

import com.chad.library.adapter.base.BaseQuickAdapter;

import config.AppConfig;
import config.CrashReporter;

import thread.ThreadUtils;

import recycler.RecyclerUtils;

import log.Logger;

public class DownloadFragment extends PasteDownloadFragment {
    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    /**
     * Shown instead of recyclerView whenever the adapter has no rows; see completeRecyclerView.
     */
    public TextView emptyView;
    /**
     * Displays the remaining free-download count, which refreshFreeCount rewrites on every change.
     */
    public TextView freeCountView;
    public RecyclerView recyclerView;

    public DownAdapter adapter;
    public RecyclerView.LayoutManager layoutManager;
    public LocalBroadcastManager localBroadcastManager;

    /**
     * Persisted copy of the items, kept apart from the adapter's own list, which starts as a copy
     * of it. removeDownItem drops an entry here and in the preference without removing its visible
     * row.
     */
    public List<DownloadItem> downList = new ArrayList<>();
    /**
     * Timers keyed by item URL, so a second item with the same URL replaces the first entry.
     */
    public Map<String, CountDownTimer> countDownTimers = new HashMap<>();
    /**
     * Row holders captured by recordHolderForItem, keyed by URL. Progress and state updates reach
     * a row only through this map, so an item with no entry gets no visual updates.
     */
    public Map<String, DownAdapter.DownHolder> downHolders = new HashMap<>();

    /**
     * Set only in executeNext, once a link has passed the check and any free-count gate.
     */
    public String currentTaskUrl;

    @Override
    public int getLayoutResId() {
        return R.layout.down_fragment;
    }

    @Override
    public void initView() {
        super.initView();

        freeCountView = getElementView(R.id.tv_free);
        recyclerView = getElementView(R.id.recycler_view);
        emptyView = getElementView(R.id.tv_empty);
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                Context context = mContext.get();

                if (!ActivityUtils.isAlive(context)) {
                    return;
                }

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ImageLoader.resumeLoading(mContext.get());
                } else {
                    ImageLoader.pauseLoading(mContext.get());
                }
            }
        });
        // Must run before initData, because recordHolderForItem looks rows up through this
        // layoutManager.
        layoutManager = RecyclerUtils.setup(getActivity(), recyclerView, RecyclerUtils.LayoutType.RECYCLE_LV, 0);
        initData();
    }

    /**
     * Rebuilds the list from the saved JSON, wires the adapter callbacks, and shows the current
     * free count. refreshFreeCount(0) changes nothing and only redraws the label.
     */
    public final void initData() {
        String downListJson = AppConfig.getInstance().getPrefStore().get("down_list", "");
        List<DownloadItem> savedList = GsonHolder.getGson().fromJson(downListJson, new TypeToken<List<DownloadItem>>() {
        }.getType());
        // The parse can yield null, for example when nothing has been stored yet, so restoring is
        // skipped in that case.
        if (savedList != null) {
            // finished items are dropped, unfinished ones are restored as failed
            for (Iterator<DownloadItem> it = savedList.iterator(); it.hasNext(); ) {
                DownloadItem d = it.next();
                if (DownloadHelper.isValidMedia(d)) {
                    it.remove();
                } else {
                    d.setDownloadStatus("3");
                }
            }
            downList.addAll(savedList);
        }
        // The adapter receives a copy, so later changes to downList and to the adapter data have
        // to be made separately, as addData and removeItemAndNotify do.
        adapter = new DownAdapter(R.layout.down_item, new ArrayList<>(downList));
        adapter.setOnItemClickListener((itemAdapter, view, position) -> {
            onItemClick(itemAdapter, view, position);
        });
        adapter.setActionListener(new DownAdapter.DownloadActionListener() {
            @Override
            public void onAction(DownloadItem d) {
                // Status "3" is the value set on failure and on restore. For such a row the action
                // removes it and runs the link check again, which retries the download.
                if (!TextUtils.isEmpty(d.getDownloadStatus()) && d.getDownloadStatus().equals("3")) {
                    removeItemAndNotify(d);
                    checkCopyBoard(d.getUrl());
                }
            }

            @Override
            public void onDelete(DownloadItem d) {
                // Deletion is offered for any status except "1". An empty status still gets the
                // confirm dialog.
                if (TextUtils.isEmpty(d.getDownloadStatus()) || !d.getDownloadStatus().equals("1")) {
                    confirmDelete(d);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        completeRecyclerView();
        refreshFreeCount(0);
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public String getParentClassName() {
        return DownActivity.class.getSimpleName();
    }

    @Override
    public String getCurrentTaskUrl() {
        return currentTaskUrl;
    }

    @Override
    public void handleDownloadTask(String url, SocialApp socialApp) {
        mDownloadingStatus = true;
        final InsBeanDao insBeanDao = InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
        // Callbacks can arrive off the main thread, so every view change below goes through
        // runOnUiThread or a posted Runnable.
        final DownloadTask task = new DownloadTask(url, socialApp, insBeanDao, true, new DownloadTask.DownloadListener() {
            @Override
            public void showMedia(DownloadItem d) {
                DownloadFragment.this.showMedia(d);
            }

            @Override
            public boolean isDownloadingStatus() {
                return mDownloadingStatus;
            }

            @Override
            public void resetProgressBar(final DownloadItem item) {
                updateHolderOnUi(1, item);
            }

            @Override
            public void onDownloaded(final DownloadItem d) {
                // Adds one to the free count 200 ms later, undoing the -1 that executeNext took
                // for this download.
                mUrlEt.postDelayed(this::refreshFreeCountOnce, 200L);
                showMedia(d);
            }

            @Override
            public void onDownloadProgressChanged(final int progress, final DownloadItem item) {
                updateProgressOnUi(progress, item);
            }

            @Override
            public void downloadFail(Exception e, DownloadItem d) {
                DownloadFragment.this.downloadFail(e, d);
            }

            @Override
            public void dismissLoading() {
                ((ParentActivity) getActivity()).dismissLoading();
            }

            @Override
            public void showLoading() {
                ((ParentActivity) getActivity()).showLoading();
            }

            @Override
            public Activity getActivity() {
                return DownloadFragment.this.getActivity();
            }

            @Override
            public void startCountDownTimer(DownloadItem item) {
                if (item == null) return;
                // Waits the same 200 ms as addData's holder capture. A timer is created only if
                // the row holder is already in downHolders; otherwise nothing starts.
                recyclerView.postDelayed(() -> {
                    DownAdapter.DownHolder holder = downHolders.get(item.getUrl());
                    if (holder != null) {
                        final CountDownTimer countDownTimer = DownloadFragment.this.startCountDownTimer(holder.getProgressBar(), holder.getProgressText(), item);
                        countDownTimers.put(item.getUrl(), countDownTimer);
                    }
                }, 200L);
            }

            @Override
            public void cancelCountDownTimer(DownloadItem item) {
                DownloadFragment.this.cancelCountDownTimerMethod(item);
            }

            @Override
            public void changeCountDownIntervalTime(boolean longInterval) {
                DownloadFragment.this.changeCountDownIntervalTime(longInterval);
            }

            private void refreshFreeCountOnce() {
                refreshFreeCount(1);
            }

            @Override
            public void showProgressBar(DownloadItem item) {
                // Sets the holder to state 1 first. The new row is then inserted at the top and
                // the URL field is cleared.
                resetProgressBar(item);
                if (ActivityUtils.isAlive(getActivity())) {
                    getActivity().runOnUiThread(() -> {
                        addData(item);
                        resetUrlEditText();
                    });
                }
            }

            @Override
            public void hideProgressBar() {
            }
        });
        ThreadUtils.execute(task);
    }

    @Override
    public void handleCopyBoard(final String url) {
        // check the url is supported or not
        mCheckTask.checkLink(url, new LinkChecker.CheckCallback() {
            @Override
            public void beforeCheck() {
                ((ParentActivity) getActivity()).showLoading();
            }

            @Override
            public void executeNext(final String realUrl) {
                // The free-count gate applies to free users only. With the default of 3 and no
                // ads, the first three links reduce the count to 2, 1 and 0, and the fourth shows
                // a reward ad because refreshFreeCount(0) returns 0.
                if (AdPolicy.isFreeUser() && (refreshFreeCount(0) < 1)) {
                    ((ParentActivity) getActivity()).dismissLoading();
                    ((ParentActivity) getActivity()).showLoading(R.string.str_getting_reward);
                    // show ad
                    AdLoaderFactory.showReward(getActivity(), f -> afterReward(realUrl, f));
                } else {
                    currentTaskUrl = realUrl;
                    // Charges one free download as soon as the permission step is requested,
                    // before the download runs.
                    checkPermission(realUrl);
                    refreshFreeCount(-1);
                }
            }

            @Override
            public void afterCheck() {
                resetUrlEditText();
                ToastManager.getInstance().show(R.string.tip_link_not_supported);
                ((ParentActivity) getActivity()).dismissLoading();
            }

            // On success the reward is added and executeNext runs again, so the count check is
            // repeated with the new balance. If the ad fails, only the loader is dismissed.
            private void afterReward(String realUrl, Boolean success) {
                ((ParentActivity) getActivity()).dismissLoading();
                if (success) { //ad success
                    refreshFreeCount(AdPolicy.nextDownloadReward());
                    beforeCheck();
                    executeNext(realUrl);
                }
            }
        });
    }

    @Override
    public void onDetach() {
        // Stops worker tasks before timers are cancelled, so no task callback can schedule a new
        // timer while the map is being cleared.
        ThreadUtils.cancelAll();
        if (!countDownTimers.isEmpty()) {
            Iterator<String> itr = countDownTimers.keySet().iterator();
            while (itr.hasNext()) {
                cancelCountDownTimer(countDownTimers.get(itr.next()));
            }
            countDownTimers.clear();
        }
        super.onDetach();
    }

    /**
     * Returns true as soon as any persisted item fails isValidMedia. An empty list gives false.
     */
    public boolean hasInvalidDownloads() {
        boolean hasInvalid = false;
        for (DownloadItem d : downList) {
            if (!DownloadHelper.isValidMedia(d)) {
                hasInvalid = true;
                break;
            }
        }
        return hasInvalid;
    }

    /**
     * Takes a finished item out of the persisted list but keeps its row, which is set to state 100
     * after 200 ms. The item is stored in the cache under "extra_down_item" before the broadcast,
     * so receivers of "filter_down_item" can read it from there.
     */
    public final void showMedia(DownloadItem d) {
        removeDownItemOnUi(d);
        mUrlEt.postDelayed(() -> setHolderComplete(d), 200L);
        AppConfig.getInstance().getCache().put("extra_down_item", d);
        localBroadcastManager.sendBroadcast(new Intent("filter_down_item"));
        downloadFinish(d);
    }

    /**
     * Reads the count, adds the increment, writes it back and redraws the label. The default when
     * the preference is unset is 3. For example, 3 with -1 stores 2, and a later failure's +1
     * brings it back to 3. Nothing stops the value from going below zero.
     */
    public final int refreshFreeCount(int increment) {
        int freeCount = AppConfig.getInstance().getPrefStore().get("down_count", 3);
        freeCount = freeCount + increment;
        AppConfig.getInstance().getPrefStore().put("down_count", freeCount);
        freeCountView.setText(ResourceUtil.getString(getActivity(), R.string.str_down_free_count, freeCount));
        return freeCount;
    }

    public void addData(DownloadItem downloadItem) {
        // Saves the whole list after each add, so the preference always mirrors downList.
        downList.add(downloadItem);
        AppConfig.getInstance().getPrefStore().put("down_list", GsonHolder.getGson().toJson(downList));
        // Inserting at position 0 and scrolling there is what lets recordHolderForItem find this
        // row as the view at position 0.
        adapter.addItem(0, downloadItem);
        completeRecyclerView();
        recyclerView.scrollToPosition(0);
        recyclerView.postDelayed(() -> recordHolderForItem(downloadItem), 200L);
    }

    private void removeDownItem(DownloadItem d) {
        if (d != null) {
            downList.remove(d);
            AppConfig.getInstance().getPrefStore().put("down_list", GsonHolder.getGson().toJson(downList));
            // Clearing the flag here tells a running task, through isDownloadingStatus, that no
            // downloads remain.
            if (downList.size() == 0) {
                mDownloadingStatus = false;
            }
        }
    }

    @Override
    public void cancelCountDownTimerMethod(DownloadItem item) {
        if (item == null) return;
        // Removes the entry before cancelling it, so the map never keeps a cancelled timer; a
        // missing URL passes null on.
        CountDownTimer timer = countDownTimers.remove(item.getUrl());
        cancelCountDownTimer(timer);
    }

    public final void completeRecyclerView() {
        // Decides visibility from the adapter's rows, not from downList, because finished rows
        // stay shown after they leave downList.
        if (adapter.getData().size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void setHolderComplete(DownloadItem item) {
        updateHolderOnUi(100, item);
    }

    public final void downloadFinish(DownloadItem item) {
        dismissLoading();
        // Posted to the URL field so the input is cleared on the UI thread even when called from a
        // worker.
        mUrlEt.post(this::resetUrlInput);
    }

    @Override
    public void downloadFail(Exception e, DownloadItem item) {
        // A null exception skips logging and crash reporting but still runs the rest of the
        // failure path.
        if (e != null) {
            Logger.tag("MtDownload").error(e.getMessage());
            CrashReporter.getInstance().report(e);
        }
        if (item != null) {
            removeDownItemOnUi(item);
            // Marks the item as failed, which turns its row action into a retry through onAction.
            item.setDownloadStatus("3");
        }
        if (ActivityUtils.isAlive(getActivity())) {
            getActivity().runOnUiThread(() -> onDownloadFailedUi(item));
        }
        // Runs for every failure, null item included, so the loader is always dismissed.
        downloadFinish(item);
    }

    private void resetUrlInput() {
        resetUrlEditText();
    }

    private void recordHolderForItem(DownloadItem item) {
        // Assumes the row just added sits at position 0. If that view is not laid out after 200
        // ms, no holder is recorded and the row gets no progress updates.
        View view = layoutManager.findViewByPosition(0);
        if (view != null) {
            downHolders.put(item.getUrl(), new DownAdapter.DownHolder(view, adapter.getActionListener()));
        }
    }

    public final void removeItemAndNotify(final DownloadItem item) {
        if (ActivityUtils.isAlive(getActivity())) {
            getActivity().runOnUiThread(() -> removeFromAdapter(item));
        }
        // Removes the row from the adapter and the item from downList, each as its own UI-thread
        // step.
        removeDownItemOnUi(item);
    }

    public final void confirmDelete(DownloadItem d) {
        InsApplication.getInsApplication().showConfirmDialog(getActivity(),
                R.string.text_confirm_delete, new BaseDialogFragment.ConfirmListener() {
                    @Override
                    public void onConfirm(Object params) {
                        removeItemAndNotify(d);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    private void onItemClick(BaseQuickAdapter<?, ?> itemAdapter, View view, int position) {
        // Guards against a stale position. Only items that pass isValidMedia are reopened as a new
        // DownRequest.
        if (adapter.getData().size() > position) {
            DownloadItem d = adapter.getData().get(position);
            if (DownloadHelper.isValidMedia(d)) {
                produce(new DownRequest(d.getPlatform(), d.getUrl(), d.getUserId(), d.getUserName(), d.getUserAvatar()));
            }
        }
    }

    private void removeFromAdapter(DownloadItem item) {
        if (item != null) {
            adapter.removeItem(item);
            completeRecyclerView();
        }
    }

    private void updateHolderProgress(DownloadItem item, int progress) {
        DownAdapter.DownHolder holder = downHolders.get(item.getUrl());
        if (holder != null) {
            holder.updateProgress(progress);
        }
    }

    private void updateHolderState(DownloadItem item, int state) {
        DownAdapter.DownHolder holder = downHolders.get(item.getUrl());
        if (holder != null) {
            holder.bindWithProgress(item, state);
        }
    }

    private void onDownloadFailedUi(DownloadItem d) {
        // Gives back the free download that executeNext charged, then sets the row holder to state
        // 0 after 200 ms.
        refreshFreeCount(1);
        mUrlEt.postDelayed(() -> updateHolderOnUi(0, d), 200L);
    }

    public final void updateHolderOnUi(final int state, final DownloadItem item) {
        // A null item is ignored, which covers failure callbacks that carry no item.
        if (item == null) return;
        if (ActivityUtils.isAlive(getActivity())) {
            getActivity().runOnUiThread(() -> updateHolderState(item, state));
        }
    }

    public final void updateProgressOnUi(final int progress, final DownloadItem item) {
        if (item == null) return;
        if (ActivityUtils.isAlive(getActivity())) {
            getActivity().runOnUiThread(() -> updateHolderProgress(item, progress));
        }
    }

    public final void removeDownItemOnUi(DownloadItem d) {
        // Nothing is removed when the activity is gone, so downList and the saved preference keep
        // the item in that case.
        if (ActivityUtils.isAlive(this.getActivity())) {
            this.getActivity().runOnUiThread(() -> removeDownItem(d));
        }
    }

    @Override
    public void onClick(View view) {
        // Only the paste button is handled; other clicks on views using this listener do nothing.
        if (view.getId() == R.id.tv_paste) {
            handlePastClick(view);
        }
    }

}
