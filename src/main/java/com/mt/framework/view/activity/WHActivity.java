/*
 * Activity base that inflates a shared layout, exposes its root, content container and loading
 * container, and forwards lifecycle and navigation to a controller of type T. In onCreate, the
 * subclass's beforeOnCreate runs after the views are found and before mController.onCreate, so
 * mController must be assigned there. afterOnCreate runs last. Back and forward actions go to the
 * controller, and low memory clears AppConfig's cache.
 */
package com.mt.framework.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import res.LayoutIds;
import res.ViewIds;

import manager.AppConfig;

import controller.Controller;

public abstract class WHActivity<T extends Controller> extends BaseActivity {

    public T mController;

    private boolean mFitSystemWindow = true;

    public LinearLayout mRootLayout;
    public ViewGroup container;
    public ViewGroup mLoadContainer;

    public FrameLayout mLogicLayout;
    public ImageView mShadowIv;

    public abstract void beforeOnCreate(Bundle savedInstanceState);

    public abstract void afterOnCreate(Bundle savedInstanceState);

    public void setFitSystemWindow(boolean fit) {
        mFitSystemWindow = fit;
    }

    private boolean registerControllerListener(T controller) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityBase);

        mRootLayout = findViewById(ViewIds.rootLayout);
        // mFitSystemWindow is applied only here, so setFitSystemWindow must be called before
        // super.onCreate.
        mRootLayout.setFitsSystemWindows(mFitSystemWindow);

        container = findViewById(ViewIds.container);

        mLoadContainer = findViewById(ViewIds.loadContainer);

        beforeOnCreate(savedInstanceState);

        registerControllerListener(mController);
        mController.onCreate();

        afterOnCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The controller is torn down before the activity's own destroy, which also removes the
        // activity from ActivityStack.
        mController.onDestroy();
        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        AppConfig.getInstance().getCache().clear();
        super.onLowMemory();
    }

    @Override
    public void launchBack() {
        // A true result from onBack means the controller handled the action, and the activity
        // stays open.
        if (mController.onBack()) {
            return;
        }
        super.launchBack();
    }

    @Override
    public void launchForward() {
        super.launchForward();
        mController.onForward();
    }
}
