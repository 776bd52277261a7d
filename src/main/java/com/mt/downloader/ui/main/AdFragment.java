/*
 * Base fragment that inflates a layout chosen by its subclass and, for free users past their first
 * download, fills a native ad template on that layout. onCreateView inflates the layout and calls
 * initView, and onViewCreated then builds the ad loader. Every onResume calls reloadAd, which
 * builds the loader if it is still missing, or requests a new ad while the template is gone. The
 * forbid flag, changed through setAdLayoutVisible, blocks all of these steps and hides the
 * template, and onDetach releases the native ad.
 */
package com.mt.downloader.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.wbtake.downloader.R;

import app.billing.AdConfig;
import app.billing.AdLoaderFactory;
import app.billing.AdPolicy;

import app.download.LoadingFragment;

public abstract class AdFragment extends LoadingFragment {

    private AdLoader mAdLoader;
    private TemplateView mTemplateView;
    public abstract int getLayoutResId();
    public abstract void initView();

    /**
     * When true, initAd and reloadAd return at once and onAdLoaded leaves the template hidden.
     */
    private boolean mForbidAd = false;

    public void setForbidAd(boolean forbid) {
        mForbidAd = forbid;
    }

    private void initAd() {
        // If any policy check fails, no loader is built and mTemplateView stays null, so the next
        // reloadAd calls initAd again.
        if (mForbidAd || !AdPolicy.isFreeUser() || AdPolicy.isFirstDownload()) {
            return;
        }
        if (mRootView == null) {
            return;
        }
        mTemplateView = getElementView(R.id.my_template);
        mAdLoader = AdLoaderFactory.createAdLoader(mTemplateView, AdConfig.getInstance(), new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Checked again because setAdLayoutVisible(false) can run while a request is still
                // pending; without this check a late ad would show despite the flag.
                if (!mForbidAd) {
                    mTemplateView.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutResId(), container, false);
        initView();
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has set the root view, which initAd needs in order to find the
        // template.
        initAd();
    }

    @Override
    public void onDetach() {
        if (mTemplateView != null) {
            mTemplateView.destroyNativeAd();
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadAd();
    }

    public void reloadAd() {
        if (mForbidAd) {
            return;
        }
        if (mTemplateView == null) {
            initAd();
        }else {
            // the template stays hidden until an ad was loaded, so request one again
            if (mTemplateView.getVisibility() == View.GONE) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdLoader.loadAd(adRequest);
            }
        }
    }

    public void setAdLayoutVisible(boolean visible) {
        if (visible) {
            setForbidAd(false);
            reloadAd();
        }else {
            // The flag is set before hiding, so a load that finishes afterwards cannot make the
            // template visible again.
            setForbidAd(true);
            if (mTemplateView != null) {
                mTemplateView.setVisibility(View.GONE);
            }
        }
    }



}
