package com.mitetia.application.chart.scales;

import com.mitetia.application.chart.markets.IChartMarket;
import com.mitetia.util.Range;

/**
 * A price value scale that centers on a set value. A setScaleValueRange() or centerOnValue() call, or
 * scroll/zoom calls can change the scale.
 */
public class ChartPriceScale implements IValueScale {
    private static final String TAG = "ChartPriceScale";

    private double mCenterPrice = 0.0; // the value at the center of the scale
    private float mCenterPosition = 0.0f; // mPlotRange.start + (mPlotRange.end - mPlotRange.start)/2
    private float mScrollOffset = 0.0f; // pixel offset from the center position
    private float mZoomLevel = 1.0f; // zoom amount
    private float mIntervalSize = 1.0f; // pixels per price interval (when mZoomLevel = 1)
    private Range<Float> mPlotRange = Range.empty(); // pixel positioning (lower number = up = higher price, or "reversed")
    private float mPlotRangeMarginTop = 0;
    private float mPlotRangeMarginBottom = 0;
    private int mIntervalMultiplier = 1;

    private int mScaleMargin = 25; // % of space above/below extent of range to display
    private double mLabelPrice; // the price at the center of the display, rounded to the scale

    private final IChartMarket mMarket;

    public ChartPriceScale(IChartMarket market) {
        mMarket = market;
    }
    
    /** A market object providing instruments and pricing */
    public IChartMarket getMarket() { return mMarket; }
    
    /** Set this price scale to a multiple of tradeable price increments of the instrument. */
    public void setScaleMultiplier(int multiplier) {
        mIntervalMultiplier = multiplier;
    }
    
    /**
     * Get price difference between adjacent intervals on the scale, before zoom is applied.
     * @return the minPriceIncrement*mIntervalMultiplier of the underlying market object.
     */
    public double getIntervalValue() { return mMarket.getMinPriceIncrement().getDoubleValue() * mIntervalMultiplier; }
    
    /**
     * Get pixel difference between adjacent intervals on the scale, after zoom is applied.
     * @return the number of pixels separating adjacent price intervals
     */
    public float getIntervalSize() { return mIntervalSize * mZoomLevel; }
    
    /** Set the margin that is placed on the Plot Range of each setScaleValueRange() call.
     * @param percent - percent of plot height reserved at top and bottom of plot range.
     */
    public void setScaleMargin(int percent) { mScaleMargin = percent; }
    /** Current margin reserved at top and bottom of plot range for displaying the Scale Value Range */
    public int getScaleMargin() { return mScaleMargin; }
    
    /** Scroll up or down. */
    public void scrollScale(float pix) {
        // Converts a pixel delta to a price delta, e.g. 30 px at 10 px per interval and 0.25 per
        // interval adds 0.75 to the center price. The offset is folded into mCenterPrice, so
        // mScrollOffset goes back to 0.
        double pricediff = pix / getIntervalSize() * getIntervalValue();
        mCenterPrice += pricediff;
        mScrollOffset = 0;
    }
    
    /** Zoom in or out. */
    public void zoomScale(float zoomFactor, float pixPosition) {
        // Caps an interval at a quarter of the plot height, e.g. plot 0..400 allows at most 100 px
        // per interval.
        final float MAXINTERVALSIZE = (mPlotRange.end() - mPlotRange.start()) / 4;
        // Read the value under pixPosition before resizing, so the scroll below can put that same
        // value back under the same pixel.
        double valueAtPosition = getPositionValue(pixPosition, false);
        // Zooming changes mIntervalSize, not mZoomLevel, with a floor of 0.01 px per interval.
        mIntervalSize = Math.max(0.01f, Math.min(MAXINTERVALSIZE, mIntervalSize * zoomFactor));
        scrollScale(pixPosition - getValuePosition(valueAtPosition));
    }

    /** Center on a different value. */
    public void centerOnValue(Range<Double> ScaleValueRange, double offsetPct) {
        if (!ScaleValueRange.isEmpty()) {
            // Midpoint plus offsetPct of the span, e.g. 100..200 with offsetPct 0.1 gives 160. An
            // empty range leaves the center unchanged.
            mCenterPrice = (ScaleValueRange.start() + ScaleValueRange.end()) / 2 + offsetPct*(ScaleValueRange.end() - ScaleValueRange.start());
        }
    }
    /** The plot range is the output range for the scale to use for display */
    @Override
    public void setPlotRange(Range<Float> plotRange) {
        mPlotRange = plotRange;
        // Pixel midpoint of the plot, e.g. 0..400 gives 200.
        mCenterPosition = mPlotRange.start() + (mPlotRange.end() - mPlotRange.start())/2;
    }
    /** The plot range is the output range for the scale to use for display */
    @Override
    public Range<Float> getPlotRange() {
        return mPlotRange;
    }
    /** Do not display the Scale Value Range this margin from the top */
    @Override
    public void setPlotRangeMarginTop(float margin) {
        mPlotRangeMarginTop = margin;
    }
    @Override
    public float getPlotRangeMarginTop() {
        return mPlotRangeMarginTop;
    }
    /** Do not display the Scale Value Range this margin from the bottom */
    @Override
    public void setPlotRangeMarginBottom(float margin) {
        mPlotRangeMarginBottom = margin;
    }
    @Override
    public float getPlotRangeMarginBottom() {
        return mPlotRangeMarginBottom;
    }
    
    /** Define the range of values that a plot should make available to display. */
    @Override
    public void setScaleValueRange(Range<Double> valueRange) {
        // Leaves all state unchanged until a plot range with positive height is set, because the
        // interval size is derived from that height.
        if (mPlotRange.isEmpty() || (mPlotRange.end() - mPlotRange.start() <= 0)) {
            return; // PlotRange must always be set
        }
        // Ensure a non-zero, non-negative ScaleValueRange
        if (valueRange.isEmpty() || valueRange.end().equals(valueRange.start())) {
            // An empty range with no start becomes 0..100. A zero-width range becomes
            // start..start+1000.
            if (valueRange.start() == null) {
                valueRange = new Range<Double>(0d, 100d);
            } else {
                valueRange = new Range<Double>(valueRange.start(), valueRange.start()+1000);
            }
        }
        
        mCenterPrice = valueRange.start() + (valueRange.end() - valueRange.start())/2;
        mScrollOffset = 0f;
        
        double valueRangeSize = valueRange.end() - valueRange.start();
        if (valueRangeSize == 0) { // fall back to a span of 20 intervals
            valueRangeSize = 20 * getIntervalValue();
        }
        
        // Fits the value range into the plot minus mScaleMargin percent, e.g. plot 400, margin 25,
        // range 10 at 0.25 per interval: 40 intervals, 400*0.75/40 = 7.5 px each.
        mIntervalSize = Math.max(0.01f, (float)(
                (mPlotRange.end() - mPlotRange.start())
                * (100.0-mScaleMargin)/100.0 // leave a margin above and below to display the data range
                / (valueRangeSize/ getIntervalValue())));
        // Reset zoom so getIntervalSize() equals the newly fitted mIntervalSize.
        mZoomLevel = 1;
        
        // Center price rounded to a multiple of getIntervalValue().
        mLabelPrice = getPositionValue(mCenterPosition, true);
    }
    
    /** Get the pixel position of a coordinate value */
    @Override
    public float getValuePosition(double value) {
        // Pixels grow downward: a value above the center price gets a smaller position than
        // mCenterPosition.
        double intervalsFromCenter = (mCenterPrice - value) / getIntervalValue();
        return (float)(mCenterPosition + mScrollOffset + (intervalsFromCenter * getIntervalSize()));
    }
    /** Get the coordinate value of a pixel position (relative to the scale value range) */
    @Override
    public double getPositionValue(float pixPosition, boolean round) {
        float pixelsRelativeToStart = (mCenterPosition + mScrollOffset - pixPosition);
        double priceRelativeToStart = mCenterPrice + (pixelsRelativeToStart / getIntervalSize()) * getIntervalValue();
        if (round) {
            // Snaps to the nearest interval, e.g. 100.37 at 0.25 per interval gives 100.25.
            priceRelativeToStart = Math.round(priceRelativeToStart / getIntervalValue()) * getIntervalValue();
        }
        return priceRelativeToStart;
    }
    @Override
    public double roundToScale(double value) {
        return Math.round(value/getIntervalValue()) * getIntervalValue();
    }
}
