/*
 * Fills one grid cell per ImageItem with its image and, for selected items, a selection icon. list
 * and mContext come from RootAdapter. Cells are recycled: the child views are looked up once per
 * inflated cell and kept in a GridViewHolder stored as the cell's tag.
 */
package com.mt.framework.widget.multiphotopicker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lib.framework.core.RDrawable;
import lib.framework.core.RId;
import lib.framework.core.RLayout;
import lib.framework.core.photo.picker.helper.ImageDisplayer;
import lib.framework.core.photo.picker.model.ImageItem;

import com.mt.framework.view.listener.RootAdapter;

public class ImageGridAdapter extends RootAdapter<ImageItem>
{


    public ImageGridAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        GridViewHolder holder;
        // A newly inflated cell gets its views looked up once. A recycled cell takes them from its
        // tag, so the tag must always be a GridViewHolder.
        if (convertView == null)
        {
            convertView = View.inflate(mContext, RLayout.item_image_grid, null);
            holder = new GridViewHolder();
            GridViewHolder.setThumbnail(holder, (ImageView) convertView.findViewById(RId.iv_image));
            GridViewHolder.setSelectedIcon(holder, (ImageView) convertView.findViewById(RId.iv_selected));
            GridViewHolder.setLabel(holder, (TextView) convertView.findViewById(RId.tv_label));
            convertView.setTag(holder);
        }
        else
        {
            holder = (GridViewHolder) convertView.getTag();
        }

        ImageItem image = list.get(position);

        // The image is loaded again on every bind, from the item's thumbnail path and full path,
        // so a recycled cell shows the new item.
        ImageDisplayer.getInstance(mContext).displayImage(GridViewHolder.getThumbnail(holder), image.thumbnailPath, image.imagePath);
        // Both branches set the drawable and the visibility. This keeps a recycled cell from
        // showing the previous item's selection mark. An unselected item gets a null drawable and
        // GONE.
        if (image.isSelected)
        {
            GridViewHolder.getSelectedIcon(holder).setImageDrawable(mContext.getResources().getDrawable(RDrawable.ic_image_picker));
            GridViewHolder.getSelectedIcon(holder).setVisibility(View.VISIBLE);
        }
        else
        {
            GridViewHolder.getSelectedIcon(holder).setImageDrawable(null);
            GridViewHolder.getSelectedIcon(holder).setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds a cell's child views. The static setters store a view in the holder and return that
     * same view.
     */
    public static class GridViewHolder
    {
        public ImageView thumbnail;
        public ImageView selectedIcon;
        public TextView  label;

        public static ImageView getThumbnail(GridViewHolder holder) {
            return holder.thumbnail;
        }

        public static ImageView setThumbnail(GridViewHolder holder, ImageView thumbnail) {
            holder.thumbnail = thumbnail;
            return thumbnail;
        }

        public static ImageView getSelectedIcon(GridViewHolder holder) {
            return holder.selectedIcon;
        }

        public static ImageView setSelectedIcon(GridViewHolder holder, ImageView selectedIcon) {
            holder.selectedIcon = selectedIcon;
            return selectedIcon;
        }

        public static TextView setLabel(GridViewHolder holder, TextView label) {
            holder.label = label;
            return label;
        }
    }
}
