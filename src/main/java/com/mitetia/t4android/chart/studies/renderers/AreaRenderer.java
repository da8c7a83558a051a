/*
 * Draws a study series as a line over a filled area that runs between the line and the zero-value
 * position, with one paint for the part above that position and another for the part below. The
 * setters configure the data source and field, a horizontal offset in intervals, colours, line
 * width, dash style and visibility, and each returns the renderer for chaining. paintToContext
 * reads the canvas and PaintArgs from the paint context and builds two paths from the fetched
 * points. It fills the crest path twice under opposite clips split at the zero position, then
 * strokes the line path on top. The paths, paints and clip rectangle are fields reused on every
 * paint call.
 */
package com.mitetia.t4android.chart.studies.renderers;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.ChartPaintContext;
import com.mitetia.application.chart.render.IChartRenderer;
import com.mitetia.application.chart.render.IStudyAreaRenderer;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.PaintArgs;
import com.mitetia.util.Range;
import com.mitetia.util.RangeType;

import java.util.List;

public class AreaRenderer implements IStudyAreaRenderer {
    private static final String TAG = "AreaRenderer";

    /**
     * Both are set together by updateDateSource; while either is null, paintToContext logs an
     * error and draws nothing.
     */
    private IDataSource<? extends IDataPointValue> mDataSrc = null;
    private DataField mField = null;
    /**
     * Whole time intervals to shift the series horizontally; paintToContext multiplies it by the
     * interval size, so a negative value shifts left.
     */
    private int mOffset = 0;

    private boolean mHidden = false;

    private final RectF mClipRect;
    private final Paint mLinePaint;
    private final Paint mPosAreaPaint;
    private final Paint mNegAreaPaint;
    private final Path mLinePath;
    /**
     * Outline of the filled area: it starts on the zero position under the first point, follows
     * every point, and drops back to the zero position under the last point.
     */
    private final Path mCrestPath;

    public AreaRenderer() {
        mLinePaint = new Paint();
        mLinePaint.setColor(Color.BLACK);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(1.0f);

        mPosAreaPaint = new Paint();
        mPosAreaPaint.setColor(Color.rgb(0,0, 150));
        mPosAreaPaint.setStyle(Paint.Style.FILL);
        mPosAreaPaint.setAntiAlias(true);

        // Starts with the same colour as the positive paint, so both halves look alike until
        // setNegativeAreaColor is called.
        mNegAreaPaint = new Paint();
        mNegAreaPaint.setColor(Color.rgb(0,0, 150));
        mNegAreaPaint.setStyle(Paint.Style.FILL);
        mNegAreaPaint.setAntiAlias(true);

        mLinePath = new Path();
        mCrestPath = new Path();
        mCrestPath.setFillType(Path.FillType.WINDING);

        mClipRect = new RectF();
    }

    public IStudyAreaRenderer setHidden(boolean hidden) {
        mHidden = hidden;
        return this;
    }

    public IStudyAreaRenderer updateDateSource(IDataSource<? extends IDataPointValue> dataSrc, DataField field) {
        mDataSrc = dataSrc;
        mField = field;

        return this;
    }

    public IStudyAreaRenderer setOffset(int offset) {
        mOffset = offset;
        return this;
    }

    public IStudyAreaRenderer setLineColor(int color) {
        mLinePaint.setColor(color);
        return this;
    }

    public IStudyAreaRenderer setPositiveAreaColor(int color) {
        mPosAreaPaint.setColor(color);
        return this;
    }

    public IStudyAreaRenderer setNegativeAreaColor(int color) {
        mNegAreaPaint.setColor(color);
        return this;
    }

    /**
     * Converts dp to pixels and floors the result; for example, 1.5 dp at density 2.0 gives 3 px
     * and at density 1.5 gives 2.25, floored to 2 px.
     */
    public IStudyAreaRenderer setLineWidth(float width) {
        Resources res = T4Application.getContext().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
        lineWidth = (float)Math.floor(lineWidth);
        mLinePaint.setStrokeWidth(lineWidth);

        return this;
    }

    public IStudyAreaRenderer setLineStyle(IChartRenderer.LineStyle style) {
        if (style == IChartRenderer.LineStyle.Solid) {
            mLinePaint.setPathEffect(null);
        } else if (style == IChartRenderer.LineStyle.Dashed) {
            // Dash pattern of 10 px drawn, then 5 px skipped; the dotted pattern below draws 2 and
            // skips 4, starting 1 px into the pattern.
            PathEffect lineEffect = new DashPathEffect(new float[]{10,5}, 0);
            mLinePaint.setPathEffect(lineEffect);
        } else if (style == IChartRenderer.LineStyle.Dotted) {
            PathEffect lineEffect = new DashPathEffect(new float[]{2,4}, 1);
            mLinePaint.setPathEffect(lineEffect);
        }

        return this;
    }

    public void paintToContext(ChartPaintContext context) {
        if (mHidden)
            return;

        if ((mDataSrc == null) || (mField == null)) {
            Log.e(TAG, "paintToContext(), Data source not defined.");
            return;
        }

        Canvas canvas = (Canvas)context.getObject("canvas");
        if (canvas == null) {
            Log.e(TAG, "paintToContext(), No canvas present in the chart paint context.");
            return;
        }

        PaintArgs paintArgs = (PaintArgs)context.getObject("paint_args");
        if (paintArgs == null) {
            Log.e(TAG, "paintToContext(), No paint args present in the chart paint context.");
            return;
        }

        // This outer save is paired with the restore in finally, so the canvas state is restored
        // even when drawing throws.
        canvas.save();

        try {
            // Shift in pixels, rounded to a whole pixel; an interval of 7.4 px with an offset of 3
            // gives 22.2, which becomes 22.
            float xOffset = paintArgs.timeScale.getIntervalSize() * mOffset;
            xOffset = Math.round(xOffset);

            float posValueAxis = 0;
            boolean pathIntialized = false;
            Range<NDateTime> timeRange = paintArgs.getPlotTimeRange();
            // With an offset, points outside the plain plot range can be shifted into view, so the
            // fetch range is widened by the range for the offset.
            if (mOffset != 0) {
                Range<NDateTime> offsetRange = paintArgs.timeScale.getPlotTimeRange(mOffset);
                timeRange = timeRange.expanded(offsetRange);
            }
            Iterable<? extends IDataPointValue> dataPoints = mDataSrc.getPointsBetween(timeRange, RangeType.Extended);

            // The paths are fields kept between calls, so they must be cleared before new points
            // are appended.
            mLinePath.rewind();
            mCrestPath.rewind();
            // Pixel position of the value 0.0; the area is filled between this line and the
            // series.
            posValueAxis = paintArgs.valueScale.getValuePosition(0.0);
            float prevXPos = 0;
            for(final IDataPointValue dp : dataPoints) {
                prevXPos = paintArgs.timeScale.getTimePosition(dp.getTime()) + xOffset;
                double yPosValue = mField.getDataPointValue(dp);
                float yPos = paintArgs.valueScale.getValuePosition(yPosValue);

                // The first point starts the line path and also raises the crest path from the
                // zero position to the point; every later point extends both paths.
                if (pathIntialized) {
                    mLinePath.lineTo(prevXPos, yPos);
                    mCrestPath.lineTo(prevXPos, yPos);
                } else {
                    mLinePath.moveTo(prevXPos, yPos);

                    float xPos = paintArgs.timeScale.getTimePosition(dp.getTime()) + xOffset;
                    mCrestPath.moveTo(xPos, posValueAxis);
                    mCrestPath.lineTo(xPos, yPos);
                    pathIntialized = true;
                }
            }

            // Closes the crest shape back down to the zero position under the last point, so
            // filling it covers the area between the series and zero.
            mCrestPath.lineTo(prevXPos, posValueAxis);

            // The first fill removes the band from the zero position to the plot bottom, so the
            // positive paint only reaches the part above the zero line on screen.
            mClipRect.set(paintArgs.PlotAreaRect.left, posValueAxis, paintArgs.PlotAreaRect.right, paintArgs.PlotAreaRect.bottom);
            // Each fill gets its own save and restore so its clip does not combine with the clip
            // of the other fill.
            canvas.save();
            canvas.clipRect(paintArgs.PlotAreaRect);
            canvas.clipRect(mClipRect, Region.Op.DIFFERENCE);
            canvas.drawPath(mCrestPath, mPosAreaPaint);
            canvas.restore();

            // The second fill removes the band from the plot top to the zero position, leaving
            // only the part below it for the negative paint.
            mClipRect.set(paintArgs.PlotAreaRect.left, paintArgs.PlotAreaRect.top, paintArgs.PlotAreaRect.right, posValueAxis);
            canvas.save();
            canvas.clipRect(paintArgs.PlotAreaRect);
            canvas.clipRect(mClipRect, Region.Op.DIFFERENCE);
            canvas.drawPath(mCrestPath, mNegAreaPaint);
            canvas.restore();

            // The line is stroked after both fills so it stays visible on top of the area.
            canvas.drawPath(mLinePath, mLinePaint);
        }
        catch(Exception ex) {
            Log.e(TAG, "paint(), Error", ex);
        }
        finally{
            canvas.restore();
        }
    }
}
