/*
 * Shows saved download records in a RecyclerView and lets the user act on each one: open it,
 * share, repost, copy, rename, delete, or pull its audio into a new record. initView reads the two
 * argument flags, builds the adapter and wires an ItemActionListener; most of its callbacks check
 * the position against the item count before acting. initView then calls initData, which shows
 * either the single item cached under "buck_name" or every row from InsBeanDao, queried through
 * ThreadUtils.execute and handed to the adapter inside mEmptyView.post. Each change to the list
 * ends in completeRecyclerView, so the empty label and ad layout follow the item count. Tapping a
 * photo hands a DownRequest to the inherited produce, which opens the detail screen.
 */
package com.mt.downloader.ui.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mt.downloader.InsApplication;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.ui.adapter.MultiAdapter;
import com.mt.downloader.utils.DownloadHelper;
import com.mt.downloader.utils.FileUriUtils;
import com.mt.downloader.utils.FileUtils;
import com.mt.downloader.utils.ImageLoader;
import com.mt.downloader.utils.MediaPathUtils;
import com.mt.downloader.utils.ShareHelper;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import app.billing.ActivityUtils;
import app.billing.AdLoaderFactory;
import app.billing.AdPolicy;
import app.billing.PostHelper;

import model.DownRequest;
import model.DownloadItem;

import config.AppConfig;

import thread.ThreadUtils;

import helper.MediaScanner;
import recycler.RecyclerUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MultiFragment extends PostFragment {

    /**
     * REQUEST_CODE_DETAIL is used by PostFragment both to start DetailActivity and to recognise
     * its result; REQUEST_CODE_SHARE is passed to ShareHelper with every share.
     */
    public static final int REQUEST_CODE_DETAIL = 1001;
    public static final int REQUEST_CODE_SHARE = 1002;
    public static final int REQUEST_CODE_REPOST = 1003;
    /**
     * Argument keys are written by getInstance and read back in initView, so the flags only take
     * effect on instances built through getInstance.
     */
    private static final String KEY_INTENT_SUPPORT_DELETE = "key_intent_support_delete";
    private static final String KEY_INTENT_SUPPORT_BIG_AD = "key_intent_support_big_ad";
    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private MultiAdapter mMultiAdapter;
    /**
     * When true, a long press deletes the item, and the flag is also passed to the adapter.
     */
    private boolean mSupportDelete;
    /**
     * When true and no cached item exists, initData loads nothing.
     */
    private boolean mSupportBigAd;
    /**
     * Single item read from the AppConfig cache under "buck_name"; when set, the list shows only
     * this item instead of the database rows.
     */
    private DownloadItem mInsBean;

    /**
     * A null adapter means initView has not run yet, so no view is touched; otherwise an empty
     * list hides the list and the ad layout and shows the empty label, and any item reverses all
     * three.
     */
    private void completeRecyclerView() {
        if (mMultiAdapter != null) {
            if (mMultiAdapter.getItems().size() == 0) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                setAdLayoutVisible(false);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                setAdLayoutVisible(true);
            }
        }
    }

    /**
     * The item is read before the dialog opens, and on confirm the same position is removed from
     * the adapter after the files, the database row and a reward ad page are handled.
     */
    private void deletePost(int adapterPosition) {
        DownloadItem bindInsBean = mMultiAdapter.getItems().get(adapterPosition);
        InsApplication.getInsApplication().showConfirmDialog(getActivity(), R.string.text_confirm_delete, new BaseDialogFragment.ConfirmListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm(Object o) {
                // Files are deleted from storage only when the "theme_delete" preference is false
                // or unset and the record has a path; otherwise only the database record goes.
                if (!AppConfig.getInstance().getPrefStore().get("theme_delete", Boolean.FALSE) && !TextUtils.isEmpty(bindInsBean.getFilePath())) {
                    // One record can hold several files joined by the literal "BreakChar", e.g.
                    // "a.jpgBreakCharb.jpg" deletes a.jpg and then b.jpg.
                    for (String path : bindInsBean.getFilePath().split("BreakChar")) {
                        FileUtils.deleteFiles(path);
                    }
                }
                InsBeanDao insBeanDao = InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
                // The row is removed by its primary key, so other rows with the same path stay.
                insBeanDao.deleteByKey(bindInsBean.getId());
                InsApplication.getInsApplication().showAdPageReward(getActivity());
                removeData(adapterPosition);
            }
        });
    }

    /**
     * Nothing runs unless the reward callback reports isOne as true; the extracted file is then
     * saved to the gallery, and only a successful save creates, stores and lists a new record that
     * copies the source's user, platform, share URL and source id.
     */
    private void extractMusic(DownloadItem bindInsBean) {
        InsApplication.getInsApplication().showAdReward(getActivity(), (isOne) -> {
            if (isOne) {
                ThreadUtils.execute(() -> {
                    try {
                        // The toast is shown before extraction begins, so it appears even if
                        // extractAudio then throws.
                        ToastManager.getInstance().show(R.string.tip_is_downloading);
                        String savePath = DownloadHelper.getSavePath(bindInsBean.getFilePath(), 2, ".mp4");
                        DownloadHelper.extractAudio(bindInsBean.getFilePath(), savePath);
                        FileUtils.saveToGallery(getActivity(), new File(savePath), new MediaPathUtils.DownloadCallback() {
                            @Override
                            public void onDownloadStatus(boolean isSuccess, String currentFile, Exception e) {
                                if (isSuccess) {
                                    DownloadItem audioBean = new DownloadItem();
                                    audioBean.setType(5);
                                    audioBean.setFilePath(currentFile);
                                    audioBean.setSourceId(bindInsBean.getSourceId());
                                    audioBean.setUserName(bindInsBean.getUserName());
                                    audioBean.setUserId(bindInsBean.getUserId());
                                    audioBean.setShareUrl(bindInsBean.getShareUrl());
                                    audioBean.setCover(bindInsBean.getCover());
                                    audioBean.setPlatform(bindInsBean.getPlatform());
                                    // An empty title falls back to the source file's path, so the
                                    // new record always has some title text.
                                    audioBean.setTitle(TextUtils.isEmpty(bindInsBean.getTitle()) ? bindInsBean.getFilePath() : bindInsBean.getTitle());
                                    audioBean.setCover(currentFile);
                                    try {
                                        // If the insert throws, the tip_download_yet toast is
                                        // shown and the item is not added to the list.
                                        InsApplication.getInsApplication().getDaoSession().insert(audioBean);
                                        ToastManager.getInstance().show(R.string.tip_download_success);
                                        // addData changes views, so it is posted to the view's
                                        // thread instead of running inside this callback.
                                        mEmptyView.post(() -> addData(audioBean));
                                    } catch (Exception ignored) {
                                        ToastManager.getInstance().show(R.string.tip_download_yet);
                                    }
                                } else {
                                    ToastManager.getInstance().show(R.string.tip_download_fail);
                                }
                            }

                            @Override
                            public void onDownloadProgress(int progress) {

                            }

                            @Override
                            public void onFakeDownload() {

                            }
                        });
                    } catch (IOException e) {
                        // On an IOException the exception message is toasted and
                        // AdPolicy.updateQualityAdTime is called with true.
                        e.printStackTrace();
                        ToastManager.getInstance().show(e.getMessage());
                        AdPolicy.updateQualityAdTime(true);
                    }
                });
            }
        }, true);
    }

    /**
     * Both flags go into the arguments Bundle here, and initView reads them with getArguments, so
     * creating the fragment another way leaves the arguments null.
     */
    public static MultiFragment getInstance(boolean supportDelete, boolean supportBigAd) {
        MultiFragment multiFragment = new MultiFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_INTENT_SUPPORT_DELETE, supportDelete);
        bundle.putBoolean(KEY_INTENT_SUPPORT_BIG_AD, supportBigAd);
        multiFragment.setArguments(bundle);
        return multiFragment;
    }

    /**
     * The edit dialog starts with the current file name; on success the media scanner is told of
     * the new path, the adapter item and database row take it, and a reward ad page is posted,
     * while a failed renameTo changes nothing.
     */
    private void handleRename(int adapterPosition) {
        DownloadItem bindInsBean = mMultiAdapter.getItems().get(adapterPosition);
        File file = new File(bindInsBean.getFilePath());
        InsApplication.getInsApplication().showEditDialog(getActivity(), file.getName(), new BaseDialogFragment.ConfirmListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm(Object value) {
                if (value != null) {
                    String name = value.toString();
                    if (!TextUtils.isEmpty(name)) {
                        // The new name is used as typed in the same folder, e.g.
                        // "/sdcard/Movies/a.mp4" with input "b.mp4" becomes
                        // "/sdcard/Movies/b.mp4"; no extension is added.
                        String filePath = file.getParentFile().getPath() + "/" + name;
                        if (file.renameTo(new File(filePath))) {
                            MediaScanner.scanFile(filePath);
                            // Sqlite flush
                            bindInsBean.setFilePath(filePath);
                            mMultiAdapter.getItems().get(adapterPosition).setFilePath(filePath);
                            InsApplication.getInsApplication().getDaoSession().getInsBeanDao().update(bindInsBean);
                            mEmptyView.post(() -> InsApplication.getInsApplication().showAdPageReward(getActivity()));
                            ToastManager.getInstance().show(R.string.str_success);
                        }
                    }
                }
            }
        });
    }

    private void initData() {
        if (mMultiAdapter != null) {
            // In big-ad mode without a cached item this returns before clearing, so the adapter
            // keeps whatever it held.
            if (mSupportBigAd && mInsBean == null) {
                return;
            }
            InsBeanDao multiDao = InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
            mMultiAdapter.getItems().clear();
            // A cached item replaces the database query entirely and is shown synchronously.
            if (mInsBean != null) {
                mMultiAdapter.insertItem(0, mInsBean);
                completeRecyclerView();
            } else {
                ThreadUtils.execute(() -> {
                    // Rows come in ascending user-name order when the adapter's sort flag is set,
                    // else highest id first.
                    List<DownloadItem> list = mMultiAdapter.isSortByName() ? multiDao.queryBuilder().orderAsc(InsBeanDao.Properties.UserName).list() : multiDao.queryBuilder().orderDesc(InsBeanDao.Properties.Id).list();
                    mEmptyView.post(() -> {
                        // Ad flags are built from the same list before setList, so flags and items
                        // describe the same rows.
                        mMultiAdapter.setAdFlags(AdLoaderFactory.buildAdFlags(list));
                        mMultiAdapter.setList(list);
                        completeRecyclerView();
                    });
                });
            }
        }
    }

    private void removeData(int position) {
        if (mMultiAdapter != null) {
            mMultiAdapter.remove(position);
        }
        completeRecyclerView();
    }

    /**
     * The new item goes to the top and the list scrolls there so it is visible at once.
     */
    public void addData(DownloadItem itemBean) {
        if (mMultiAdapter != null) {
            mMultiAdapter.insertItem(0, itemBean);
        }
        completeRecyclerView();
        mRecyclerView.scrollToPosition(0);
    }

    public MultiAdapter getMultiAdapter() {
        return mMultiAdapter;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.multi_fragment;
    }

    /**
     * super.initView creates PostFragment's handler thread, which produce needs before any photo
     * tap is handled.
     */
    @Override
    public void initView() {
        super.initView();
        mSupportDelete = getArguments().getBoolean(KEY_INTENT_SUPPORT_DELETE);
        mSupportBigAd = getArguments().getBoolean(KEY_INTENT_SUPPORT_BIG_AD);
        mMultiAdapter = new MultiAdapter(R.layout.media_item_cascade, mSupportDelete);
        mMultiAdapter.setSelectionListener(mMediaMultiActionListener);
        mRecyclerView = getElementView(R.id.recycler_view);
        mEmptyView = getElementView(R.id.tv_empty);
        mRecyclerView.setAdapter(mMultiAdapter);
        // A null item animator turns off the default RecyclerView item animations.
        mRecyclerView.setItemAnimator(null);
        if (mSupportDelete) {
            // Returning true consumes the long press.
            mMultiAdapter.setOnItemLongClickListener((adapter, view, position) -> {
                deletePost(position);
                return true;
            });
        }
        mMultiAdapter.setListener(new MultiAdapter.ItemActionListener() {
            @Override
            public void onAvatarClicked(int adapterPosition) {
                // The size check turns a position that no longer exists, e.g. after a removal,
                // into a no-op.
                if (mMultiAdapter.getItems().size() > adapterPosition) {
                    DownloadItem bean = mMultiAdapter.getItems().get(adapterPosition);
                    // When openInPlatformApp returns false, the tap falls back to the normal item
                    // click, which opens the detail screen.
                    if (!ShareHelper.openInPlatformApp(getActivity(), bean.getPlatform(), bean.getUserId(), bean.getUserName())) {
                        onItemClicked(adapterPosition);
                    }
                }
            }

            @Override
            public void onCopy(int adapterPosition) {
                if (mMultiAdapter.getItems().size() > adapterPosition) {
                    DownloadItem bean = mMultiAdapter.getItems().get(adapterPosition);
                    PostHelper.copyContent(bean);
                }
            }

            @Override
            public void onDelete(int adapterPosition) {
                if (mMultiAdapter.getItems().size() > adapterPosition) {
                    deletePost(adapterPosition);
                }
            }

            @Override
            public void onDetail(int adapterPosition) {
                if (mMultiAdapter.getItems().size() > adapterPosition) {
                    DownloadItem bean = mMultiAdapter.getItems().get(adapterPosition);
                    // The detail dialog opens only for item types that isValidCategory accepts;
                    // others do nothing.
                    if (FileUriUtils.MediaType.isValidCategory(bean.getType())) {
                        InsApplication.getInsApplication().showDetailDialog(getActivity(), bean.getFilePath(), bean.getType());
                    }
                }
            }

            @Override
            public void onExtract(int adapterPosition) {
                if (mMultiAdapter.getItems().size() > adapterPosition) {
                    DownloadItem bean = mMultiAdapter.getItems().get(adapterPosition);
                    extractMusic(bean);
                }
            }

            @Override
            public void onItemClicked(int adapterPosition) {
                onPhotoClicked(adapterPosition);
            }

            @Override
            public void onOrigin(int adapterPosition) {
                if (mMultiAdapter.getItems().size() > adapterPosition) {
                    PostHelper.openPlatform(mMultiAdapter.getItems().get(adapterPosition), getActivity());
                }
            }

            @Override
            public void onPhotoClicked(int adapterPosition) {
                if (mMultiAdapter.getItems().size() > adapterPosition) {
                    DownloadItem bean = mMultiAdapter.getItems().get(adapterPosition);
                    DownRequest downRequest = new DownRequest(bean.getPlatform(), bean.getUrl(), bean.getUserId(), bean.getUserName(), bean.getSourceId());
                    // produce looks up all records of this user on PostFragment's background
                    // thread and opens DetailActivity with them.
                    produce(downRequest);
                }
            }

            @Override
            public void onRename(int adapterPosition) {
                if (mMultiAdapter.getItems().size() > adapterPosition) {
                    handleRename(adapterPosition);
                }
            }

            @Override
            public void onRepost(int adapterPosition) {
                if (mMultiAdapter.getItems().size() > adapterPosition) {
                    DownloadItem bean = mMultiAdapter.getItems().get(adapterPosition);
                    // Only the first of the joined paths is shared, or an empty string when the
                    // record has none.
                    String[] multi = null;
                    if (!TextUtils.isEmpty(bean.getFilePath())) {
                        multi = bean.getFilePath().split("BreakChar");
                    }
                    String filePath = "";
                    if (multi != null && multi.length > 0) {
                        filePath = multi[0];
                    }
                    PostHelper.shareContent(bean, getActivity(), filePath);
                }
            }

            @Override
            public void onShare(int adapterPosition) {
                // Content is copied first, then every stored path is shared, or the share URL when
                // no path exists.
                onCopy(adapterPosition);
                if (mMultiAdapter.getItems().size() > adapterPosition) {
                    DownloadItem bean = mMultiAdapter.getItems().get(adapterPosition);
                    if (!TextUtils.isEmpty(bean.getFilePath())) {
                        String[] multi = bean.getFilePath().split("BreakChar");
                        if (multi != null && multi.length > 0) {
                            List<String> multiPath = new ArrayList<>();
                            for (String s : multi) {
                                multiPath.add(s);
                            }
                            ShareHelper.shareMultiple(getActivity(), REQUEST_CODE_SHARE, multiPath);
                        }
                    } else if (!TextUtils.isEmpty(bean.getShareUrl())) {
                        ShareHelper.shareSingle(getActivity(), REQUEST_CODE_SHARE, bean.getShareUrl());
                    }
                }
            }
        });
        // Image loading pauses during any scroll movement and resumes when the list goes idle, as
        // long as the context is still alive.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (ActivityUtils.isAlive(mContext.get())) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        ImageLoader.resumeLoading(mContext.get());
                    } else {
                        ImageLoader.pauseLoading(mContext.get());
                    }
                }
            }
        });
        RecyclerUtils.setup(getActivity(), mRecyclerView, RecyclerUtils.LayoutType.RECYCLE_LV, 0);
        if (AppConfig.getInstance().getCache().contains("buck_name")) {
            mInsBean = (DownloadItem) AppConfig.getInstance().getCache().get("buck_name");
        }
        // initData runs last because it needs the adapter, views and cached item set up above.
        initData();
    }

    /**
     * Passes a range update to the adapter and refreshes the empty-state views.
     */
    public void notifyItemRangeChanged(int startPosition, int itemCount) {
        if (mMultiAdapter != null) {
            mMultiAdapter.notifyItemRangeChanged(startPosition, itemCount);
        }
        completeRecyclerView();
    }

    @Override
    public void onClick(View v) {

    }
}
