/*
 * Bundles the state one chart render pass needs: the time and value scales, layout rectangles, the
 * track time, display density, and preconfigured Paint objects and track-label renderers for
 * gutters, borders, plot background, grid lines, crosshair, order-submit indicators and summaries.
 * Painting code such as SummaryRenderer reads these shared paints and changes them temporarily, so
 * altering a paint here affects every consumer. The mutable fields are set by callers between
 * passes, and a re-render flag records whether another pass is needed.
 */
package com.mitetia.t4android.chart;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.chart.scales.TimeScale;
import com.mitetia.application.chart.scales.TradeDateScale;
import com.mitetia.application.util.GraphicsUtil;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.Colors;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.scales.TimeTrackLabelRenderer;
import com.mitetia.t4android.chart.scales.TrackLabelRenderer;
import com.mitetia.util.Range;

public class PaintArgs
{
    public TradeDateScale tradeDateScale = null;

    /**
     * Fixed at construction; getPlotTimeRange and getBarWidth delegate to it.
     */
    public final TimeScale timeScale;
    public IValueScale valueScale;
    /**
     * Replaceable as a whole, unlike BoundingRect, which is final and can only be updated in
     * place.
     */
    public RectF PlotAreaRect = new RectF();
    public float PlotAreaMargin = 0.0f;
    public final RectF BoundingRect = new RectF();
    /**
     * Holds NDateTime.MaxValue until a track time is assigned.
     */
    public NDateTime TrackTime = NDateTime.MaxValue;
    /**
     * Multiplier from dp to pixels; SummaryRenderer scales its 4 dp margin by it, so a value of 2
     * gives 8 px.
     */
    public float DisplayDensity = 1.0f;
    /**
     * Full opacity on the 0 to 255 scale.
     */
    public int Alpha = 255;

    public IValueScale.Position ValueScalePosition;

    public final Paint GutterPaint;
    public final Paint BorderPaint;
    public final Paint PlotBackgroundPaint;
    public final Paint PlotBackgroundPaintAlt;
    public final Paint PlotGridLinePaint;
    public final Paint CrossHairPaint;
    public final TrackLabelRenderer CrossHairTrackLabelRenderer;
    public final TimeTrackLabelRenderer CrossHairTimeTrackLabelRenderer;

    public final Paint OrderSubmitPriceIndicatorPaint;
    public final TrackLabelRenderer OrderSubmitPriceTrackLabelRenderer;

    public final TrackLabelRenderer AverageFillPriceTrackLabelRender;

    public final Paint SummaryPaint;
    public final Paint SummaryBackgroundPaint;


    /**
     * Starts true so the first query reports that a render is needed.
     */
    private boolean mReRender = true;

    public PaintArgs(TimeScale timeScale)
    {
        this.timeScale = timeScale;

        GutterPaint = new Paint();
        GutterPaint.setColor(Colors.chartGutterColor());
        GutterPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        GutterPaint.setAntiAlias(false);

        BorderPaint = new Paint();
        BorderPaint.setColor(Colors.chartBorderColor());
        BorderPaint.setStrokeWidth(1.0f);
        BorderPaint.setStyle(Paint.Style.STROKE);
        BorderPaint.setAntiAlias(false);

        PlotBackgroundPaint = new Paint();
        PlotBackgroundPaint.setColor(Color.WHITE);
        PlotBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        PlotBackgroundPaint.setAntiAlias(false);

        PlotBackgroundPaintAlt = new Paint();
        // Built from white through GraphicsUtil.lightenColor with a negative amount, then drawn at
        // alpha 50 of 255 so it only tints the plain background beneath it.
        PlotBackgroundPaintAlt.setColor(GraphicsUtil.lightenColor(Color.WHITE, -50));
        PlotBackgroundPaintAlt.setAlpha(50);
        PlotBackgroundPaintAlt.setStyle(Paint.Style.FILL_AND_STROKE);
        PlotBackgroundPaintAlt.setAntiAlias(false);

        PlotGridLinePaint = new Paint();
        PlotGridLinePaint.setColor(Color.LTGRAY);
        PlotGridLinePaint.setStrokeWidth(1.0f);
        PlotGridLinePaint.setStyle(Paint.Style.STROKE);
        PlotGridLinePaint.setAntiAlias(false);

        // Anti-aliased 3 px stroke, unlike the 1 px non-anti-aliased border and grid-line paints.
        CrossHairPaint = new Paint();
        CrossHairPaint.setColor(Colors.chartCrossHairColor());
        CrossHairPaint.setStyle(Paint.Style.STROKE);
        CrossHairPaint.setAntiAlias(true);
        CrossHairPaint.setStrokeWidth(3.0f);

        CrossHairTrackLabelRenderer = new TrackLabelRenderer();
        CrossHairTrackLabelRenderer
            .setFillColor(Colors.chartCrossHairTrackLabelBackgroundColor())
            .setBorderColor(Colors.chartCrossHairTrackLabelBorderColor());

        CrossHairTimeTrackLabelRenderer = new TimeTrackLabelRenderer();
        CrossHairTimeTrackLabelRenderer
                .setFillColor(Colors.chartCrossHairTrackLabelBackgroundColor())
                .setBorderColor(Colors.chartCrossHairTrackLabelBorderColor());

        OrderSubmitPriceIndicatorPaint = new Paint();
        OrderSubmitPriceIndicatorPaint.setColor(Colors.textColorPrimary());
        OrderSubmitPriceIndicatorPaint.setStyle(Paint.Style.STROKE);
        OrderSubmitPriceIndicatorPaint.setAntiAlias(true);
        OrderSubmitPriceIndicatorPaint.setStrokeWidth(3.0f);

        OrderSubmitPriceTrackLabelRenderer = new TrackLabelRenderer();
        // These colors come from the application resources rather than from the Colors helpers
        // used by the other paints.
        OrderSubmitPriceTrackLabelRenderer
            .setFillColor(ContextCompat.getColor(T4Application.instance(), R.color.backgroundColor))
            .setBorderColor(ContextCompat.getColor(T4Application.instance(), R.color.borderColor));

        AverageFillPriceTrackLabelRender = new TrackLabelRenderer();

        SummaryPaint = new Paint();
        SummaryPaint.setColor(Color.BLACK);
        SummaryPaint.setStyle(Paint.Style.FILL);
        SummaryPaint.setAntiAlias(false);
        SummaryPaint.setTextAlign(Paint.Align.LEFT);
        SummaryPaint.setTypeface(Typeface.SANS_SERIF);
        SummaryPaint.setTextSize(12.0f);
        // This later call replaces the sans-serif typeface set above with the default normal
        // typeface.
        SummaryPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

        SummaryBackgroundPaint = new Paint();
        SummaryBackgroundPaint.setColor(Color.WHITE);
        // Alpha 140 of 255 leaves the summary background partly see-through over the plot.
        SummaryBackgroundPaint.setAlpha(140);
        SummaryBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        SummaryBackgroundPaint.setAntiAlias(false);
    }

    public Range<NDateTime> getPlotTimeRange()
    {
        return timeScale.getPlotTimeRange();
    }

    /* Returns the rendered width of the bars, this always returns an even number of pixels */
    public float getBarWidth()
    {
        // Removes 2 px of interval spacing, keeps 80 percent and floors it: an interval of 20
        // gives floor(18 × 0.8) = 14, and 16 gives floor(11.2) = 11.
        float b = (float)Math.floor((timeScale.getIntervalSize() - 2.0f) * 0.8f);
        // An odd width is raised by one, so 11 becomes 12 while 14 stays; intervals below 2
        // produce a width of zero or less.
        return b + (b % 2.0f);
    }

    public void setReRender()
    {
        mReRender = true;
    }

    public boolean getReRender()
    {
        return mReRender;
    }

    public void resetReRender()
    {
        // The flag stays false until setReRender is called again.
        mReRender = false;
    }
}
