/*
 * Title-less dialog on a transparent window that shows the progress_dialog layout with a settable
 * message.
 */
package com.mt.downloader.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.wbtake.downloader.R;

public class ProgressDialog extends Dialog {

    private TextView mContentTv;

    public ProgressDialog(Context context) {
        super(context);
        // Must come before setContentView, since the framework refuses a feature request once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mContentTv = findViewById(R.id.tv_progress_content);
    }

    /**
     * Returns this so calls chain, e.g. new ProgressDialog(context).setContent(id).show().
     */
    public ProgressDialog setContent(int resId) {
        mContentTv.setText(resId);
        return this;
    }
}
