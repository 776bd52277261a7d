package com.mt.downloader.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import c3.h_2;

import com.bumptech.glide.RequestBuilder;

import i2.k_2;
import i2.n_2;

import app.billing.ActivityUtils;
import app.billing.UrlUtils;

import s2.q_2;

import imaging.ImageRequests;

public class ImageLoader {

    public static void load(Context context, String url, ImageView iv, int holderRes, int errorRes, final h_2 imageTarget) {
        try {
            if (ActivityUtils.isContextValid(context) && !TextUtils.isEmpty(url)) {
                if (iv == null) {
                    loadImage(context, url, iv, imageTarget);
                } else if (holderRes != 0 && errorRes != 0) {
                    ImageRequests.with(context).load(url).placeholder(holderRes).error(errorRes).into(iv);
                } else if (holderRes != 0) {
                    ImageRequests.with(context).load(url).placeholder(holderRes).into(iv);
                } else if (errorRes != 0) {
                    ImageRequests.with(context).load(url).error(errorRes).into(iv);
                } else {
                    loadImage(context, url, iv, imageTarget);
                }

            }
        } catch (Exception e) {
        }
    }

    public static void loadUrl(Context context, String url, final h_2 imageTarget) {
        load(context, url, null, 0, 0, imageTarget);
    }

    public static void loadInto(String url, ImageView iv) {
        if (iv == null || iv.getContext() == null) {
            return;
        }
        load(iv.getContext(), url, iv, 0, 0, null);
    }


    public static void loadSized(final String url,final ImageView imageView, final int sized){
        if (imageView == null || imageView.getContext() == null) {
            return;
        }
        load(imageView.getContext(), url, imageView, sized, sized, null);
    }

    public static void loadImage(Context context, final String url, final ImageView iv,final h_2 imageTarget) {
        boolean isGif = url.toLowerCase().contains(FileUriUtils.MediaType.IMA_GIF.getExtension());
        boolean isWebp=url.toLowerCase().contains(FileUriUtils.MediaType.IMA_WEBP.getExtension());
        boolean isHttp=UrlUtils.isHttpUrl(url);
        if(!isHttp&&FileUriUtils.MediaType.matchesCategory(url,1)){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(url, options);
            String minetype=options.outMimeType;
            if (!TextUtils.isEmpty(minetype)) {
                isGif=minetype.contains(FileUriUtils.MediaType.IMA_GIF.getExtension().substring(1));
                isWebp=minetype.contains(FileUriUtils.MediaType.IMA_WEBP.getExtension().substring(1));
            }
        }

        RequestBuilder rb;
        if (isGif) {
            rb = ImageRequests.with(context).asGif().load(url);
        } else {
            if(isWebp){
                //WebP图片使用变换加载
                q_2 transformation = new q_2();
                rb=ImageRequests.with(context).load(url).transform(transformation).registerDecoder(k_2.class,new n_2(transformation));
            }else{
                rb = ImageRequests.with(context).load(url);
            }
        }
        if (iv != null) {
            rb.into(iv);
        } else if (imageTarget != null) {
            rb.into(imageTarget);
        }
    }

    public static void pauseLoading(Context context) {
        ImageRequests.with(context).pauseRequests();

    }
    public static void resumeLoading(Context context) {
        ImageRequests.with(context).resumeRequests();
    }
}
