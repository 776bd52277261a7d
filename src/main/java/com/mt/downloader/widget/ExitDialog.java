/*
 * Bottom dialog with two actions and an ad slot. One text calls onCancel and the other calls
 * onConfirm(null), and each then dismisses. The type passed to show reaches initView through the
 * fragment arguments. Type 1 reveals the back text, turns both texts white and swaps the
 * background; other types keep the layout's defaults.
 */
package com.mt.downloader.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wbtake.downloader.R;

import app.billing.AdConfig;
import app.billing.AdLoaderFactory;

public class ExitDialog extends BaseDialogFragment {

    private static final String EXIT_CONFIRM = "exit_confirm";
    private static final String KEY_TYPE = "key_type";

    private TextView mBackTv;
    private TextView mExitTv;

    private int mType = 0;
    private ViewGroup mRootLayout;

    @Override
    public int getInflateResource() {
        return R.layout.exit_dialog;
    }

    /**
     * Arguments and the listener are set before the transaction, so initView can read the type.
     * The returned instance may never be shown if dialogShow skips it.
     */
    public static ExitDialog show(Context context, int type, ConfirmListener confirmListener) {
        ExitDialog dialog = new ExitDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, type);
        dialog.setArguments(bundle);
        dialog.setConfirmListener(confirmListener);
        dialogShow(context, dialog, EXIT_CONFIRM);
        return dialog;
    }

    @Override
    public void initView() {
        mType = getArguments().getInt(KEY_TYPE);

        mRootLayout = findView(R.id.ll_root);
        mBackTv = findView(R.id.tv_back);
        mExitTv = findView(R.id.tv_exit);

        mBackTv.setOnClickListener(v -> {
            if (mConfirmListener != null) {
                mConfirmListener.onCancel();
            }

            dismissAllowingStateLoss();
        });

        mExitTv.setOnClickListener(v -> {
            if (mConfirmListener != null) {
                mConfirmListener.onConfirm(null);
            }

            dismissAllowingStateLoss();
        });

        // Consumes every key event. A back event with repeat count 0 acts as the back text in type
        // 1 and as the exit text otherwise, so back closes the dialog through a listener path.
        getDialog().setOnKeyListener((dialog, keycode, event) -> {
            if (keycode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (mType == 1) {
                    mBackTv.performClick();
                } else {
                    mExitTv.performClick();
                }
            }

            return true;
        });

        if (mType == 1) {
            mBackTv.setVisibility(View.VISIBLE);
            mBackTv.setTextColor(getResources().getColor(android.R.color.white));
            mExitTv.setTextColor(getResources().getColor(android.R.color.white));
            mBackTv.setText(R.string.text_back_page);
            mExitTv.setText(R.string.text_close_page);
            mRootLayout.setBackgroundResource(R.drawable.bg_shape_top_game_window);
        }

        // The ad is loaded last, after the buttons are wired, into the ad_view container, using
        // AdConfig's ad id.
        initAd();
    }

    private void initAd() {
        ViewGroup viewGroup = findView(R.id.ad_view);
        AdLoaderFactory.loadAd(viewGroup, 270, AdConfig.getAdId(), null);
    }
}
