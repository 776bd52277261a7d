/*
 * Base for fragments that serve as their own click listener: subclasses must set mRootView before
 * getElementView is used, and the context is held only weakly, from onAttach on.
 */
package app.base;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    public View mRootView;
    /**
     * Null until onAttach; its referent can be cleared by the garbage collector, so callers check
     * get() for null.
     */
    public WeakReference<Context> mContext;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = new WeakReference<>(context);
    }

    public <T extends View> T getElementView(int id) {
        return mRootView.findViewById(id);
    }

    public void startNewActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /** Closes the screen this fragment is shown in. */
    public void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public abstract void onClick(View v);
}
