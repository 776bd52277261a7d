/*
 * Hosts the download fragment beneath a visible header whose close button and back navigation
 * share one exit routine. While the fragment reports downloads that are not valid, leaving takes
 * two presses within three seconds. Exiting cancels all pending work in the thread utility.
 * Permission results are forwarded to the fragment.
 */
package com.mt.downloader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import app.download.DownloadFragment;

import thread.ThreadUtils;

public class DownActivity extends AppActivity {

    /**
     * Time of the last warned back press, in milliseconds; zero means no warning has been shown
     * yet.
     */
    public long mExitTime = 0;

    private DownloadFragment mDownFragment;

    @Override
    public void launchBack() {
        // With mExitTime at 0, the first press always warns. If the warning shows at 10000, a
        // press at 11500 (1500 ms later) exits, while a press at 14500 (4500 ms later) warns again
        // and restarts the window.
        if (mDownFragment.hasInvalidDownloads()
                && (System.currentTimeMillis() - mExitTime) > 3000) {
            ToastManager.getInstance().show(R.string.str_down_exit);
            mExitTime = System.currentTimeMillis();
        } else {
            // Background work is cancelled before the activity closes, so nothing keeps running
            // for the closed screen.
            ThreadUtils.cancelAll();
            super.launchBack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_activity);

        // On a fresh start a new fragment is made; after a restore, the fragment the manager
        // already holds is reused.
        if (savedInstanceState == null) {
            mDownFragment = DownloadFragment.newInstance();
        } else {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DownloadFragment) {
                    mDownFragment = (DownloadFragment) fragment;
                }
            }
        }

        // If a restored state holds no download fragment, the activity relaunches itself fresh and
        // finishes this instance.
        if (mDownFragment == null) {
            startActivity(new Intent(this, DownActivity.class));
            this.finish();
            return;
        }

        if (getSupportFragmentManager() != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_content, mDownFragment)
                    .commit();
        }

        findViewById(R.id.rl_header).setVisibility(View.VISIBLE);
        findViewById(R.id.fl_close).setOnClickListener(v -> {
            launchBack();
        });

        // The layout set above supplies the three app icons that this inherited setup expects.
        initAppClickListener();
    }

    /**
     * Permission results reach the activity, so they are handed on to the fragment that requested
     * them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (mDownFragment != null) {
            mDownFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
