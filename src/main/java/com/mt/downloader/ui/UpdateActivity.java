/*
 * Adds Play in-app update handling for subclass screens. checkUpdate creates the AppUpdateManager
 * on first use and starts an immediate update flow when an update is available and old enough. The
 * install-state listener and checkInstall both show a confirm dialog once an update is downloaded,
 * and confirming calls completeUpdate. checkInstall does nothing until checkUpdate has created the
 * manager. onDestroy unregisters the listener.
 */
package com.mt.downloader.ui;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.mt.downloader.InsApplication;
import com.mt.downloader.ui.main.MainFragment;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import thread.ThreadUtils;

public class UpdateActivity extends AppActivity {

    /**
     * Minimum staleness in days before an update flow starts. Example: with 1, an update 3 days
     * old starts, since 3 >= 1. A value of 0 disables the automatic start and turns on result
     * toasts.
     */
    public int DAYS_FOR_FLEXIBLE_UPDATE = 1;
    private AppUpdateManager mAppUpdateManager;
    /**
     * Reacts only to the DOWNLOADED state. It is registered in startUpdate once a flow has been
     * started.
     */
    public InstallStateUpdatedListener mInstallStateUpdatedListener = state -> {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            popupDialogForCompleteUpdate();
        }
    };

    private void installUpdate() {
        if (mAppUpdateManager != null) {
            // Stops listening before completing, so later install states no longer reopen the
            // dialog.
            mAppUpdateManager.unregisterListener(mInstallStateUpdatedListener);
            mAppUpdateManager.completeUpdate();
        }
    }

    public static void installUpdateFor(UpdateActivity activity) {
        activity.installUpdate();
    }

    private void popupDialogForCompleteUpdate() {
        InsApplication.getInsApplication().showConfirmDialog(this, R.string.str_update_content, new BaseDialogFragment.ConfirmListener() {
            @Override
            public void onConfirm(Object result) {
                UpdateActivity.installUpdateFor(UpdateActivity.this);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void startUpdate(AppUpdateInfo result) {
        try {
            // Requests an IMMEDIATE update. Any exception from starting the flow is printed and
            // skipped, and the listener is then not registered.
            mAppUpdateManager.startUpdateFlowForResult(
                    result,
                    this, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).setAllowAssetPackDeletion(true).build(),
                    MainFragment.REQUEST_CODE_UPDATE);
            mAppUpdateManager.registerListener(mInstallStateUpdatedListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkInstall() {
        if (mAppUpdateManager != null) {
            Task<AppUpdateInfo> task = mAppUpdateManager.getAppUpdateInfo();
            task.addOnSuccessListener(result -> {
                // A finished download is offered for install. An update started earlier and not
                // finished is resumed.
                if (result.installStatus() == InstallStatus.DOWNLOADED) {
                    popupDialogForCompleteUpdate();
                } else if (result.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    startUpdate(result);
                }
            });
        }
    }

    public void checkUpdate() {
        if (mAppUpdateManager == null) {
            mAppUpdateManager = AppUpdateManagerFactory.create(this);
        }
        Task<AppUpdateInfo> task = mAppUpdateManager.getAppUpdateInfo();
        task.addOnSuccessListener(result -> {
            // Staleness can be null, and the null check comes before the comparison so the Integer
            // is never unboxed as null.
            if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && DAYS_FOR_FLEXIBLE_UPDATE > 0
                    && result.clientVersionStalenessDays() != null && result.clientVersionStalenessDays() >= DAYS_FOR_FLEXIBLE_UPDATE) {
                startUpdate(result);
            } else if (DAYS_FOR_FLEXIBLE_UPDATE == 0) {
                ToastManager.getInstance().show(R.string.str_update_none);
            }
        });
        // The failure toast is only wired in manual mode and runs on ThreadUtils executor 1. It
        // shows the exception message when one exists.
        if (DAYS_FOR_FLEXIBLE_UPDATE == 0) {
            task.addOnFailureListener(ThreadUtils.getExecutor(1), new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (e != null) {
                        ToastManager.getInstance().show(e.getMessage());
                    } else {
                        ToastManager.getInstance().show(R.string.str_fail);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // The manager is null when checkUpdate never ran, so there is nothing to unregister.
        if (mAppUpdateManager != null) {
            mAppUpdateManager.unregisterListener(mInstallStateUpdatedListener);
        }
        super.onDestroy();
    }
}
