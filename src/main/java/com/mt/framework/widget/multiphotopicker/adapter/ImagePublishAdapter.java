/*
 * Shows the images chosen for publishing in an adapter view, followed by an add slot. getCount and
 * isShowAddItem decide where that slot goes: it is the cell at position list.size(). For example,
 * two images give three cells: positions 0 and 1 show images and position 2 is the add slot. When
 * the list holds exactly three images, the count stays at 3 and no add slot appears. A tap on any
 * cell's image view reports the position to ItemClickListener.
 */
package com.mt.framework.widget.multiphotopicker.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import lib.framework.core.RDrawable;
import lib.framework.core.RId;
import lib.framework.core.RLayout;
import lib.framework.core.photo.picker.helper.ImageDisplayer;
import lib.framework.core.photo.picker.model.ImageItem;

import com.mt.framework.view.listener.RootAdapter;

public class ImagePublishAdapter extends RootAdapter<ImageItem> {
    /**
     * Gets the position of the tapped cell. A position equal to the list size means the add slot.
     */
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    private ItemClickListener listener;

    public ImagePublishAdapter(Context context) {
        super(context);
    }

    /**
     * A null list counts as size 0, so position 0 is the add slot. With exactly three images
     * getCount returns 3, so position 3 is never asked for.
     */
    private boolean isShowAddItem(int position)
    {
        int size = list == null ? 0 : list.size();
        return position == size;
    }

    /**
     * A null list gives one cell, the add slot alone. Any other size except three gives size + 1.
     */
    @Override
    public int getCount()
    {
        if (list == null)
        {
            return 1;
        }
        else if (list.size() == 3)
        {
            return 3;
        }
        else
        {
            return list.size() + 1;
        }
    }

    /**
     * The add slot and any out-of-range position give null.
     */
    @Override
    public Object getItem(int position)
    {
        if (list != null && list.size() == 3)
        {
            return list.get(position);
        }
        else if (list != null && position >= 0 && position < list.size())
        {
            return list.get(position);
        }
        else
        {
            return null;
        }
    }

    /**
     * A new view is inflated through getInflateView on every call, and the passed-in view is
     * ignored. The suppression only silences lint's view-holder warning.
     */
    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        View convertView = getInflateView(RLayout.item_image_publish);
        ImageView addIv = (ImageView) convertView.findViewById(RId.iv_add);
        ImageButton deleteButton = (ImageButton) convertView.findViewById(RId.ib_delete);

        // The add slot shows the picker icon. The delete button keeps whatever visibility the
        // layout gives it.
        if (isShowAddItem(position)) {
            addIv.setImageResource(RDrawable.ic_image_picker);
        }
        else
        {
            ImageItem image = list.get(position);
            // A deleteFlag of 0 hides the delete button, and any other value shows it.
            if (image.deleteFlag == 0)
            {
                deleteButton.setVisibility(View.GONE);
            }
            else
            {
                deleteButton.setVisibility(View.VISIBLE);
            }
            // The picked image is drawn into the same ImageView that the add slot uses for its
            // icon.
            ImageDisplayer.getInstance(mContext).displayImage(addIv, image.thumbnailPath, image.imagePath);
        }

        // Each cell's image view reports its position, the add slot included. The listener field
        // is read at click time, so it can be set after the views are built.
        addIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position);
            }
        });

        return convertView;
    }

    public void setItemSelectedListener(ItemClickListener listener)
    {
        this.listener = listener;
    }
}
