/*
 * Sets up a tab strip bound to a ViewPager of fragments. initPager styles the strip and finds the
 * pager in the current layout. initData then builds a TabPagerAdapter from the title and fragment
 * lists and attaches it to both views. Because initData uses the views that initPager found,
 * initPager must run first and after setContentView.
 */
package com.mt.framework.view.activity;

import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mt.framework.view.widget.PagerSlidingTabStrip;
import com.mt.framework.view.widget.TabPagerAdapter;

import java.util.List;

import com.wbtake.downloader.R;

public class ScrollActivity extends BaseActivity {

    public PagerSlidingTabStrip mPagerTab;

    public ViewPager mPager;

    private TabPagerAdapter pagerAdapter;

    public void initPager() {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        mPagerTab = findViewById(R.id.tab_strip);
        // The indicator height is 3 dp converted to pixels; at density 2.0 that is 6 px.
        mPagerTab.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, displayMetrics));
        mPagerTab.setIndicatorColorResource(R.color.color_theme);
        mPagerTab.setBackgroundResource(android.R.color.white);
        mPagerTab.setTabBackground(0);
        mPagerTab.setDividerColor(0);
        mPagerTab.setTabSelectTextColorResource(R.color.color_theme);
        mPagerTab.setTextSize(16);
        mPagerTab.setTabSelectTextSize(20);
        mPagerTab.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        mPagerTab.setShouldExpand(true);

        mPager = findViewById(R.id.view_pager);
    }

    public void initData(List<String> titles, List<Fragment> fragments) {
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), titles, fragments);
        // An offscreen limit equal to the fragment count keeps every page alive. For example, with
        // 3 fragments no page is destroyed while swiping.
        mPager.setOffscreenPageLimit(fragments.size());
        mPager.setAdapter(pagerAdapter);
        mPagerTab.setViewPager(mPager);
    }

}
