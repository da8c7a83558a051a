package com.mitetia.application.chart.scales;

import com.mitetia.Log;
import com.mitetia.util.Range;

import java.util.EnumSet;

/**
 * A value scale converts chart values to pixel positions to be drawn on a chart, and converts pixels on the chart to values.
 */
public class ValueScale implements IValueScale {
    private static final String TAG = "ValueScale";
    
    private double mScaleInterval = 20;
    private Range<Double> mValueRange = Range.of(0.0, 100.0); // the real maximum values of the plot
    private Range<Double> mScaleValueRange = Range.empty(); // values to show on the scale
    private Range<Float> mPlotRange = Range.empty(); // pixel positioning (lower number = higher price, or "reversed")
    private float mPlotRangeMarginTop = 0;
    private float mPlotRangeMarginBottom = 0;
    
    private EnumSet<ScaleBehavior> mScaleOptions = EnumSet.noneOf(ScaleBehavior.class);
    public enum ScaleBehavior {
        None,
        Tight, // less padding at the ends of the value range
        Logarithmic, // log scale
        Reversed,
        Symmetric, // equal extent above and below zero
        CrossesZero, // extend the scale to zero even when all values are on one side of it
        FixedRange // do not fit the scale to the value range
    }
    
    interface Compute {
        double compute(double x);
    }
    /**
     * Sign-preserving log10 with 0 mapped to 0, e.g. -1000 gives -3.
     */
    private static Compute pnlog10 = new Compute() { // logarithmic scale
        @Override
        public double compute(double y) {
            return y == 0 ? 0 : (y < 0 ? -1 : 1) * Math.log10(Math.abs(y));
        }
    };
    /**
     * Sign-preserving power of ten, e.g. 3 gives 1000 and -2 gives -100.
     */
    private static Compute pnpow10 = new Compute() {
        @Override
        public double compute(double y) {
            return y == 0 ? 0 : (y < 0 ? -1 : 1) * Math.pow(10, Math.abs(y));
        }
    };
    
    // Display configuration for this scale.
    public final ValueScaleConfig Config;
    
    public ValueScale(ValueScaleConfig config) {
        this.Config = config; 
        mScaleOptions = EnumSet.noneOf(ScaleBehavior.class);
        if (config.LogScale) {
            mScaleOptions.add(ScaleBehavior.Logarithmic);
        }
    }
    public ValueScale(EnumSet<ScaleBehavior> options) {
        this.Config = new ValueScaleConfig();
        mScaleOptions = options;
    }
    public ValueScale(EnumSet<ScaleBehavior> options, ValueScaleConfig config) {
        this.Config = config; 
        mScaleOptions = options;
        // The passed options set is kept and changed in place, so Logarithmic always follows
        // config.LogScale.
        if (config.LogScale) {
            mScaleOptions.add(ScaleBehavior.Logarithmic);
        } else {
            mScaleOptions.remove(ScaleBehavior.Logarithmic);
        }
    }
    
    /** Get the range of the mininum and maximum value that will be displayed on the scale. */
    public Range<Double> getScaleValueRange() {
        return mScaleValueRange;
    }
    /** The actual increment between adjacent gradations on the scale. */
    public double getScaleInterval() {
        return mScaleInterval;
    }
    public boolean isLogarithmic() {
        return mScaleOptions.contains(ScaleBehavior.Logarithmic);
    }
    
    /**  Compute the positioning of scale increments */
    private void computeScale()
    {
        if (mScaleOptions.contains(ScaleBehavior.Logarithmic)) computeLogScale();
        else computeLinearScale();
    }
    
    /*
     * Compute the interval and tick sizes of the linear plot scale
     */
    private void computeLinearScale()
    {
        double margin = 0;
        double v1;
        double v2;
        double pct;

        // Compute the number of labeled increments on the major tick marks, 
        // depending on the size of the value range. Choose from, e.g., 0.1, 0.5, 1, 5, .. etc.
        double biggestMagnitude = 0;
        {
  	    	v2 = Math.abs(mValueRange.end());
        	v1 = Math.abs(mValueRange.start());
        	biggestMagnitude = (v1 > v2 ? v1 : v2);
        }
        
        // Power of ten at or below the largest magnitude, e.g. a range of -30..730 gives 100, with
        // candidate intervals 20, 50 and 100.
        double scaleIncrement = Math.pow(10.0, ((int)Math.floor(Math.log10(biggestMagnitude))));
        double[] intervals = new double[] { scaleIncrement / 5,
                                            scaleIncrement / 2,
                                            scaleIncrement };
        double longInterval = intervals[0];
        double middleInterval = intervals[1];
        double shortInterval = intervals[2];

        // determine the distance between adjacent interval ratios
        int intervalSizeDecile = 0; // 0 = longInterval, 1 = middleInterval, 2 = shortInterval
        // Uses 1/5 of the power up to about twice it, 1/2 up to four times it, else the full
        // power, e.g. 150 gives 20, 250 gives 50 and 730 gives 100.
        if (Math.floor(biggestMagnitude) > Math.ceil(2*scaleIncrement) && biggestMagnitude <= 4*scaleIncrement) {
            intervalSizeDecile = 1;
        }
        else if (biggestMagnitude > 4*scaleIncrement) {
            intervalSizeDecile = 2;
        }
        scaleIncrement = intervals[intervalSizeDecile];

        // set gradations so that they begin and end on values that are multiples of scaleIncrement
        double coord1 = 0.0;
        double coord2 = 0.0;
        
        if (!mScaleOptions.contains(ScaleBehavior.FixedRange)) {
        	boolean positiveAbove = mValueRange.end() >= 0;
        	boolean negativeBelow = mValueRange.start() < 0;
        	
            v1 = (mValueRange.end() >= 0 ? mValueRange.end() : 0);
            v2 = (mValueRange.start() < 0 ? -mValueRange.start() : 0);
            if (mScaleOptions.contains(ScaleBehavior.Symmetric)) {
                // Symmetric uses the largest magnitude on both sides of zero.
                v1 = v2 = biggestMagnitude; // TODO - make this work with CrossesZero
                positiveAbove = true;
                negativeBelow = true;
            }
            
            if (negativeBelow) { // negative scale below
                if (mScaleOptions.contains(ScaleBehavior.Tight)) {
                    pct = Math.ceil(v2/scaleIncrement);
                } else {
                    // Without Tight, a fifth of an increment of headroom is added before rounding
                    // outward, e.g. 790 at 100 gives 900 instead of Tight's 800.
                    pct = Math.ceil((v2 + (scaleIncrement/5))/scaleIncrement);
                }
                coord1 = -1*scaleIncrement*pct;
            }
            
            if (positiveAbove) {
                if (mScaleOptions.contains(ScaleBehavior.Tight)) {
                    pct = Math.ceil(v1/scaleIncrement);
                } else {
                    pct = Math.ceil((v1 + (scaleIncrement/5))/scaleIncrement);
                }
                coord2 = scaleIncrement*pct;
            }
            
            // When no values are negative, the bottom is pulled up from zero unless CrossesZero is
            // set. With Tight, a start of 230 at 100 gives 200.
            if (positiveAbove && !negativeBelow) { // positive scale only
                if (!mScaleOptions.contains(ScaleBehavior.CrossesZero)) {
                    if (mScaleOptions.contains(ScaleBehavior.Tight)) {
                        margin = Math.floor(mValueRange.start()/scaleIncrement);
                    } else {
                        margin = Math.floor(Math.max(0, mValueRange.start() - (scaleIncrement/5))/scaleIncrement);
                    }
                    coord1 = margin*scaleIncrement;
                }
            }
            
            if (!positiveAbove && negativeBelow) { // negative scale only
                if (!mScaleOptions.contains(ScaleBehavior.CrossesZero)) {
                    if (mScaleOptions.contains(ScaleBehavior.Tight)) {
                        margin = Math.ceil(mValueRange.end()/scaleIncrement);
                    } else {
                        margin = Math.ceil((mValueRange.end() + (scaleIncrement/5))/scaleIncrement);
                    }
                    coord2 = margin*scaleIncrement;
                }
            }
        }
        
        // left and right are the real ends of the axis
        mScaleValueRange = new Range<Double>(coord1, coord2);
        mScaleInterval = scaleIncrement;
    }// compute scale values
    

    /** Compute the value range of the logarithmic scale */
    private void computeLogScale()
    {
        // Log gradations are one decade apart.
        mScaleInterval = 10; // log scale
        
        double coord1 = mValueRange.start();
        double coord2 = mValueRange.end();
        
        if (!mScaleOptions.contains(ScaleBehavior.FixedRange)) {
            // Orders the ends so coord1 <= coord2 before rounding.
            if (coord1 > coord2)
            {
                coord1 = mValueRange.end();
                coord2 = mValueRange.start();
            }

            // left and right are the real ends of the axis
            if (coord1 == 0 && coord2 == 0)
            {
                coord1 = 0;
                coord2 = 1;
            }
            else if (coord1 < 0 && coord2 < 0)
            {
                // All-negative data pins the top at 0. All-positive data pins the bottom at 0.
                coord2 = 0;
            }
            else if (coord1 > 0 && coord2 > 0)
            {
                coord1 = 0;
            }

            // Rounds each end outward to a signed power of ten, e.g. 5..730 becomes 0..1000.
            coord1 = pnpow10.compute(Math.floor(pnlog10.compute(coord1)));
            coord2 = pnpow10.compute(Math.ceil(pnlog10.compute(coord2)));
        }
        
        mScaleValueRange = new Range<Double>(coord1, coord2);
    }
    
    
    @Override
    public void setPlotRange(Range<Float> plotRange)
    {
    	// Recomputes only when the plot range actually differs.
    	if(!plotRange.equals(mPlotRange)){
    		mPlotRange = plotRange;
	        computeScale();
    	}
    }
    @Override
    public Range<Float> getPlotRange() {
        return mPlotRange;
    }
    @Override
    public void setPlotRangeMarginTop(float margin) {
        mPlotRangeMarginTop = margin;
    }
    @Override
    public float getPlotRangeMarginTop() {
        return mPlotRangeMarginTop;
    }
    @Override
    public void setPlotRangeMarginBottom(float margin) {
        mPlotRangeMarginBottom = margin;
    }
    @Override
    public float getPlotRangeMarginBottom() {
        return mPlotRangeMarginBottom;
    }
    
    @Override
    public void setScaleValueRange(Range<Double> valueRange)
    {
        // A null, empty or zero-width range resets mValueRange to 0..100 and recomputes the
        // scale from it.
        if (valueRange == null || valueRange.isEmpty() || valueRange.end().equals(valueRange.start())) {
            // Ensure a non-zero, non-negative ValueRange
            mValueRange = Range.of(0d, 100d);
            computeScale();
            return;
        }
        
        mValueRange = valueRange;
        computeScale();
    }
    
    @Override
    public float getValuePosition(double value)
    {
        // take into account the value range and the display range to get the actual coordinate
        Range<Float> displayRange = Range.of(
                mPlotRange.start() + this.mPlotRangeMarginTop,
                mPlotRange.end() - this.mPlotRangeMarginBottom);

        float pixel = 0;
        if (mScaleOptions.contains(ScaleBehavior.Logarithmic))
        {
            // logarithmic scale
            double displayExtentAbs = Math.abs(displayRange.end() - displayRange.start());
            double valueRangeExtentAbs = Math.abs(pnlog10.compute(mScaleValueRange.end()) - pnlog10.compute(mScaleValueRange.start()));
            if (displayRange.isNormal())
            {
            	pixel = (float)(displayRange.end() - (displayExtentAbs/valueRangeExtentAbs) * (pnlog10.compute(value) - pnlog10.compute(mScaleValueRange.start())));
            }
            else
            {
            	pixel = (float)(displayRange.start() - (displayExtentAbs/valueRangeExtentAbs) * (pnlog10.compute(value) - pnlog10.compute(mScaleValueRange.start())));
            }
        }
        else
        {
            // linear scale
            if (!displayRange.isEmpty())
            {
                double displayExtentAbs1 = Math.abs(displayRange.end() - displayRange.start());
                double valueRangeExtentAbs1 = Math.abs(mScaleValueRange.end() - mScaleValueRange.start());
                if (displayRange.isNormal())
                {
                    // The scale start sits at the display end, e.g. display 10..380 and scale
                    // 0..100 put 25 at 380 - 3.7*25 = 287.5.
                    pixel = (float)(displayRange.end() - (displayExtentAbs1/valueRangeExtentAbs1) * (value - mScaleValueRange.start()));
                }
                else
                {
                    pixel = (float)(displayRange.start() - (displayExtentAbs1/valueRangeExtentAbs1) * (value - mScaleValueRange.start()));
                }

                // A zero-width scale range can give NaN here. It is logged and mapped to pixel 0.
                if (Double.isNaN(pixel))
                {
                    Log.e(TAG, "ValueScale.GetPixelForValue(), coordval (" + value + ") IsNaN");
                    pixel = 0;
                }
            }
            else
            {
                pixel = 0;
            }
        }
        return pixel;
    }
    

    @Override
    public double getPositionValue(float pixPosition, boolean useScaleInterval)
    {
        // take into account the value range and the display range to get the actual coordinate
        Range<Float> displayRange = Range.of(
                mPlotRange.start() + mPlotRangeMarginTop,
                mPlotRange.end() - mPlotRangeMarginBottom);
        
        double value = 0;
        if (mScaleOptions.contains(ScaleBehavior.Logarithmic))
        {
            // logarithmic scale
            double displayExtentAbs = Math.abs(displayRange.end() - displayRange.start());
            double valueRangeExtentAbs = Math.abs(pnlog10.compute(mScaleValueRange.end()) - pnlog10.compute(mScaleValueRange.start()));
            if (displayRange.isNormal())
            {
            	value = pnpow10.compute(pnlog10.compute(mScaleValueRange.start()) + (valueRangeExtentAbs/displayExtentAbs) * (displayRange.end() - pixPosition));
            }
            else
            {
                value = pnpow10.compute(pnlog10.compute(mScaleValueRange.start()) + (valueRangeExtentAbs/displayExtentAbs) * (displayRange.start() - pixPosition));
            }
        }
        else
        {
            double displayExtentAbs2 = Math.abs(displayRange.end() - displayRange.start());
            double valueRangeExtentAbs2 = Math.abs(mScaleValueRange.end() - mScaleValueRange.start());
            if (displayRange.isNormal())
            {
                // Inverse of the linear mapping, e.g. pixel 287.5 gives (100/370)*92.5 = 25.
                value = mScaleValueRange.start() + (valueRangeExtentAbs2/displayExtentAbs2) * (displayRange.end() - pixPosition);
            }
            else
            {
                value = mScaleValueRange.start() + (valueRangeExtentAbs2/displayExtentAbs2) * (displayRange.start() - pixPosition);
            }
        }
        
        return value;
    }

    @Override
    public double roundToScale(double value){
        // No rounding: this scale returns the value unchanged.
        return value;
    }
}
