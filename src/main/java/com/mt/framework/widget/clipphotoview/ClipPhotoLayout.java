package com.mt.framework.widget.clipphotoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mt.framework.view.widget.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crop screen body: a zoomable photo with a crop frame over it. {@link #clipBitmap()} saves what lies inside the
 * frame and returns the file's path.
 */
public class ClipPhotoLayout extends FrameLayout {
    /** square frame */
    public static final int CLIP_TYPE_SQUARE = 0;
    /** round frame (the saved picture is the square around it) */
    public static final int CLIP_TYPE_CIRCLE = 1;

    private static final float FRAME_RATIO = 0.8f;

    private final ZoomImageView mPhotoView;
    private int mClipType = CLIP_TYPE_SQUARE;

    public ClipPhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPhotoView = new ZoomImageView(context);
        addView(mPhotoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Adds the crop frame over the photo; clipType is CLIP_TYPE_SQUARE or CLIP_TYPE_CIRCLE. */
    public void addClipView(int clipType) {
        mClipType = clipType;
        addView(new ClipView(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getPhotoView() {
        return mPhotoView;
    }

    /** The crop frame, in this layout's coordinates: a centred square of 80% of the smaller side. */
    public Rect getClipRect() {
        // For a 1080×1920 layout this gives a side of 864, with left at 108 and top at 528.
        int side = (int) (Math.min(getWidth(), getHeight()) * FRAME_RATIO);
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /**
     * Saves the part of the photo inside the crop frame as a JPEG in the app's cache folder.
     *
     * @return the path of the saved picture, null when it could not be written
     */
    public String clipBitmap() {
        Rect frame = getClipRect();
        // The frame is empty before layout, when the size is 0; createBitmap would throw on a zero
        // size.
        if (frame.isEmpty()) {
            return null;
        }
        Bitmap screen = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // Black fills whatever the photo does not cover, since JPEG has no transparency.
        canvas.drawColor(Color.BLACK);
        // Draws the photo at its place in this layout so the frame coordinates line up.
        canvas.translate(mPhotoView.getLeft(), mPhotoView.getTop());
        // Only the photo view is drawn, so the dimming mask does not end up in the file.
        mPhotoView.draw(canvas);
        Bitmap clip = Bitmap.createBitmap(screen, frame.left, frame.top, frame.width(), frame.height());
        screen.recycle();

        // The external cache can be unavailable, so the internal cache is the fallback.
        File dir = getContext().getExternalCacheDir();
        if (dir == null) {
            dir = getContext().getCacheDir();
        }
        File file = new File(dir, "clip_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            clip.compress(Bitmap.CompressFormat.JPEG, 95, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Recycled on every path, including after a failed write.
            clip.recycle();
        }
    }

    /** Dims everything outside the frame and outlines the frame. */
    private class ClipView extends View {
        private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();

        ClipView(Context context) {
            super(context);
            mMaskPaint.setColor(0x99000000);
            mBorderPaint.setColor(Color.WHITE);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Rect frame = getClipRect();
            mPath.reset();
            // EVEN_ODD turns the frame shape into a hole in the full-view rectangle, so only the
            // outside is dimmed.
            mPath.setFillType(Path.FillType.EVEN_ODD);
            mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            // Even with a round frame, the saved picture is the whole square.
            if (mClipType == CLIP_TYPE_CIRCLE) {
                mPath.addCircle(frame.exactCenterX(), frame.exactCenterY(), frame.width() / 2f, Path.Direction.CW);
                canvas.drawPath(mPath, mMaskPaint);
                canvas.drawCircle(frame.exactCenterX(), frame.exactCenterY(), frame.width() / 2f, mBorderPaint);
            } else {
                mPath.addRect(frame.left, frame.top, frame.right, frame.bottom, Path.Direction.CW);
                canvas.drawPath(mPath, mMaskPaint);
                canvas.drawRect(frame, mBorderPaint);
            }
        }
    }
}
