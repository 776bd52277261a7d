/*
 * Adapts DownloadItem rows to a list. onCreateDefViewHolder inflates layoutResId and gives each
 * DownHolder the listener that is current at that moment. bind maps the item's download status to
 * one of three display states, and updateProgress moves the bar forward while a download runs.
 * Because holders copy the listener when they are created, setActionListener has to be called
 * before the list builds its rows.
 */
package com.mt.downloader.download;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mt.downloader.utils.ImageLoader;
import com.mt.downloader.widget.AdapterViewHolder;
import com.wbtake.downloader.R;

import java.util.List;

import model.DownloadItem;

import recycler.BaseListAdapter;

/**
 * Rows of the download screen: the posts being downloaded, failed (retry) or just finished.
 */
public class DownAdapter extends BaseListAdapter<DownloadItem, DownAdapter.DownHolder> {
    public int layoutResId;
    /**
     * Holders copy this listener when they are created, so replacing it later does not reach
     * holders that already exist.
     */
    public DownloadActionListener actionListener;

    public interface DownloadActionListener {
        void onAction(DownloadItem downloadItem);

        void onDelete(DownloadItem downloadItem);
    }

    public DownAdapter(int layoutResId, List<DownloadItem> data) {
        super(layoutResId);
        // Kept here because onCreateDefViewHolder inflates the row layout itself.
        this.layoutResId = layoutResId;
        setNewInstance(data);
    }

    @Override
    protected DownHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new DownHolder(view, actionListener);
    }

    public void setActionListener(DownloadActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public DownloadActionListener getActionListener() {
        return actionListener;
    }

    public void addItem(int position, DownloadItem downloadItem) {
        addData(position, downloadItem);
    }

    public void removeItem(DownloadItem downloadItem) {
        remove(downloadItem);
    }

    public static class DownHolder extends AdapterViewHolder<DownloadItem> {
        public DownloadActionListener listener;
        /**
         * Set by bind and bindWithProgress; until it is set, taps on the action and delete views
         * do nothing.
         */
        public DownloadItem item;
        public ImageView coverView;
        public TextView titleView;
        public TextView urlView;
        public ProgressBar progressBar;
        public TextView progressText;
        public TextView actionView;
        public View deleteView;

        public DownHolder(View itemView, DownloadActionListener listener) {
            super(itemView);
            this.listener = listener;
            coverView = (ImageView) itemView.findViewById(R.id.iv_down_cover);
            titleView = (TextView) itemView.findViewById(R.id.tv_down_title);
            urlView = (TextView) itemView.findViewById(R.id.tv_down_url);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb_down_progress);
            progressText = (TextView) itemView.findViewById(R.id.tv_down_progress);
            actionView = (TextView) itemView.findViewById(R.id.tv_down_action);
            deleteView = itemView.findViewById(R.id.iv_down_delete);
            // The item is read at click time, so a recycled holder always reports the row it
            // currently shows.
            actionView.setOnClickListener(v -> {
                if (item != null) {
                    this.listener.onAction(item);
                }
            });
            deleteView.setOnClickListener(v -> {
                if (item != null) {
                    this.listener.onDelete(item);
                }
            });
        }

        public ProgressBar getProgressBar() {
            return progressBar;
        }

        public TextView getProgressText() {
            return progressText;
        }

        @Override
        public void bind(DownloadItem downloadItem) {
            item = downloadItem;
            // The title falls back to the url when the user name is empty.
            titleView.setText(TextUtils.isEmpty(downloadItem.getUserName()) ? downloadItem.getUrl() : downloadItem.getUserName());
            urlView.setText(downloadItem.getUrl());
            // The cover is chosen in order: post cover, then user avatar, then the placeholder
            // drawable.
            String cover = TextUtils.isEmpty(downloadItem.getCover()) ? downloadItem.getUserAvatar() : downloadItem.getCover();
            if (TextUtils.isEmpty(cover)) {
                coverView.setImageResource(R.drawable.bg_down_cover);
            } else {
                ImageLoader.loadInto(cover, coverView);
            }
            // Status "3" shows failed, "1" shows started, and any other value, null included,
            // shows done.
            if ("3".equals(downloadItem.getDownloadStatus())) {
                showState(0);
            } else if ("1".equals(downloadItem.getDownloadStatus())) {
                showState(1);
            } else {
                showState(100);
            }
        }

        // state: 0 failed, 1 started, 100 done
        public void bindWithProgress(DownloadItem downloadItem, int state) {
            // Sets the item and the state directly, without reading the item's status or changing
            // the title, url or cover.
            item = downloadItem;
            showState(state);
        }

        public void updateProgress(int progress) {
            // Only values from 0 to 99 move the bar, and a value below the current progress is
            // ignored: at 40, an update of 35 changes nothing and 60 shows "60%". Any other value
            // shows the done state.
            if (progress >= 0 && progress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                if (progressBar.getProgress() < progress) {
                    progressBar.setProgress(progress);
                    progressText.setText(progress + "%");
                }
            } else {
                showState(100);
            }
        }

        private void showState(int state) {
            // Failed hides the bar and shows the action view for a retry. Started resets the bar
            // and text to 0 and hides the action view. Any other value shows "100%" with the bar
            // and action view hidden.
            if (state == 0) {
                progressBar.setVisibility(View.GONE);
                progressText.setText(R.string.str_down_failed);
                actionView.setVisibility(View.VISIBLE);
            } else if (state == 1) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                progressText.setText("0%");
                actionView.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                progressText.setText("100%");
                actionView.setVisibility(View.GONE);
            }
        }
    }
}
