/*
 * Draws one horizontal reference line across a chart's plot area at a configurable value, dashed
 * by default. The setters return this so they can be chained, and they change either the stored
 * value and hidden flag or a single reused Paint. paintToContext reads that state each time it
 * draws. It needs a Canvas and PaintArgs from the paint context; if either is missing or placing
 * the value throws, it logs an error and draws nothing.
 */
package com.mitetia.t4android.chart.studies.renderers;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.mitetia.application.chart.render.ChartPaintContext;
import com.mitetia.application.chart.render.IChartRenderer;
import com.mitetia.application.chart.render.IStudyZeroLineRenderer;
import com.mitetia.t4android.Colors;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.PaintArgs;

public class ZeroLineRenderer implements IStudyZeroLineRenderer {
    private static final String TAG = "ZeroLineRenderer";
    public ZeroLineRenderer() {
        // With no argument the line sits at value 0.
        this(0);
    }

    public ZeroLineRenderer(final double value) {
        mValue = value;
        mLinePaint = new Paint();
        mLinePaint.setColor(Colors.chartBorderColor());
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(1.0f);
        // The default dash is 10 px drawn and 5 px skipped with phase 0, the same pattern
        // setLineStyle uses for Dashed.
        mLinePaint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));
    }
    @Override
    public IStudyZeroLineRenderer setHidden(boolean hidden) {
        mHidden = hidden;
        return this;
    }

    @Override
    public IStudyZeroLineRenderer setValue(double value) {
        mValue = value;
        return this;
    }

    @Override
    public IStudyZeroLineRenderer setColor(Integer color) {
        mLinePaint.setColor(color);
        return this;
    }

    @Override
    public IStudyZeroLineRenderer setWidth(float widthDp) {
        DisplayMetrics dm = T4Application.getContext().getResources().getDisplayMetrics();
        // The width is given in density-independent pixels and converted with the application
        // context's display metrics.
        float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp,dm);
        // The converted width is floored, so 1 dp at density 1.5 gives 1.5 px and is drawn at 1
        // px. Anything under 1 px becomes 0, which Paint draws as a hairline.
        widthPx = (float)Math.floor(widthPx);
        mLinePaint.setStrokeWidth(widthPx);
        return this;
    }

    @Override
    public IStudyZeroLineRenderer setLineStyle(IChartRenderer.LineStyle lineStyle) {
        // Any style other than these three leaves the current path effect unchanged.
        if (lineStyle == IChartRenderer.LineStyle.Solid) {
            this.mLinePaint.setPathEffect(null);
        } else if (lineStyle == IChartRenderer.LineStyle.Dashed) {
            this.mLinePaint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));
        } else if (lineStyle == IChartRenderer.LineStyle.Dotted) {
            // Dotted uses 2 px drawn and 4 px skipped, starting one pixel into the pattern.
            this.mLinePaint.setPathEffect(new DashPathEffect(new float[] { 2, 4 }, 1));
        }
        return this;
    }

    @Override
    public void paintToContext(ChartPaintContext context) {
        if (this.mHidden)
            return;
        final Canvas canvas = (Canvas) context.getObject("canvas");
        if (canvas == null) {
            Log.e(TAG, "paintToContext(), No canvas present in the chart paint context.");
            return;
        }
        PaintArgs args = (PaintArgs) context.getObject("paint_args");
        if (args == null) {
            Log.e(TAG, "paintToContext(), No paint args present in the chart paint context.");
            return;
        }

        try {

            // The chart's value scale converts the stored value to a y pixel, and the path then
            // spans the plot area's full width at that height.
            float zeroLineY = args.valueScale.getValuePosition(this.mValue);
            // rewind clears the previous paint's segments but keeps the path's storage, so
            // repeated paints reuse one Path.
            mPath.rewind();
            mPath.moveTo(args.PlotAreaRect.left, zeroLineY);
            mPath.lineTo(args.PlotAreaRect.right, zeroLineY);

            canvas.drawPath(mPath, this.mLinePaint);

        } catch (Exception e) {
            Log.e(TAG, "paint(), Error", e);
        }
    }

    private double mValue;
    private final Paint mLinePaint;
    private final Path mPath = new Path();
    private boolean mHidden = false;
}
