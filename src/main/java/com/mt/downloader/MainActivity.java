/*
 * Main screen with a two-page pager: page 0 holds MainFragment, which takes an incoming link, and
 * page 1 holds MultiFragment, which lists downloaded items. Links from launching or new intents
 * are read from the intent's data URI or its first clip item and handed to the main fragment. Two
 * listener fields connect the fragments: a finished download in MainFragment is appended to
 * MultiFragment's list, and selection changes from either fragment update the count label. The
 * header switches between a home header and a selection header; share, delete and select-all act
 * on MultiFragment's adapter. Deletion removes files and database rows on a worker thread, then
 * updates the list on the UI thread, guarded by isDeleting.
 */
package com.mt.downloader;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mt.downloader.ui.AlbumActivity;
import com.mt.downloader.ui.DownActivity;
import com.mt.downloader.ui.SettingActivity;
import com.mt.downloader.ui.UpdateActivity;
import com.mt.downloader.ui.VipActivity;
import com.mt.downloader.ui.main.MainFragment;
import com.mt.downloader.ui.main.MultiFragment;
import com.mt.downloader.utils.FileUtils;
import com.mt.downloader.utils.ShareHelper;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import model.DownloadItem;

import app.purchase.PurchaseCallback;

import app.billing.AdPolicy;
import app.billing.BillingHelper;
import app.billing.PermissionChecker;
import app.billing.ResourceUtil;

import popup.PopupWindowBuilder;

import config.AppConfig;

import thread.ThreadUtils;

import display.DensityUtils;

import log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * mPager, mPagerTab, initData, startNewActivity and the other helpers used here are not declared
 * in this class, so they come from UpdateActivity.
 */
public class MainActivity extends UpdateActivity {

    private ImageView mChoicesIv, mShowTypeIv;
    private TextView mChosenTv;
    private TextView mShowTypeTv;
    private ViewGroup mHomeHeaderLayout, mChoiceHeaderLayout, mShowTypeLayout;
    private TextView mDownIv, mGameIv, mAlbumIv;
    private ViewGroup mAppsLayout;

    private PopupWindow mHomePopupWindow, mChoicePopupWindow;

    private MainFragment mMainFragment;
    private MultiFragment mMultiFragment;

    /**
     * Filled by initPager in matching order (index 0 main, index 1 download) and handed to
     * initData; every check of a page position against 0 or 1 relies on this order.
     */
    private List<Fragment> mChildFragments = new ArrayList<>();
    private List<String> mChildTitles = new ArrayList<>();

    /**
     * Set when a delete starts; cleared on cancel, on an empty selection, or at the end of
     * removeItems, so a second delete tap in between only shows a toast.
     */
    private boolean isDeleting = false;

    /**
     * Given to MainFragment so each completed download is appended to the download page's list.
     */
    private MediaDownloadStatusListener mMediaDownloadStatusListener = new MediaDownloadStatusListener() {
        @Override
        public void onDownloaded(DownloadItem downloadItem) {
            mMultiFragment.addData(downloadItem);
        }
    };

    /**
     * Shared by both fragments; the count label becomes invisible when the size is zero or
     * negative.
     */
    private MediaMultiActionListener mMediaMultiActionListener = new MediaMultiActionListener() {
        @Override
        public void onSelectionChanged(int size) {
            mChosenTv.setVisibility(size <= 0 ? View.INVISIBLE : View.VISIBLE);
            mChosenTv.setText(ResourceUtil.getString(MainActivity.this, R.string.tip_item_selected, size));
        }
    };

    /**
     * Time of the last back press that showed the exit toast; launchBack exits only if the next
     * press comes within 3000 ms of it.
     */
    public long mExitTime = 0L;

    public interface MediaDownloadStatusListener {
        /**
         * 文件下载完毕
         */
        void onDownloaded(DownloadItem downloadInfo);
    }

    public interface MediaMultiActionListener {
        /**
         * 多选文件选择
         */
        void onSelectionChanged(int size);
    }

    public interface Callback {
        void onCompleted();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        setContentView(R.layout.main_activity);

        // On a fresh start both fragments are created; after recreation the fragment manager
        // already holds restored instances, so they are looked up by type instead of creating
        // duplicates.
        if (savedInstanceState == null) {
            mMainFragment = MainFragment.newInstance();
            mMultiFragment = MultiFragment.getInstance(true, false);
        } else {
            List<Fragment> childFragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : childFragments) {
                if (fragment instanceof MainFragment) {
                    mMainFragment = (MainFragment) fragment;
                } else if (fragment instanceof MultiFragment) {
                    mMultiFragment = (MultiFragment) fragment;
                }
            }
            Logger.tag("MtDownload")
                    .d(savedInstanceState + "" + (mMainFragment == null) + (mMultiFragment == null));
        }

        // Everything below dereferences both fragments, so if either was not restored a fresh
        // MainActivity is started and this one ends.
        if (mMainFragment == null || mMultiFragment == null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        // initPager must fill the title and fragment lists before initData consumes them; initView
        // binds views that the page listener added in initPager reads later.
        initPager();
        initView();
        initData(mChildTitles, mChildFragments);

        // isOnCreate is true, so a launch intent with no link leaves the activity as it is instead
        // of restarting it.
        getDataFromBrowser(getIntent(), true);

        ThreadUtils.cancelAll();

        // The update check runs only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkUpdate();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.tag("MtDownload").d("MainActivity onNewIntent");
        // getDataFromBrowser dereferences the intent, so a null intent is ignored.
        if (null == intent) {
            return;
        }

        getDataFromBrowser(intent, false);
    }

    /**
     * Prefers the intent's data URI; otherwise takes the text of the first clip item, as in a text
     * share. A non-empty link switches to page 0 and is then passed to the main fragment. An empty
     * link on a new intent restarts the activity; on create it does nothing. Any exception is only
     * logged.
     */
    private void getDataFromBrowser(Intent intent, boolean isOnCreate) {
        try {
            String url = "";
            if (intent.getData() != null) {
                Uri uri = intent.getData();
                url = uri.toString();
            } else if (intent.getClipData() != null) {
                ClipData.Item item = intent.getClipData().getItemAt(0);
                if (item != null && !TextUtils.isEmpty(item.getText())) {
                    url = item.getText().toString();
                }
            }
            Logger.tag("MtDownload").d("MainActivity isOnCreate: " + isOnCreate + " url:" + url);
            if (!TextUtils.isEmpty(url)) {
                final String link = url;
                // post runs setMediaUrl later on the main thread, so it happens after
                // setCurrentItem(0) below has run.
                mPager.post(() -> mMainFragment.setMediaUrl(link));
                mPager.setCurrentItem(0);
            } else {
                if (!isOnCreate) {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
            }
        } catch (Exception e) {
            Logger.tag("MtDownload").d(e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Notification settings return: the notice service starts only if notifications are now
        // enabled. Settings screen returning RESULT_OK opens VipActivity. Other request codes are
        // ignored.
        switch (requestCode) {
            case MainFragment.REQUEST_CODE_NOTICE:
                if (PermissionChecker.isNotificationEnabled(this)) {
                    InsApplication.getInsApplication().startNoticeService(this);
                }
                break;
            case MainFragment.REQUEST_CODE_SETTING:
                if (resultCode == Activity.RESULT_OK) {
                    startNewActivity(VipActivity.class);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkInstall();
    }

    @Override
    public void initPager() {
        super.initPager();

        // Text sizes are converted from dp to px before being passed to the tab strip.
        mPagerTab.setUnderlineColor(Color.TRANSPARENT);
        mPagerTab.setTextColor(ResourceUtil.getColor(this, R.color.color_text_pager));
        mPagerTab.setTextSize(DensityUtils.dp2px(15));
        mPagerTab
                .setTabSelectTextColor(
                        ResourceUtil.getColor(this, R.color.color_theme));
        mPagerTab.setTabSelectTextSize(DensityUtils.dp2px(16));
        mPagerTab.setBackgroundResource(android.R.color.transparent);

        if (mMainFragment == null) {
            finish();
            return;
        }

        mMainFragment.setDownloadStatusListener(mMediaDownloadStatusListener);
        mMainFragment.setMediaMultiActionListener(mMediaMultiActionListener);
        mMultiFragment.setMediaMultiActionListener(mMediaMultiActionListener);

        // Adding order fixes the page indices: 0 is the main page, 1 is the download page.
        mChildFragments.add(mMainFragment);
        mChildFragments.add(mMultiFragment);

        mChildTitles.add(getResources().getString(R.string.tab_main));
        mChildTitles.add(getResources().getString(R.string.tab_download));

        // Swaps the header controls and reloads the ad of the page that becomes visible.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Download page: for free users the show-type control shows the adapter's current
                // big/small mode; otherwise the layout is only made visible, and its icon and text
                // are left unchanged.
                if (position == 1) {
                    if (AdPolicy
                            .isFreeUser()) {
                        boolean showBig = mMultiFragment.getMultiAdapter().isBigImageMode();
                        mShowTypeIv.setImageResource(
                                showBig ? R.drawable.bg_icon_list_big : R.drawable.bg_icon_list_small);
                        mShowTypeTv.setText(showBig ? R.string.main_type_big : R.string.main_type_small);
                    } else {
                        mShowTypeLayout.setVisibility(View.VISIBLE);
                    }

                    mMultiFragment.reloadAd();

                    mAlbumIv.setVisibility(View.VISIBLE);
                    mGameIv.setVisibility(View.VISIBLE);
                    mAppsLayout.setVisibility(View.GONE);
                    mDownIv.setVisibility(View.GONE);
                } else {
                    // Leaving the download page while the selection header is showing simulates a
                    // tap on close, which leaves select mode and clears the selection.
                    if (mHomeHeaderLayout.getVisibility() == View.GONE) {
                        findViewById(R.id.fl_close).performClick();
                    }

                    mMainFragment.reloadFrequentAd();

                    // On the main page the show-type control goes back to being the VIP entry.
                    mShowTypeIv.setImageResource(R.drawable.bg_icon_vip);
                    mShowTypeTv.setText(R.string.main_type_vip);
                    mAlbumIv.setVisibility(View.GONE);
                    mGameIv.setVisibility(View.GONE);
                    mAppsLayout.setVisibility(View.VISIBLE);
                    mDownIv.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initView() {
        mChoicesIv = findViewById(R.id.iv_choices);
        mChosenTv = findViewById(R.id.tv_chosen);
        mHomeHeaderLayout = findViewById(R.id.rl_home_header);
        mChoiceHeaderLayout = findViewById(R.id.rl_choice_header);
        mShowTypeLayout = findViewById(R.id.fl_type);
        mShowTypeIv = findViewById(R.id.iv_type);
        mShowTypeTv = findViewById(R.id.tv_type);
        mDownIv = findViewById(R.id.iv_download);
        mGameIv = findViewById(R.id.iv_game);
        mAlbumIv = findViewById(R.id.iv_album);
        mAppsLayout = findViewById(R.id.ll_apps);
        initAppClickListener();
        findViewById(R.id.tv_title).setOnClickListener(v -> {
            InsApplication.getInsApplication().goAppDetail(this, getPackageName());
        });
        mGameIv.setOnClickListener(v -> {
            InsApplication.getInsApplication().goAppGame(this);
        });
        mAlbumIv.setOnClickListener(v -> {
            startNewActivity(AlbumActivity.class);
        });
        // One control, two roles: page 0 opens the VIP screen; page 1 switches the list's image
        // mode. showBig is the negation of the current mode, so the icon, the stored
        // "show_type_big" value and the adapter toggle all agree. Example: the mode is small
        // (false), so showBig is true, the big icon shows, true is stored, and the adapter toggles
        // to big.
        mShowTypeLayout.setOnClickListener(v -> {
            if (mPager.getCurrentItem() == 0) {
                InsApplication.getInsApplication().go2VipActivity(this);
            } else {
                boolean showBig = !mMultiFragment.getMultiAdapter().isBigImageMode();
                mShowTypeIv.setImageResource(
                        showBig ? R.drawable.bg_icon_list_big : R.drawable.bg_icon_list_small);
                mShowTypeTv.setText(showBig ? R.string.main_type_big : R.string.main_type_small);
                AppConfig.getInstance().getPrefStore().put("show_type_big", showBig);
                mMultiFragment.getMultiAdapter().toggleBigImageMode();
            }
        });
        mDownIv.setOnClickListener(v -> {
            startNewActivity(DownActivity.class);
        });

        initMore();
        initChoice();

        // Starts billing setup; purchases are queried only after a successful connection.
        queryPurchase();
    }

    private void queryPurchase() {
        BillingHelper.startConnection(this, new PurchaseCallback() {
            @Override
            public void onSuccess() {

                // runOnUiThread makes queryAll run on the main thread whichever thread delivers
                // the callback.
                runOnUiThread(() -> {
                    queryAll();
                });
            }

            // Connection errors are ignored, so purchases are simply not queried.
            @Override
            public void onError(String s) {

            }
        });
    }

    private void queryAll() {
        BillingHelper.queryAllPurchases(this);
    }

    /**
     * The popup and its click handlers are built once on first use; later calls only show it again
     * below the more button with an 18 dp offset.
     */
    private void handleMoreHome() {
        if (mHomePopupWindow == null) {
            mHomePopupWindow = new PopupWindowBuilder().build(this, R.layout.more_popup_window);
            View contentView = mHomePopupWindow.getContentView();
            contentView.findViewById(R.id.tv_download).setOnClickListener(v -> {
                // The how-to guide is shown by the main fragment, so the pager moves to page 0
                // first.
                if (mPager.getCurrentItem() != 0) {
                    mPager.setCurrentItem(0);
                }
                mMainFragment.showHow2Use();
                mHomePopupWindow.dismiss();
            });
            contentView.findViewById(R.id.tv_share).setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent
                        .putExtra(Intent.EXTRA_SUBJECT, ResourceUtil.getString(this, R.string.str_share_title));
                intent.putExtra(Intent.EXTRA_TEXT, ResourceUtil.getString(this, R.string.str_share_content));
                // The text share uses the system chooser with the subject and body taken from
                // string resources.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(
                        Intent.createChooser(intent, ResourceUtil.getString(this, R.string.str_share_client)));
                mHomePopupWindow.dismiss();
            });
            contentView.findViewById(R.id.tv_feedback).setOnClickListener(v -> {
                InsApplication.getInsApplication().goFeedPage(this);
                mHomePopupWindow.dismiss();
            });
            contentView.findViewById(R.id.tv_follow).setOnClickListener(v -> {
                InsApplication.getInsApplication().goFollowPage(this);
                mHomePopupWindow.dismiss();
            });
            contentView.findViewById(R.id.tv_group).setOnClickListener(v -> {
                InsApplication.getInsApplication().goFamilyApp(this);

                mHomePopupWindow.dismiss();
            });
            contentView.findViewById(R.id.tv_evaluate).setOnClickListener(v -> {
                // If no app handles the market URI, startActivity throws, a toast is shown, and
                // the popup stays open.
                try {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(goToMarket);

                    mHomePopupWindow.dismiss();
                } catch (Exception e) {
                    Logger.tag("MtDownload").d(e.getMessage());
                    ToastManager.getInstance().show(R.string.str_evaluate_none_market);
                }
            });
            contentView.findViewById(R.id.tv_policy).setOnClickListener(v -> {
                if (mPager.getCurrentItem() != 0) {
                    mPager.setCurrentItem(0);
                }

                // The privacy dialog lives in the main fragment; its callback opens the email
                // page.
                mMainFragment.showPrivacy(() -> {
                    InsApplication.getInsApplication().goEmailPage(this);
                });

                mHomePopupWindow.dismiss();
            });
            // The same request code as the choice popup's settings entry, so a RESULT_OK from
            // either leads to VipActivity in onActivityResult.
            contentView.findViewById(R.id.tv_settings).setOnClickListener(v -> {
                startNewActivityForResult(SettingActivity.class, MainFragment.REQUEST_CODE_SETTING);
                mHomePopupWindow.dismiss();
            });
        }

        mHomePopupWindow.showAsDropDown(findViewById(R.id.fl_more), 0, DensityUtils.dp2px(18));
    }

    /**
     * Built lazily and once, like the home popup, and shown below the more button with a 7 dp
     * offset; used only while page 1 is current.
     */
    private void handleMoreChoice() {
        if (mChoicePopupWindow == null) {
            mChoicePopupWindow = new PopupWindowBuilder().build(this, R.layout.more_choice_window);
            View contentView = mChoicePopupWindow.getContentView();
            // Flips the sort order and stores the resulting "show_by_name" value read back from
            // the adapter.
            contentView.findViewById(R.id.tv_sort).setOnClickListener(v -> {
                mMultiFragment.getMultiAdapter().toggleSort();
                AppConfig.getInstance().getPrefStore()
                        .put("show_by_name", mMultiFragment.getMultiAdapter().isSortByName());
                mChoicePopupWindow.dismiss();
            });
            // Enters select mode: the selection header replaces the home header.
            contentView.findViewById(R.id.tv_choices).setOnClickListener(v -> {
                mChoiceHeaderLayout.setVisibility(View.VISIBLE);
                mHomeHeaderLayout.setVisibility(View.GONE);
                mMultiFragment.getMultiAdapter().toggleSelectMode();
                mChoicePopupWindow.dismiss();
            });
            contentView.findViewById(R.id.tv_settings).setOnClickListener(v -> {
                startNewActivityForResult(SettingActivity.class, MainFragment.REQUEST_CODE_SETTING);
                mChoicePopupWindow.dismiss();
            });
        }
        mChoicePopupWindow.showAsDropDown(findViewById(R.id.fl_more), 0, DensityUtils.dp2px(7));
    }

    /**
     * The flag is set before the selection is read, so re-entry is blocked for the whole confirm,
     * delete and refresh cycle.
     */
    private void handleDelete() {
        if (isDeleting) {
            ToastManager.getInstance().show(R.string.tip_is_deleting);
            return;
        }

        isDeleting = true;

        // Collects selected indices in ascending order; with nothing selected the flag is reset
        // and no dialog is shown.
        final List<Boolean> selectedFlags = mMultiFragment.getMultiAdapter().getSelectedFlags();
        final List<DownloadItem> downInfoList = mMultiFragment.getMultiAdapter().getData();
        final List<Integer> selectedPositions = new ArrayList<>();
        for (int i = 0; i < selectedFlags.size(); i++) {
            if (selectedFlags.get(i)) {
                selectedPositions.add(i);
            }
        }

        if (selectedPositions.size() > 0) {
            String msg = ResourceUtil.getString(this, R.string.tip_confirm_multi_delete, selectedPositions.size());
            InsApplication.getInsApplication().showConfirmDialog(this, msg, new BaseDialogFragment.ConfirmListener() {
                @Override
                public void onConfirm(Object extra) {
                    // The progress runnable fires only if deletion takes longer than 500 ms;
                    // removeItems removes it, so quick deletes show no progress.
                    mPager.postDelayed(mDeleteProgressRunnable, 500);

                    ThreadUtils.execute(() -> deleteItemsInDb(selectedPositions, downInfoList));
                }

                @Override
                public void onCancel() {
                    isDeleting = false;
                }

                // Runs on a worker thread and walks indices from last to first, so sPos ends as
                // the smallest selected index and ePos as the largest. Example: selections 2, 5
                // and 7 are visited as 7, 5, 2, giving ePos 7 and sPos 2.
                private void deleteItemsInDb(List<Integer> selectedPositions, List<DownloadItem> downInfoList) {
                    int sPos = -1;
                    int ePos = -1;
                    for (int i = selectedPositions.size() - 1; i > -1; i--) {
                        sPos = selectedPositions.get(i);
                        if (ePos == -1) {
                            ePos = sPos;
                        }
                        final DownloadItem downInfo = downInfoList.get(sPos);
                        // Files are deleted only while the "theme_delete" preference is false; one
                        // item's file path can hold several paths joined by "BreakChar".
                        if (!AppConfig.getInstance().getPrefStore().get("theme_delete", false)) {
                            if (!TextUtils.isEmpty(downInfo.getFilePath())) {
                                String[] paths = downInfo.getFilePath().split("BreakChar");
                                for (String path : paths) {
                                    FileUtils.deleteFiles(path);
                                }
                            }
                        }

                        // The database row is deleted by id whatever the preference says.
                        InsApplication.getInsApplication().getDaoSession().getInsBeanDao()
                                .deleteByKey(downInfo.getId());
                    }
                    final int startPos = sPos;
                    final int endPos = ePos;
                    // Adapter changes must happen on the UI thread, so the list update is posted
                    // back there.
                    runOnUiThread(() -> removeItems(selectedPositions, startPos, endPos));
                }

                // Removes from the highest index down so earlier removals don't shift the indices
                // still to be removed. For 2, 5 and 7 the refreshed range starts at 2 with count 7
                // - 2 + 1 = 6.
                private void removeItems(List<Integer> selectedPositions, int sPos, int ePos) {
                    for (int i = selectedPositions.size() - 1; i > -1; i--) {
                        int pos = selectedPositions.get(i);
                        mMultiFragment.getMultiAdapter().remove(pos);
                    }

                    mMultiFragment
                            .notifyItemRangeChanged(sPos, ePos - sPos + 1);

                    // Reports the selection count reduced by the number of removed items.
                    mMediaMultiActionListener.onSelectionChanged(
                            mMultiFragment.getMultiAdapter().getSelectedCount() - selectedPositions.size());

                    mPager.removeCallbacks(mDeleteProgressRunnable);

                    dismissLoading();

                    InsApplication.getInsApplication().showAdPageReward(MainActivity.this);

                    isDeleting = false;
                }
            });
        } else {
            isDeleting = false;
        }
    }

    private void initChoice() {
        // Gathers every file path of the selected items, splitting on "BreakChar"; nothing is
        // shared if no path was found.
        findViewById(R.id.fl_share).setOnClickListener(v -> {
            List<Boolean> selectedFlags = mMultiFragment.getMultiAdapter().getSelectedFlags();
            final List<DownloadItem> downInfoList = mMultiFragment.getMultiAdapter().getData();
            List<String> shareList = new ArrayList<>();
            for (int i = 0; i < selectedFlags.size(); i++) {
                if (selectedFlags.get(i)) {
                    DownloadItem downInfo = downInfoList.get(i);
                    if (!TextUtils.isEmpty(downInfo.getFilePath())) {
                        String[] paths = downInfo.getFilePath().split("BreakChar");
                        for (String path : paths) {
                            shareList.add(path);
                        }
                    }
                }
            }
            if (shareList.size() > 0) {
                ShareHelper.shareMultiple(this, MultiFragment.REQUEST_CODE_SHARE, shareList);
            }
        });
        // Restores the home header, clears the selection, leaves select mode if it is still on,
        // and resets the select-all icon. The page listener also calls this when leaving the
        // download page.
        findViewById(R.id.fl_close).setOnClickListener(v -> {
            mChoiceHeaderLayout.setVisibility(View.GONE);
            mHomeHeaderLayout.setVisibility(View.VISIBLE);
            mMultiFragment.getMultiAdapter().clearSelection();
            if (mMultiFragment.getMultiAdapter().isSelectMode()) {
                mMultiFragment.getMultiAdapter().toggleSelectMode();
            }
            mChoicesIv.setImageResource(R.drawable.bg_icon_choices_normal);
        });
        findViewById(R.id.fl_delete).setOnClickListener(v -> {
            handleDelete();
        });
        // Toggles between all selected and none; the icon follows the new state, so with
        // everything selected a tap deselects all and shows the normal icon.
        findViewById(R.id.fl_choice).setOnClickListener(v -> {
            boolean isSelAll = mMultiFragment.getMultiAdapter().isAllSelected();
            mMultiFragment.getMultiAdapter().setAllSelected(!isSelAll);
            mChoicesIv.setImageResource(
                    isSelAll ? R.drawable.bg_icon_choices_normal : R.drawable.bg_icon_choices_select);
        });
        // The pager starts on page 0, so the show-type control starts as the VIP entry.
        mShowTypeLayout.setVisibility(View.VISIBLE);
        mShowTypeIv.setImageResource(R.drawable.bg_icon_vip);
        mShowTypeTv.setText(R.string.main_type_vip);
    }

    private void initMore() {
        // The more button opens the choice popup on the download page and the home popup on any
        // other page.
        findViewById(R.id.fl_more).setOnClickListener(v -> {
            if (mPager.getCurrentItem() == 1) {
                handleMoreChoice();
            } else {
                handleMoreHome();
            }
        });
    }

    @Override
    public void launchBack() {
        // The first press shows a toast and records the time. A second press within 3 s clears the
        // "download_task" preference and the cache and cancels ThreadUtils tasks before the normal
        // exit. Example: presses at t and t + 2000 ms exit; at t + 4000 ms the toast shows again
        // and the timer resets.
        if (System.currentTimeMillis() - mExitTime > 3000L) {
            ToastManager.getInstance().show(R.string.str_app_exit);
            mExitTime = System.currentTimeMillis();
        } else {
            AppConfig.getInstance().getPrefStore().put("download_task", "");
            ThreadUtils.cancelAll();
            AppConfig.getInstance().getCache().clear();

            super.launchBack();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded to the main fragment; the null check covers a fragment
        // that was never set.
        if (mMainFragment != null) {
            mMainFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
