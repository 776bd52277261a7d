/*
 * Base frame layout that inflates a layout chosen by the subclass in its constructor and adds it
 * as a child. getView looks up views inside that inflated root.
 */
package com.mt.downloader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public abstract class BaseFrameLayout extends FrameLayout {

    public View mRootView;

    public BaseFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getLayoutResource is called from the super constructor path, so subclass fields are not
        // yet initialised when it runs.
        mRootView = LayoutInflater.from(getContext().getApplicationContext()).inflate(getLayoutResource(), null);
        addView(mRootView);
    }

    public abstract int getLayoutResource();

    public <T extends View> T getView(int viewId) {
        return mRootView.findViewById(viewId);
    }
}
