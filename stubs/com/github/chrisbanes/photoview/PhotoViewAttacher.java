// Stand-in for com.github.chrisbanes.photoview.PhotoViewAttacher (PhotoView 2.x, not served by any registry here): reports taps only, no zoom.
package com.github.chrisbanes.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {

    private final ImageView mImageView;
    private final GestureDetector mGestureDetector;
    private OnPhotoTapListener mPhotoTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mPhotoTapListener != null) {
                    int width = Math.max(1, mImageView.getWidth());
                    int height = Math.max(1, mImageView.getHeight());
                    // This stub divides by the view's size, so a tap anywhere counts. PhotoView
                    // divides by the shown image's bounds and reports taps outside it separately.
                    mPhotoTapListener.onPhotoTap(mImageView, e.getX() / width, e.getY() / height);
                    return true;
                }
                return false;
            }
        });
        imageView.setOnTouchListener(this);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }
}
