/*
 * Adds to the base activity a click handler shared by three social app icons. Each click opens the
 * chosen app's main activity directly when it is installed. Otherwise the user is asked to confirm
 * fetching the app through the application object. Subclasses must call initAppClickListener after
 * setting a layout that contains all three icon views.
 */
package com.mt.downloader.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.mt.downloader.InsApplication;
import com.mt.downloader.utils.AppUtils;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import app.billing.AdConfig;

import app.social.SocialApp;

import log.Logger;

public class AppActivity extends ParentActivity {

    /**
     * One listener serves all three icons; the clicked view's id selects the app, and any other id
     * leaves app null so the click does nothing.
     */
    private View.OnClickListener mAppClickListener = v -> {
        SocialApp app = null;
        if (v.getId() == R.id.iv_weibo) {
            app = SocialApp.WEIBO;
        } else if (v.getId() == R.id.iv_weico) {
            app = SocialApp.WEICO;
        } else if (v.getId() == R.id.iv_lz) {
            app = SocialApp.WEILZ;
        }

        if (app != null) {
            try {
                // Installation is checked by the app's package name before its main activity is
                // launched by explicit component name.
                if (AppUtils.getInstance().isInstalled(app.getPackageName())) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    // NEW_TASK starts the other app in its own task rather than stacking it on
                    // this activity's task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ComponentName cn = new ComponentName(app.getPackageName(), app.getMainActivity());
                    intent.setComponent(cn);
                    startActivity(intent);

                    ToastManager.getInstance().show(AdConfig.formatString(this, R.string.tip_is_transferring, app.getDisplayName()));
                } else {
                    String msg = AdConfig.formatString(this, R.string.text_confirm_go_market, app.getDisplayName());
                    // The lambda's local app is reassigned above, so it is not effectively final;
                    // this final copy is what the anonymous listener captures.
                    SocialApp selectedApp = app;
                    InsApplication.getInsApplication().showConfirmDialog(AppActivity.this, msg, new BaseDialogFragment.ConfirmListener() {
                        @Override
                        public void onConfirm(Object data) {
                            InsApplication.getInsApplication().downloadApp(AppActivity.this, selectedApp);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception from the launch or dialog path is treated as an outdated or
                // unusable app. The user is told to use the latest version, and the download
                // starts at once without asking.
                Logger.tag("MtDownload").d(e.getMessage());

                ToastManager.getInstance().show(AdConfig.formatString(this, R.string.tip_use_latest, app.getDisplayName()));
                InsApplication.getInsApplication().downloadApp(AppActivity.this, app);
            }
        }
    };
    /**
     * Must run after setContentView, since findViewById needs the icon views to be present in the
     * inflated layout.
     */
    public void initAppClickListener() {
        findViewById(R.id.iv_weibo).setOnClickListener(mAppClickListener);
        findViewById(R.id.iv_weico).setOnClickListener(mAppClickListener);
        findViewById(R.id.iv_lz).setOnClickListener(mAppClickListener);
    }

}
