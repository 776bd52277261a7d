/*
 * Popup listing album folders from AlbumLoader, each with a thumbnail, a name and a count, plus
 * one extra entry combining all of them. The constructor inflates the layout and loads the folder
 * list in initView. It then plays the slide-in animation and builds the combined entry through
 * ThreadUtils.execute, posting the adapter update back to the RecyclerView. A folder tap reports
 * the folder through FolderCallback and dismisses. Dismissing notifies the callback, plays a
 * slide-out animation and closes the window only when that animation ends.
 */
package com.mt.downloader.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mt.downloader.utils.ImageLoader;
import com.mt.framework.application.FrameworkApplication;
import com.wbtake.downloader.R;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseListAdapter;

import app.billing.AdConfig;

import display.DensityUtils;

import thread.ThreadUtils;

import listener.ChildClickListener;

import app.media.AlbumLoader;

import app.album.AlbumFolder;

public class FolderWindow extends BasePopupWindow implements ChildClickListener<AlbumFolder> {

    private List<AlbumFolder> mImageFolders = new ArrayList<>();
    private AlbumLoader mHelper;
    private FolderCallback mFolderCallBack;
    private FolderAdapter mFolderAdapter;
    private RecyclerView mFolderRv;
    private LinearLayout mWindowLayout;

    public FolderWindow(Context context) {
        super(context, LayoutInflater.from(context).inflate(R.layout.layout_image_folder, null));
        mHelper = AlbumLoader.getInstance(FrameworkApplication.getApplication());
        // initView must run first, because startAnim uses mWindowLayout and initData uses
        // mFolderRv and mImageFolders, which initView assigns.
        initView();
        startAnim();
        ThreadUtils.execute(() -> initData());
    }

    /**
     * Sums every loaded folder into an aggregate entry. For example, folders with counts 3 and 5
     * give an entry with count 8 holding all their images, appended after them at the end of the
     * list.
     */
    private void initData() {
        AlbumFolder defaultFolder = new AlbumFolder();
        defaultFolder.images = new ArrayList<>();
        defaultFolder.name = AdConfig.getString(mFolderRv.getContext(), R.string.str_text_all);
        for (AlbumFolder albumFolder : mImageFolders) {
            defaultFolder.images.addAll(albumFolder.images);
            defaultFolder.count += albumFolder.count;
        }
        mImageFolders.add(defaultFolder);
        // Adapter and layout changes go through View.post because initData is handed to
        // ThreadUtils.execute.
        mFolderRv.post(() -> {
            mFolderAdapter.setList(mImageFolders);

            // Six or more entries, the aggregate included, fix the list height at 385 dp so it
            // scrolls instead of growing.
            if (mImageFolders != null && mImageFolders.size() >= 6) {
                ViewGroup.LayoutParams params = mFolderRv.getLayoutParams();
                params.height = DensityUtils.dp2px(385f);
                mFolderRv.setLayoutParams(params);
            }
        });
    }

    private void initView() {
        mRootView.findViewById(R.id.fl_root).setOnClickListener(view -> FolderWindow.this.dismiss());
        mFolderRv = mRootView.findViewById(R.id.rv_folder);
        mWindowLayout = mRootView.findViewById(R.id.ll_window);
        // Loaded on the constructor's thread; initData later appends to this same list.
        mImageFolders = mHelper.loadFolders(true);
        mFolderAdapter = new FolderAdapter(R.layout.item_image_folder);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mFolderRv.setLayoutManager(manager);
        mFolderRv.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        mFolderRv.setAdapter(mFolderAdapter);
    }

    @Override
    public void dismiss() {
        // The callback hears about dismissal at once, before the closing animation plays.
        if (mFolderCallBack != null) {
            mFolderCallBack.dismiss();
        }

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.popup_bottom_to_top);
        mWindowLayout.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The real close waits until the slide-out animation ends.
                FolderWindow.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public interface FolderCallback {
        void onFolderChosen(AlbumFolder folder);
        void dismiss();
    }

    public void setChooseFolderCallBack(FolderCallback chooseFolderCallBack) {
        mFolderCallBack = chooseFolderCallBack;
    }

    public void startAnim() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.popup_top_to_bottom);
        mWindowLayout.startAnimation(animation);
    }

    /**
     * Ignores a null folder and does nothing without a callback; otherwise it reports the folder
     * and dismisses.
     */
    @Override
    public void onChildClick(AlbumFolder albumFolder) {
        if (mFolderCallBack != null) {
            if (albumFolder != null) {
                mFolderCallBack.onFolderChosen(albumFolder);
                dismiss();
            }
        }
    }

    public class FolderAdapter extends BaseListAdapter<AlbumFolder, FolderAdapter.FolderHolder> {

        public FolderAdapter(int layoutResId) {
            super(layoutResId);
        }

        public class FolderHolder extends AdapterViewHolder<AlbumFolder> {

            public FolderHolder(View itemView) {
                super(itemView);
            }

            /**
             * A row tap reports through the callback and closes the popup; without a callback the
             * tap is ignored.
             */
            private void onFolderClick(AlbumFolder albumFolder, View v) {
                if (mFolderCallBack != null) {
                    mFolderCallBack.onFolderChosen(albumFolder);
                    FolderWindow.this.dismiss();
                }
            }

            @Override
            public void bind(AlbumFolder item) {
                ImageView iconView = findView(R.id.iv_image);
                TextView nameView = findView(R.id.tv_name);
                TextView countView = findView(R.id.tv_count);

                nameView.setText(item.name);
                countView.setText(String.valueOf(item.count));
                if (item.images != null && item.images.size() > 0) {
                    ImageLoader.loadSized("file://" + item.images.get(0).path, iconView, R.mipmap.img_default);
                }
                // The click listener is replaced on each bind, so it always captures the current
                // item.
                findView(R.id.ll_root).setOnClickListener((v) -> onFolderClick(item, v));
            }
        }
    }
}
