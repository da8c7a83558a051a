package com.mitetia.api.chartdata;

import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.util.ReturnFlag;

import java.util.List;

/**
 * Callbacks from ChartData; an exception thrown by any method is logged and does not stop other
 * handlers.
 */
public interface ChartDataSubscriptionHandler {

    void onCheckSubscriptions(List<DataSeriesSubscription> subscr);

    void onDataSeriesUpdated(List<DataLoadArgs> updatedSeries);

    void onDataSeriesReset(List<DataLoadArgs> seriesReset);

    /**
     * Charting application timer tick
     *
     * @param anySeriesRequiresFlush Set if application should flush data series
     */
    void onDataSeriesFlushTimer(ReturnFlag anySeriesRequiresFlush);

    void onDataSeriesFlushed(List<DataLoadArgs> updatedSeries);
}
