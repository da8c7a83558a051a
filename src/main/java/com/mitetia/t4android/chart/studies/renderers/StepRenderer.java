/*
 * Draws one series as a stepped line: each value is held flat until it changes, and at that point
 * the line either rises vertically to the new level or jumps to it, leaving a gap. The setters
 * store the source, field, riser flag, extension time, offset and hidden flag, or restyle the
 * shared paint, and return the renderer for chaining. On each paint, paintToContext rebuilds the
 * single reused path from the points in the plot time range. It optionally carries the last level
 * on to a given time, then strokes the path.
 */
package com.mitetia.t4android.chart.studies.renderers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.util.TypedValue;

import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.ChartPaintContext;
import com.mitetia.application.chart.render.IChartRenderer;
import com.mitetia.application.chart.render.IStudyStepRenderer;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.PaintArgs;
import com.mitetia.util.Range;
import com.mitetia.util.RangeType;

public class StepRenderer implements IStudyStepRenderer {

    private static final String TAG = "StepRenderer";
    private IDataSource<? extends IDataPointValue> mDataSrc;
    private DataField mField;
    /**
     * True draws a vertical riser at each change of value; false lifts the pen instead.
     */
    private boolean mDrawRisers = true;
    /**
     * When set, the last level is drawn on to this time if it lies to the right of the last point;
     * null means no extension.
     */
    private NDateTime mExtendTo = null;
    private int mOffset = 0;
    private boolean mHidden = false;

    private final Paint mLinePaint = new Paint();
    private final Path mLinePath;

    //<editor-fold desc="Ctor">
    public StepRenderer() {
        // Defaults are a blue, anti-aliased, 1 px stroke with no dash effect.
        mLinePaint.setColor(Color.BLUE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(1);

        mLinePath = new Path();
    }
    //</editor-fold>

    //<editor-fold desc="IStudyStepRenderer">
    @Override
    public IStudyStepRenderer setHidden(boolean value) {
        mHidden = value;
        return this;
    }

    /**
     * The source and field are only stored here; a null value is reported at paint time.
     */
    @Override
    public IStudyStepRenderer updateDateSource(IDataSource<? extends IDataPointValue> dataSource, DataField dataField) {
        mDataSrc = dataSource;
        mField = dataField;
        return this;
    }

    @Override
    public IStudyStepRenderer setDrawRisers(boolean value) {
        mDrawRisers = value;
        return this;
    }

    @Override
    public IStudyStepRenderer setExtendTo(NDateTime endTime) {
        mExtendTo = endTime;
        return this;
    }

    @Override
    public IStudyStepRenderer setOffset(int value) {
        mOffset = value;
        return this;
    }

    @Override
    public IStudyStepRenderer setColor(int value) {
        mLinePaint.setColor(value);
        return this;
    }

    /**
     * The value is taken as density-independent pixels and the pixel result is floored: 1 dp at
     * density 1.5 gives 1.5, stored as 1, and 1.5 dp at density 2.0 gives 3.
     */
    @Override
    public IStudyStepRenderer setWidth(float value) {
        float pixels = (float)Math.floor(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value,
                T4Application.getContext().getResources().getDisplayMetrics()));
        mLinePaint.setStrokeWidth(pixels);
        return this;
    }

    /**
     * Dashed draws 10 px on and 5 px off; Dotted draws 2 px on and 4 px off, starting 1 px into
     * the pattern; any other style leaves the current effect unchanged.
     */
    @Override
    public IStudyStepRenderer setLineStyle(IChartRenderer.LineStyle value) {

        if (value == IChartRenderer.LineStyle.Solid) {
            mLinePaint.setPathEffect(null);
        }
        else if (value == IChartRenderer.LineStyle.Dashed) {
            mLinePaint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));
        }
        else if (value == IChartRenderer.LineStyle.Dotted) {
            mLinePaint.setPathEffect(new DashPathEffect(new float[] { 2, 4 }, 1));
        }

        return this;
    }
    //</editor-fold>

    //<editor-fold desc="IChartRenderer">
    @Override
    public void paintToContext(ChartPaintContext paintCtx) {
        if (mHidden) {
            return;
        }

        if (mDataSrc == null || mField == null) {
            Log.e(TAG, "paintToContext(), Data source not defined.");
            return;
        }

        PaintArgs paintArgs;
        Canvas canvas;

        //<editor-fold desc="Fetch Context/PaintArgs/Canvas">
        canvas = (Canvas) paintCtx.getObject("canvas");

        if (canvas == null) {
            Log.e(TAG, "paintToContext(), No canvas present in the chart paint context.");
            return;
        }

        paintArgs = (PaintArgs) paintCtx.getObject("paint_args");

        if (paintArgs == null) {
            Log.e(TAG, "paintToContext(), No paint args present in the chart paint context.");
            return;
        }
        //</editor-fold>

        canvas.save();

        // The restore in the finally block balances the save above, even when building the path
        // throws.
        try {

            float timePos;
            float valuePos;
            // Used after the loop to end the last flat run and by the extension check.
            float lastTimePos = 0;
            float lastValuePos = 0;
            boolean firstPointFound = false;
            Double dataPtVal;

            // Same pixel offset and widened fetch range as in the other study renderers: a
            // 2-interval offset at 7.5 px per interval moves every point 15 px.
            float offsetPx = Math.round(mOffset * paintArgs.timeScale.getIntervalSize());
            Range<NDateTime> plotTimeRng = paintArgs.getPlotTimeRange();
            if(mOffset != 0) plotTimeRng = plotTimeRng.expanded(paintArgs.timeScale.getPlotTimeRange(mOffset));

            // The path is kept between paints, so it is cleared before the new points are added.
            mLinePath.rewind();
            // Example: points at x 0, 10 and 20 with y 100, 100 and 80 give moveTo(0,100); the
            // second point adds nothing; the third adds lineTo(20,100) and, with risers,
            // lineTo(20,80).
            for (IDataPointValue dpv : mDataSrc.getPointsBetween(plotTimeRng, RangeType.Extended)) {
                timePos = paintArgs.timeScale.getTimePosition(dpv.getTime()) + offsetPx;
                dataPtVal = mField.getDataPointValue(dpv);
                valuePos = paintArgs.valueScale.getValuePosition(dataPtVal);

                if (firstPointFound) {
                    // An unchanged value adds nothing. The flat run is drawn when the value next
                    // changes, ending at that point's x, or after the loop at the last point.
                    if(valuePos != lastValuePos) {
                        mLinePath.lineTo(timePos, lastValuePos);

                        if(mDrawRisers) {
                            mLinePath.lineTo(timePos, valuePos);
                        }
                        else {
                            // Without a riser, the next flat run starts at the new level with no
                            // vertical join.
                            mLinePath.moveTo(timePos, valuePos);
                        }
                    }
                }
                else {
                    mLinePath.moveTo(timePos, valuePos);
                    firstPointFound = true;
                }

                lastTimePos = timePos;
                lastValuePos = valuePos;
            }

            if (firstPointFound) {
                // Ends the last flat run at the final point's x; in the example this is (20,80), a
                // zero-length segment because the riser already reached it.
                mLinePath.lineTo(lastTimePos, lastValuePos);
            }

            if (mExtendTo != null && firstPointFound) {
                // The extension keeps the offset, so it lines up with the shifted points.
                timePos = paintArgs.timeScale.getTimePosition(mExtendTo) + offsetPx;

                // An extension time at or left of the last point adds nothing.
                if(timePos > lastTimePos) {
                    mLinePath.lineTo(timePos, lastValuePos);
                }
            }

            // One stroke draws the whole path, with the dash effect and width set through the
            // setters.
            canvas.drawPath(mLinePath, mLinePaint);
        }
        catch (Exception ex) {
            Log.e(TAG, "paint(), Error", ex);
        }
        finally {
            canvas.restore();
        }
    }
    //</editor-fold>
}
