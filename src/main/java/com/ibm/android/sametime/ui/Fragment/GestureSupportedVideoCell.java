/*
 * Adds tap and optional pinch detection to a video cell. Each touch event goes to a
 * GestureDetector and, when a scale listener has been set, to a ScaleGestureDetector, and then to
 * the superclass handler. The constructors always create the GestureDetector with this cell as its
 * listener. Callers add behaviour through setOnDoubleTapListener and setOnScaleGestureListener;
 * the cell's own gesture callbacks do nothing.
 */
package com.ibm.android.sametime.ui.Fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.ibm.android.sametime.av.layer.STPVideoCell;

public class GestureSupportedVideoCell extends STPVideoCell implements GestureDetector.OnGestureListener {

    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleGestureDetector;

    public GestureSupportedVideoCell(Context context) {
        super(context);
        initGestureDetector(context);
    }

    public GestureSupportedVideoCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector(context);
    }

    public GestureSupportedVideoCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestureDetector(context);
    }

    /**
     * Final, so no subclass override can run while the constructors call it.
     */
    public final void initGestureDetector(Context context) {
        gestureDetector = new GestureDetector(context, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The return values of both detectors are discarded, and the view's result is whatever the
        // superclass handler returns.
        gestureDetector.onTouchEvent(event);
        if (scaleGestureDetector != null) {
            scaleGestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener);
    }

    /**
     * A null listener turns pinch detection off. Any other call builds a new detector, which drops
     * the previous one along with any pinch it was tracking.
     */
    public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        if (listener == null) {
            scaleGestureDetector = null;
            return;
        }
        scaleGestureDetector = new ScaleGestureDetector(getContext(), listener);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claims every down event for the detector; the other callbacks report that nothing was
        // handled.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        return;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        return;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

}
