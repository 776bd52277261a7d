/*
 * Base for dialog fragments that open centered over a transparent window background and close on
 * an outside touch. onCreate applies the dim style, and onCreateView prepares the window, inflates
 * the subclass layout into rootView and then calls initView. onResume then widens rootView to the
 * full screen width. Subclasses supply getLayoutId and initView. The static show can add any
 * DialogFragment to a FragmentActivity.
 */
package com.mt.downloader.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.wbtake.downloader.R;

public abstract class BaseDimDialog extends DialogFragment {
    public View rootView;
    public BaseDialogFragment.ConfirmListener listener;

    public abstract int getLayoutId();
    public abstract void initView();

    /**
     * Works only from initView onward, because rootView stays null until onCreateView inflates the
     * layout.
     */
    public <T extends View> T findView(int resId) {
        return rootView.findViewById(resId);
    }

    public void initWindow() {
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setGravity(Gravity.CENTER);

        // 设置窗体的背景颜色透明
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Does nothing when the context is null, the activity is finishing or the dialog is null;
     * otherwise the context must be a FragmentActivity. commitAllowingStateLoss lets the add go
     * through even after the activity's state was saved, but then the dialog is not restored with
     * that state.
     */
    public static void show(Context ctx, DialogFragment dialog, String tag) {
        if (ctx != null && !((Activity) ctx).isFinishing() && dialog != null) {
            FragmentTransaction tx = ((FragmentActivity) ctx).getSupportFragmentManager().beginTransaction();
            tx.add(dialog, tag);
            tx.commitAllowingStateLoss();
        }
    }

    public void setListener(BaseDialogFragment.ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.DimDialogFragmentStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs before inflation and uses getDialog(), which the DialogFragment has already created
        // by the time onCreateView is called.
        initWindow();
        rootView = inflater.inflate(getLayoutId(), null);
        initView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ViewGroup.LayoutParams params = rootView.getLayoutParams();
        params.width = getResources().getDisplayMetrics().widthPixels;
        rootView.setLayoutParams(params);
    }

}
