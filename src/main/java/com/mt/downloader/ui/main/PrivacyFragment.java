/*
 * Shows the bundled asset page index.html in a WebView and turns any link the page tries to open
 * into a call to the Callback given to getInstance, with no navigation.
 */
package com.mt.downloader.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import app.download.LoadingFragment;

import com.mt.downloader.MainActivity;
import com.wbtake.downloader.R;

public class PrivacyFragment extends LoadingFragment {

    private MainActivity.Callback mEmailListener;

    public static PrivacyFragment getInstance(@NonNull MainActivity.Callback emailListener) {
        PrivacyFragment privacyFragment = new PrivacyFragment();
        Bundle bundle = new Bundle();
        // The callback is kept on the instance through the setter; the arguments Bundle stays
        // empty.
        privacyFragment.setEmailListener(emailListener);
        privacyFragment.setArguments(bundle);
        return privacyFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.privacy_fragment, container, false);
        WebView webSite = root.findViewById(R.id.web_function);
        webSite.loadUrl("file:///android_asset/index.html");
        webSite.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (mEmailListener != null) {
                    mEmailListener.onCompleted();
                }
                return true;
            }
        });
        return root;
    }

    public void setEmailListener(MainActivity.Callback emailListener) {
        mEmailListener = emailListener;
    }

    @Override
    public void onClick(View v) {

    }
}
