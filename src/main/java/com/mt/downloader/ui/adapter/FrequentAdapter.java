/*
 * Lists DownRequest entries as an avatar and a user name. appendItems and setItems change the
 * backing list and then notify the view. bind loads the avatar from an HTTP or PNG data URL with
 * Glide, or from a bundled resource found by IconResources. A click first goes to
 * ShareHelper.openInPlatformApp, and reaches onItemClickListener only when that call returns
 * false.
 */
package com.mt.downloader.ui.adapter;

import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mt.downloader.utils.ShareHelper;
import com.mt.downloader.widget.AdapterViewHolder;
import com.wbtake.downloader.R;

import model.DownRequest;

import java.util.List;

import common.IconResources;
import app.billing.ResourceUtil;
import app.billing.UrlUtils;

import com.bumptech.glide.request.RequestOptions;


import recycler.BaseListAdapter;

public class FrequentAdapter extends BaseListAdapter<DownRequest, FrequentAdapter.FrequentHolder> {

    /**
     * Optional; when it is null, clicks that the platform app does not take are dropped.
     */
    public ItemClickListener onItemClickListener;

    public FrequentAdapter(int itemResId) {
        super(itemResId);
    }

    /**
     * Null or empty input is ignored. An empty list before the call gets a full refresh; otherwise
     * only the added range is reported, for example 5 existing plus 3 new gives
     * notifyItemRangeInserted(5, 3).
     */
    public void appendItems(List<DownRequest> itemList) {
        if (itemList == null || itemList.size() == 0) {
            return;
        }
        int oldCount = getData().size();
        getData().addAll(itemList);
        int newItemCount = itemList.size();
        if (oldCount == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(oldCount, newItemCount);
        }
    }

    /**
     * 仅在主线程调用时刷新列表
     * @param itemList 列表
     */
    public void setItems(List<DownRequest> itemList) {
        // The data is replaced on any thread, but the refresh is sent only on the main thread, so
        // other callers must notify afterwards.
        getData().clear();
        getData().addAll(itemList);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyDataSetChanged();
        }
    }

    public class FrequentHolder extends AdapterViewHolder<DownRequest> {
        public ImageView avatarView;
        public TextView nameView;
        public int size;
        public int targetSize;

        public FrequentHolder(View itemView) {
            super(itemView);
            avatarView = getView(R.id.iv_avatar);
            nameView = getView(R.id.tv_name);
            // 50dp converted to pixels; it is used for both Glide override sizes, so avatars are
            // decoded as squares.
            size = ResourceUtil.dp2px(itemView.getContext(), 50);
            targetSize = size;
        }

        @Override
        public void bind(DownRequest item) {
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .override(size, targetSize);

            // An empty icon shows the gray placeholder. HTTP URLs and PNG data URLs are loaded
            // directly, and any other value is looked up as a bundled icon name. A resource id of
            // 0 loads nothing.
            if (TextUtils.isEmpty(item.getIcon())) {
                avatarView.setImageResource(R.mipmap.ic_logo_gray);
            } else if (UrlUtils.isHttpUrl(item.getIcon()) || UrlUtils.isPngDataUrl(item.getIcon())) {
                Glide.with(avatarView)
                        .asDrawable()
                        .load(item.getIcon())
                        .apply(options)
                        .into(avatarView);
            } else {
                int resId = IconResources.getResId(item.getIcon());
                if (resId != 0) {
                    Glide.with(avatarView)
                            .asDrawable()
                            .load(resId)
                            .apply(options)
                            .into(avatarView);
                }
            }

            nameView.setText(item.getUserName());

            // The click listener is set again on every bind so it captures the item now shown by
            // this holder.
            itemView.setOnClickListener(v -> {
                boolean intercepted = ShareHelper.openInPlatformApp(itemView.getContext(), item.getSource(), item.getUserId(), item.getUserName());
                if (!intercepted) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(item);
                    }
                }
            });
        }
    }

    public void setOnItemClickListener(ItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(DownRequest item);
    }

    @Override
    public FrequentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Always inflates item_frequest_visit, using the parent for layout params without
        // attaching to it.
        return new FrequentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_frequest_visit, parent, false));
    }
}
