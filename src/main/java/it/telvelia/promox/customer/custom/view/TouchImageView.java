/*
 * Drives an ImageView's matrix by hand. fitImage sets the base scale and centring when the
 * drawable or the size changes, the ScaleGestureDetector listener changes zoom within
 * MIN_ZOOM..maxZoom around the pinch focus, and onTouchEvent pans by the finger's movement. Every
 * change then passes through fixTranslation, which clamps the offset using fittedWidth and
 * fittedHeight times zoom. For that to work, zoom must stay equal to the matrix scale divided by
 * the fitted scale.
 */
package it.telvelia.promox.customer.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom and pan. The image is fitted and centred at zoom 1. At zoom 1 the
 * touch is left to the parent, so a ViewPager still pages; once zoomed the view keeps it.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_ZOOM = 1f;

    private Matrix matrix;
    private float maxZoom = 3f;
    private float zoom = MIN_ZOOM;
    /**
     * Image size in view pixels at zoom 1, as set by fitImage.
     */
    private float fittedWidth, fittedHeight;
    /**
     * The drawable last fitted, compared by identity in onDraw; null forces a refit.
     */
    private Drawable fittedDrawable;
    private final float[] values = new float[9];

    private PointF last = new PointF();
    private boolean dragging = false;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Example: zoom 2.8 with factor 1.2 would be 3.36, which is clamped to 3. The
                // factor becomes 3 / 2.8 ≈ 1.071, so the matrix scales by exactly the amount zoom
                // changed.
                float newZoom = Math.max(MIN_ZOOM, Math.min(maxZoom, zoom * factor));
                factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the drawable makes the next onDraw refit to the new size, which drops the
        // current zoom.
        fittedDrawable = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A new image, or a new size, starts again fitted and centred at zoom 1.
        if (getDrawable() != fittedDrawable) {
            fitImage();
        }
        super.onDraw(canvas);
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        fittedDrawable = drawable;
        // fittedDrawable is recorded before this check, so a drawable with no intrinsic size is
        // not retried on every frame.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
        // Example: a 1080x1920 view and a 2000x1000 image give scale min(0.54, 1.92) = 0.54, a
        // fitted size of 1080x540 and a vertical offset of (1920 - 540) / 2 = 690.
        float scale = Math.min(getWidth() / dw, getHeight() / dh);
        fittedWidth = scale * dw;
        fittedHeight = scale * dh;
        zoom = MIN_ZOOM;
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - fittedWidth) / 2, (getHeight() - fittedHeight) / 2);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below already reflects this event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped during a pinch and at zoom 1, where fixTranslation would
                // centre the image anyway.
                if (dragging && !scaleDetector.isInProgress() && zoom > MIN_ZOOM) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    fixTranslation();
                }
                // last is updated even when no pan happens, so a later pan does not jump by the
                // distance moved meanwhile.
                last.set(event.getX(), event.getY());
                break;
            // After one finger of a pinch lifts, dragging stays false until the next ACTION_DOWN,
            // so the remaining finger does not pan.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // While zoomed the parent is asked not to intercept, so a ViewPager won't page; at zoom 1
        // it may take the gesture.
        getParent().requestDisallowInterceptTouchEvent(zoom > MIN_ZOOM);
        return true;
    }

    /**
     * Keeps the zoomed image over the view: centred when smaller than the view, otherwise with no
     * empty border.
     */
    private void fixTranslation() {
        matrix.getValues(values);
        float transX = values[Matrix.MTRANS_X], transY = values[Matrix.MTRANS_Y];
        float dx = fixTrans(transX, getWidth(), fittedWidth * zoom) - transX;
        float dy = fixTrans(transY, getHeight(), fittedHeight * zoom) - transY;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /**
     * Example: with view 1080 and content 2160, trans is clamped to -1080..0; with content 540 it
     * is set to 270, centring it.
     */
    private static float fixTrans(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2;
        }
        return Math.max(viewSize - contentSize, Math.min(0, trans));
    }
}
