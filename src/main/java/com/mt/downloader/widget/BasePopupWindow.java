package com.mt.downloader.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Full-screen, focusable popup with a transparent background whose content is the given view
 * (the framework's com.mt.framework.view.popupwindow.BasePopupWindow is this class).
 */
public class BasePopupWindow extends PopupWindow {
    protected Context context;
    protected View mRootView;

    public BasePopupWindow(Context context, View contentView) {
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.context = context;
        this.mRootView = contentView;
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }
}
