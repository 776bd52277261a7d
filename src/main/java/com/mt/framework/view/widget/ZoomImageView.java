/*
 * Draws the picture through a single image matrix composed of a base matrix, which fits and
 * centres the drawable in the padded view, followed by a user matrix holding pinch, double-tap and
 * drag changes. Each gesture edits the user matrix and calls applyMatrix, which clamps the result
 * to the view and sets the combined matrix; a new drawable or view size rebuilds the base and
 * resets the user matrix. Touch handling lets a parent such as a pager take swipes when the
 * picture is unzoomed or already at an edge.
 */
package com.mt.framework.view.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView whose picture is fitted to the view and can be zoomed by a pinch or a double tap, and moved when zoomed.
 * A single tap is a click, a long press a long click.
 */
public class ZoomImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix mBaseMatrix = new Matrix();
    /**
     * User zoom and pan, applied after the base; its scale is the zoom that getScale reports.
     */
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mValues = new float[9];
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ZoomImageView(Context context) {
        super(context);
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // Clamps the zoom to 1..4, e.g. at 3.5 a factor of 1.5 would give 5.25 and is cut
                // to 4/3.5, about 1.14.
                if (scale * factor > MAX_SCALE) {
                    factor = MAX_SCALE / scale;
                } else if (scale * factor < 1f) {
                    factor = 1f / scale;
                }
                mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is needed for the detector to see the rest of the
                // gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // From the fitted scale 1 the factor is 2 around the tapped point; at 2 or more
                // the zoom resets to fitted.
                if (getScale() < DOUBLE_TAP_SCALE) {
                    float factor = DOUBLE_TAP_SCALE / getScale();
                    mSuppMatrix.postScale(factor, factor, e.getX(), e.getY());
                } else {
                    mSuppMatrix.reset();
                }
                applyMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                // Copied because getDisplayRect returns the shared mDisplayRect, which applyMatrix
                // overwrites.
                RectF before = new RectF(getDisplayRect());
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                // at an edge the parent (e.g. a ViewPager) may take the gesture over
                if (before.equals(getDisplayRect())) {
                    // An unchanged rect means the clamp in applyMatrix cancelled the move.
                    allowParentIntercept(true);
                }
                return true;
            }
        });
    }

    /**
     * Ignores every scale type so layouts or callers can't replace MATRIX; the constructor sets it
     * through super for that reason.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // always MATRIX: the view positions the picture itself
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    /** The current zoom, 1 = fitted. */
    public float getScale() {
        // Only uniform scales and translations go into the user matrix, so its X scale is the
        // zoom.
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /** Where the picture is drawn, in view coordinates. */
    public RectF getDisplayRect() {
        // Returns the shared mDisplayRect, overwritten by the next call; copy it to keep it.
        Drawable d = getDrawable();
        if (d == null) {
            mDisplayRect.setEmpty();
        } else {
            mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mDrawMatrix.mapRect(mDisplayRect);
        }
        return mDisplayRect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A gesture starting unzoomed may be taken over by the parent; a zoomed one keeps it
            // until onScroll hits an edge.
            allowParentIntercept(getScale() <= 1f);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // A second finger keeps the pinch away from the parent.
        if (event.getPointerCount() > 1) {
            allowParentIntercept(false);
        }
        return true;
    }

    private void allowParentIntercept(boolean allow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(!allow);
        }
    }

    private void updateBaseMatrix() {
        if (mBaseMatrix == null) {// called by the ImageView constructor, before the fields are set
            return;
        }
        Drawable d = getDrawable();
        // Content area inside the padding; the base matrix fits the drawable into it.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        mBaseMatrix.reset();
        // A new drawable or size discards any zoom and pan.
        mSuppMatrix.reset();
        if (d != null && width > 0 && height > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // Scales uniformly to fit and centres, e.g. a 2000x1000 picture in a 1000x1000 area
            // becomes 1000x500 at top 250; with no drawable, no size or no intrinsic size the base
            // stays identity.
            mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height),
                    Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** Keeps the zoomed picture on screen (centred where smaller than the view), then shows it. */
    private void applyMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        RectF rect = getDisplayRect();
        if (!rect.isEmpty()) {
            float dx = 0, dy = 0;
            int width = getWidth(), height = getHeight();
            // A side no larger than the view is centred, e.g. width 600 at left 100 in a 1000 view
            // gives dx 100, moving it to 200; a larger side is pulled back only where it left a
            // gap at an edge.
            if (rect.width() <= width) {
                dx = (width - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < width) {
                dx = width - rect.right;
            }
            if (rect.height() <= height) {
                dy = (height - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < height) {
                dy = height - rect.bottom;
            }
            mSuppMatrix.postTranslate(dx, dy);
            // Recomposed because the draw matrix was built before the correcting translate.
            mDrawMatrix.set(mBaseMatrix);
            mDrawMatrix.postConcat(mSuppMatrix);
        }
        setImageMatrix(mDrawMatrix);
    }
}
