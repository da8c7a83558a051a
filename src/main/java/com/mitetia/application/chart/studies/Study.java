/*
 * Base class for chart studies. It holds the ChartContext from which market, bar provider and bar
 * data are read. compute and update forward to the subclass hooks onRecomputeStudy and
 * onUpdateStudy. getSummaries and getTrackLabels each refill one list owned by the instance from a
 * single optional hook, getSummary or getTrackLabel. Subclasses supply the configuration,
 * definition, renderer, value scale and ranges.
 */
package com.mitetia.application.chart.studies;

import com.mitetia.Resource;
import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.dataprovider.IBarDataProvider;
import com.mitetia.application.chart.chartdata.dataprovider.IDataProvider;
import com.mitetia.application.chart.markets.IChartMarket;
import com.mitetia.application.chart.render.IChartRenderer;
import com.mitetia.application.chart.render.ISummaryRenderer;
import com.mitetia.application.chart.render.ITrackLabelRenderer;
import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.datetime.NDateTime;
import com.mitetia.util.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class Study implements IDataProvider {
    private final static String TAG = Study.class.getSimpleName();

    /**
     * Cleared and refilled on every call, so a collection returned earlier changes on the next
     * call and should not be kept by callers.
     */
    private final List<ISummaryRenderer> mSummaries = new ArrayList<ISummaryRenderer>();
    private final List<ITrackLabelRenderer> mTrackLabels = new ArrayList<ITrackLabelRenderer>();

    private ChartContext mChartContext;

    protected Study(ChartContext chartContext) {
        mChartContext = chartContext;
    }

    public void compute() {
        onRecomputeStudy();
    }

    public void update() {
        onUpdateStudy();
    }

    public BarInterval getCustomBarInterval(){
        // Returns the bar provider's own interval. getUsesCustomBarInterval below reports false in
        // this base class.
        return mChartContext.BarProvider.args().Interval;
    }

    public boolean getUsesCustomBarInterval(){
        return false;
    }

    /**
     * Replaces the context. Every later getter, getMarket and getBarData then read from the new
     * one.
     */
    public void setCustomContext(ChartContext context) {
        mChartContext = context;
    }

    public ChartContext getContext() {
        return mChartContext;
    }

    protected ChartContext getChartContext() {
        return mChartContext;
    }

    /**
     * Dereferences BarProvider without a check, unlike getBarData, so a provider must be present.
     */
    protected IChartMarket getMarket() {
        return mChartContext.BarProvider.args().Market;
    }

    public IBarDataProvider getDataProvider(){
        return mChartContext.BarProvider;
    }

    /**
     * With no bar provider, the shared empty series is returned instead of null. Callers can
     * therefore use the result directly.
     */
    public BarDataSeries getBarData() {
        if (mChartContext.BarProvider == null) {
            return BarDataSeries.Empty;
        } else {
            return mChartContext.BarProvider.getBarData();
        }
    }

    public abstract Configurable getConfiguration();

    /**
     * Id, name and description all come from getStudyDefinition(). Name and description are
     * localized again on each call.
     */
    public String getStudyID() {
        return getStudyDefinition().id();
    }

    public String getStudyName() {
        return Resource.localizeString(getStudyDefinition().nameResId());
    }

    public String getStudyDescription() {
        return Resource.localizeString(getStudyDefinition().descrResId());
    }

    public abstract String getUID();

    public abstract StudyDefinition getStudyDefinition();

    public abstract IValueScale createValueScale();

    public abstract IChartRenderer getRenderer();

    /**
     * Holds at most one summary: the one getSummary returns for dateTime. It is empty when
     * getSummary returns null, which is the default.
     */
    public Collection<ISummaryRenderer> getSummaries(NDateTime dateTime) {
        mSummaries.clear();

        final ISummaryRenderer thisSummary = getSummary(dateTime);
        if (thisSummary != null) {
            mSummaries.add(thisSummary);
        }

        return mSummaries;
    }

    /**
     * Works like getSummaries, with at most one label, taken from getTrackLabel.
     */
    public Collection<ITrackLabelRenderer> getTrackLabels() {
        mTrackLabels.clear();

        final ITrackLabelRenderer trackLabel = getTrackLabel();
        if(trackLabel != null){
            mTrackLabels.add(trackLabel);
        }

        return mTrackLabels;
    }

    protected abstract void onResetStudy();

    protected abstract void onRecomputeStudy();

    protected abstract void onUpdateStudy();

    protected ISummaryRenderer getSummary(NDateTime dateTime) {
        return null;
    }

    protected ITrackLabelRenderer getTrackLabel(){
        return null;
    }

    public Integer getPreceedingIntervals(){
        return null;
    }

    public abstract Range<Double> getValueRange(Range<NDateTime> visibleDates);

    public abstract Range<NDateTime> getTimeRange();
}
