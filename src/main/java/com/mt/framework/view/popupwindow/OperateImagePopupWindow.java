/*
 * Shows an action sheet with four operation entries and a cancel entry over a parent view. Each
 * operation entry reports its own fixed index to OperateListener and then dismisses: 0 for save, 1
 * for filter, 2 for the third entry and 3 for the fourth. The constructor finds the views and then
 * plays enter animations on both the window and the background. dismiss animates only the window
 * out and closes the popup through the base dismiss when that animation ends.
 */
package com.mt.framework.view.popupwindow;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lib.framework.core.RAnim;
import lib.framework.core.RId;
import lib.framework.core.view.listener.BaseClickListener;

public class OperateImagePopupWindow extends BasePopupWindow{

    /**
     * fromWhere is the index of the tapped entry, from 0 to 3, as set in findView.
     */
    public interface OperateListener
    {
        void onOperate(int fromWhere);
    }

    private RelativeLayout backGroundLayout;
    private TextView mFilterTv, mSave;
    private TextView mCancel;
    private LinearLayout windowLayout;

    private OperateListener listener;

    /**
     * findView must run before startAnim, because startAnim animates windowLayout and
     * backGroundLayout, and both are looked up there.
     */
    public OperateImagePopupWindow(Context context, View parent, OperateListener listener)
    {
        super(context, parent);
        this.listener = listener;
        findView();
        initData();
        startAnim();
    }

    private void findView()
    {
        backGroundLayout = (RelativeLayout) mRootView.findViewById(RId.background_layout);
        windowLayout = (LinearLayout) mRootView.findViewById(RId.window_layout);

        // A tap outside the window closes the sheet without calling the listener.
        backGroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mSave = (TextView) mRootView.findViewById(RId.tv_save);
        mFilterTv = (TextView) mRootView.findViewById(RId.tv_filter);
        // Save reports index 0. Each handler reads the listener field at click time, so a listener
        // set later through setOperateCallBack takes effect.
        mSave.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                listener.onOperate(0);
                dismiss();
            }
        });
        // Filter reports index 1.
        mFilterTv.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                listener.onOperate(1);
                dismiss();
            }
        });

        // The third and fourth entries are not kept in fields. They are looked up only to attach
        // handlers, which report indexes 2 and 3.
        mRootView.findViewById(RId.tv_operate_third).setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                listener.onOperate(2);
                dismiss();
            }
        });

        mRootView.findViewById(RId.tv_operate_fourth).setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                listener.onOperate(3);
                dismiss();
            }
        });

        // Cancel only closes the sheet and never calls the listener.
        mCancel = (TextView) mRootView.findViewById(RId.tv_cancel);
        mCancel.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                dismiss();
            }
        });
    }

    private void initData()
    {

    }

    /**
     * Starts window_exit on the window layout. The popup is really closed by the base dismiss in
     * onAnimationEnd.
     */
    @Override
    public void dismiss()
    {
        Animation animation = AnimationUtils.loadAnimation(context, RAnim.window_exit);
        windowLayout.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                OperateImagePopupWindow.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void setOperateCallBack(OperateListener listener)
    {
        this.listener = listener;
    }

    /**
     * Plays two animations together: window_enter on the window layout and background_enter on the
     * background layout.
     */
    public void startAnim()
    {
        Animation animation = AnimationUtils.loadAnimation(context, RAnim.window_enter);
        windowLayout.startAnimation(animation);
        Animation alphaAnimation = AnimationUtils.loadAnimation(context, RAnim.background_enter);
        backGroundLayout.startAnimation(alphaAnimation);
    }

}
