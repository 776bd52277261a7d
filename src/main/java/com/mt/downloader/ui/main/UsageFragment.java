/*
 * Static screen that shows the usage_fragment layout through AdFragment, with no view setup and no
 * click handling.
 */
package com.mt.downloader.ui.main;

import android.os.Bundle;
import android.view.View;

import com.wbtake.downloader.R;

public class UsageFragment extends AdFragment {

    /**
     * Attaches an empty arguments Bundle.
     */
    public static UsageFragment getInstance() {
        UsageFragment usageFragment = new UsageFragment();
        Bundle bundle = new Bundle();
        usageFragment.setArguments(bundle);
        return usageFragment;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.usage_fragment;
    }

    @Override
    public void initView() {

    }

    @Override
    public void onClick(View v) {

    }
}
