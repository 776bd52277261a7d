/*
 * Base activity that wraps every context with a locale helper, triggers a reward ad after a
 * successful share or repost result, and manages a single shared loading dialog. Show and dismiss
 * requests may come from any thread, since both switch to the UI thread. The exposed runnables let
 * other code show the plain or deleting loading state.
 */
package com.mt.downloader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mt.downloader.InsApplication;
import com.mt.downloader.ui.main.MultiFragment;
import com.mt.downloader.widget.ProgressDialog;
import com.mt.framework.view.activity.ScrollActivity;
import com.wbtake.downloader.R;

import app.billing.LocaleHelper;

public class ParentActivity extends ScrollActivity {

    private ProgressDialog mLoadingProgressDialog;

    /**
     * Ready-made task for showing the default querying message, returned by
     * getLoadProgressRunnable.
     */
    public Runnable mLoadProgressRunnable = () -> {
        showLoading();
    };

    /**
     * Ready-made task for showing the deleting message, which cannot be cancelled.
     */
    public Runnable mDeleteProgressRunnable = () -> {
        showLoading(R.string.tip_is_deleting);
    };

    @Override
    public void attachBaseContext(Context newBase) {
        // Only a non-null context is wrapped with the locale helper and attached.
        if (newBase != null)
            super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The reward is shown only for OK results carrying the share or repost request codes from
        // the multi fragment.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MultiFragment.REQUEST_CODE_SHARE || requestCode == MultiFragment.REQUEST_CODE_REPOST) {
                InsApplication.getInsApplication().showAdPageReward(this);
            }
        }
    }

    public void showLoading() {
        showLoading(R.string.tip_is_querying);
    }

    /**
     * The dialog is created lazily on first use and then reused; its text is replaced on every
     * call.
     */
    public void showLoading(int msgId) {
        runOnUiThread(() -> {
            if (mLoadingProgressDialog == null) {
                mLoadingProgressDialog = new ProgressDialog(this).setContent(R.string.tip_is_querying);
            }
            // Only the deleting message blocks cancellation by touch or back, so a delete cannot
            // be dismissed mid-way; every other message is cancellable.
            if (msgId == R.string.tip_is_deleting) {
                mLoadingProgressDialog.setCanceledOnTouchOutside(false);
                mLoadingProgressDialog.setCancelable(false);
            } else {
                mLoadingProgressDialog.setCanceledOnTouchOutside(true);
                mLoadingProgressDialog.setCancelable(true);
            }
            mLoadingProgressDialog.setContent(msgId);
            // The isShowing check stops a second show call on an already visible dialog, so
            // back-to-back requests only change the text.
            if (!mLoadingProgressDialog.isShowing()) {
                mLoadingProgressDialog.show();
            }
        });
    }

    /**
     * Dismissal does nothing before the first showLoading call, since the dialog is still null.
     */
    public void dismissLoading() {
        runOnUiThread(() -> {
            if (mLoadingProgressDialog != null) {
                mLoadingProgressDialog.dismiss();
            }
        });
    }

    public Runnable getDeleteProgressRunnable() {
        return mDeleteProgressRunnable;
    }
    public Runnable getLoadProgressRunnable() {
        return mLoadProgressRunnable;
    }
}
