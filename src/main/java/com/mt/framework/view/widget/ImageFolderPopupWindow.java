/*
 * Shows a popup listing the device's image folders (ImageBucket) that AlbumHelper returns, headed
 * by an extra entry that merges every folder. The constructor gets the helper, finds the views,
 * starts the enter animation and then builds the list. Tapping a row passes its position and
 * bucket to FolderChooseCallBack and closes the popup. dismiss first tells the callback, then
 * plays folder_exit and calls the base dismiss when that animation ends. Background taps reach
 * onClick because this window is the background's click listener.
 */
package com.mt.framework.view.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.framework.core.RAnim;
import lib.framework.core.RId;
import lib.framework.core.RLayout;
import lib.framework.core.photo.picker.helper.AlbumHelper;
import lib.framework.core.photo.picker.model.ImageBucket;
import lib.framework.core.photo.picker.model.ImageItem;
import lib.framework.core.util.DensityUtils;
import lib.framework.core.view.adapter.ImageFolderAdapter;
import lib.framework.core.view.callback.ParamCallBack;

import com.mt.framework.application.FrameworkApplication;
import com.mt.framework.view.popupwindow.BasePopupWindow;

import java.util.ArrayList;
import java.util.List;

public class ImageFolderPopupWindow extends BasePopupWindow{

    /**
     * Positions in onFolderChosen are adapter positions. Position 0 is the merged entry, so each
     * real folder sits one place after its index in the helper's list. dismiss is called at the
     * start of every close, whatever caused it.
     */
    public interface FolderChooseCallBack
    {
        void onFolderChosen(int folderPosition, ImageBucket folder);

        void dismiss();
    }

    private FrameLayout root;
    private LinearLayout window;
    private RecyclerView folders;

    private List<ImageBucket> mImageFolders = new ArrayList<>();
    private FolderChooseCallBack callBack;

    private ImageFolderAdapter imageFolderAdapter;

    private AlbumHelper mHelper;

    /**
     * mHelper is set before initData, which reads it. The helper is obtained with the application,
     * not with the passed context.
     */
    public ImageFolderPopupWindow(Context context, View parent)
    {
        super(context, parent);
        mHelper = AlbumHelper.getHelper(FrameworkApplication.getApplication());
        findView();
        startAnim();
        initData();
    }

    private void findView()
    {
        root = (FrameLayout) mRootView.findViewById(RId.background_layout);
        // The click is handled in onClick, which closes the popup when the id is
        // background_layout.
        root.setOnClickListener(this);
        folders = (RecyclerView) mRootView.findViewById(RId.rv_folders);
        window = (LinearLayout) mRootView.findViewById(RId.window_layout);
    }

    private void initData()
    {
       // The merged entry is inserted into the list returned here.
       mImageFolders = mHelper.getImagesBucketList(true);
       // The merged entry's count is the sum of the folder counts, and its imageList joins each
       // folder's images in folder order. For example, folders with counts 3 and 5 give a count of
       // 8: the three images of the first folder, then the five of the second.
       ImageBucket folderAll = new ImageBucket();
        folderAll.bucketName = "所有图片";

        List<ImageItem> images = new ArrayList<>();

        int count = 0;
        for (ImageBucket folder : mImageFolders)
        {
            count += folder.count;
            images.addAll(folder.imageList);
        }

        folderAll.count = count;
        folderAll.imageList = images;

        // Inserted at index 0 so it is listed first. This shifts every real folder down by one
        // position.
        mImageFolders.add(0, folderAll);

        imageFolderAdapter = new ImageFolderAdapter(context, RLayout.item_image_folder);
        imageFolderAdapter.setItemClickCallBack(new ParamCallBack<Integer, ImageBucket>()
        {
            @Override
            public void onCallBack(Integer position, ImageBucket... models)
            {
                // With no callback set, a row tap does nothing at all, not even close the popup.
                // Only the first model is passed on.
                if (callBack != null && models != null)
                {
                    callBack.onFolderChosen(position, models[0]);
                    dismiss();
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        folders.setLayoutManager(layoutManager);
        folders.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        imageFolderAdapter.setData(mImageFolders);
        folders.setAdapter(imageFolderAdapter);

        // The count includes the merged entry, so the height is fixed once there are 5 or more
        // real folders. At 385dp the list scrolls inside the popup. With fewer entries the
        // layout's own height is kept.
        if (mImageFolders != null && mImageFolders.size() >= 6)
        {
            ViewGroup.LayoutParams params = folders.getLayoutParams();
            params.height = DensityUtils.dpToPx(385.0F);
            folders.setLayoutParams(params);
        }
    }

    @Override
    public void dismiss()
    {
        // The callback hears about the close before the exit animation starts, not after the popup
        // is gone.
        if (callBack != null) callBack.dismiss();
        Animation animation = AnimationUtils.loadAnimation(context, RAnim.folder_exit);
        window.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation){

            }

            @Override
            public void onAnimationEnd(Animation animation){
                ImageFolderPopupWindow.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation){

            }
        });
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        if (id == RId.background_layout)
        {
             dismiss();
        }
    }

    /**
     * The callback is read at tap time, so setting it after construction works.
     */
    public void setChooseFolderCallBack(FolderChooseCallBack callBack)
    {
         this.callBack = callBack;
    }

    /**
     * Runs folder_enter on the window layout only. The constructor calls it before initData fills
     * the list.
     */
    public void startAnim()
    {
        Animation animation = AnimationUtils.loadAnimation(context, RAnim.folder_enter);
        window.startAnimation(animation);
    }

}
