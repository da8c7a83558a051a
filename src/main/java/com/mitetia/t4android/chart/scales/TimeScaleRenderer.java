package com.mitetia.t4android.chart.scales;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.ChartInterval;
import com.mitetia.application.chart.scales.TimeScale;
import com.mitetia.datetime.DayOfWeek;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.Colors;
import com.mitetia.t4android.chart.IRenderer;
import com.mitetia.t4android.chart.PaintArgs;
import com.mitetia.util.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the x-axis gutter: background, tick marks, a row of time labels and, below it, a row of
 * date labels. Each paint also records the full-label tick positions and recomputes the height the
 * axis wants.
 */
public class TimeScaleRenderer implements IRenderer {
	
	private final static String TAG = "TimeScaleRenderer";
	
    private RectF mBoundingRect = new RectF();
	private final TimeScale mTimeScale;
	private Float[] mMajorIntervalPositions = new Float[0];
	TimeScaleLabelFormatter mLabelFormatter = new TimeScaleLabelFormatter();
	/**
	 * Replaced at the end of each paint by the measured layout height. A change requests a
	 * re-render, so this 50 only matters until the first paint.
	 */
	private int mOptimalScaleHeight = 50; // initial guess
    private final Context mContext;
	
	public TimeScaleRenderer(Context context, TimeScale timeScale) {
    	
        // Core X-axis properties
        this.mContext = context;
        mTimeScale = timeScale;

        timeLabelPaint = new Paint();
        timeLabelPaint.setColor(Colors.priceForegroundColor());
        timeLabelPaint.setStyle(Paint.Style.FILL);
        timeLabelPaint.setAntiAlias(false);
        timeLabelPaint.setTextAlign(Paint.Align.CENTER);
        timeLabelPaint.setTypeface(Typeface.SANS_SERIF);
        
        dateLabelPaint = new Paint();
        dateLabelPaint.setColor(Colors.priceForegroundColor());
        dateLabelPaint.setStyle(Paint.Style.FILL);
        dateLabelPaint.setAntiAlias(false);
        dateLabelPaint.setTextAlign(Paint.Align.LEFT);
        dateLabelPaint.setTypeface(Typeface.SANS_SERIF);
        

        float density = context.getResources().getDisplayMetrics().density;
        
        // Converts 12 dp to pixels plus a 0.5 offset. For example, density 2.0 gives 24.5 px.
        timeLabelPaint.setTextSize(density * 12.0f + 0.5f);

        dateLabelPaint.setTextSize(density * 11.0f + 0.5f);
        
    }
	
	public int getOptimalScaleHeight() {
		return mOptimalScaleHeight;
	}
     
    /**
     * Specifies the boundaries of the rendered x-axis (stored in mBoundingRect)
     */
    public void setBoundingRect(RectF boundingRect){
        // The rect is kept by reference, not copied, so later changes by the caller affect the
        // next paint.
        mBoundingRect = boundingRect;
    }

    /**
     * Gets the boundaries of the rendered x-axis.
     * @return The Rect where the values have been computed for rendering in pixel units.
     */
    public RectF getBoundingRect(){
        return mBoundingRect;
    }

    /**
     * Gets the x-axis position of each of the scale breaks in pixel units.
     */
    public Float[] getScaleBreakPositions(){
        // Holds the positions from the most recent paint, empty before the first one. They are the
        // full-label ticks only, in loop order (right to left when indexes count back in time).
        return mMajorIntervalPositions;
    }
    
    public TimeScaleLabelFormatter getLabelFormatter(){
    	return mLabelFormatter;
    }
    
    /**
     * AvailWidth is the pixel gap from this label to the next one, or to the plot end for the last
     * label.
     */
    private final static class DateLabel {
        public final NDateTime Date;
        public final float Position;
        public float AvailWidth = 0;
        public DateLabel(NDateTime date, float position){
            Date = date;
            Position = position;
        }
    }
    
	private final Rect mScratchRect1 = new Rect();
	private final Rect mScratchRect2 = new Rect();
	private Paint timeLabelPaint;
	private Paint dateLabelPaint;

    @Override
    public void paint(Canvas canvas, PaintArgs args) {

        // Fill background
        canvas.drawRect(mBoundingRect, args.GutterPaint);

        // Retrieve the time range that this chart is concerned with
        Range<NDateTime> range = mTimeScale.getPlotTimeRange();
        BarInterval plotInterval;

        // With an empty range only the background is drawn.
        if (range.isEmpty()){
            Log.e(TAG, "paint(), Aborting paint because plot time range is empty.");
            return;
        }
        
        // Paired with the restore in finally, so canvas state is restored even when drawing
        // throws.
        canvas.save();
  
        try {

            plotInterval = mTimeScale.getBarInterval();
            // Intervals that are not time based are labeled as if they were one-hour bars.
            if (!plotInterval.isTimeBased()){
            	plotInterval = new BarInterval(1, ChartInterval.Hour);
            }

            // Determine the index range which we need to plot.
            int startIndex = (int)Math.ceil(mTimeScale.getTimeIndex(range.start()));
            int endIndex = (int)Math.floor(mTimeScale.getTimeIndex(range.end()));
            List<Float> tickPositions = new ArrayList<Float>();
            //TODO: need to move to new class and do much better
            //need to calculate spacing requirement just like price scale, considering overrides
            mLabelFormatter.computeLabeling(timeLabelPaint, dateLabelPaint, plotInterval, mTimeScale.getIntervalSize());

            // In this block, we figure out the date/time strings to display along the x-axis.
            // What we want to avoid is unpleasant labels
            int intervalCounter = plotInterval.intervalsBetween(BarInterval.BaseTime, mTimeScale.getEarliestScaleDate(), mTimeScale.mAvgInterval);
            // Phase of the label cadence, taken from the interval count between BaseTime and the
            // earliest scale date. Full labels then stay on the same bars as the view scrolls. A
            // label interval of zero throws here, and the catch below logs it with the axis only
            // partly drawn.
            int fullLabelIntervalCounter = intervalCounter % mLabelFormatter.getLabelInterval();
            // use fm to obtain draw position
            Paint.FontMetrics fm = timeLabelPaint.getFontMetrics();
            // Compute the desired tick mark height for this row of labels.
            float tickHeight = (float)Math.ceil( Math.abs( fm.bottom - fm.top ) * 1.55f ) * 0.33f;
            // Height of the short tick marks
            float shortTickHeight=  tickHeight*0.5f;
            // The vertical space for the time labels is from this x-axis to the date label centerpoint.
            // TODO: use fm
            timeLabelPaint.getTextBounds("00:00", 0, 5, mScratchRect1);
            // Baseline of the time labels, below both tick heights. For example, top 0, text
            // height 9 and the ticks above give 0 + 9 + 10.23 + 5.115 = 24.345.
            float height = mBoundingRect.top + mScratchRect1.height() + tickHeight + shortTickHeight;
            // The vertical space for the date labels is between the centerline and the bottom of the chart.
            dateLabelPaint.getTextBounds("00:00", 0, 5, mScratchRect2);
            // Baseline of the date labels: one more text height plus one font line below the time
            // baseline.
            float height2 = mScratchRect1.height() + height + dateLabelPaint.getFontSpacing();
            // Render horizontal tick mark positions
            for (int i = startIndex; i >= endIndex; i--) {
                NDateTime date = mTimeScale.getIndexTime(i);
                float x = mTimeScale.getTimePosition(date);
                if (!mTimeScale.getPlotRange().contains(x)) {
                	continue;
                }
                               
                // A short tick goes on every tick interval and on every full-label index. Only
                // full-label indexes also get a long tick and a time label.
                if (((i % mLabelFormatter.getTickMarkInterval()) == 0) || ((i + fullLabelIntervalCounter) % mLabelFormatter.getLabelInterval() == 0)) {
                	
                	// Fade tick marks and labels near either edge of the axis
                	float tickFadeLen = mScratchRect1.height()*3;
                    // Alpha falls off linearly within three text heights of either edge. For
                    // example, with a fade length of 30 px and x 15 px from the right, alpha is
                    // 127. The left edge is tested only when x is not inside the right fade.
                    int alpha = 255;
                    float dx = Math.abs(mBoundingRect.right - x);
                    if(dx < tickFadeLen) {
                    	alpha = (int)((dx/tickFadeLen)*255);
                    } else if((dx = Math.abs(x - mBoundingRect.left)) < tickFadeLen) {
                    	alpha = (int)((dx/tickFadeLen)*255);
                    }
                    
                    // BorderPaint is shared through args, so it is reset to 255 below.
                    // timeLabelPaint keeps this alpha, but it is set again before every time
                    // label.
                    args.BorderPaint.setAlpha(alpha);
                    timeLabelPaint.setAlpha(alpha);
                	
                    // Render the small tick marks on the x-axis center line for all major intervals
                    canvas.drawLine(x, mBoundingRect.top, x, mBoundingRect.top + shortTickHeight, args.BorderPaint);
                    // Full label position
                    if (((i + fullLabelIntervalCounter) % mLabelFormatter.getLabelInterval()) == 0) {
                        // Render the large tick marks on the x-axis center line for full labels
                        canvas.drawLine(x, mBoundingRect.top, x, mBoundingRect.top + tickHeight, args.BorderPaint);
                        // Draw time label
                        canvas.drawText( mLabelFormatter.formatTimeLabel(date), x, height, timeLabelPaint);
                        // Add tick marker
                        tickPositions.add(x);
                    }
                    args.BorderPaint.setAlpha(255);
                }
            }

            // Copy the computed tick mark positions so they're available to external classes.
            mMajorIntervalPositions = tickPositions.toArray(new Float[tickPositions.size()]);

            // We now have the 'main' time labels. Next, determine positioning for the date column headers,
            // which may be in a different format.

            // If we're on a weekly/monthly/yearly chart, then we want to populate the date label
            // collection with only the spacing points. If we're on a daily/hourly chart, we want
            // to populate producing a label and position for every day break in the view.
            Range<NDateTime> dataTimeRange = mTimeScale.getDataTimeRange().expanded(mTimeScale.getPlotTimeRange());

            Range<NDateTime> allDateStepRange;
            // For daily charts, step over the range by months
            if (plotInterval.Interval == ChartInterval.Day) {
                allDateStepRange = Range.of(
                        // Start: the first of the start month
                        new NDateTime(dataTimeRange.start().getYear(), dataTimeRange.start().getMonth(), 1),
                        // End: the first of the end month
                        new NDateTime(dataTimeRange.end().getYear(), dataTimeRange.end().getMonth(), 1));

            } else {
                allDateStepRange = Range.of(dataTimeRange.start().getDate(), dataTimeRange.end().getDate());
            }

            // Go through the date range and find the cutoff where we can just do labels for completely full
            // back change points. If the screen is wide enough to show all the labels, we'll draw all the labels;
            // otherwise, we'll just draw key label points.
            boolean renderAllBackchangeLabels = true;
            NDateTime currentDate = allDateStepRange.start();
            NDateTime end = allDateStepRange.end();
            // Steps month by month for daily bars, otherwise weekday by weekday (Friday to Monday
            // skips the weekend). A single gap narrower than the date label width switches to the
            // sparse label set.
            while (true) {

                NDateTime nextDate = currentDate;
                if (plotInterval.Interval == ChartInterval.Day) { nextDate = currentDate.AddMonths(1); } else {
                    do {
                        nextDate = nextDate.AddDays(1);
                    } while (nextDate.getDayOfWeek() == DayOfWeek.Saturday || nextDate.getDayOfWeek() == DayOfWeek.Sunday);
                }

                // If we iterate out of range, then we're done moving through time points.
                if (currentDate.compareTo(end) > 0) {
                    break;
                }

                // Determine the pixel coordinates of the current time point
                float screenXCurrentPoint = mTimeScale.getTimePosition(currentDate);
                // If the difference in pixel points is not enough to hold a label, we don't want to
                // render everything.
                if (mTimeScale.getTimePosition(nextDate) - screenXCurrentPoint < mLabelFormatter.getDateLabelWidth()) {
                    renderAllBackchangeLabels = false;
                    break;
                }
                currentDate = nextDate;
            }

            // Now that we know if we're rendering all the points or only the jumps, we can render.
            List<DateLabel> dateLabels = new ArrayList<DateLabel>();
            if (plotInterval.Interval == ChartInterval.Day) {
                // First, make sure we're covering the range of the plot time range, not
                // plotted data.
                Range<NDateTime> plotTimeRange = mTimeScale.getPlotTimeRange();
                Range<NDateTime> renderDateRange = Range.of(
                        // Start: the first of the start month
                        new NDateTime(plotTimeRange.start().getYear(), plotTimeRange.start().getMonth(), 1),
                        // End: the first of the end month
                        new NDateTime(plotTimeRange.end().getYear(), plotTimeRange.end().getMonth(), 1));

                // If we're rendering everything, iterate through and render
                if (renderAllBackchangeLabels) {
                	NDateTime date = renderDateRange.start();
                	 while (date.compareTo(renderDateRange.end()) <= 0) {
                        // Labels for periods that started before the visible range are clamped to
                        // the plot start. Several clamped labels then share one position.
                        dateLabels.add(new DateLabel(date, Math.max(mTimeScale.getPlotRange().start(), mTimeScale.getTimePosition(date))));
                        date = date.AddMonths( 1);

                    }
                } else {
                    // We're rendering only every 3 months, starting from January of the start year.
                    NDateTime quarterStartDate = new NDateTime(renderDateRange.start().getYear(), 1, 1);
                    while (quarterStartDate.compareTo(renderDateRange.end()) <= 0) {
                        dateLabels.add(new DateLabel(quarterStartDate, Math.max(mTimeScale.getPlotRange().start(), mTimeScale.getTimePosition(quarterStartDate))));
                        quarterStartDate = quarterStartDate.AddMonths( 3);
                    }
                }
            } else if (plotInterval.Interval == ChartInterval.Week) {
                // First, make sure we're covering the range of the plot time range, not
                // plotted data.
                Range<NDateTime> plotTimeRange = mTimeScale.getPlotTimeRange();
                Range<NDateTime> renderDateRange = Range.of(
                        new NDateTime(plotTimeRange.start().getYear(), plotTimeRange.start().getMonth(), plotTimeRange.start().getDay()),
                        new NDateTime(plotTimeRange.end().getYear(), plotTimeRange.end().getMonth(), plotTimeRange.end().getDay()));

                // If we're rendering everything, iterate through and render
                if (renderAllBackchangeLabels) {
                    // Quarter starts, beginning with January of the start year.
                    NDateTime quarterStartDate = new NDateTime(renderDateRange.start().getYear(), 1, 1);
                    while (quarterStartDate.compareTo(renderDateRange.end()) <= 0) {
                        dateLabels.add(new DateLabel(quarterStartDate, Math.max(mTimeScale.getPlotRange().start(), mTimeScale.getTimePosition(quarterStartDate))));
                        quarterStartDate = quarterStartDate.AddMonths( 3);
                    }
                } else {
                    // We're rendering only year starts, beginning with January of the start year.
                    NDateTime monthStartDate = new NDateTime(renderDateRange.start().getYear(), 1, 1);
                    while (monthStartDate.compareTo(renderDateRange.end()) <= 0) {
                        dateLabels.add(new DateLabel(monthStartDate, Math.max(mTimeScale.getPlotRange().start(), mTimeScale.getTimePosition(monthStartDate))));
                        monthStartDate = monthStartDate.AddMonths( 12);
                    }
                }
            } else if (plotInterval.Interval == ChartInterval.Month) {
                // First, make sure we're covering the range of the plot time range, not
                // plotted data.
                Range<NDateTime> plotTimeRange = mTimeScale.getPlotTimeRange();
                Range<NDateTime> renderDateRange = Range.of(
                        new NDateTime(plotTimeRange.start().getYear(), plotTimeRange.start().getMonth(), plotTimeRange.start().getDay()),
                        new NDateTime(plotTimeRange.end().getYear(), plotTimeRange.end().getMonth(), plotTimeRange.end().getDay()));

                // If we're rendering everything, iterate through and render
                if (renderAllBackchangeLabels) {
                    // Year starts, beginning with January of the start year.
                    NDateTime yearStartDate = new NDateTime(renderDateRange.start().getYear(), 1, 1);
                    while (yearStartDate.compareTo(renderDateRange.end()) <= 0) {
                        dateLabels.add(new DateLabel(yearStartDate, Math.max(mTimeScale.getPlotRange().start(), mTimeScale.getTimePosition(yearStartDate))));
                        yearStartDate = yearStartDate.AddMonths( 12);
                    }
                } else {
                    // We're rendering only every other year, beginning with January of the start year.
                    NDateTime monthStartDate = new NDateTime(renderDateRange.start().getYear(), 1, 1);
                    while (monthStartDate.compareTo(renderDateRange.end()) <= 0) {
                        dateLabels.add(new DateLabel(monthStartDate, Math.max(mTimeScale.getPlotRange().start(), mTimeScale.getTimePosition(monthStartDate))));
                        monthStartDate = monthStartDate.AddMonths( 24);
                    }
                }
            } else { // Otherwise, label by day
            	
            	Range<NDateTime> plotTimeRange = mTimeScale.getPlotTimeRange();
            	Range<NDateTime> renderDateRange = Range.of(
            			new NDateTime(plotTimeRange.start().getYear(), plotTimeRange.start().getMonth(), plotTimeRange.start().getDay()),
            			new NDateTime(plotTimeRange.end().getYear(), plotTimeRange.end().getMonth(), plotTimeRange.end().getDay()));
            	
                if (renderAllBackchangeLabels) {
                
                    // Label every day
                	NDateTime date = renderDateRange.start();
                	while (date.compareTo(renderDateRange.end()) <= 0) {
                        dateLabels.add(new DateLabel(date, Math.max(mTimeScale.getPlotRange().start(), mTimeScale.getTimePosition(date))));
                        date = date.AddDays(1);
                    }
                } else {
                    // Label every Monday.
                    // First, find the first monday on or after our time range
                    NDateTime date = renderDateRange.start();
                    // Advances at most six days to reach a Monday.
                    while (date.getDayOfWeek() != DayOfWeek.Monday) {
                        date = date.AddDays(1);
                    }
                    
                    while (date.compareTo(renderDateRange.end()) <= 0) {

                        dateLabels.add(new DateLabel(date,Math.max(mTimeScale.getPlotRange().start(), mTimeScale.getTimePosition(date))));

                        date = date.AddDays(7);
                    }
                }
            }
     
          
            // Labels clamped to the same left-edge position get a width of 0 here, so only the
            // last of them can be drawn.
            if (dateLabels.size() > 1) {
                DateLabel lastLabel = dateLabels.get(0);
                for (int i = 1; i < dateLabels.size(); i++) {
                    DateLabel currentLabel = dateLabels.get(i);
                    lastLabel.AvailWidth = currentLabel.Position - lastLabel.Position;
                    lastLabel = currentLabel;
                }
            }
                
            // Condition last available. We know the last date label point only goes to the
            // rightmost point in view, not to the end of the total data plot.
            if (dateLabels.size() > 0) {
            
                // The last label may only use the space up to the visible plot end.
                dateLabels.get(dateLabels.size()-1).AvailWidth = mTimeScale.getPlotRange().end() - dateLabels.get(dateLabels.size()-1).Position ;
            }

            for (int i = 0; i < dateLabels.size(); i++) {

                DateLabel dateLabel = dateLabels.get(i);
                // Strictly greater: a label is drawn only when its gap exceeds the formatter's
                // date label width.
                if (dateLabel.AvailWidth > mLabelFormatter.getDateLabelWidth()) {
                    
                	 // Draw date
                    String text = mLabelFormatter.formatDateLabel(dateLabel.Date);
                    
                    // Date text is left aligned, so it starts half a text height to the right of
                    // its separator line.
                    float centerOffset =  mScratchRect2.height()/2.0f;
                    
                    // Only labels whose real date is inside the plot get a separator line. Labels
                    // clamped to the left edge get text only.
                    if(mTimeScale.getTimePosition(dateLabel.Date) >= mTimeScale.getPlotRange().start()) {
	                    // Draw tick mark here too
                    	args.BorderPaint.setAlpha(100);
	                    canvas.drawLine(dateLabel.Position, mBoundingRect.top, dateLabel.Position, height2 + mScratchRect2.height(), args.BorderPaint);//TODO:need to use other pres
	                    args.BorderPaint.setAlpha(255);
                    }
                    
                    canvas.drawText(text, dateLabel.Position  + centerOffset, height2, dateLabelPaint);

                }
            }
            
            // Height from the axis top to the date baseline plus one date-text height. The
            // re-render request stops once this value stays the same between paints.
            float optiH = height2 - mBoundingRect.top + mScratchRect2.height();
            if(mOptimalScaleHeight != (int)Math.ceil(optiH)) {
            	  mOptimalScaleHeight = (int)Math.ceil(optiH);//TODO:measure actual labels size instead
            	  args.setReRender();
            }
            
        } catch (Exception e) {
            // Any error leaves whatever was already drawn. The finally block still restores the
            // canvas.
            Log.e(TAG, "paint(), Error", e);
        } finally {
        	canvas.restore();
        }
    }
	
}
