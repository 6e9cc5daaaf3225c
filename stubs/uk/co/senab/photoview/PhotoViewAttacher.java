/*
 * Pinches scale the image matrix around the gesture focus, clamped to 1–3x; unlike PhotoView,
 * there is no dragging, flinging or double-tap zoom.
 */
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/** Stand-in for PhotoView's attacher, which no registry here serves: pinch zoom of its own on the view's image matrix. */
public class PhotoViewAttacher extends ScaleGestureDetector.SimpleOnScaleGestureListener implements View.OnTouchListener {
    private static final float MIN_SCALE = 1f, MAX_SCALE = 3f;
    private final ImageView imageView;
    private final ScaleGestureDetector detector;
    private final Matrix matrix = new Matrix();
    private float scale = 1f;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        this.detector = new ScaleGestureDetector(imageView.getContext(), this);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(matrix);
        imageView.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onScale(ScaleGestureDetector gesture) {
        float next = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * gesture.getScaleFactor()));
        float factor = next / scale;
        scale = next;
        matrix.postScale(factor, factor, gesture.getFocusX(), gesture.getFocusY());
        imageView.setImageMatrix(matrix);
        return true;
    }
}
