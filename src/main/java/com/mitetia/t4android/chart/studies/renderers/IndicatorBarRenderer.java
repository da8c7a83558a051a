/*
 * Draws a histogram study: for each point in the plot time range, a bar runs from the zero-value
 * position to the plotted value, centred on the point's time position. A bar is filled with the
 * rising colour unless, for that point, the falling-colour field gives a larger value than the
 * rising-colour field. Bars with a half-width of at least 0.5 px are filled rectangles, which also
 * get an outline once the half-width reaches the display density. Narrower bars become a single
 * vertical line. The setters store configuration and return the renderer for chaining, and
 * paintToContext reads all of it at draw time.
 */
package com.mitetia.t4android.chart.studies.renderers;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.mitetia.application.chart.chartdata.IDataPoint;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.ChartPaintContext;
import com.mitetia.application.chart.render.IChartRenderer;
import com.mitetia.application.chart.render.IStudyIndicatorBarRenderer;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.PaintArgs;
import com.mitetia.util.Range;
import com.mitetia.util.RangeType;

import java.util.List;

public class IndicatorBarRenderer implements IStudyIndicatorBarRenderer {
    private static final String TAG = "IndicatorBarRenderer";

    private IDataSource<IDataPoint> mDataSrc;
    private DataField mPlotField;
    /**
     * Optional per-point fields compared to pick each bar's colour; when both are null, both
     * values are 0 and every bar uses the rising colour.
     */
    private DataField mRisingColorField;
    private DataField mFallingColorField;

    private int mRisingColor = Color.TRANSPARENT;
    private int mFallingColor = Color.TRANSPARENT;
    private int mOutlineColor = Color.BLACK;

    private boolean mHidden = false;

    private final Paint mBarPaint;

    public IndicatorBarRenderer() {
        mBarPaint = new Paint();
        mBarPaint.setColor(Color.BLACK);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setAntiAlias(true);
        mBarPaint.setStrokeWidth(1.0f);
    }

    public IStudyIndicatorBarRenderer setHidden(boolean hidden) {
        mHidden = hidden;
        return this;
    }

    public IStudyIndicatorBarRenderer updateDateSource(IDataSource<IDataPoint> dataSrc, DataField plotField, DataField risingColorField, DataField fallingColorField) {
        mDataSrc = dataSrc;
        mPlotField = plotField;
        mRisingColorField = risingColorField;
        mFallingColorField = fallingColorField;

        return this;
    }

    /**
     * This form clears both colour fields, so every bar is filled with the rising colour.
     */
    public IStudyIndicatorBarRenderer updateDateSource(IDataSource<IDataPoint> dataSrc, DataField plotField) {
        mDataSrc = dataSrc;
        mPlotField = plotField;
        mRisingColorField =  null;
        mFallingColorField = null;

        return this;
    }

    /**
     * Sets rising and falling to the same colour, so bars are one colour whatever the colour
     * fields return.
     */
    public IStudyIndicatorBarRenderer setFillColor(int color) {
        mRisingColor = color;
        mFallingColor = color;
        return this;
    }

    public IStudyIndicatorBarRenderer setRisingColor(int color) {
        mRisingColor = color;
        return this;
    }

    public IStudyIndicatorBarRenderer setFallingColor(int color) {
        mFallingColor = color;
        return this;
    }

    public IStudyIndicatorBarRenderer setOutlineColor(int color) {
        mOutlineColor = color;
        return this;
    }

    public IStudyIndicatorBarRenderer setWidth(float width) {
        Resources res = T4Application.getContext().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // Floored to whole pixels, like the line widths of the other renderers; 0.75 dp at density
        // 1.0 becomes 0.
        float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
        lineWidth = (float)Math.floor(lineWidth);
        mBarPaint.setStrokeWidth(lineWidth);

        return this;
    }

    public IStudyIndicatorBarRenderer setLineStyle(IChartRenderer.LineStyle style) {
        if (style == IChartRenderer.LineStyle.Solid) {
            mBarPaint.setPathEffect(null);
        } else if (style == IChartRenderer.LineStyle.Dashed) {
            // Draws 10 px and skips 5 px; the dotted pattern draws 2 px and skips 4 px, starting 1
            // px into the pattern.
            PathEffect lineEffect = new DashPathEffect(new float[]{10,5}, 0);
            mBarPaint.setPathEffect(lineEffect);
        } else if (style == IChartRenderer.LineStyle.Dotted) {
            PathEffect lineEffect = new DashPathEffect(new float[]{2,4}, 1);
            mBarPaint.setPathEffect(lineEffect);
        }

        return this;
    }

    public void paintToContext(ChartPaintContext context) {
        if ((mDataSrc == null) || (mPlotField == null)) {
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

        // Unlike AreaRenderer, the hidden flag is checked only after the data source, canvas and
        // paint args are validated, so missing inputs are still logged while hidden.
        if (mHidden)
            return;

        canvas.save();

        try {
            // Half of the bar width; a 3 px bar gives 1.5 px on each side of xPos.
            float barWidth = (paintArgs.getBarWidth() / 2.0f);
            Range<NDateTime> toRange = paintArgs.getPlotTimeRange();
            Iterable<? extends IDataPoint> dataPoints = mDataSrc.getPointsBetween(toRange, RangeType.Extended);
            for (final IDataPoint dp : dataPoints) {
                float xPos = paintArgs.timeScale.getTimePosition(dp.getTime());

                double yPosValue = mPlotField.getDataPointValue(dp);
                float yPlotPos = paintArgs.valueScale.getValuePosition(yPosValue);
                float yTopPos, yBottomPos;

                float yOriginPos = paintArgs.valueScale.getValuePosition(0.0);
                // Orders the zero position and the value position into top and bottom, so negative
                // and positive values both give a valid rectangle.
                if (yOriginPos < yPlotPos) {
                    yTopPos = yOriginPos;
                    yBottomPos = yPlotPos;
                }
                else {
                    yTopPos = yPlotPos;
                    yBottomPos = yOriginPos;
                }

                double risingValue = 0;
                if (mRisingColorField != null)
                    risingValue = mRisingColorField.getDataPointValue(dp);

                double fallingValue = 0;
                if (mFallingColorField != null)
                    fallingValue = mFallingColorField.getDataPointValue(dp);

                int fillColor = mRisingColor;
                // Ties keep the rising colour; only a strictly larger falling value switches to
                // the falling colour.
                if (risingValue < fallingValue)
                    fillColor = mFallingColor;

                // Bars narrower than 1 px in total are drawn as a line, because a rectangle under
                // half a pixel wide on each side would barely render.
                if (barWidth >= 0.5f) {
                    mBarPaint.setColor(fillColor);
                    // Set after setColor, because setColor replaces the alpha with the colour's
                    // own alpha; PaintArgs.Alpha then applies to every bar.
                    mBarPaint.setAlpha(paintArgs.Alpha);
                    mBarPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawRect(xPos - barWidth, yTopPos, xPos + barWidth, yBottomPos, mBarPaint);

                    // The outline needs a half-width of at least one density unit; with a 3 px bar
                    // at density 2.0, the half-width of 1.5 is below 2.0, so only the fill is
                    // drawn.
                    if (barWidth >= (paintArgs.DisplayDensity * 1.0f)) {
                        mBarPaint.setColor(mOutlineColor);
                        mBarPaint.setAlpha(paintArgs.Alpha);
                        mBarPaint.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(xPos - barWidth, yTopPos, xPos + barWidth, yBottomPos, mBarPaint);
                    }
                } else {
                    mBarPaint.setColor(fillColor);
                    mBarPaint.setAlpha(paintArgs.Alpha);
                    // The style is not reset here, so the line uses whichever style the paint had
                    // from the last bar it drew.
                    canvas.drawLine(xPos, yTopPos, xPos, yBottomPos, mBarPaint);
                }
            }
        }
        catch(Exception ex) {
            Log.e(TAG, "paint(), Error", ex);
        }
        finally{
            canvas.restore();
        }
    }
}
