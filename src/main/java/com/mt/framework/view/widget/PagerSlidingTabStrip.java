/*
 * Draws a scrollable row of text tabs, one per ViewPager page, with a sliding indicator, a
 * full-width underline and dividers painted in onDraw. setViewPager registers the PageListener and
 * builds the tabs; from then on page scroll events move the indicator and scroll the strip, and
 * page selection restyles the tabs. Style setters store a value and then either redraw or reapply
 * styles to the built tabs, so they take effect whether called before or after binding.
 */
package com.mt.framework.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip bound to a ViewPager (after astuetz's PagerSlidingTabStrip), with its own colour and text size for
 * the selected tab.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Child i is the tab of page i; onDraw, scrollToChild and updateTabStyles all index it that
     * way.
     */
    private final LinearLayout tabsContainer;
    private final LinearLayout.LayoutParams defaultTabLayoutParams;
    /**
     * Zero width with weight 1 shares the strip's width equally among the tabs when shouldExpand
     * is set.
     */
    private final LinearLayout.LayoutParams expandedTabLayoutParams;
    private final PageListener pageListener = new PageListener();

    private ViewPager pager;
    private int tabCount;
    /**
     * currentPosition is the page a swipe starts from and drives the indicator; selectedPosition
     * is the selected page and drives tab text style, so the two can differ mid-swipe.
     */
    private int currentPosition = 0;
    private int selectedPosition = 0;
    /**
     * Fraction from 0 to 1 of the way from currentPosition to the next page.
     */
    private float currentPositionOffset = 0f;

    private final Paint rectPaint;
    private final Paint dividerPaint;

    private int indicatorColor = 0xFF666666;
    private int underlineColor = 0x1A000000;
    private int dividerColor = 0x1A000000;

    private boolean shouldExpand = false;

    /**
     * Dimensions in pixels, converted once from dp or sp in the constructor.
     */
    private int scrollOffset;
    private int indicatorHeight;
    private int underlineHeight;
    private int dividerPadding;
    private int tabPadding;

    private int tabTextSize;
    private int tabSelectTextSize;
    private int tabTextColor = 0xFF666666;
    private int tabSelectTextColor = 0xFF666666;
    private Typeface tabTypeface = null;
    private int tabTypefaceStyle = Typeface.BOLD;

    /**
     * Last scroll target, so repeated scrolls to the same x are skipped.
     */
    private int lastScrollX = 0;
    private int tabBackgroundResId = 0;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Filling the viewport lets expanded tabs spread over the full width;
        // setWillNotDraw(false) is needed because a scroll view otherwise skips onDraw, where the
        // indicator is painted.
        setFillViewport(true);
        setWillNotDraw(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // At density 2, 52dp gives a 104 px scroll offset and 8dp a 16 px indicator.
        scrollOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, dm);
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm);
        underlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
        dividerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
        tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm);
        tabTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, dm);
        // The selected tab keeps the normal size until setTabSelectTextSize changes it.
        tabSelectTextSize = tabTextSize;

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);

        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));

        defaultTabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        expandedTabLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
    }

    /** Binds the strip to the pager; the pager's adapter must be set, the titles come from getPageTitle. */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Removing first keeps a single registration when the strip is bound again.
        pager.removeOnPageChangeListener(pageListener);
        pager.addOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds every tab from the adapter's count and titles; needs setViewPager first, since
     * pager is used right away.
     */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        tabCount = pager.getAdapter().getCount();
        for (int i = 0; i < tabCount; i++) {
            addTextTab(i, pager.getAdapter().getPageTitle(i));
        }
        // Both positions start at the pager's page so the indicator and the selected style agree
        // before any scroll event.
        currentPosition = selectedPosition = pager.getCurrentItem();
        updateTabStyles();
        // Tab lefts are 0 until layout, so scrolling to the current tab waits for the next layout
        // pass; the listener removes itself to run once per rebuild.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                currentPosition = pager.getCurrentItem();
                scrollToChild(currentPosition, 0);
            }
        });
    }

    private void addTextTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the page leads to onPageSelected, which restyles the tabs.
                pager.setCurrentItem(position);
            }
        });
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        // Inserted at its own index, so child order matches page order.
        tabsContainer.addView(tab, position, shouldExpand ? expandedTabLayoutParams : defaultTabLayoutParams);
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabCount; i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setLayoutParams(shouldExpand ? expandedTabLayoutParams : defaultTabLayoutParams);
            tab.setBackgroundResource(tabBackgroundResId);
            boolean selected = i == selectedPosition;
            // Sizes are pixel values, hence COMPLEX_UNIT_PX.
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, selected ? tabSelectTextSize : tabTextSize);
            tab.setTypeface(tabTypeface, tabTypefaceStyle);
            tab.setTextColor(selected ? tabSelectTextColor : tabTextColor);
            tab.setSelected(selected);
        }
    }

    private void scrollToChild(int position, int offset) {
        if (tabCount == 0 || tabsContainer.getChildAt(position) == null) {
            return;
        }
        // Puts the tab's left edge plus the swiped pixels scrollOffset px from the strip's left:
        // left 300 and offset 40 with a 104 px scrollOffset scroll to 236; the first tab at rest
        // scrolls to its own left, 0.
        int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
        if (position > 0 || offset > 0) {
            newScrollX -= scrollOffset;
        }
        // Skipped when unchanged, since onPageScrolled calls this on each frame of a swipe.
        if (newScrollX != lastScrollX) {
            lastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabCount == 0) {
            return;
        }
        final int height = getHeight();

        // indicator under the current tab, sliding towards the next one while scrolling
        rectPaint.setColor(indicatorColor);
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // The indicator slides linearly towards the next tab: current 0..200, next 200..350 and
        // offset 0.25 give 50..237.5.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            lineLeft = (currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft);
            lineRight = (currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight);
        }
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);

        // underline along the whole strip
        rectPaint.setColor(underlineColor);
        // Drawn after the indicator, so it covers the indicator's bottom underlineHeight pixels.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

        // dividers between tabs
        dividerPaint.setColor(dividerColor);
        // One divider at the right edge of each tab but the last, inset dividerPadding from top
        // and bottom.
        for (int i = 0; i < tabCount - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            View tab = tabsContainer.getChildAt(position);
            if (tab != null) {
                // The offset in pixels is that fraction of the current tab's width, so the strip
                // scrolls along with the swipe.
                scrollToChild(position, (int) (positionOffset * tab.getWidth()));
            }
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // On settling, snaps the strip to the current page's tab with no offset.
                scrollToChild(pager.getCurrentItem(), 0);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only selection changes text style; scrolling alone moves just the indicator.
            selectedPosition = position;
            updateTabStyles();
        }
    }

    /**
     * Setters of drawn values only invalidate; setters of tab properties go through
     * updateTabStyles.
     */
    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    public void setIndicatorColorResource(int resId) {
        setIndicatorColor(ContextCompat.getColor(getContext(), resId));
    }

    /**
     * Height in pixels, not dp.
     */
    public void setIndicatorHeight(int indicatorLineHeightPx) {
        this.indicatorHeight = indicatorLineHeightPx;
        invalidate();
    }

    public void setUnderlineColor(int underlineColor) {
        this.underlineColor = underlineColor;
        invalidate();
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        invalidate();
    }

    /**
     * requestLayout because the tabs' widths change with the layout params.
     */
    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        updateTabStyles();
        requestLayout();
    }

    /** @param textSizePx text size of the tabs, in pixels */
    public void setTextSize(int textSizePx) {
        this.tabTextSize = textSizePx;
        updateTabStyles();
    }

    /** @param textSizePx text size of the selected tab, in pixels */
    public void setTabSelectTextSize(int textSizePx) {
        this.tabSelectTextSize = textSizePx;
        updateTabStyles();
    }

    public void setTextColor(int textColor) {
        this.tabTextColor = textColor;
        updateTabStyles();
    }

    public void setTabSelectTextColor(int textColor) {
        this.tabSelectTextColor = textColor;
        updateTabStyles();
    }

    public void setTabSelectTextColorResource(int resId) {
        setTabSelectTextColor(ContextCompat.getColor(getContext(), resId));
    }

    /**
     * A null typeface uses the default one in the given style.
     */
    public void setTypeface(Typeface typeface, int style) {
        this.tabTypeface = typeface;
        this.tabTypefaceStyle = style;
        updateTabStyles();
    }

    /**
     * Resource 0, the default, leaves the tabs without a background.
     */
    public void setTabBackground(int resId) {
        this.tabBackgroundResId = resId;
        updateTabStyles();
    }
}
