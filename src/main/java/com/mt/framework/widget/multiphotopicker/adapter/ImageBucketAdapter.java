/*
 * Fills one list row per ImageBucket with a cover image, the bucket name and an image count. list
 * and mContext come from RootAdapter. Rows are recycled: the child views are looked up once per
 * inflated row and kept in a BucketViewHolder stored as the row's tag.
 */
package com.mt.framework.widget.multiphotopicker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lib.framework.core.RId;
import lib.framework.core.RLayout;
import lib.framework.core.photo.picker.helper.ImageDisplayer;
import lib.framework.core.photo.picker.model.ImageBucket;
import lib.framework.core.photo.picker.model.ImageItem;

import com.mt.framework.view.listener.RootAdapter;

import java.util.List;

public class ImageBucketAdapter extends RootAdapter<ImageBucket>{


    public ImageBucketAdapter(Context context){
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        BucketViewHolder holder;
        // Only a newly inflated row gets a new holder. A recycled row reuses the holder from its
        // tag, so the tag must always be a BucketViewHolder.
        if(convertView == null){
            convertView = View.inflate(mContext, RLayout.item_image_bucket, null);
            holder = new BucketViewHolder();
            BucketViewHolder.setCover(holder, (ImageView) convertView.findViewById(RId.iv_cover));
            BucketViewHolder.setTitle(holder, (TextView) convertView.findViewById(RId.tv_title));
            BucketViewHolder.setCount(holder, (TextView) convertView.findViewById(RId.tv_count));
            convertView.setTag(holder);
        } else{
            holder = (BucketViewHolder) convertView.getTag();
        }

        ImageBucket bucket = list.get(position);
        List<ImageItem> images = bucket.imageList;
        // The cover is the bucket's first image, loaded by ImageDisplayer from its thumbnail path
        // and full path. A null or empty image list clears the bitmap, so a recycled row does not
        // keep the previous bucket's cover.
        if (images != null && images.size() > 0)
        {
             String thumbPath = bucket.imageList.get(0).thumbnailPath;
             String path = bucket.imageList.get(0).imagePath;
             ImageDisplayer.getInstance(mContext).displayImage(BucketViewHolder.getCover(holder), thumbPath, path);
        }
        else
        {
            BucketViewHolder.getCover(holder).setImageBitmap(null);
        }

        BucketViewHolder.getTitle(holder).setText(bucket.bucketName);
        // The count comes from bucket.count, not from the image list size, followed by a fixed
        // suffix. A count of 12 shows as "12张".
        BucketViewHolder.getCount(holder).setText(bucket.count + "张");

        return convertView;
    }

    /**
     * Holds a row's three child views. The static setters store a view in the holder and return
     * that same view.
     */
    public static class BucketViewHolder
    {

        public ImageView cover;
        public TextView  title;
        public TextView  count;

        public static ImageView getCover(BucketViewHolder holder){
            return holder.cover;
        }

        public static ImageView setCover(BucketViewHolder holder, ImageView cover){
            holder.cover = cover;
            return cover;
        }

        public static TextView getTitle(BucketViewHolder holder){
            return holder.title;
        }

        public static TextView setTitle(BucketViewHolder holder, TextView title){
            holder.title = title;
            return title;
        }

        public static TextView getCount(BucketViewHolder holder){
            return holder.count;
        }

        public static TextView setCount(BucketViewHolder holder, TextView count){
            holder.count = count;
            return count;
        }
    }
}
