/*
 * Builds a centred confirmation dialog with a transparent background. It can hold an optional
 * title, a message or a text input, a checkbox, a rating bar and two buttons. The Builder collects
 * texts, each given as a string resource id or a String, along with listener objects. create
 * inflates the layout, applies each setting, routes view events to the Builder's private handlers
 * and sizes the window to 80% of the screen width. Button handlers call the ConfirmListener only
 * while ActivityUtils.isAlive reports the context alive, and they always dismiss.
 */
package com.mt.downloader.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.wbtake.downloader.R;

import app.billing.ActivityUtils;

public class ConfirmDialog extends Dialog {

    public ConfirmDialog(Context context) {
        super(context);
    }

    public ConfirmDialog(Context context, int themeResId) {
        super(context, themeResId);
        // A window feature must be requested before content is added. create adds its view only
        // after this constructor returns.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }

    /**
     * Each text field takes an Integer, used as a string resource id, or a String; any other type
     * leaves the layout's text unchanged. create reads context, so setContext must be called
     * before it.
     */
    public static class Builder {

        public Context context;
        public View view;
        public BaseDialogFragment.ConfirmListener confirmListener;
        public CheckedListener checkListener;
        public RatingListener ratingListener;

        public int layoutResId = R.layout.confirm_dialog;

        public Object title;
        public Object content;
        public Object confirmText;
        public Object cancelText;
        public Object checkBoxText;

        public boolean titleVisible = true;
        public boolean contentVisible = true;
        public boolean cancelVisible = true;

        /**
         * No setter exists for this field; while it is false, create makes the dialog not
         * cancellable.
         */
        public boolean cancelable = false;
        public boolean inputMode = false;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setTitle(Object title) {
            this.title = title;
            return this;
        }

        public Builder setContent(Object content) {
            this.content = content;
            return this;
        }

        public Builder setConfirmText(Object confirmText) {
            this.confirmText = confirmText;
            return this;
        }

        public Builder setCancelText(Object cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setConfirmListener(BaseDialogFragment.ConfirmListener confirmListener) {
            this.confirmListener = confirmListener;
            return this;
        }

        public Builder setCheckListener(CheckedListener checkListener) {
            this.checkListener = checkListener;
            return this;
        }

        public Builder setRatingListener(RatingListener ratingListener) {
            this.ratingListener = ratingListener;
            return this;
        }

        public Builder setCheckBoxText(Object checkBoxText) {
            this.checkBoxText = checkBoxText;
            return this;
        }

        public Builder setCancelVisible(boolean cancelVisible) {
            this.cancelVisible = cancelVisible;
            return this;
        }

        public Builder setInputMode(boolean inputMode) {
            // This also hides the message TextView whatever value is passed, so the EditText takes
            // its place.
            this.inputMode = inputMode;
            this.contentVisible = false;
            return this;
        }
        public ConfirmDialog create() {
            final ConfirmDialog dialog = new ConfirmDialog(context, R.style.CommonDialogStyle);
            view = LayoutInflater.from(context).inflate(layoutResId, null);

            TextView tvTitle = view.findViewById(R.id.tv_title);
            TextView tvContent = view.findViewById(R.id.tv_content);
            TextView tvConfirm = view.findViewById(R.id.btn_confirm);
            TextView tvCancel = view.findViewById(R.id.btn_cancel);
            EditText etContent = view.findViewById(R.id.et_content);

            tvTitle.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
            tvCancel.setVisibility(cancelVisible ? View.VISIBLE : View.GONE);

            if (title != null) {
                if (title instanceof Integer) {
                    tvTitle.setText((int)title);
                } else if (title instanceof String) {
                    tvTitle.setText((String)title);
                }
            }

            if (content != null) {
                // In input mode the content pre-fills the EditText, and any non-Integer value is
                // cast to String here.
                if (inputMode) {
                    if (content instanceof Integer) {
                        etContent.setText((int) content);
                    } else {
                        etContent.setText((String) content);
                    }
                } else {
                    if (content instanceof Integer) {
                        tvContent.setText((int) content);
                    } else if (content instanceof String) {
                        tvContent.setText((String) content);
                    }
                }
            }

            tvContent.setVisibility(contentVisible ? View.VISIBLE : View.GONE);
            etContent.setVisibility(inputMode ? View.VISIBLE : View.GONE);
            // Lets a message taller than the TextView be scrolled by touch.
            tvContent.setMovementMethod(new ScrollingMovementMethod());
            tvContent.setScrollbarFadingEnabled(true);

            RatingBar ratingBar = view.findViewById(R.id.rating_bar);
            // The rating bar is shown only when a RatingListener is set. Its change listener is
            // attached either way but forwards nothing without one.
            if (ratingListener != null) {
                ratingBar.setVisibility(View.VISIBLE);
            }

            ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> onRatingChanged(bar, rating, fromUser));

            CheckBox cbCheck = view.findViewById(R.id.cb_box);
            // The checkbox keeps its layout visibility unless checkBoxText is given.
            if (checkBoxText != null) {
                cbCheck.setVisibility(View.VISIBLE);
                if (checkBoxText instanceof Integer) {
                    cbCheck.setText((Integer)checkBoxText);
                } else if (checkBoxText instanceof String){
                    cbCheck.setText((String)checkBoxText);
                }
            }

            cbCheck.setOnCheckedChangeListener((compoundButton, isCheck) -> onCheckedChanged(compoundButton, isCheck));

            if (confirmText != null) {
                if (confirmText instanceof Integer) {
                    tvConfirm.setText((int)confirmText);
                } else if (confirmText instanceof String) {
                    tvConfirm.setText((String)confirmText);
                }
            }

            // etContent and dialog are captured so the click handler can read the typed text and
            // dismiss.
            tvConfirm.setOnClickListener(v -> onConfirmClick(etContent, dialog, v));

            if (cancelText != null) {
                if (cancelText instanceof Integer) {
                    tvCancel.setText((int)cancelText);
                } else if (cancelText instanceof String) {
                    tvCancel.setText((String)cancelText);
                }
            }

            tvCancel.setOnClickListener(v -> onCancelClick(dialog, v));

            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            double width = context.getResources().getDisplayMetrics().widthPixels;
            // The window is 80% of the screen width; for example 1080 px gives 864 px once the int
            // cast truncates.
            params.width = (int) (0.8 * width);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(view);
            dialog.setCancelable(cancelable);
            return dialog;
        }

        private void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            if (ratingListener != null) {
                ratingListener.onRating(rating);
            }
        }

        private void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
            if (checkListener != null) {
                checkListener.onChecked(isCheck);
            }
        }

        /**
         * With no ConfirmListener the click only dismisses. Otherwise the payload is the original
         * content (an Integer or a String). In input mode it is the EditText's Editable rather
         * than a String, so listeners that need text should call toString.
         */
        private void onConfirmClick(EditText etContent, ConfirmDialog dialog, View v) {
            if (confirmListener != null) {
                Object msg = content;
                if (inputMode) {
                    msg = etContent.getText();
                }

                // The callback is skipped when the context is no longer alive, but the dialog is
                // still dismissed below.
                if (ActivityUtils.isAlive(context)) {
                    confirmListener.onConfirm(msg);
                }
            }
            dialog.dismiss();
        }

        /**
         * Works like onConfirmClick for the cancel button: onCancel fires only with a listener and
         * a live context, then the dialog closes.
         */
        private void onCancelClick(ConfirmDialog dialog, View v) {
            if (confirmListener != null) {
                if (ActivityUtils.isAlive(context)) {
                    confirmListener.onCancel();
                }
            }
            dialog.dismiss();
        }
    }

    /**
     * Receives every checked-state change of the checkbox, whether made by the user or by code.
     */
    public interface CheckedListener {
        void onChecked(boolean isCheck);
    }

    /**
     * Receives every rating change; the fromUser flag is dropped before it arrives here.
     */
    public interface RatingListener {
        void onRating(float rating);
    }
}
