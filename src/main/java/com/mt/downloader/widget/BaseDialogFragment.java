/*
 * Base for bottom-anchored dialog fragments. Subclasses supply a layout id and an initView hook.
 * The base inflates that layout, styles the window and stretches the content to the full screen
 * width. Callers show instances through dialogShow and receive results through the shared
 * ConfirmListener.
 */
package com.mt.downloader.widget;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wbtake.downloader.R;

public abstract class BaseDialogFragment extends DialogFragment {
    public static final String KEY_POSITION = "key_position";
    public ConfirmListener mConfirmListener;

    public View mRootView;

    public interface ConfirmListener {
        void onConfirm(Object object);

        void onCancel();
    }

    public <T extends View> T findView(int viewId) {
        return mRootView.findViewById(viewId);
    }

    public abstract int getInflateResource();

    public void setConfirmListener(ConfirmListener confirmListener) {
        mConfirmListener = confirmListener;
    }

    public static void dialogShow(Context context, DialogFragment dialog, String tag) {
        // The context must be an Activity, since it is cast to one. A null context, a finishing
        // activity or a null dialog makes this call do nothing.
        if (context == null || ((Activity)context).isFinishing() || dialog == null) {
            return;
        }
        FragmentTransaction transaction = ((Activity)context).getFragmentManager().beginTransaction();
        transaction.add(dialog, tag);
        // Allows the commit even after the activity's state has been saved, instead of throwing.
        transaction.commitAllowingStateLoss();
    }

    public void initDialogStyle() {
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DimDialogFragmentStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initDialogStyle();
        // The layout is inflated with a null parent, so its XML root layout params are dropped and
        // onResume sets the width instead. initView runs after this assignment because findView
        // reads mRootView.
        mRootView = inflater.inflate(getInflateResource(), null);
        initView();
        return mRootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after the view is attached, when layout params exist. It widens the root to
        // the full display width, for example 1080 px.
        ViewGroup.LayoutParams params = mRootView.getLayoutParams();
        params.width = getResources().getDisplayMetrics().widthPixels;
        mRootView.setLayoutParams(params);
    }

    public abstract void initView();
}
