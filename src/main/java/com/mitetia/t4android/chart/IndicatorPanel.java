package com.mitetia.t4android.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mitetia.application.chart.IValueFormatter;
import com.mitetia.application.chart.IndicatorTabs.Tab;
import com.mitetia.application.chart.render.ChartPaintContext;
import com.mitetia.application.chart.render.ISummaryRenderer;
import com.mitetia.application.chart.render.ITrackLabelRenderer;
import com.mitetia.application.chart.scales.ChartPriceScale;
import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.chart.scales.TimeScale;
import com.mitetia.application.chart.scales.ValueScale;
import com.mitetia.application.chart.settings.ChartProfile;
import com.mitetia.application.chart.studies.Study;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.chart.scales.IValueScaleRenderer;
import com.mitetia.t4android.chart.scales.PriceScaleRenderer;
import com.mitetia.t4android.chart.scales.ValueScaleRenderer;
import com.mitetia.t4android.chart.touchlisteners.CrossHairTouchListener;
import com.mitetia.t4android.chart.touchlisteners.IChartTouchListener;
import com.mitetia.t4android.chart.touchlisteners.TimeScaleTouchListener;
import com.mitetia.t4android.tabrenderer.TabRenderer;
import com.mitetia.t4android.tabrenderer.TabTouchListener;
import com.mitetia.util.Range;
import com.mitetia.util.ReturnFlag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the bottom indicator panel(s) of a chart
 */
public class IndicatorPanel implements IPanel, IChartTouchListener {

    private final static String TAG = "IndicatorPanel";

    private final ChartView mChart;
    private final PanelLayout mLayout = new PanelLayout();

    private final List<Study> mStudies = new ArrayList<Study>();
    /**
     * Index into mStudies of the study whose data, scale and tab are shown. It can drift out of
     * range between calls, so readers clamp it before use.
     */
    private int mCurrentStudy = 0;

    private boolean mDisplaySummaries = true;
    private boolean mDetailedSummaries = true;

    private IValueScale mValueScale = null;
    private IValueScaleRenderer mValueScaleRenderer = null;

    private final TabRenderer mTabRenderer;                     //renders the indicator selection tabs
    private final float TAB_HEIGHT_FACTOR = 1.75f;              //multiplier to font height to arrive at indicator tab row height

    private NDateTime mCrossHairTrackTime = null;               //current time index the crosshairs are positioned over (maybe null)
    private Double mCrossHairTrackValue = null;                 //current value at the crosshairs (maybe null)


    /**
     * While true, addStudy only appends to mStudies. Scale and tab setup wait for endAddStudies.
     */
    private boolean mAddingStudyBatch = false;

    private final TimeScaleTouchListener mTimeScaleTouchListener;   //time scale touch event handler
    private final CrossHairTouchListener mCrossHairTouchListener;   //cross hair touch event handler
    private final TabTouchListener mTabTouchListener;               //indicator tab touch event handler

    private final List<ISummaryRenderer> mSummaries = new ArrayList<ISummaryRenderer>();
    private final List<ITrackLabelRenderer> mTracklabels = new ArrayList<ITrackLabelRenderer>();

    private Rect mSummaryRect = new Rect();                         //bounding rect of all summaries passed through the render context
    private Rect mScratchRect = new Rect();                         //scratch space for calculating summary bounds

    /**
     * Formats the crosshair track label like the value scale. With no renderer configured (for
     * example after clearStudies) it falls back to the plain Double text.
     */
    private IValueFormatter mPriceFormatter = new IValueFormatter() {
        @Override
        public String formatValue(double value) {
            if(mValueScaleRenderer != null)
                return mValueScaleRenderer.formatScaleValue(value);
            return Double.toString(value);
        }
    };

    //construct
    public IndicatorPanel(ChartView chart){
        mChart = chart;
        mTabRenderer = new TabRenderer();

        mTimeScaleTouchListener = new TimeScaleTouchListener(this, chart.getTimeScale());

        // Only the value is kept here. The time goes to the chart through onCrossHairPosition.
        mCrossHairTouchListener = new CrossHairTouchListener(this, new CrossHairTouchListener.OnCrossHairListener() {
            @Override
            public void onPosition(NDateTime crossHairPosition, Double value) {
                onCrossHairPosition(crossHairPosition, value);
            }
        });

        mTabTouchListener = new TabTouchListener(chart.getContext(), mTabRenderer, mOnTabListener);
    }


    @Override
    public Context getContext() {
        return mChart.getContext();
    }

    @Override
    public void postInvalidateOnAnimation() {
        mChart.postInvalidateOnAnimation();
    }

    /**
     * Gets the value scale of the panel
     *
     * @return
     */
    @Override
    public IValueScale getValueScale() {
        return mValueScale;
    }

    /**
     * Gets the bounding rectangle of the value scale area
     *
     * @return
     */
    @Override
    public RectF getValueScaleRect() {
        return mLayout.ValueScaleRect;
    }

    /**
     * Gets the time scale of the chart
     *
     * @return
     */
    @Override
    public TimeScale getTimeScale() {
        return mChart.getTimeScale();
    }

    /**
     * Gets the portion of the panel available for plotting data
     *
     * @return
     */
    @Override
    public RectF getPlotAreaBounds() {
        return mLayout.PlotAreaRect;
    }


    /**
     * Begins operation to add studies to the panel
     */
    @Override
    public void beginAddStudies() {
        mAddingStudyBatch = true;
    }


    @Override
    public void endAddStudies() {
        // The index is clamped into [0, size-1] before the scale is built, because
        // configureValueScale indexes mStudies without clamping. With no studies it ends at 0.
        mAddingStudyBatch = false;

        //validate the current study
        if (mCurrentStudy >= mStudies.size()) mCurrentStudy = mStudies.size() - 1;
        mCurrentStudy = Math.max(0, mCurrentStudy);

        configureValueScale();

        //create the indicator/study selection tabs
        mTabRenderer.clearTabs();
        for (final Study ins : mStudies) {
            final Tab tab = new Tab(ins.getUID());
            tab.setText(ins.getConfiguration().configurableName()).setTag(ins);

            mTabRenderer.addTab(tab);
        }

        mTabRenderer.setSelectedTab(mCurrentStudy);
    }


    /**
     * Adds a study to the panel
     */
    @Override
    public void addStudy(Study study) {
        mStudies.add(study);

        // Outside a batch, each add builds the scale at once and appends one tab. The scale comes
        // from the current study, not from the one just added.
        if (!mAddingStudyBatch) {
            mCurrentStudy = Math.max(0, Math.min(mCurrentStudy, mStudies.size() - 1));
            configureValueScale();

            final Tab tab = new Tab(study.getUID());
            tab.setText(study.getConfiguration().configurableName()).setTag(study);
            mTabRenderer.addTab(tab);
        }
    }


    /**
     * Removes all studies from this panel
     */
    @Override
    public void clearStudies() {
        // mCurrentStudy is left as it is here and gets clamped on the next endAddStudies or read.
        mStudies.clear();
        mValueScale = null;
        mValueScaleRenderer = null;
        mTabRenderer.clearTabs();
    }


    /**
     * Gets the number of studies on this panel
     *
     * @return
     */
    @Override
    public int studyCount() {
        return mStudies.size();
    }


    /**
     * Called to update the range of the indicator value scale based on the shown time range.
     *
     * @param timeRange
     */
    @Override
    public void updateOnTimeScroll(Range<NDateTime> timeRange) {

        // The value scale follows only the current study's values over the visible time range.
        if (mStudies.size() == 0) return;

        final Study study = getCurrentStudy();

        if (mValueScale != null && study != null) {
            final Range<Double> vRange = study.getValueRange(timeRange);
            mValueScale.setScaleValueRange(vRange);
        }
    }

    /**
     * Sets the current time index the crosshairs are placed over (maybe null)
     *
     * @param time
     */
    @Override
    public void updateCrossHairTrackPosition(NDateTime time) {
        mCrossHairTrackTime = time;

        // Clearing the time also clears the value. Setting a time keeps the last value until the
        // crosshair listener reports a new one.
        if (time == null)
            mCrossHairTrackValue = null;
    }


    public Double getCrossHairTrackValue() {
        return mCrossHairTrackValue;
    }

    public NDateTime getCrossHairTrackTime() {
        return mCrossHairTrackTime;
    }

    public void setSelectedStudy(int selectedStudyIndex) {
        // Clamps like endAddStudies: with 3 studies, 5 becomes 2 and -1 becomes 0. The scale and
        // the selected tab are not touched here.
        mCurrentStudy = selectedStudyIndex;

        //validate the current study
        if (mCurrentStudy >= mStudies.size()) mCurrentStudy = mStudies.size() - 1;
        mCurrentStudy = Math.max(0, mCurrentStudy);
    }

    public int getSelectedStudy() {
        return mCurrentStudy;
    }

    public Study getCurrentStudy() {
        if (mStudies.size() == 0)
            return null;

        // Clamped again so a stale mCurrentStudy still yields a study rather than throwing.
        int studyIndex = Math.min(Math.max(mCurrentStudy, 0), mStudies.size() - 1);
        return mStudies.get(studyIndex);
    }

    /**
     * Computes the optimal plot area bounds for the given available plot area bounds.
     *
     * @param availableBounds - the bounding rectangle of the area available for plotting data
     *
     * @return the left and right position of the ideal dimensions for plot area given the space available
     */
    public Range<Float> getOptimalPlotAreaBounds(RectF availableBounds) {

        if (mStudies.size() == 0)
            return Range.empty();

        // The renderer is built lazily because its label width decides the scale width.
        if (mValueScaleRenderer == null)
            configureValueScale();

        float scaleWidth = mValueScaleRenderer.getOptimalScaleWidth();

        //fit plot area in available area
        float start = availableBounds.left;
        // The value scale takes its optimal width off the right side. Bounds 0..1000 with a width
        // of 80 give a plot of 0..920.
        float end = availableBounds.right - scaleWidth;

        return Range.of(start, end);
    }

    /**
     * Gets the necessary height of the tab panel (zero if no tabs need to be show) given the font
     * size and dpi of the paint is used to measure the size.
     *
     * @return
     */
    public float getTabPanelHeight() {
        float height = 0;

        // Tabs only show with more than one study. The height uses whatever text size the tab
        // paint has, which computeLayout sets. Font top -15 and bottom 4 give ceil(19 * 1.75) =
        // 34.
        if (mStudies.size() > 1) {
            Paint.FontMetrics metrics = mTabRenderer.getTabPaint().getFontMetrics();
            height = (int) Math.ceil(Math.abs(metrics.bottom - metrics.top) * TAB_HEIGHT_FACTOR);
        }

        return height;
    }


    /**
     * Method that computes the necessary layout of the region the indicator panel occupies
     *
     * @param boundingRect - bounding rect of the area allocated to the panel
     * @param plotRange    - range where to place the plot area
     * @param displayDensity - the current display density the renderer should use to scale paint, etc
     */
    public void computeLayout(RectF boundingRect, Range<Float> plotRange, float displayDensity) {

        // With no studies the rects collapse to empty, and the method returns before touching the
        // scale renderer, which may be null then.
        if (mStudies.size() == 0) {
            RectF empty = new RectF();

            mLayout.BoundingRect.set(empty);
            mLayout.PlotAreaRect.set(empty);
            mLayout.ValueScaleRect.set(empty);

            return;
        }

        mChart.getTimeScale();

        // The scale is null after a tab is selected or moved, so here it is rebuilt for the newly
        // current study.
        if(mValueScale == null)
            configureValueScale();

        // The bottom margin is three quarters of a value label height, so a label height of 20
        // leaves 15 px below the plot.
        final float plotMarginBottom = mValueScaleRenderer.getLabelHeight() * 0.75f;

        float plotTop = boundingRect.top;

        float plotVRangeTopDelta = 0;

        //compute height of the tab area if tabs need to show
        if (mStudies.size() > 1) {
            // The text size scales with the display density and is rounded by +0.5: density 2.0 gives 28.5.
            mTabRenderer.getTabPaint().setTextSize(14.0f * displayDensity + 0.5f);
            final Paint.FontMetrics metrics = mTabRenderer.getTabPaint().getFontMetrics();
            final float height = (int) Math.ceil(Math.abs(metrics.bottom - metrics.top) * TAB_HEIGHT_FACTOR);

            mLayout.IndTabsRect.set(boundingRect.left, boundingRect.top, boundingRect.right, boundingRect.top + height);

            // With tabs shown, the value range also gets a top margin equal to the bottom margin.
            // Without tabs it stays 0.
            plotVRangeTopDelta = plotMarginBottom;
            plotTop += height;
        } else {
            mLayout.IndTabsRect.set(0, 0, 0, 0);
        }

        mTabRenderer.setBoundingRect(mLayout.IndTabsRect);
        mTabRenderer.scrollToTab(mCurrentStudy);

        mLayout.BoundingRect.set(boundingRect);
        mLayout.PlotAreaRect.set(plotRange.start(), plotTop, plotRange.end(), boundingRect.bottom - plotMarginBottom);
        // The value scale fills the width from the plot's right edge to the panel's right edge, at
        // the same vertical extent as the plot.
        mLayout.ValueScaleRect.set(mLayout.PlotAreaRect.right, mLayout.PlotAreaRect.top, boundingRect.right, mLayout.PlotAreaRect.bottom);

        // The scale maps values onto this pixel span, so setPlotRange must follow the rect updates
        // above.
        mValueScale.setPlotRange(Range.of(mLayout.ValueScaleRect.top, mLayout.ValueScaleRect.bottom));
        mValueScale.setPlotRangeMarginTop(plotVRangeTopDelta);

        mValueScaleRenderer.setBoundingRect(mLayout.ValueScaleRect);

        //re-apply the tab scroll position after the layout has been updated
        mTabRenderer.scrollToTab(mCurrentStudy);
    }


    /**
     * mCurrentStudy is used unclamped, so it must already be a valid index. Any scale that is not
     * a ChartPriceScale must be a ValueScale, or the cast throws.
     */
    private void configureValueScale() {

        if(mStudies.size() > 0) {
            mValueScale = mStudies.get(mCurrentStudy).createValueScale();

            if (mValueScale instanceof ChartPriceScale)
                mValueScaleRenderer = new PriceScaleRenderer(mChart.getContext(), (ChartPriceScale) mValueScale, IValueScale.Position.Right);
            else
                mValueScaleRenderer = new ValueScaleRenderer(mChart.getContext(), (ValueScale) mValueScale, IValueScale.Position.Right);
        }
    }


    public Iterable<Study> getStudies() {
        // Iterates the live list, not a copy. Adding studies during iteration fails, and iterator
        // removal changes the panel.
        return new Iterable<Study>() {
            @Override
            public Iterator<Study> iterator() {
                return mStudies.iterator();
            }
        };
    }

    /**
     * Gets the bounding rectangle the indicator renderer was allotted which includes the plot
     * area, value scale and time scrub region (i.e., all the area the indicator occupies on the
     * chart)
     *
     * @return
     */
    public RectF getBoundingRect() {
        return mLayout.BoundingRect;
    }

    /**
     * Gets the rect area the indicator renders data (plot area)
     *
     * @return
     */
    public RectF getPlotAreaRect() {
        return mLayout.PlotAreaRect;
    }

    private final ChartPaintContext mPaintContext = new ChartPaintContext();


    /**
     * Renders the indicator panel to the specified canvas.
     *
     * @param canvas
     * @param args
     */
    @Override
    public void paint(Canvas canvas, PaintArgs args) {

        // These entries, plus "bounds" below, are what study and summary renderers read. They are
        // cleared at the end of paint.
        mPaintContext.put("canvas", canvas);
        mPaintContext.put("paint_args", args);

        {
            //draw the space between the indicator plot area and the scrub region
            canvas.drawRect(
                    mLayout.BoundingRect.left,
                    mLayout.PlotAreaRect.bottom,
                    mLayout.BoundingRect.right,
                    mLayout.BoundingRect.bottom, args.GutterPaint);
        }

        args.valueScale = mValueScale;
        mValueScaleRenderer.paint(canvas, args);

        mTabRenderer.paint(canvas, args);

        //fill in the background color since the series render might not
        canvas.drawRect(mLayout.PlotAreaRect, args.PlotBackgroundPaint);

        /* plot the time scale break lines */
        for(Float position : mChart.getTimeScaleBreakPositions()){
            canvas.drawLine(position, mLayout.PlotAreaRect.top, position, mLayout.PlotAreaRect.bottom, args.PlotGridLinePaint);
        }

		/* plot the scale break lines */
        for(Float position : mValueScaleRenderer.getScaleBreakPositions()) {
            canvas.drawLine(mLayout.PlotAreaRect.left, position, mLayout.PlotAreaRect.right, position, args.PlotGridLinePaint);
        }

        args.PlotAreaRect = mLayout.PlotAreaRect;

        mTracklabels.clear();

        //draw the exchange data that shows in the plot area
        canvas.save();
        try {
            // Study drawing, crosshairs and summaries are clipped to the plot area. The finally
            // block restores the canvas even if something throws.
            canvas.clipRect(mLayout.PlotAreaRect);

            final Study study = getCurrentStudy();
            if(study != null) {

                // A failing study renderer is logged and skipped, so the rest of the panel still
                // paints.
                try {
                    study.getRenderer().paintToContext(mPaintContext);
                } catch (Exception ex) {
                    Log.e(TAG,
                            "Error rendering bar study [" + study.getStudyID() + "] : " + ex);
                }

                mTracklabels.addAll(study.getTrackLabels());
            }

            /* plot the crosshair lines */
            if (mChart.getTouchMode() == ChartView.TouchMode.CrossHairs &&
                    mCrossHairTrackTime != null) {

                if (mCrossHairTrackTime != null) {

                    // Set here so the summaries below are computed for the crosshair time.
                    // Otherwise args.TrackTime keeps whatever it already held.
                    args.TrackTime = mCrossHairTrackTime;

                    float xPos = args.timeScale.getTimePosition(mCrossHairTrackTime);
                    canvas.drawLine(xPos, mLayout.PlotAreaRect.top,
                            xPos, mLayout.PlotAreaRect.bottom, args.CrossHairPaint);
                }

                if(mCrossHairTrackValue != null) {
                    float yPos = mValueScale.getValuePosition(mCrossHairTrackValue);
                    canvas.drawLine(mLayout.PlotAreaRect.right, yPos, mLayout.PlotAreaRect.left, yPos, args.CrossHairPaint);
                }
            }

            /* plot the value/time summaries */
            if (mChart.getProfile().General.DisplaySummaries) {

                mSummaries.clear();
                mSummaries.addAll(study.getSummaries(args.TrackTime));

                mSummaryRect.set(0, 0, 0, 0);
                if (mSummaries.size() > 0) {

                    // A 4 dp gap around the summaries: density 2 gives 8 px.
                    final int xAllocatedSpace = (int) (4 * args.DisplayDensity);
                    final int yAllocatedSpace = (int) (4 * args.DisplayDensity);

                    final int xOffset = (int) mLayout.PlotAreaRect.left + yAllocatedSpace;
                    final int yOffset = (int) mLayout.PlotAreaRect.top + yAllocatedSpace;

                    // Plot width 400 at density 2 leaves a maxWidth of 384.
                    final int maxWidth = (int) mLayout.PlotAreaRect.width() - 2 * xAllocatedSpace;
                    final int maxHeight = (int) mLayout.PlotAreaRect.height() - 2 * yAllocatedSpace;

                    int xPos = xOffset;
                    int yPos = yOffset;

                    //measure each summary, grow the total area and stack the summaries down the plot area
                    for (ISummaryRenderer summary : mSummaries) {
                        mPaintContext.put("bounds", mScratchRect);
                        summary.getSummaryBounds(mPaintContext);

                        // A summary that would push the stacked height past maxHeight gets zero
                        // bounds. With maxHeight 100, 80 already used and a next height of 30, it
                        // is dropped, but a later shorter one can still fit.
                        if (mSummaryRect.height() + mScratchRect.height() > maxHeight)
                            mScratchRect.set(0, 0, 0, 0);

                        // Running total: the width is the widest summary capped at maxWidth, and
                        // the height is the sum of placed heights. The origin stays fixed at the
                        // gap, not at screen coordinates.
                        mSummaryRect.set(
                                xAllocatedSpace, yAllocatedSpace,
                                xAllocatedSpace + Math.min(maxWidth, Math.max(mSummaryRect.width(), mScratchRect.width())),
                                yAllocatedSpace + mSummaryRect.height() + mScratchRect.height());

                        if (mScratchRect.height() > 0) {
                            // The measured rect is moved to the current stack position, then the
                            // stack advances by its height.
                            mScratchRect.offset(xPos, yPos);
                            mPaintContext.put("bounds", mScratchRect);
                            summary.setSummaryBoundsToContext(mPaintContext);

                            yPos += mScratchRect.height();
                        } else {
                            // A dropped or empty summary still receives its zero-height bounds.
                            mPaintContext.put("bounds", mScratchRect);
                            summary.setSummaryBoundsToContext(mPaintContext);
                        }
                    }

                    //now draw each summary
                    for(ISummaryRenderer summary : mSummaries)
                        summary.paintToContext(mPaintContext);
                }
            }

        } finally {
            canvas.restore();
        }


        /* plot the track data labels */
        canvas.save();
        try {
            // The plot clip has been restored, so track labels can draw over the value scale area
            // described by these args.
            args.BoundingRect.set(mValueScaleRenderer.getBoundingRect());
            args.valueScale = mValueScale;
            args.ValueScalePosition = IValueScale.Position.Right;

            /* render study track label */
            for (ITrackLabelRenderer renderer : mTracklabels)
                renderer.paintToContext(mPaintContext);

            //render crosshair track label
            if (mChart.getTouchMode() == ChartView.TouchMode.CrossHairs &&
                    mCrossHairTrackValue != null) {

                args.CrossHairTrackLabelRenderer
                        .setTrackValue(mCrossHairTrackValue)
                        .setValueFormatter(mPriceFormatter)
                        .paintToContext(mPaintContext);
            }

        } finally {
            canvas.restore();
            // Cleared so the next paint sees no stale canvas, args or bounds.
            mPaintContext.clear();
        }


        // The border is drawn last so it sits over the plot content.
        canvas.drawRect(mLayout.PlotAreaRect, args.BorderPaint);
    }

    private IChartTouchListener mActiveTouchListener = null;      //current active touch listener of the panel


    /**
     * Called when a touch event occurs on the chart.
     *
     * @param v     the view where the touch event occurred
     * @param event the event data
     * @return true to indicate the event was consumed, false otherwise
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The target listener is chosen only on ACTION_DOWN, and the rest of the gesture goes to
        // it even outside its region. In the plot area: CrossHairs mode gets the crosshair
        // listener, Drawing mode gets none, and any other mode gets the time scale listener.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final float x = event.getX();
            final float y = event.getY();

            IChartTouchListener newActive = null;

            /* plot area */
            if (mLayout.PlotAreaRect.contains(x, y)) {
                if (mChart.getTouchMode() == ChartView.TouchMode.CrossHairs)
                    newActive = mCrossHairTouchListener;
                else if (mChart.getTouchMode() != ChartView.TouchMode.Drawing)
                    newActive = mTimeScaleTouchListener;
            } else if (mLayout.IndTabsRect.contains(x, y))
                newActive = mTabTouchListener;

            // Switching to a different listener, or to none, ends the previous one first.
            if (mActiveTouchListener != null && mActiveTouchListener != newActive)
                mActiveTouchListener.onEndTouch();

            mActiveTouchListener = newActive;
        }

        boolean result = false;
        if (mActiveTouchListener != null) {
            boolean touchResult = mActiveTouchListener.onTouch(v, event);

            // A listener that did not consume ACTION_UP is dropped. One that did stays active, so
            // computeScroll keeps reaching it after the finger lifts.
            if (event.getAction() == MotionEvent.ACTION_UP && !touchResult)
                mActiveTouchListener = null;
            else
                result = true;
        }

        return result;
    }

    @Override
    public void computeScroll(ReturnFlag chartInvalidated) {

        if (mActiveTouchListener != null)
            mActiveTouchListener.computeScroll(chartInvalidated);
    }

    /**
     * Callback for the cross hair touch listener that notifies the position changed
     *
     * @param pos             - the current time position corresponding to the x screen position
     * @param value           - the current value position corresponding to the y screen position
     */
    private void onCrossHairPosition(NDateTime pos, Double value) {
        mCrossHairTrackValue = value;
        mChart.onTrackCrossHairPosition(pos);
    }

    @Override
    public void onEndTouch() {
    }

    /**
     * Listener used to monitor tab related UI events
     */
    TabTouchListener.OnTabListener mOnTabListener = new TabTouchListener.OnTabListener() {

        @Override
        public void onTabSelected(Tab tab) {

            for (int i = 0; i < mStudies.size(); i++) {
                final Study study = mStudies.get(i);

                // Studies are matched to tabs by the tag object set when the tab was built.
                // Tapping the already current tab changes nothing.
                if (study != tab.getTag())
                    continue;

                if(mCurrentStudy != i) {
                    mCurrentStudy = i;
                    mTabRenderer.setSelectedTab(mCurrentStudy);
                    // Nulling the scale makes computeLayout rebuild it for the new study.
                    mValueScale = null; //reset scale

                    mChart.doRefesh();
                    mChart.onProfileUpdated();
                }

                return;
            }
        }

        @Override
        public void onTabMoved(int position, int direction) {

            // direction is the target index: [A,B,C,D] with position 0 and direction 2 becomes
            // [B,C,A,D].
            final Study study = mStudies.remove(position);
            mStudies.add(direction, study);

            final ChartProfile profile = mChart.getProfile();

            //re-add the studies to the profile in the new order
            for(Study s : mStudies) profile.removeStudy(s.getConfiguration());
            for(Study s : mStudies) profile.addStudy(s.getConfiguration());

            // The moved study becomes the current one.
            mCurrentStudy = direction;

            mTabRenderer.setSelectedTab(mCurrentStudy); //select the moved tab
            mValueScale = null; //reset the scale


            mChart.doRefesh();

            mChart.onProfileUpdated();      //notify the profile modified
        }

        @Override
        public void onTabRemove(Tab tab, ReturnFlag addTabIfUserCancels) {

            //TODO: implement this
        }

        @Override
        public void onPostRefresh() {
            mChart.postInvalidateOnAnimation();
        }

    };

    /**
     * Helper class to centralize positioning logic of the panel's regions within the indicator panel
     * layout
     */
    private static class PanelLayout {

        public static final int INDICATOR_TABS_HEIGHT_DP = 20;

        public final RectF ValueScaleRect = new RectF();    //rectangle within which the value scale is drawn
        public final RectF BoundingRect = new RectF();      //rectangle where the entire renderer is drawn
        public final RectF PlotAreaRect = new RectF();      //rectangle within which the data is drawn
        public final RectF IndTabsRect = new RectF();       //rectangle within which the indicator tabs are drawn

    }
}
