/*
 * Grid adapter for album images with an edit mode and per-item selection. Each cell is a square
 * whose side is a quarter of the screen width after removing 20dp. Selection is stored on each
 * AlbumItem, and bind shows the choice overlay only in edit mode.
 */
package com.mt.downloader.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mt.downloader.utils.ImageLoader;
import com.mt.downloader.widget.AdapterViewHolder;
import com.wbtake.downloader.R;

import app.album.AlbumItem;

import recycler.BaseListAdapter;

import display.DensityUtils;

public class AlbumAdapter extends BaseListAdapter<AlbumItem, AlbumAdapter.AlbumViewHolder> {
    public boolean allSelected;
    /**
     * 0 means normal mode and 1 means edit mode; it is flipped with 1 - editMode, so it stays 0 or
     * 1.
     */
    public int editMode;
    public int itemSize;

    public AlbumAdapter(int adapterLayout) {
        super(adapterLayout);
        // For example, a 1080 px wide screen with 20dp equal to 60 px gives (1080 - 60) / 4 = 255
        // px; integer division drops any remainder.
        itemSize = (DensityUtils.getScreenWidth() - DensityUtils.dp2px(20f)) / 4;
        addChildClickViewIds(R.id.fl_choice);
    }

    /**
     * Sets the adapter flag and every loaded item's flag, then redraws the whole list.
     */
    public void setAllChecked(boolean allChecked) {
        allSelected = allChecked;
        for(AlbumItem item : getData())
        {
            item.selected = allChecked;
        }
        notifyDataSetChanged();
    }

    public boolean toggleEditMode() {
        // Returns true when the adapter has just entered edit mode.
        editMode = 1 - editMode;
        notifyDataSetChanged();
        return editMode == 1;
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public boolean isEditMode() {
        return editMode == 1;
    }

    public class AlbumViewHolder extends AdapterViewHolder<AlbumItem> {

        public AlbumViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(AlbumItem data) {
            ImageView view = getView(R.id.iv_image);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // The square size is applied on every bind, so recycled views always get the computed
            // cell size.
            params.width = itemSize;
            params.height = itemSize;
            view.setLayoutParams(params);
            ImageLoader.loadInto(data.path, view);

            // setGone gets true in normal mode, and the overlay's selected state follows the
            // item's flag.
            setGone(R.id.fl_choice, editMode==0);
            getView(R.id.fl_choice).setSelected(data.selected);
        }
    }
}
