/*
 * Draws one vertical line spanning the plot area's full height at the time of a single data point.
 * Setters adjust the shared Paint, hidden flag or stored point and return this for chaining. paint
 * turns the point's time into an x position through the time scale. It draws only when that x
 * falls between the plot area's left and right edges. When the renderer is hidden or holds no
 * point, paint returns without drawing.
 */
package com.mitetia.t4android.chart.drawingtools.renderers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.Log;

import com.mitetia.application.chart.chartdata.DataPoint;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.IRenderer;
import com.mitetia.t4android.chart.PaintArgs;

public class VerticalLineRenderer implements IRenderer {
    private static final String TAG = "VerticalLineRenderer";

    public enum LineStyle {
        Solid, Dashed, Dotted
    }

    private boolean mHidden = false;

    private DataPoint mDataPoint;
    private final Paint mLinePaint;


    public VerticalLineRenderer() {
        mLinePaint = new Paint();
        mLinePaint.setColor(Color.BLUE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
        // The initial stroke of 2 is in raw pixels, not density-scaled until setWidth is called.
        mLinePaint.setStrokeWidth(2);
    }

    public VerticalLineRenderer setHidden(boolean hidden) {
        this.mHidden = hidden;
        return this;
    }

    public VerticalLineRenderer setColor(int color) {
        mLinePaint.setColor(color);
        return this;
    }

    public VerticalLineRenderer setWidth(float width) {
        // The requested width is multiplied by screen density, e.g. 3 at density 1.5 becomes a 4.5
        // px stroke.
        float density = T4Application.getContext().getResources().getDisplayMetrics().density;
        mLinePaint.setStrokeWidth(width * density);
        return this;
    }

    public VerticalLineRenderer setDataPoint(DataPoint point) {
        mDataPoint = point;
        return this;
    }

    public VerticalLineRenderer setLineStyle(LineStyle style) {
        // Dash arrays alternate on and off lengths in pixels. A null or unmatched style keeps
        // whatever path effect is already set.
        if(style == LineStyle.Solid) {
            mLinePaint.setPathEffect(null);
        } else if(style == LineStyle.Dashed) {
            mLinePaint.setPathEffect(new DashPathEffect(new float[] {10, 5}, 0));
        } else if(style == LineStyle.Dotted) {
            mLinePaint.setPathEffect(new DashPathEffect(new float[] {2, 4}, 1));
        }
        return this;
    }

    @Override
    public void paint(Canvas canvas, PaintArgs paintArgs) {
        if (mHidden || mDataPoint == null) {
            return;
        }

        // Errors from the time scale or canvas are logged, not thrown, so a failure only omits
        // this line.
        try {

            float strokePosition = paintArgs.timeScale.getTimePosition(mDataPoint.getTime());
            // A time outside the visible x span is skipped instead of being pinned to the border.
            if (strokePosition >= paintArgs.PlotAreaRect.left && strokePosition <= paintArgs.PlotAreaRect.right) {
                canvas.drawLine(strokePosition, paintArgs.PlotAreaRect.top, strokePosition, paintArgs.PlotAreaRect.bottom, mLinePaint);
            }
        } catch (Exception e) {
            Log.e(TAG, "paint(), Error", e);
        }
    }
}
