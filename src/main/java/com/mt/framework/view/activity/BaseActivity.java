/*
 * Base activity that registers itself in ActivityStack for as long as it lives and can color the
 * status bar. It also wires a toolbar whose left and right buttons call launchBack and
 * launchForward. The hardware back key also goes to launchBack, so a subclass that overrides these
 * two methods controls both the toolbar and the key. The startNewActivity helpers are thin
 * wrappers over startActivity and startActivityForResult.
 */
package com.mt.framework.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.mt.framework.view.widget.ToolBar;

import java.lang.ref.WeakReference;

import com.wbtake.downloader.R;

import manager.ActivityStack;

import util.StatusBarUtils;
import util.KeyboardUtils;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read only in onCreate, so setInitStatusBar has to be called before super.onCreate to have
     * any effect.
     */
    private boolean mInitStatusBar = true;

    public final String TAG = this.getClass().getSimpleName();

    public ToolBar mToolbar;
    public WeakReference<Context> mContext;

    public void setInitStatusBar(boolean initStatusBar) {
        this.mInitStatusBar = initStatusBar;
    }

    /**
     * Searches the window's decor view, so it finds views only after setContentView has run.
     */
    public <V extends View> V getElementView(final int id) {
        return KeyboardUtils.findView(getWindow().getDecorView(), id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void initToolBar(Object title) {
        // Passes Integer 0 as the right title. That value is not null, so setRightTitle is still
        // called with it.
        initToolBar(title, 0);
    }

    public void initToolBar(Object title, Object rightTitle) {
        mToolbar = getElementView(R.id.toolbar);
        // The title is left as it is when it is null, Integer 0, an empty String, or any other
        // type.
        if (title != null) {
            if (title instanceof Integer) {
                if ((int) title != 0) {
                    mToolbar.setTitle(title);
                }
            } else if (title instanceof String) {
                if (!TextUtils.isEmpty(title.toString())) {
                    mToolbar.setTitle(title);
                }
            }
        }
        mToolbar.setToolBarClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.toolbar_left) {
                    launchBack();
                } else if (v.getId() == R.id.toolbar_right) {
                    launchForward();
                }
            }
        });
        if (rightTitle != null) {
            mToolbar.setRightTitle(rightTitle);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mInitStatusBar) {
            StatusBarUtils.setStatusBarColor(this, 2829099, true);
        }
        mContext = new WeakReference<>(this);

        // Paired with removeActivity in onDestroy, so each instance leaves the stack once it is
        // destroyed.
        ActivityStack.getInstance().addActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key here means the default back handling never runs, and the activity
        // finishes only through launchBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            launchBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void startNewActivity(Class<?> cls) {
        startNewActivity(new Intent(this, cls));
    }

    public void startNewActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public void startNewActivityForResult(Class<?> cls, int requestCode) {
        startActivityForResult(new Intent(this, cls), requestCode);
    }

    public void startNewActivity(Intent intent) {
        startActivity(intent);
    }

    public void startNewActivity(Intent intent, int enterAnim, int exitAnim) {
        startNewActivity(intent);
        overridePendingTransition(enterAnim, exitAnim);
    }

    public void navigate(String delegate, int type) {
        navigate(delegate, type, null);
    }

    public void navigate(String delegate, int type, Bundle parameter) {

    }

    public void launchBack() {
        // The keyboard is hidden while the focused view still exists, before finish tears the
        // screen down.
        KeyboardUtils.hideKeyboard(getCurrentFocus());

        finish();
    }

    public void launchForward() {
        KeyboardUtils.hideKeyboard(getCurrentFocus());
    }
}
