/*
 * Reports and sets the view's horizontal position as a fraction of the default display's width.
 * The width comes from the application context, not the parent view, so 0 is the left screen edge
 * and 1.0 is one full screen width to the right.
 */
package com.mitetia.t4android.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.mitetia.t4android.T4Application;

public class SlidingLinearLayout extends LinearLayout {

    private static final String TAG = SlidingLinearLayout.class.getName();

    public SlidingLinearLayout(Context context) {
        super(context);
    }

    public SlidingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The X position as a fraction of the screen width.
    public float getXFraction() {
        // E.g. x of 540 on a display 1080 pixels wide gives 0.5. A zero width returns 0 instead of
        // dividing by zero.
        final float screenWidth = getScreenWidth();
        return (screenWidth == 0) ? 0 : this.getX() / screenWidth;
    }

    /*
     * Set the X position as a fraction of the screen width; the inverse of getXFraction().
     */
    public void setXFraction(float xFraction) {
        final float screenWidth = getScreenWidth();
        this.setX((screenWidth > 0) ? (xFraction * screenWidth) : 0);
    }

    /**
     * Reads the default display's full width in pixels on every call; nothing is cached.
     */
    private int getScreenWidth() {
        Context ctx = T4Application.getContext();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.x;
    }
}
