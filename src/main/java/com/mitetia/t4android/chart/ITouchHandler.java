/*
 * Supplies touch, gesture, double-tap and scale-gesture listeners, so a view can connect one
 * handler to Android's gesture detectors.
 */
package com.mitetia.t4android.chart;

import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;

public interface ITouchHandler {
    View.OnTouchListener getOnTouchListener();
    GestureDetector.OnGestureListener getOnGestureListener();
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
    ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();
}
