/*
 * Builds the per-row action sheet: show() packs the row's type and position into the fragment
 * arguments, keeps the listener in a field and displays the dialog under a fixed tag. initView()
 * later reads those arguments back, hides the entries that don't apply to the type and binds every
 * entry to the matching listener callback with that position.
 */
package com.mt.downloader.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.mt.downloader.ui.adapter.MultiAdapter;
import com.mt.downloader.utils.FileUriUtils;
import com.wbtake.downloader.R;

/**
 * Per-row action sheet of the Downloads list (the "more" button of MultiAdapter's rows).
 * type is the post's media type: 1 image, 2 video, 3 web page, 4 text, 5 audio.
 */
public class OptionDialog extends BaseDialogFragment {

    private static final String OPTION_DIALOG = "option_dialog";
    private static final String KEY_TYPE = "key_type";

    /**
     * Held only in this field, not in the arguments, so an instance recreated by the framework has
     * a null listener and its entries then only dismiss.
     */
    private MultiAdapter.ItemActionListener mListener;

    @Override
    public int getInflateResource() {
        return R.layout.option_dialog;
    }

    public static OptionDialog show(Context context, int type, int position, MultiAdapter.ItemActionListener listener) {
        OptionDialog dialog = new OptionDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, type);
        bundle.putInt(KEY_POSITION, position);
        dialog.setArguments(bundle);
        dialog.mListener = listener;
        dialogShow(context, dialog, OPTION_DIALOG);
        return dialog;
    }

    @Override
    public void initView() {
        int type = getArguments().getInt(KEY_TYPE);
        final int position = getArguments().getInt(KEY_POSITION);

        // file details and rename only for media files, audio extraction only for videos
        boolean isMediaFile = FileUriUtils.MediaType.isValidCategory(type);
        findView(R.id.tv_detail).setVisibility(isMediaFile ? View.VISIBLE : View.GONE);
        findView(R.id.tv_rename).setVisibility(isMediaFile ? View.VISIBLE : View.GONE);
        findView(R.id.tv_extract).setVisibility(type == 2 ? View.VISIBLE : View.GONE);

        bindAction(R.id.tv_copy, () -> mListener.onCopy(position));
        bindAction(R.id.tv_share, () -> mListener.onShare(position));
        bindAction(R.id.tv_repost, () -> mListener.onRepost(position));
        bindAction(R.id.tv_origin, () -> mListener.onOrigin(position));
        bindAction(R.id.tv_detail, () -> mListener.onDetail(position));
        bindAction(R.id.tv_rename, () -> mListener.onRename(position));
        bindAction(R.id.tv_extract, () -> mListener.onExtract(position));
        bindAction(R.id.tv_delete, () -> mListener.onDelete(position));
        // Cancel gets no action, so it only closes the sheet.
        bindAction(R.id.tv_cancel, null);
    }

    /**
     * Every click dismisses first, allowing state loss so it doesn't fail once state is saved, and
     * then runs the action only when both the action and the listener are present.
     */
    private void bindAction(int viewId, Runnable action) {
        findView(viewId).setOnClickListener(v -> {
            dismissAllowingStateLoss();
            if (action != null && mListener != null) {
                action.run();
            }
        });
    }
}
