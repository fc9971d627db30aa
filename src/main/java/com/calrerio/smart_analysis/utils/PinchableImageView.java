package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that draws through its own matrix. One finger pans only when the scaled image is
 * larger than the view, a pinch zooms between minScale and maxScale, and a touch that moves under
 * 3 px counts as a click.
 */
public class PinchableImageView extends androidx.appcompat.widget.AppCompatImageView {
    Matrix matrix;

    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;

    /**
     * Only DRAG lets ACTION_MOVE pan. NONE and MOVE_SCALE_CLICK leave the image still.
     */
    int touchMode = NONE;

    // Remember some things for zooming
    PointF lastPoint = new PointF();
    PointF startPoint = new PointF();
    /**
     * A scale of 1 is the fitted size from onMeasure, so the image can never be zoomed out smaller
     * than the view fit.
     */
    float minScale = 1f;
    float maxScale = 3f;
    float[] matrixValues;

    float scale = 1f;

    ScaleGestureDetector scaleDetector;

    Context context;

    // Size of view and previous view size (ie before rotation)
    int viewWidth, viewHeight, lastWidth, lastHeight;

    // We can be in one of these 3 states
    static final int MOVE_SCALE_CLICK = 2;

    //
    // Size of image when it is stretched to fit view.  Before we can
    // change the scale factor we need to know how big the image is at
    // the original scale
    //
    protected float origWidth, origHeight;

    /** Constructor */
    public PinchableImageView(Context context) {
        super(context);
        init(context);
    }
    public PinchableImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(Context ct) {
        super.setClickable(true);
        this.context = ct;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(matrix);
        // The image matrix is only used with ScaleType.MATRIX, so without this line setImageMatrix
        // would have no effect.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent rawEvent) {
                // Let the ScaleGestureDetector inspect all events.
                scaleDetector.onTouchEvent(rawEvent);
                PointF curr = new PointF(rawEvent.getX(), rawEvent.getY());

                switch (rawEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastPoint.set(curr);
                        startPoint.set(lastPoint);
                        touchMode = DRAG;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == DRAG) {
                            // ...move image
                            float dx = curr.x - lastPoint.x;
                            float dy = curr.y - lastPoint.y;
                            // Note the argument order: the view size goes in as contentSize and
                            // the scaled image size as viewSize. With a view of 1000 and an image
                            // of 1500 the drag passes through; with an image of 800 it becomes 0.
                            float fixTransX = scrollIfOverflow(dx, viewWidth, origWidth * scale);
                            float fixTransY = scrollIfOverflow(dy, viewHeight, origHeight * scale);
                            matrix.postTranslate(fixTransX, fixTransY);
                            // ...keep in bounds
                            keepInBounds();
                            // ...save last touch point
                            lastPoint.set(curr.x, curr.y);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        touchMode = NONE;
                        // The distances are truncated to int, so a move of 2.9 px still counts as
                        // a tap.
                        int xDistance = (int) Math.abs(curr.x - startPoint.x);
                        int yDistance = (int) Math.abs(curr.y - startPoint.y);
                        if (xDistance < 3 && yDistance < 3) performClick();
                        break;


                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = NONE;
                        break;
                }

                setImageMatrix(matrix);
                invalidate();
                // Consuming the stream keeps MOVE and UP events coming to this listener.
                return true;
            }
        });
    }

    /** When there is overflow scroll the image according */
    float scrollIfOverflow(float delta, float contentSize, float viewSize) {
        if (viewSize <= contentSize) return 0f;
        else return delta;
    }

    //
    // Prevent the image from going out of bounds.  When there
    // is overflow allow the image to be scrolled up to a point.
    // Otherwise keep the image centered.
    //
    void keepInBounds() {
        float transX, transY;
        matrix.getValues(matrixValues);
        transX = matrixValues[Matrix.MTRANS_X];
        transY = matrixValues[Matrix.MTRANS_Y];
        float fixTransX = getOffsetToBounds(transX, viewWidth, origWidth * scale);
        float fixTransY = getOffsetToBounds(transY, viewHeight, origHeight * scale);
        if (fixTransX != 0 || fixTransY != 0) matrix.postTranslate(fixTransX, fixTransY);
    }

    /**
     * Returns the shift that brings trans back into range. If the image is smaller than the view,
     * the allowed range is 0 up to the leftover space (view 1000, image 800 gives 0..200). If it
     * is larger, the range is view minus image up to 0 (image 1500 gives -500..0), so no empty
     * edge shows. For example, trans -600 returns +100.
     */
    float getOffsetToBounds(float trans, float contentSize, float viewSize) {
        float minTrans, maxTrans;
        if (viewSize <= contentSize) { // image width fits in this view, center it
            minTrans = 0;
            maxTrans = contentSize - viewSize;
        }
        else { // image is wider than this view, keep within edges
            minTrans = contentSize - viewSize;
            maxTrans = 0;
        }

        if (trans < minTrans) return -trans + minTrans;
        if (trans > maxTrans) return -trans + maxTrans;
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //
        // Rescales image on rotation
        //
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Returns before lastWidth and lastHeight are updated when either measured size is 0.
        if (lastWidth == viewWidth && lastHeight == viewHeight || viewWidth == 0 || viewHeight == 0)
            return;
        lastHeight = viewHeight;
        lastWidth = viewWidth;
        // Only the unzoomed image is refitted. A zoomed image keeps its matrix and is just clamped
        // by keepInBounds.
        if (scale == 1) {
            //
            // Fit image within view
            //
            Drawable drawable = getDrawable();
            // A zero intrinsic size would make the fit scale divide by zero.
            if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
                return;	// nothing to do
            int bmWidth = drawable.getIntrinsicWidth();
            int bmHeight = drawable.getIntrinsicHeight();
            float scaleX = (float) viewWidth / (float) bmWidth;
            float scaleY = (float) viewHeight / (float) bmHeight;
            // Example: a 1000x800 view and a 2000x1000 drawable give scaleX 0.5 and scaleY 0.8, so
            // the fit is 0.5. The image becomes 1000x500, centred by 150 px of space above and
            // below and 0 px at the sides.
            float fitScale = Math.min(scaleX, scaleY);
            matrix.setScale(fitScale, fitScale);
            //
            // Center the image
            //
            float redundantYSpace = (float) viewHeight - (fitScale * (float) bmHeight);
            float redundantXSpace = (float) viewWidth - (fitScale * (float) bmWidth);
            redundantYSpace /= (float) 2;
            redundantXSpace /= (float) 2;
            matrix.postTranslate(redundantXSpace, redundantYSpace);
            // origWidth and origHeight hold that fitted size (1000x500 in the example). Every
            // bounds check multiplies them by scale.
            origWidth = viewWidth - 2 * redundantXSpace;
            origHeight = viewHeight - 2 * redundantYSpace;
            setImageMatrix(matrix);
        }
        keepInBounds();
    }

    /**
     * ScaleListener detects user two finger scaling and scales image.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Leaving DRAG stops panning during and after the pinch until the next ACTION_DOWN.
            touchMode = MOVE_SCALE_CLICK;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            float origScale = scale;
            scale *= mScaleFactor;
            if (scale > maxScale) {
                scale = maxScale;
                // The factor is recomputed so the matrix lands exactly on the limit. For example,
                // scale 2.8 times 1.2 gives 3.36, clamped to 3, so the applied factor is 3/2.8 ≈
                // 1.071.
                mScaleFactor = maxScale / origScale;
            } else if (scale < minScale) {
                scale = minScale;
                mScaleFactor = minScale / origScale;
            }

            // While either scaled dimension still fits the view, zoom around the view centre so
            // the image stays centred. Otherwise zoom around the fingers.
            if (origWidth * scale <= viewWidth || origHeight * scale <= viewHeight)
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
            else
                matrix.postScale(mScaleFactor, mScaleFactor,
                        detector.getFocusX(), detector.getFocusY());

            keepInBounds();
            return true;
        }
    }

    // to change maxZoom after init
    public void setMaxZoom(float max) {
        // The new limit only takes effect on the next onScale. A current scale above it is clamped
        // down at that point.
        this.maxScale = max;
    }
}
