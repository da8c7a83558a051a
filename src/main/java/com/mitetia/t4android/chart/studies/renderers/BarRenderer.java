/*
 * Draws a price bar series in the chart style selected by the BarType of the bar configuration.
 * paintToContext checks that a series, a canvas and PaintArgs are present and that neither the
 * plot range nor the series is empty. It then dispatches on the type: Line, Renko, PointAndFigure
 * and CandleStick each have their own method, and every other type goes to paintOHLC. The line,
 * candlestick and OHLC methods fetch points in the plot time range and turn the configured dp
 * thickness into whole pixels. They draw with one shared Paint whose style, width and colour are
 * reset as each shape needs, inside a canvas save and restore.
 */
package com.mitetia.t4android.chart.studies.renderers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.IBarDataPoint;
import com.mitetia.application.chart.render.ChartPaintContext;
import com.mitetia.application.chart.render.IBarRenderer;
import com.mitetia.application.chart.studies.BarStudy;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.PaintArgs;
import com.mitetia.util.Range;
import com.mitetia.util.RangeType;

import java.util.List;

public class BarRenderer implements IBarRenderer {
    private static final String TAG = "BarRenderer";

    private BarDataSeries mSeries = null;
    /**
     * Default configuration so the dispatch in paintToContext has a value before setBarConfig is
     * called.
     */
    private BarStudy.Configuration mConfig = new BarStudy.Configuration("");

    /**
     * A single paint shared by every draw call; it keeps its style and colour from the previous
     * shape, so each drawing step sets what it needs first.
     */
    private final Paint mLinePaint;
    /**
     * Reused point holders for paintLine: currPoint is the bar being drawn and prevPoint is the
     * one before it.
     */
    private PointF prevPoint = new PointF();
    private PointF currPoint = new PointF();

    public BarRenderer() {
        mLinePaint = new Paint();
        mLinePaint.setColor(Color.GREEN);
        mLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mLinePaint.setAntiAlias(false);
        mLinePaint.setStrokeWidth(1.0f);
    }

    public IBarRenderer updateDataSeries(BarDataSeries barSeries) {
        mSeries = barSeries;
        return this;
    }

    public IBarRenderer setBarConfig(BarStudy.Configuration config) {
        mConfig = config;
        return this;
    }

    public void paintToContext(ChartPaintContext context) {
        if (mSeries == null) {
            Log.e(TAG, "paintToContext(), Bar series is not defined.");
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

        // An empty plot time range or an empty series leaves nothing to draw.
        if (paintArgs.getPlotTimeRange().isEmpty() || (mSeries.getCount() == 0))
            return;

        // Any type not matched by the earlier branches falls through to paintOHLC, which handles
        // the OHLC-bar form and a close-only tick form.
        if (mConfig.BarType == BarStudy.BarChartType.Line) {
            paintLine(canvas, paintArgs, mConfig, mSeries);
        } else if (mConfig.BarType == BarStudy.BarChartType.Renko) {
            paintRenko(canvas, paintArgs, mConfig, mSeries);
        } else if (mConfig.BarType == BarStudy.BarChartType.PointAndFigure) {
            paintPointAndFigure(canvas, paintArgs, mConfig, mSeries);
        } else if (mConfig.BarType == BarStudy.BarChartType.CandleStick) {
            paintCandleStick(canvas, paintArgs, mConfig, mSeries);
        } else {
            paintOHLC(canvas, paintArgs, mConfig, mSeries);
        }
    }

    /**
     * Connects the close of each bar to the close of the next bar with a separate segment,
     * coloured by whether the close moved up or down on screen.
     */
    private void paintLine(Canvas canvas, PaintArgs paintArgs, BarStudy.Configuration config, BarDataSeries series) {
        canvas.save();

        try {
            Range<NDateTime> timeRange = paintArgs.getPlotTimeRange();
            Iterable<? extends IBarDataPoint> barPoints = series.getPointsBetween(timeRange, RangeType.Extended);

            Context context = T4Application.getContext();
            Resources res = context.getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();

            //  Ensure thickness will exactly render onto pixel grid. Otherwise it will induce fog to the
            //  line.
            float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.LineThickness, metrics);
            // Flooring keeps whole pixels; for example, 1 dp at density 2.75 gives 2.75 px, which
            // becomes 2 px.
            lineWidth = (float)Math.floor(lineWidth);

            boolean pathInitialized = false;
            for(final IBarDataPoint dp : barPoints) {
                float xPos = paintArgs.timeScale.getTimePosition(dp.getTime());
                float yPos = paintArgs.valueScale.getValuePosition(dp.getClose());
                currPoint.set(xPos, yPos);

                // The first point only seeds prevPoint, so n points produce n-1 segments and a
                // single point draws nothing.
                if (pathInitialized) {
                    mLinePaint.setStyle(Paint.Style.STROKE);
                    mLinePaint.setStrokeWidth(lineWidth);
                    // A smaller y position is treated as a higher value here; equal positions, or
                    // a drop on screen, take the falling colour.
                    if (prevPoint.y <= currPoint.y) {
                        mLinePaint.setColor(config.FallingColor);
                    }
                    else {
                        mLinePaint.setColor(config.RisingColor);
                    }
                    canvas.drawLine(prevPoint.x, prevPoint.y, currPoint.x, currPoint.y, mLinePaint);
                } else {
                    pathInitialized = true;
                }

                // Copies the coordinates rather than the reference, since both fields are reused
                // on every iteration.
                prevPoint.set(currPoint);
            }
        }
        catch(Exception ex) {
            Log.e(TAG, "paint(), Error", ex);
        }
        finally{
            canvas.restore();
        }
    }

    /**
     * Draws each bar as a candle body spanning open to close, with wicks out to the high and the
     * low.
     */
    private void paintCandleStick(Canvas canvas, PaintArgs paintArgs, BarStudy.Configuration config, BarDataSeries series) {
        canvas.save();

        try {
            // Half of the bar width, so each body spans xPos ± barWidth; a 9 px bar gives 4.5 px
            // on each side.
            float barWidth = (paintArgs.getBarWidth() / 2.0f);
            Range<NDateTime> toRange = paintArgs.getPlotTimeRange();
            Iterable<? extends IBarDataPoint> barPoints = series.getPointsBetween(toRange, RangeType.Extended);

            Context context = T4Application.getContext();
            Resources res = context.getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();

            //  Ensure thickness will exactly render onto pixel grid. Otherwise it will induce fog to the
            //  line.
            float lineThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.LineThickness, metrics);
            lineThickness = (float)Math.floor(lineThickness);

            for(final IBarDataPoint dp : barPoints) {
                float xPos = paintArgs.timeScale.getTimePosition(dp.getTime());

                float yOpenPos = paintArgs.valueScale.getValuePosition(dp.getOpen());
                float yHighPos = paintArgs.valueScale.getValuePosition(dp.getHigh());
                float yLowPos = paintArgs.valueScale.getValuePosition(dp.getLow());
                float yClosePos = paintArgs.valueScale.getValuePosition(dp.getClose());
                // Body top and bottom on screen, whichever of open and close is higher or lower.
                float yTopPos = Math.min(yOpenPos, yClosePos);
                float yBottomPos = Math.max(yOpenPos, yClosePos);

                // Reset every bar, because the body fill of the previous bar left the paint with a
                // fill colour and style.
                mLinePaint.setColor(config.OutlineColor);
                mLinePaint.setStyle(Paint.Style.STROKE);
                mLinePaint.setStrokeWidth(lineThickness);

                // The upper wick is drawn only when the high lies above the body; the lower wick
                // below uses the same rule.
                if (yHighPos < yTopPos) {
                    canvas.drawLine(xPos, yHighPos, xPos, yTopPos, mLinePaint);
                }

                if (yBottomPos < yLowPos) {
                    canvas.drawLine(xPos, yBottomPos, xPos, yLowPos, mLinePaint);
                }

                // When open and close map to the same pixel row, a horizontal stroke replaces the
                // zero-height body.
                if (yTopPos == yBottomPos) {
                    canvas.drawLine(xPos - barWidth, yTopPos, xPos + barWidth, yTopPos, mLinePaint);
                }
                else {
                    // The body is filled with the direction colour and then stroked again with the
                    // outline colour over the same rectangle.
                    mLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);

                    // A close at or above the open on screen counts as rising, so equal positions
                    // take the rising colour.
                    if (yClosePos <= yOpenPos) {
                        mLinePaint.setColor(config.RisingColor);
                    }
                    else {
                        mLinePaint.setColor(config.FallingColor);
                    }
                    canvas.drawRect(xPos - barWidth, yTopPos, xPos + barWidth, yBottomPos, mLinePaint);

                    mLinePaint.setColor(config.OutlineColor);
                    mLinePaint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(xPos - barWidth, yTopPos, xPos + barWidth, yBottomPos, mLinePaint);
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

    /**
     * Draws a vertical high–low line per bar, plus open and close ticks for OHLCBar, or a single
     * close tick across the bar for other types.
     */
    private void paintOHLC(Canvas canvas, PaintArgs paintArgs, BarStudy.Configuration config, BarDataSeries series) {
        canvas.save();

        try {
            float barWidth = (paintArgs.getBarWidth() / 2.0f);
            Range<NDateTime> toRange = paintArgs.getPlotTimeRange();
            Iterable<? extends IBarDataPoint> barPoints = series.getPointsBetween(toRange, RangeType.Extended);

            Context context = T4Application.getContext();
            Resources res = context.getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();

            //  Ensure thickness will exactly render onto pixel grid. Otherwise it will induce fog to the
            //  line.
            float lineThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.LineThickness, metrics);
            lineThickness = (float)Math.floor(lineThickness);

            for(final IBarDataPoint dp : barPoints) {
                float xPos = paintArgs.timeScale.getTimePosition(dp.getTime());
                float yOpenPos = paintArgs.valueScale.getValuePosition(dp.getOpen());
                float yHighPos = paintArgs.valueScale.getValuePosition(dp.getHigh());
                float yLowPos = paintArgs.valueScale.getValuePosition(dp.getLow());
                float yClosePos = paintArgs.valueScale.getValuePosition(dp.getClose());
                // The vertical line spans the extremes of open, close, high and low, so it still
                // covers the bar when the high or low lies inside open and close.
                float yTopPos = Math.min(yOpenPos, yClosePos);
                float yBottomPos = Math.max(yOpenPos, yClosePos);
                yTopPos = Math.min(yTopPos, yHighPos);
                yBottomPos = Math.max(yBottomPos, yLowPos);

                mLinePaint.setStyle(Paint.Style.STROKE);
                mLinePaint.setStrokeWidth(lineThickness);
                if (yClosePos <= yOpenPos) {
                    mLinePaint.setColor(config.RisingColor);
                }
                else {
                    mLinePaint.setColor(config.FallingColor);
                }

                canvas.drawLine(xPos, yTopPos, xPos, yBottomPos, mLinePaint);
                // OHLCBar draws the open tick to the left and the close tick to the right of the
                // line; every other type that reaches this method draws one close tick across the
                // full bar width.
                if (config.BarType == BarStudy.BarChartType.OHLCBar) {
                    canvas.drawLine(xPos - barWidth, yOpenPos, xPos, yOpenPos, mLinePaint);
                    canvas.drawLine(xPos, yClosePos, xPos + barWidth, yClosePos, mLinePaint);
                }
                else {
                    canvas.drawLine(xPos - barWidth, yClosePos, xPos + barWidth, yClosePos, mLinePaint);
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

    private void paintPointAndFigure(Canvas canvas, PaintArgs paintArgs, BarStudy.Configuration config, BarDataSeries series) {
    }

    private void paintRenko(Canvas canvas, PaintArgs paintArgs, BarStudy.Configuration config, BarDataSeries series) {
    }
}
