/*
 * Reports every completed single tap as handled, so onTouchEvent of a GestureDetector built with
 * it returns true for that tap.
 */
package com.calrerio.smart_analysis.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * gesture listener that confirms single taps
 */
public class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }
}
