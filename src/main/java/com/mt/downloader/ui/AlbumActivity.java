/*
 * Shows the album screen by loading the shared content layout and placing a fresh album fragment
 * into its content container.
 */
package com.mt.downloader.ui;

import android.os.Bundle;

import com.wbtake.downloader.R;

import app.download.AlbumFragment;

public class AlbumActivity extends ParentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_activity);

        // The fragment manager is checked before the album fragment replaces whatever the
        // container holds.
        if (getSupportFragmentManager() != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_content, AlbumFragment.newInstance())
                    .commit();
        }
    }

}
