/*
 * Draws one horizontal line across the plot area at the value of a single data point. Setters
 * change a shared Paint or the stored point and return this, so calls can be chained. paint maps
 * the point's Value to a y position through the value scale. It draws only when that position lies
 * between the plot area's top and bottom. When the renderer is hidden or has no point, paint
 * returns without drawing.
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

public class HorizontalLineRenderer implements IRenderer {
    private static final String TAG = "HorizontalLineRenderer";

    public enum LineStyle {
        Solid, Dashed, Dotted
    }

    private boolean mHidden = false;

    private DataPoint mDataPoint;
    private final Paint mLinePaint;


    public HorizontalLineRenderer() {
        mLinePaint = new Paint();
        mLinePaint.setColor(Color.BLUE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
        // This starting width of 2 is in raw pixels; only setWidth applies density scaling.
        mLinePaint.setStrokeWidth(2);
    }

    public HorizontalLineRenderer setHidden(boolean hidden) {
        this.mHidden = hidden;
        return this;
    }

    public HorizontalLineRenderer setColor(int color) {
        mLinePaint.setColor(color);
        return this;
    }

    public HorizontalLineRenderer setWidth(float width) {
        // Converts the width to pixels using display density, e.g. 2 at density 2.0 gives a 4 px
        // stroke.
        float density = T4Application.getContext().getResources().getDisplayMetrics().density;
        mLinePaint.setStrokeWidth(width * density);
        return this;
    }

    public HorizontalLineRenderer setDataPoint(DataPoint point) {
        mDataPoint = point;
        return this;
    }

    public HorizontalLineRenderer setLineStyle(LineStyle style) {
        // Dashed uses 10 on and 5 off; Dotted uses 2 on and 4 off with phase 1. A style matching
        // no branch, such as null, leaves the current effect in place.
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

        // Any exception while mapping or drawing is logged and swallowed, so this frame simply
        // lacks the line.
        try {
            float strokePosition = paintArgs.valueScale.getValuePosition(mDataPoint.Value);
            // Screen y grows downward, so top is at most bottom. A value outside the visible range
            // is skipped rather than clamped to the edge.
            if(strokePosition >= paintArgs.PlotAreaRect.top && strokePosition <= paintArgs.PlotAreaRect.bottom) {
                canvas.drawLine(paintArgs.PlotAreaRect.left, strokePosition, paintArgs.PlotAreaRect.right, strokePosition, mLinePaint);
            }
        } catch (Exception e) {
            Log.e(TAG, "paint(), Error", e);
        }
    }
}
