/*
 * Builds one viewer page from its arguments. newInstance stores the position, url and operable
 * flag, and onCreateView reads them back to create a full-size ZoomImageView that Glide loads from
 * the url. On an operable page a tap calls the listener given to setResultListener, so that
 * listener has to be set before such a page can be tapped.
 */
package app.common.base.ui.image;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.mt.framework.view.widget.ZoomImageView;

/**
 * One page of the image viewer: a zoomable picture. When operable, a tap on it reports
 * {@link ResultListener#onResult(int, int)} with {@link #OPERATE_CLOSE} and the page's position.
 */
public class ImageViewFragment extends Fragment {
    /** operation reported by a tap on the picture: close the viewer */
    public static final int OPERATE_CLOSE = 0;

    /**
     * Argument keys written by newInstance and read back in onCreateView; both sides must use the
     * same keys.
     */
    private static final String KEY_POSITION = "key_intent_position";
    private static final String KEY_URL = "key_intent_url";
    private static final String KEY_OPERABLE = "key_intent_operable";

    private ResultListener mResultListener;

    public interface ResultListener {
        void onResult(int operateType, int position);
    }

    public static ImageViewFragment newInstance(int position, String url, boolean operable) {
        ImageViewFragment fragment = new ImageViewFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        args.putString(KEY_URL, url);
        args.putBoolean(KEY_OPERABLE, operable);
        fragment.setArguments(args);
        return fragment;
    }

    public void setResultListener(ResultListener resultListener) {
        mResultListener = resultListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws if the fragment was created without arguments, so pages are
        // expected to come from newInstance.
        final Bundle args = requireArguments();
        ZoomImageView imageView = new ZoomImageView(inflater.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Glide.with(this).load(args.getString(KEY_URL)).into(imageView);
        // Pages that are not operable get no click listener, so taps on them report nothing.
        if (args.getBoolean(KEY_OPERABLE)) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position that was stored in the arguments, not an index computed
                    // at tap time.
                    mResultListener.onResult(OPERATE_CLOSE, args.getInt(KEY_POSITION));
                }
            });
        }
        return imageView;
    }
}
