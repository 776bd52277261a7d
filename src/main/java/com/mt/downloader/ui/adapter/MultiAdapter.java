/*
 * Shows downloaded items as thumbnail rows, or as full-width square tiles in big image mode, with
 * optional native ad slots, a select mode with per-item check marks, and a per-item options
 * button. Item data lives in the base adapter, while two parallel lists, adFlags and
 * selectedFlags, hold one entry per item by position, and insertItem, remove and setAdFlags keep
 * them in step. Sorting reorders the data, then posts reloadData, which rebuilds the ad flags and
 * resets the selection. The holders read the adapter's mode fields and listeners when they bind or
 * are clicked, so a toggle followed by notifyDataChanged redraws every row.
 */
package com.mt.downloader.ui.adapter;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.request.target.ImageViewTarget;

import com.mt.downloader.MainActivity;
import com.mt.downloader.utils.ImageLoader;
import com.mt.downloader.widget.AdapterViewHolder;
import com.mt.downloader.widget.OptionDialog;
import com.wbtake.downloader.R;

import model.DownloadItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.billing.AdConfig;
import app.billing.AdLoaderFactory;
import app.billing.ResourceUtil;

import media.ImageUrlUtil;

import display.DensityUtils;

public class MultiAdapter
        extends recycler.BaseListAdapter<DownloadItem, AdapterViewHolder> {
    /**
     * Each callback receives the holder's binding adapter position, which is also the index into
     * adFlags and selectedFlags.
     */
    public interface ItemActionListener {
        void onItemClicked(int position);

        void onCopy(int position);

        void onRename(int position);

        void onDelete(int position);

        void onRepost(int position);

        void onOrigin(int position);

        void onDetail(int position);

        void onShare(int position);

        void onExtract(int position);

        void onAvatarClicked(int position);

        void onPhotoClicked(int position);
    }

    /**
     * The click handlers in MultiHolder check this for null, but onMoreClick hands it straight to
     * OptionDialog.show.
     */
    public ItemActionListener listener;
    /**
     * toggleSelectMode and onChoiceClick call this with no null check, so it has to be set before
     * select mode is used.
     */
    public MainActivity.MediaMultiActionListener selectionListener;
    /**
     * Thumbnail edge in list mode, in pixels, for 75 dp.
     */
    public int listImageSize = DensityUtils.dp2px(75.0F);
    public boolean bigImageMode;
    public boolean sortByName;
    public boolean selectMode;
    public boolean allSelected;
    public boolean showMore;
    // true at the positions that show a native ad
    public List<Boolean> adFlags = new ArrayList<>();
    public List<Boolean> selectedFlags = new ArrayList<>();
    public int selectedCount;
    /**
     * Grid tile edge: screen width minus 16 dp. At density 3 on a 1080 px screen this is 1080 - 48
     * = 1032 px.
     */
    public int gridImageSize = DensityUtils.getScreenWidth() - DensityUtils.dp2px(16.0F);

    /**
     * The show_type_big preference is read only when showMore is set, so without it bigImageMode
     * stays false and rows always use the list layout. Sorting by name defaults to on.
     */
    public MultiAdapter(int layoutId, boolean showMore) {
        super(layoutId);
        this.showMore = showMore;
        if (showMore) {
            bigImageMode = config.AppConfig.getInstance().getPrefStore().get("show_type_big", false);
        }
        sortByName = config.AppConfig.getInstance().getPrefStore().get("show_by_name", true);
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public void setSelectionListener(MainActivity.MediaMultiActionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Both flag lists are grown at the same index before the item is added, so every position
     * lines up with its data.
     */
    public void insertItem(int index, DownloadItem item) {
        adFlags.add(index, false);
        selectedFlags.add(index, false);
        super.addData(index, item);
    }

    /**
     * Any selection is cleared both on entering and on leaving select mode. The listener is told 0
     * only on entering.
     */
    public void toggleSelectMode() {
        selectedCount = 0;
        Collections.fill(selectedFlags, false);
        selectMode = !selectMode;
        if (selectMode) {
            selectionListener.onSelectionChanged(0);
        }
        notifyDataChanged();
    }

    /**
     * The flags are rebuilt with one entry per adFlags entry, so selecting all counts every item,
     * for example 10 items give a count of 10.
     */
    public void setAllSelected(boolean all) {
        allSelected = all;
        selectedFlags.clear();
        for (Boolean ignored : adFlags) {
            selectedFlags.add(all);
        }
        if (all) {
            selectedCount = selectedFlags.size();
        } else {
            selectedCount = 0;
        }
        if (selectMode) {
            selectionListener.onSelectionChanged(selectedCount);
        }
        notifyDataChanged();
    }

    public void toggleSort() {
        sortByName = !sortByName;
        sortItems();
    }

    public void toggleBigImageMode() {
        // The ad flags are rebuilt from the current data before the switch, which also clears the
        // selection. The layout change itself comes through getDefItemViewType.
        setAdFlags(AdLoaderFactory.buildAdFlags(getData()));
        bigImageMode = !bigImageMode;
        notifyDataChanged();
    }

    /**
     * Stores the given list itself and resets the selection to all false with a count of 0. It
     * leaves allSelected as it is and does not redraw, so callers follow it with
     * notifyDataChanged.
     */
    public void setAdFlags(List<Boolean> flags) {
        adFlags = flags;
        selectedFlags = new ArrayList<>();
        for (Boolean ignored : adFlags) {
            selectedFlags.add(false);
        }
        selectedCount = 0;
        if (selectMode) {
            selectionListener.onSelectionChanged(0);
        }
    }

    /**
     * Unlike setAllSelected, this does not redraw, so the caller must refresh the list.
     */
    public void clearSelection() {
        allSelected = false;
        selectedFlags.clear();
        for (Boolean ignored : adFlags) {
            selectedFlags.add(false);
        }
        selectedCount = 0;
        if (selectMode) {
            selectionListener.onSelectionChanged(0);
        }
    }

    /**
     * Both flag lists drop the same index before the base removes the item, keeping later
     * positions aligned.
     */
    @Override
    public void remove(int position) {
        adFlags.remove(position);
        selectedFlags.remove(position);
        super.remove(position);
    }

    /**
     * Uses String.compareTo, which compares UTF-16 code units, so names starting with uppercase
     * letters sort before lowercase ones.
     */
    public static int compareByName(DownloadItem a, DownloadItem b) {
        return a.getUserName().compareTo(b.getUserName());
    }

    /**
     * The arguments are swapped so newer items come first: create times 200 and 100 give 200
     * before 100.
     */
    public static int compareByLatest(DownloadItem a, DownloadItem b) {
        return Long.compare(b.getCreateTime(), a.getCreateTime());
    }

    /**
     * After a reorder the old ad and selection flags no longer match their positions, so both are
     * rebuilt before redrawing.
     */
    private void reloadData() {
        setAdFlags(AdLoaderFactory.buildAdFlags(getData()));
        notifyDataChanged();
    }

    private void sortItems() {
        if (sortByName) {
            Collections.sort(getData(), MultiAdapter::compareByName);
        } else {
            Collections.sort(getData(), MultiAdapter::compareByLatest);
        }
        // The reload is posted to the RecyclerView's message queue instead of running inline.
        getRecyclerView().post(this::reloadData);
    }

    /**
     * If the small ad view already holds a child, the loaded ad is shown again instead of
     * requesting a new one. Otherwise the container stays hidden while showNativeAd is asked to
     * fill it.
     */
    public final void loadAdView(ViewGroup container) {
        ViewGroup small = container.findViewById(R.id.ad_small_view);
        if (small.getChildCount() > 0) {
            container.setVisibility(View.VISIBLE);
            small.setVisibility(View.VISIBLE);
            return;
        }
        // The height in dp matches the thumbnail: the grid tile converted from pixels, or 75 for
        // list rows, the same as listImageSize.
        int targetHeight = bigImageMode ? ResourceUtil.pxToDp(gridImageSize) : 75;
        container.setVisibility(View.GONE);
        AdLoaderFactory.showNativeAd(container, targetHeight, bigImageMode ? AdConfig.getGridAdUnit() : AdConfig.getListAdUnit(), null);
    }

    /**
     * View type 1 marks the grid layout. In list mode the base adapter's type is used.
     */
    @Override
    public int getDefItemViewType(int position) {
        if (bigImageMode) {
            return 1;
        }
        return super.getDefItemViewType(position);
    }

    @Override
    public AdapterViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 1 gets the cascade layout. Both layouts are bound by MultiHolder.
        if (viewType != 1) {
            return new MultiHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item_cascade, parent, false));
        } else {
            return new MultiHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item_image, parent, false));
        }
    }

    /**
     * In grid mode an image inside a FrameLayout becomes a centered gridImageSize square. In list
     * mode an image inside a LinearLayout becomes a listImageSize square. Images with any other
     * layout params are left unchanged.
     */
    public final void updateImageSize(ImageView view) {
        if (bigImageMode) {
            if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                layoutParams.height = layoutParams.width = gridImageSize;
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                view.setLayoutParams(layoutParams);
            }
        } else {
            if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.height = layoutParams.width = listImageSize;
                view.setLayoutParams(layoutParams);
            }
        }
    }

    public final void loadImage(ImageView imageView, String url) {
        // the tag guards against a recycled view getting an older image
        imageView.setTag(url);
        // The size is applied again on both success and failure, so a recycled view always takes
        // the size for the current mode.
        ImageLoader.loadUrl(imageView.getContext(), url, new ImageViewTarget<Drawable>(imageView) {
            @Override
            public void setResource(Drawable resource) {
                if (resource != null) {
                    // The drawable is set only if the view's tag still holds this URL. The size is
                    // applied either way.
                    if (url.equals(imageView.getTag())) {
                        imageView.setImageDrawable(resource);
                    }
                }
                updateImageSize(imageView);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                updateImageSize(imageView);
            }
        });
    }

    public List<Boolean> getSelectedFlags() {
        return selectedFlags;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public boolean isBigImageMode() {
        return bigImageMode;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public boolean isSortByName() {
        return sortByName;
    }

    /**
     * Binds the avatar, user name, content and label views shared by item rows.
     */
    public abstract static class DescHolder
            extends AdapterViewHolder<DownloadItem> {
        public ImageView avatarView;

        public DescHolder(View itemView) {
            super(itemView);
            avatarView = getView(R.id.iv_avatar);
        }

        @Override
        public void bind(DownloadItem item) {
            // An empty avatar URL falls back to the gray logo.
            if (TextUtils.isEmpty(item.getUserAvatar())) {
                avatarView.setImageResource(R.mipmap.ic_logo_gray);
            } else {
                ImageLoader.loadInto(item.getUserAvatar(), avatarView);
            }
            setText(R.id.tv_name, item.getUserName());
            if (!TextUtils.isEmpty(item.getContent())) {
                // Content that AdConfig.isHtml accepts is rendered through Html.fromHtml, and
                // anything else as plain text. Empty content hides the view.
                if (AdConfig.isHtml(item.getContent())) {
                    setText(R.id.tv_content, Html.fromHtml(item.getContent()));
                } else {
                    setText(R.id.tv_content, item.getContent());
                }
                setGone(R.id.tv_content, false);
            } else {
                setGone(R.id.tv_content, true);
            }
            String label = item.getLabel();
            // A label that is empty or only whitespace hides the label view. Otherwise the label
            // is shown trimmed.
            if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(label.trim())) {
                setGone(R.id.tv_label, false);
                setText(R.id.tv_label, item.getLabel().trim());
            } else {
                setGone(R.id.tv_label, true);
            }
        }
    }

    /**
     * An inner class, so it reads the adapter's mode fields, flags and listeners at bind and click
     * time.
     */
    public class MultiHolder
            extends DescHolder {
        public ImageView imageView;
        public ViewGroup choiceView;
        public ImageView statusView;
        public ViewGroup moreView;

        /**
         * The position is read at click time rather than at bind time, so it still matches the
         * item after rows are inserted or removed.
         */
        private void onMoreClick(DownloadItem item, View v) {
            OptionDialog.show(moreView.getContext(), item.getType(), getBindingAdapterPosition(), listener);
        }

        private void onAvatarClick(View v) {
            if (listener != null) {
                listener.onAvatarClicked(getBindingAdapterPosition());
            }
        }

        private void onPhotoClick(View v) {
            if (listener != null) {
                listener.onPhotoClicked(getBindingAdapterPosition());
            }
        }

        private void onItemClick(View v) {
            if (listener != null) {
                listener.onItemClicked(getBindingAdapterPosition());
            }
        }

        /**
         * The flag at this position is replaced with the opposite of the view's current state, and
         * the count moves by one to match. For example, an unselected row becomes true and the
         * count goes from 3 to 4.
         */
        private void onChoiceClick(View v) {
            boolean isSelected = choiceView.isSelected();
            selectedFlags.remove(getBindingAdapterPosition());
            selectedFlags.add(getBindingAdapterPosition(), !isSelected);
            choiceView.setSelected(!isSelected);
            selectedCount = isSelected ? selectedCount - 1 : selectedCount + 1;
            selectionListener.onSelectionChanged(selectedCount);
        }

        public MultiHolder(View itemView) {
            super(itemView);
            imageView = getView(R.id.iv_image);
            choiceView = getView(R.id.fl_choice);
            statusView = getView(R.id.iv_status);
            moreView = getView(R.id.fl_more);
        }

        @Override
        public void bind(DownloadItem item) {
            super.bind(item);
            // Without showMore, the button stays invisible but keeps its space. With showMore, it
            // is removed entirely in select mode.
            moreView.setVisibility(showMore ? View.VISIBLE : View.INVISIBLE);
            moreView.setOnClickListener(v -> onMoreClick(item, v));

            if (showMore) {
                moreView.setVisibility(selectMode ? View.GONE : View.VISIBLE);
            }

            // adFlags is indexed by position, so it needs an entry for every item.
            if (adFlags != null && adFlags.get(getBindingAdapterPosition())) {
                loadAdView(getView(R.id.fl_small_view));
            } else {
                setGone(R.id.fl_small_view, true);
            }

            // The badge is hidden first so a recycled row does not keep an earlier item's badge.
            statusView.setVisibility(View.GONE);
            // Type 2 shows the video badge and type 5 the voice badge. Otherwise, a file path that
            // splits on the literal "BreakChar" into more than one piece shows the multi badge,
            // and type 1 shows the picture badge. Any other item shows no badge.
            if (item.getType() == 2) {
                statusView.setImageResource(R.mipmap.icon_status_video);
                statusView.setVisibility(View.VISIBLE);
            } else if (item.getType() == 5) {
                statusView.setImageResource(R.mipmap.icon_status_voice);
                statusView.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(item.getFilePath())) {
                if (item.getFilePath().split("BreakChar").length > 1) {
                    statusView.setImageResource(R.mipmap.icon_status_multi);
                    statusView.setVisibility(View.VISIBLE);
                } else if (item.getType() == 1) {
                    statusView.setImageResource(R.mipmap.icon_status_pic);
                    statusView.setVisibility(View.VISIBLE);
                }
            }
            imageView = getView(R.id.iv_image);
            String url = ImageUrlUtil.getCoverUrl(item);
            if (!TextUtils.isEmpty(url)) {
                loadImage(imageView, url);
            } else {
                // The tag is cleared so that a load still pending for this recycled view fails the
                // URL check in loadImage.
                imageView.setTag(null);
                imageView.setImageResource(R.mipmap.ic_logo_gray);
                updateImageSize(imageView);
            }
            avatarView.setOnClickListener(this::onAvatarClick);
            imageView.setOnClickListener(this::onPhotoClick);
            itemView.setOnClickListener(this::onItemClick);

            choiceView.setOnClickListener(this::onChoiceClick);
            // The check mark's state and visibility are set only when showMore is on. Otherwise
            // the choice view keeps whatever state its layout gives it.
            if (showMore) {
                choiceView.setSelected(selectedFlags.get(getBindingAdapterPosition()));
                choiceView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            }
        }
    }
}
