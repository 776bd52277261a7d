package com.mt.framework.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wbtake.downloader.R;

/**
 * Title bar: a back button (id toolbar_left), a centred title and a right text button (id toolbar_right).
 */
public class ToolBar extends RelativeLayout {
    private ImageView mLeftView;
    private TextView mTitleView;
    private TextView mRightView;

    public ToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12dp converted to pixels for the current density, e.g. 36px at a density of 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

        mLeftView = new ImageView(context);
        mLeftView.setId(R.id.toolbar_left);
        mLeftView.setImageResource(R.drawable.ic_toolbar_back);
        mLeftView.setPadding(padding, padding, padding, padding);
        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        addView(mLeftView, leftParams);

        mTitleView = new TextView(context);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitleView.setSingleLine(true);
        mTitleView.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        titleParams.addRule(CENTER_IN_PARENT);
        addView(mTitleView, titleParams);

        mRightView = new TextView(context);
        mRightView.setId(R.id.toolbar_right);
        mRightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mRightView.setGravity(Gravity.CENTER);
        mRightView.setPadding(padding, 0, padding, 0);
        // Stays GONE until setRightTitle gives it non-empty text.
        mRightView.setVisibility(GONE);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        addView(mRightView, rightParams);
    }

    /** @param title a string resource id (Integer) or a String */
    public void setTitle(Object title) {
        setText(mTitleView, title);
    }

    /** @param rightTitle a string resource id (Integer, 0 = none) or a String */
    public void setRightTitle(Object rightTitle) {
        setText(mRightView, rightTitle);
        // Visibility follows the resulting text, so setRightTitle(0), null or an empty string
        // hides the button.
        mRightView.setVisibility(mRightView.getText().length() == 0 ? GONE : VISIBLE);
    }

    /**
     * The title view gets no listener; callers check v.getId() against toolbar_left and
     * toolbar_right.
     */
    public void setToolBarClickListener(View.OnClickListener listener) {
        mLeftView.setOnClickListener(listener);
        mRightView.setOnClickListener(listener);
    }

    /**
     * Integer 0 and null both clear the text, any other Integer is used as a string resource id,
     * and every other object is shown through toString().
     */
    private void setText(TextView view, Object text) {
        if (text instanceof Integer) {
            if ((Integer) text != 0) {
                view.setText((Integer) text);
            } else {
                view.setText("");
            }
        } else {
            view.setText(text == null ? "" : text.toString());
        }
    }
}
