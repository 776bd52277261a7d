/*
 * Abstract RecyclerView holder that adds a bind(T) hook so subclasses fill their views from one
 * item.
 */
package com.mt.downloader.widget;

import android.view.View;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

public abstract class AdapterViewHolder<T> extends BaseViewHolder {

    public AdapterViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T t);
}
