/*
 * Lists the image files of one folder into mPaths, which is the single list behind the grid
 * adapter, the empty view, the tap handling and the delete result. onCreateView reads the folder,
 * display type and media type from the arguments, builds the grid and then calls loadImages. A tap
 * takes a snapshot of mPaths and hands it off according to the display type. A delete result
 * removes the files that are missing from the returned list, rescans the folder and passes the new
 * list back to the hosting activity.
 */
package app.common.base.ui.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.mt.framework.view.activity.image.ImageAllActivity;
import com.mt.framework.view.activity.image.ImageDeleteActivity;
import com.mt.framework.view.activity.image.ImageViewActivity;
import com.wbtake.downloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.common.base.cache.DataHolder;

/**
 * Album grid: the pictures of the folder {@link ImageAllActivity#KEY_PHOTO_DISPLAY_PATH}, newest first. A tap on a
 * picture depends on {@link ImageAllActivity#KEY_PHOTO_DISPLAY_TYPE}:
 * choose (0) returns its path to the caller as "key_intent_url"; show (1) opens it in {@link ImageViewActivity};
 * delete (2) opens {@link ImageDeleteActivity} and deletes the files removed there, then returns the remaining
 * paths to the caller as "image_list".
 */
public class ImageAllFragment extends Fragment {
    /**
     * Request code that onActivityResult matches to recognise a return from ImageDeleteActivity.
     */
    private static final int REQUEST_DELETE = 2001;
    /**
     * Matched against the lowercased file name, so "IMG.JPG" counts as an image.
     */
    private static final List<String> IMAGE_SUFFIXES = Arrays.asList(".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp");

    /**
     * Cleared and refilled by each loadImages call, and read directly by the adapter, so every
     * change must be followed by notifyDataSetChanged.
     */
    private final List<String> mPaths = new ArrayList<>();
    private int mDisplayType;
    private int mMediaType;
    private String mFolderPath;
    private ImageAdapter mAdapter;
    private View mEmptyView;

    public static ImageAllFragment newInstance(Bundle args) {
        ImageAllFragment fragment = new ImageAllFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments act as an empty bundle: the folder path is then null, the grid stays
        // empty, and the display type defaults to choose.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        mFolderPath = args.getString(ImageAllActivity.KEY_PHOTO_DISPLAY_PATH);
        mDisplayType = args.getInt(ImageAllActivity.KEY_PHOTO_DISPLAY_TYPE, ImageAllActivity.DISPLAY_CHOOSE_0);
        mMediaType = args.getInt(ImageAllActivity.KEY_MEDIA_DISPLAY_TYPE, 0);

        View view = inflater.inflate(R.layout.fragment_image_all, container, false);
        GridView gridView = view.findViewById(R.id.image_all_grid);
        mEmptyView = view.findViewById(R.id.image_all_empty);
        mAdapter = new ImageAdapter();
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onImageClick(position);
            }
        });
        // Must run after mAdapter and mEmptyView are assigned, because loadImages uses both.
        loadImages();
        return view;
    }

    public int getDisplayType() {
        return mDisplayType;
    }

    /** The paths shown, in grid order. */
    public List<String> getImagePaths() {
        return mPaths;
    }

    private void loadImages() {
        mPaths.clear();
        // A null path, a missing folder or a plain file makes listFiles return null, and the grid
        // then shows the empty view.
        File[] files = mFolderPath == null ? null : new File(mFolderPath).listFiles();
        if (files != null) {
            List<File> images = new ArrayList<>();
            for (File file : files) {
                if (file.isFile() && isImage(file.getName())) {
                    images.add(file);
                }
            }
            Collections.sort(images, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Newer files come first, and equal times fall back to ascending name: c.jpg
                    // modified later than a.jpg and b.jpg, which share a time, gives c, a, b.
                    int byTime = Long.compare(f2.lastModified(), f1.lastModified());
                    return byTime != 0 ? byTime : f1.getName().compareTo(f2.getName());
                }
            });
            for (File image : images) {
                mPaths.add(image.getAbsolutePath());
            }
        }
        mAdapter.notifyDataSetChanged();
        // The empty view is visible exactly when no image was found.
        mEmptyView.setVisibility(mPaths.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String suffix : IMAGE_SUFFIXES) {
            if (lower.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    private void onImageClick(int position) {
        Activity activity = requireActivity();
        // The position from the grid indexes both this array and mPaths, which are in the same
        // order.
        String[] urls = mPaths.toArray(new String[0]);
        if (mDisplayType == ImageAllActivity.DISPLAY_SHOW_1) {
            // Show mode passes the array through the shared in-memory store rather than as an
            // intent extra; the viewer is opened at the tapped position.
            DataHolder.getInstance().getStore().put("key_intent_urls", urls);
            Intent intent = new Intent(activity, ImageViewActivity.class);
            intent.putExtra("key_intent_position", position);
            intent.putExtra("key_intent_action", 0);
            intent.putExtra(ImageViewActivity.MEDIA_TYPE, mMediaType);
            startActivity(intent);
        } else if (mDisplayType == ImageAllActivity.DISPLAY_DELETE_2) {
            Intent intent = new Intent(activity, ImageDeleteActivity.class);
            intent.putExtra("key_intent_urls", urls);
            intent.putExtra("key_intent_position", position);
            startActivityForResult(intent, REQUEST_DELETE);
        } else {
            // Any display type other than show or delete, including choose, finishes the activity
            // with the tapped path.
            Intent data = new Intent();
            data.putExtra("key_intent_url", mPaths.get(position));
            data.putExtra(ImageAllActivity.KEY_MEDIA_DISPLAY_TYPE, mMediaType);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DELETE && resultCode == Activity.RESULT_OK) {
            // Every current path missing from the returned list is deleted from disk: with mPaths
            // [a, b, c] and remaining [a, c], b is deleted.
            ArrayList<String> remaining = data.getStringArrayListExtra("image_list");
            for (String path : mPaths) {
                if (!remaining.contains(path)) {
                    new File(path).delete();
                }
            }
            // Rescanning the folder, rather than copying the remaining list, makes the grid show
            // what is actually left on disk.
            loadImages();
            Intent result = new Intent();
            // A copy is sent so the result does not follow later reloads; the result is set
            // without finishing, and the activity returns it when it closes.
            result.putStringArrayListExtra("image_list", new ArrayList<>(mPaths));
            requireActivity().setResult(Activity.RESULT_OK, result);
        }
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPaths.size();
        }

        @Override
        public String getItem(int position) {
            return mPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just positions, so they change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                // New cells are one third of the screen width tall; on a 1080 px wide screen that
                // is 360 px, with the width set by the grid column.
                int side = parent.getResources().getDisplayMetrics().widthPixels / 3;
                imageView = new ImageView(parent.getContext());
                imageView.setLayoutParams(new AdapterView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // Glide is bound to this fragment's lifecycle, so loads stop with it, and a recycled
            // cell gets the picture of its new position.
            Glide.with(ImageAllFragment.this).load(new File(getItem(position))).centerCrop().into(imageView);
            return imageView;
        }
    }
}
