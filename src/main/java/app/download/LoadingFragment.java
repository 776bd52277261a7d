/*
 * Gives fragments loading-indicator helpers that forward to the host activity when it is alive and
 * is a ParentActivity. Otherwise the helpers do nothing, and exceptions are printed and swallowed.
 * Also shows the ad reward page when a request with code 1003 returns RESULT_OK.
 */
package app.download;

import android.app.Activity;
import android.content.Intent;

import com.mt.downloader.InsApplication;
import com.mt.downloader.ui.ParentActivity;

import app.base.BaseFragment;
import app.billing.ActivityUtils;

public abstract class LoadingFragment extends BaseFragment {

    public void showLoading() {
        try {
            // Both the liveness check and the type check are needed before casting, and any
            // exception from the host is caught, so calls made late in the lifecycle fail quietly.
            if (ActivityUtils.isAlive(getActivity())) {
                if (getActivity() instanceof ParentActivity) {
                    ParentActivity activity = (ParentActivity) getActivity();
                    activity.showLoading();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissLoading() {
        try {
            if (ActivityUtils.isAlive(getActivity())) {
                if (getActivity() instanceof ParentActivity) {
                    ParentActivity activity = (ParentActivity) getActivity();
                    activity.dismissLoading();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1003:
                    InsApplication.getInsApplication().showAdPageReward(getActivity());
                    break;
            }
        }
    }
}
