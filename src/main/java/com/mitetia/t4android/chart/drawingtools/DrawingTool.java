package com.mitetia.t4android.chart.drawingtools;

import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataPoint;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.chart.IRenderer;
import com.mitetia.t4android.chart.SummaryRenderer;
import com.mitetia.util.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Encapsulates a drawing tool on the chart.
 */
public abstract class DrawingTool {
    private static final String TAG = "Study";

    /** The list of DataPoints that make up the drawn object on the chart. */
    private List<DataPoint> mPoints = new ArrayList<>();
    /** regions on the chart that will "select" the parent DrawingTool */
    private List<IObjectRegion> mToolRegions = new ArrayList<>();
    /** Handles for the object to manipulate points within */
    private List<IObjectHandle> mToolHandles = new ArrayList<>();
    /** Summary Renderers to draw summary info about this object on the chart (bar values etc) */
    private final List<SummaryRenderer> mSummaries = new ArrayList<>();
    // study unique id
    private final String mUUID = UUID.randomUUID().toString();

    /**
     * Shared chart context. Bar data is read through its BarProvider.
     */
    private final ChartContext mChartContext;
    protected ChartContext getChartContext() {
        return mChartContext;
    }

    public DrawingTool(ChartContext chartContext) {
        this.mChartContext = chartContext;
    }

    /**
     * Starts the point list with a single anchor point.
     */
    public DrawingTool(ChartContext chartContext, DataPoint dataPoint) {
        this.mChartContext = chartContext;
        mPoints.add(dataPoint);
    }

    /**
     * The points are copied into this tool's own list, so later changes to the passed collection
     * don't affect it.
     */
    public DrawingTool(ChartContext chartContext, Collection<DataPoint> dataPoints) {
        this.mChartContext = chartContext;
        mPoints.addAll(dataPoints);
    }

    /**
     * Hook for subclasses. It does nothing here.
     */
    protected void onUpdate() {

    }

    public BarDataSeries getBarData() {
        // Returns BarDataSeries.Empty rather than null when no provider is attached.
        if (mChartContext.BarProvider == null) {
            return BarDataSeries.Empty;
        } else {
            return mChartContext.BarProvider.getBarData();
        }
    }

    /** Whether the line should show up on the primary chart panel. */
    public abstract boolean displayOnPrimaryPanel();
    /** Whether the line should show up on an indicator panel. */
    public abstract boolean displayOnIndicatorPanel();
    /** The unique id of the Indicator to display on top of in an indicator panel. */
    public abstract String getIndicatorUID();
    /** Has the user drawn all the points for the object yet? */
    public abstract boolean isComplete();
    /** The value range of the object within the visible time range. */
    public abstract Range<Double> getValueRange(Range<NDateTime> timeVisibleRange);
    /** The time range of the object. */
    public abstract Range<NDateTime> getTimeRange();
    /** The list of DataPoints that make up the drawn object on the chart. */
    public List<DataPoint> getPoints() {
        // Returns the live list, not a copy. Edits change this tool's points.
        return mPoints;
    }
    /** The IRenderer used to draw the Object. */
    public abstract IRenderer getRenderer();

    /**
     * One list is reused, so every call clears and refills it. Copy the result if it must outlive
     * the next call. It is empty when getSummary returns null.
     */
    public Collection<SummaryRenderer> getSummaries(NDateTime transientTime) {
        mSummaries.clear();

        // get the summary
        SummaryRenderer summary = getSummary(transientTime);
        if (summary != null) {
            // add it to the collection
            mSummaries.add(summary);
        }

        return mSummaries;
    }

    /**
     * The default has no summary. Subclasses override this to supply one.
     */
    protected SummaryRenderer getSummary(NDateTime transientTime) {
        return null;
    }
}
