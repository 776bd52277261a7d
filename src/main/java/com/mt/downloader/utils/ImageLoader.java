/*
 * Wraps Glide to load a URL into an ImageView or a custom Target, guarded by a liveness check on
 * the context. load uses Glide's placeholder and error builders when resource ids are given and
 * loadImage otherwise. loadImage detects GIF and WebP input, from the URL text or from the decoded
 * header of a local image, so animated formats get the matching decoder or transformation. Any
 * exception thrown inside load is swallowed.
 */
package com.mt.downloader.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.RequestBuilder;

import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;

import app.billing.ActivityUtils;
import app.billing.UrlUtils;

import com.bumptech.glide.load.resource.bitmap.FitCenter;

import com.bumptech.glide.Glide;

public class ImageLoader {

    /**
     * Nothing happens for a dead context or an empty URL. With no ImageView the request goes to
     * imageTarget through loadImage. With a view, a nonzero placeholder or error id uses Glide
     * directly and skips the GIF and WebP handling; two zero ids go through loadImage.
     */
    public static void load(Context context, String url, ImageView iv, int holderRes, int errorRes, final Target imageTarget) {
        try {
            if (ActivityUtils.isAlive(context) && !TextUtils.isEmpty(url)) {
                if (iv == null) {
                    loadImage(context, url, iv, imageTarget);
                } else if (holderRes != 0 && errorRes != 0) {
                    Glide.with(context).load(url).placeholder(holderRes).error(errorRes).into(iv);
                } else if (holderRes != 0) {
                    Glide.with(context).load(url).placeholder(holderRes).into(iv);
                } else if (errorRes != 0) {
                    Glide.with(context).load(url).error(errorRes).into(iv);
                } else {
                    loadImage(context, url, iv, imageTarget);
                }

            }
        } catch (Exception e) {
        }
    }

    public static void loadUrl(Context context, String url, final Target imageTarget) {
        load(context, url, null, 0, 0, imageTarget);
    }

    public static void loadInto(String url, ImageView iv) {
        if (iv == null || iv.getContext() == null) {
            return;
        }
        load(iv.getContext(), url, iv, 0, 0, null);
    }


    /**
     * The same resource id serves as both placeholder and error image, so a nonzero value takes
     * the direct Glide path in load.
     */
    public static void loadSized(final String url,final ImageView imageView, final int sized){
        if (imageView == null || imageView.getContext() == null) {
            return;
        }
        load(imageView.getContext(), url, imageView, sized, sized, null);
    }

    public static void loadImage(Context context, final String url, final ImageView iv,final Target imageTarget) {
        // First guesses come from the URL text. For non-http paths that look like images, the
        // header is decoded with inJustDecodeBounds, which reads only size and MIME type, and a
        // non-empty MIME type overrides both guesses. Example: a local "a.jpg" that is really a
        // GIF reports "image/gif", so isGif becomes true.
        boolean isGif = url.toLowerCase().contains(FileUriUtils.MediaType.IMA_GIF.getExtension());
        boolean isWebp=url.toLowerCase().contains(FileUriUtils.MediaType.IMA_WEBP.getExtension());
        boolean isHttp=UrlUtils.isHttpUrl(url);
        if(!isHttp&&FileUriUtils.MediaType.matchesCategory(url,1)){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(url, options);
            String mimeType=options.outMimeType;
            if (!TextUtils.isEmpty(mimeType)) {
                isGif=mimeType.contains(FileUriUtils.MediaType.IMA_GIF.getExtension().substring(1));
                isWebp=mimeType.contains(FileUriUtils.MediaType.IMA_WEBP.getExtension().substring(1));
            }
        }

        RequestBuilder rb;
        if (isGif) {
            rb = Glide.with(context).asGif().load(url);
        } else {
            if(isWebp){
                //WebP图片使用变换加载
                FitCenter transformation = new FitCenter();
                // FitCenter is applied to static frames and, through WebpDrawableTransformation,
                // to animated WebP drawables, so both scale the same way.
                rb=Glide.with(context).load(url).optionalTransform(transformation).optionalTransform(WebpDrawable.class,new WebpDrawableTransformation(transformation));
            }else{
                rb = Glide.with(context).load(url);
            }
        }
        // When both iv and imageTarget are null, the built request is never started.
        if (iv != null) {
            rb.into(iv);
        } else if (imageTarget != null) {
            rb.into(imageTarget);
        }
    }

    /**
     * Pauses Glide requests for the RequestManager bound to this context; resumeLoading restarts
     * them.
     */
    public static void pauseLoading(Context context) {
        Glide.with(context).pauseRequests();

    }
    public static void resumeLoading(Context context) {
        Glide.with(context).resumeRequests();
    }
}
