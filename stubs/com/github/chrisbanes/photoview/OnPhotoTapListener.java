// Stand-in for com.github.chrisbanes.photoview.OnPhotoTapListener (PhotoView 2.x, not served by any registry here).
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    /**
     * A tap on the photo; x and y are the tap position relative to the view, from 0 to 1.
     */
    void onPhotoTap(ImageView view, float x, float y);
}
