/*
 * Shows a confirmation popup over a parent view. The constructor takes its views from mRootView,
 * wires their clicks and slides the window layout in with the enter animation. Tapping confirm
 * calls the listener and then dismisses. Tapping cancel or the surrounding background only
 * dismisses. dismiss plays the exit animation first and closes the popup through the base dismiss
 * only once that animation ends, so the popup stays on screen while it runs.
 */
package com.mt.framework.view.popupwindow;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lib.framework.core.RAnim;
import lib.framework.core.RId;

public class ConfirmPopupWindow extends BasePopupWindow implements View.OnClickListener
{
    /**
     * Called when the confirm button is tapped, before the closing animation starts.
     */
    public interface ConfirmListener
    {
        void onConfirm();
    }

    private TextView mConfirm, mCancel, mTvTitle;
    private String confirmTitle, title;
    private RelativeLayout backGroundLayout;
    private LinearLayout windowLayout;

    private ConfirmListener listener;

    /**
     * title must be stored before findView runs, because findView reads it to decide whether the
     * title view is shown. findView must also run before initAnim, which needs windowLayout.
     */
    public ConfirmPopupWindow(Context context, View parent, ConfirmListener listener, String title)
    {
        super(context, parent);
        this.listener = listener;
        this.title = title;
        findView();
        initData();
        initAnim();
    }

    private void findView()
    {
        backGroundLayout = (RelativeLayout) mRootView.findViewById(RId.background_layout);
        windowLayout = (LinearLayout) mRootView.findViewById(RId.window_layout);

        // The background layout surrounds the window, so a tap outside the dialog box closes it
        // the same way cancel does.
        backGroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mConfirm = (TextView) mRootView.findViewById(RId.tv_confirm);
        mConfirm.setOnClickListener(this);

        mCancel = (TextView) mRootView.findViewById(RId.tv_cancel);
        mCancel.setOnClickListener(this);

         mTvTitle = (TextView) mRootView.findViewById(RId.tv_title);
        // A null or empty title sets the title view to GONE, so it takes no space. Otherwise the
        // view keeps its layout visibility and only its text is set.
        if (TextUtils.isEmpty(title))
           mTvTitle.setVisibility(View.GONE);
        else
           mTvTitle.setText(title);
    }

    private void initAnim()
    {
        Animation animation = AnimationUtils.loadAnimation(context, RAnim.window_enter);
        windowLayout.startAnimation(animation);
    }

    /**
     * Defers the real close: the base dismiss runs only from onAnimationEnd of the window_exit
     * animation.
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
                ConfirmPopupWindow.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        // Views are told apart by id, and any other id is ignored.
        if (id == RId.tv_confirm)
        {
            // The listener runs before dismiss, so the callback fires while the popup is still
            // shown.
            listener.onConfirm();
            dismiss();
        }
        else if (id == RId.tv_cancel)
        {
            dismiss();
        }
    }

    private void initData()
    {

    }

    public void setConfirmCallBack(ConfirmListener listener)
    {
        this.listener = listener;
    }

    /**
     * The text is always stored, but the button label changes only for a non-empty value. An empty
     * or null value keeps the current label.
     */
    public void setConfirmTitle(String confirmTitle)
    {
        this.confirmTitle = confirmTitle;
        if (!TextUtils.isEmpty(confirmTitle) && mConfirm != null) mConfirm.setText(confirmTitle);
    }

    /**
     * Unlike the constructor path, this also writes empty text, and it turns the view back to
     * VISIBLE when a non-empty title follows an empty one.
     */
    public void setTitle(String title)
    {
        this.title = title;
        mTvTitle.setText(title);
        mTvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * Replays the same window_enter animation that the constructor runs, for callers that show the
     * popup again.
     */
    public void startAnim()
    {
        Animation animation = AnimationUtils.loadAnimation(context, RAnim.window_enter);
        windowLayout.startAnimation(animation);
    }
}
