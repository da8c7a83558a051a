/*
 * Draws one series as a line and fills the area between that line and a center level, showing the
 * fill only where it lies beyond the overbought or oversold level. The setters store the source,
 * field, levels, offset and hidden flag, or restyle the line and crest paints, and return the
 * renderer for chaining. In one pass over the points in the plot time range, paintToContext builds
 * both the line path and a crest outline. It then fills the crest, clipped to the plot area minus
 * the band between the two levels, and strokes the line over it.
 */
package com.mitetia.t4android.chart.studies.renderers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.util.TypedValue;

import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.ChartPaintContext;
import com.mitetia.application.chart.render.IChartRenderer;
import com.mitetia.application.chart.render.IStudyWaveLineRenderer;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.PaintArgs;
import com.mitetia.util.Range;
import com.mitetia.util.RangeType;

public class WaveLineRenderer implements IStudyWaveLineRenderer {

    private static final String TAG = "WaveLineRenderer";
    private IDataSource<IDataPointValue> mDataSrc;
    private DataField mField;
    /**
     * The levels are data values, turned into y positions on each paint; their defaults are 50, 80
     * and 20.
     */
    private double mCenterLevel = 50d;
    private double mOverBoughtLevel = 80d;
    private double mOverSoldLevel = 20d;
    private int mOffset = 0;
    private boolean mHidden = false;

    /**
     * The band between the overbought and oversold positions that is cut out of the crest fill;
     * reused across paints.
     */
    private final RectF mClipRect = new RectF();
    private final Paint mLinePaint = new Paint();
    private final Paint mCrestPaint;
    private final Path mLinePath;
    /**
     * The crest outline runs from the center level to the series, along it, and back to the center
     * level; filling closes it.
     */
    private final Path mCrestPath;

    //<editor-fold desc="Ctor">
    public WaveLineRenderer() {
        // Defaults: a red, 1 px, anti-aliased line and a dark red filled crest.
        mLinePaint.setColor(Color.RED);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(1);

        mCrestPaint = new Paint();
        mCrestPaint.setColor(Color.rgb(150, 0, 0));
        mCrestPaint.setStyle(Paint.Style.FILL);
        mCrestPaint.setAntiAlias(true);

        mLinePath = new Path();

        mCrestPath = new Path();
        mCrestPath.setFillType(Path.FillType.WINDING);
    }
    //</editor-fold>

    //<editor-fold desc="IStudyWaveLineRenderer">
    @Override
    public IStudyWaveLineRenderer setHidden(boolean value) {
        mHidden = value;
        return this;
    }

    /**
     * The source and field are only stored here; a null value is reported at paint time.
     */
    @Override
    public IStudyWaveLineRenderer updateDateSource(IDataSource<IDataPointValue> dataSource, DataField dataField) {
        mDataSrc = dataSource;
        mField = dataField;

        return this;
    }

    @Override
    public IStudyWaveLineRenderer setOffset(int value) {
        mOffset = value;
        return this;
    }

    @Override
    public IStudyWaveLineRenderer setCenterLevel(double value) {
        mCenterLevel = value;
        return this;
    }

    @Override
    public IStudyWaveLineRenderer setOverBoughtLevel(double value) {
        mOverBoughtLevel = value;
        return this;
    }

    @Override
    public IStudyWaveLineRenderer setOverSoldLevel(double value) {
        mOverSoldLevel = value;
        return this;
    }

    @Override
    public IStudyWaveLineRenderer setLineColor(int value) {
        mLinePaint.setColor(value);
        return this;
    }

    @Override
    public IStudyWaveLineRenderer setCrestColor(int value) {
        mCrestPaint.setColor(value);
        return this;
    }

    /**
     * The value is taken as density-independent pixels and the pixel result is floored; 2 dp at
     * density 1.5 gives 3 px.
     */
    @Override
    public IStudyWaveLineRenderer setWidth(float value) {
        float pixels = (float)Math.floor(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value,
                T4Application.getContext().getResources().getDisplayMetrics()));
        mLinePaint.setStrokeWidth(pixels);
        return this;
    }

    /**
     * Only the line is styled; the crest fill is unaffected. A style other than the three listed
     * leaves the current effect in place.
     */
    @Override
    public IStudyWaveLineRenderer setLineStyle(IChartRenderer.LineStyle value) {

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

        // The restore in the finally block balances the outer save, even when an exception is
        // thrown.
        try {
            // After the loop, timePos holds the last point's x, which the crest needs in order to
            // return to the center level; it stays 0 if no point is fetched.
            float timePos = 0;
            float valuePos;
            boolean firstPointFound = false;
            Double dataPtVal;

            float offsetPx = Math.round(mOffset * paintArgs.timeScale.getIntervalSize());
            Range<NDateTime> plotTimeRng = paintArgs.getPlotTimeRange();
            if(mOffset != 0) plotTimeRng = plotTimeRng.expanded(paintArgs.timeScale.getPlotTimeRange(mOffset));

            mLinePath.rewind();
            mCrestPath.rewind();

            // The levels do not depend on the points, so they are converted once, before the loop.
            float overBoughtPos = paintArgs.valueScale.getValuePosition(mOverBoughtLevel);
            float overSoldPos = paintArgs.valueScale.getValuePosition(mOverSoldLevel);
            float centerPos = paintArgs.valueScale.getValuePosition(mCenterLevel);

            // Each point extends both the line and the crest outline, keeping the two in step.
            for (IDataPointValue dpv : mDataSrc.getPointsBetween(plotTimeRng, RangeType.Extended)) {
                timePos = paintArgs.timeScale.getTimePosition(dpv.getTime()) + offsetPx;
                dataPtVal = mField.getDataPointValue(dpv);
                valuePos = paintArgs.valueScale.getValuePosition(dataPtVal);

                if (firstPointFound) {
                    mLinePath.lineTo(timePos, valuePos);
                    mCrestPath.lineTo(timePos, valuePos);
                } else {
                    mLinePath.moveTo(timePos, valuePos);
                    // The crest begins on the center level at the first point's x and then rises
                    // or falls to the point itself.
                    mCrestPath.moveTo(timePos, centerPos);
                    mCrestPath.lineTo(timePos, valuePos);
                    firstPointFound = true;
                }
            }

            // Drops from the last point back to the center level. Example: points (0,30), (10,10),
            // (20,40) with the center at y 50 give the outline (0,50), (0,30), (10,10), (20,40),
            // (20,50).
            mCrestPath.lineTo(timePos, centerPos);

            //<editor-fold desc="Crest and Channels">
            mClipRect.set(paintArgs.PlotAreaRect.left,
                          overBoughtPos,
                          paintArgs.PlotAreaRect.right,
                          overSoldPos);

            // The band spans the plot's width from the overbought y (top) to the oversold y
            // (bottom). With overbought at y 40 and oversold at y 160, the crest shows only above
            // 40 and below 160. The inner save and restore keep both clips to the crest fill, so
            // the line drawn afterwards is not clipped.
            canvas.save();
            canvas.clipRect(paintArgs.PlotAreaRect);
            // DIFFERENCE removes the band from the plot-area clip, leaving only the parts beyond
            // the two levels.
            canvas.clipRect(mClipRect, Region.Op.DIFFERENCE);
            canvas.drawPath(mCrestPath, mCrestPaint);
            canvas.restore();
            //</editor-fold>

            canvas.drawPath(mLinePath, mLinePaint);
        }
        catch (Exception ex) {
            Log.e(TAG, "paint(), Error", ex);
        }
        finally {
            // Balances the outer save, so the canvas leaves this method as it entered.
            canvas.restore();
        }
    }
    //</editor-fold>
}
