/*
 * Declares a cache for batched chart data keyed by exchange, contract, market, chart data type and
 * session time range. Callers store batches with a generation time, ask which parts of a requested
 * date range are cached, and read those ranges back. They can also purge generations that are
 * expired according to a server cache-generation message.
 */
package com.mitetia.api.chartdata.request;

import com.mitetia.application.chart.SessionTimeRange;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.chartdata.ChartDataType;
import com.mitetia.messages.MsgChartCacheGeneration;
import com.mitetia.messages.MsgChartDataBatch;
import com.mitetia.util.Range;

import java.util.List;

public interface IChartDataCacheManager
{
    enum CacheMode
    {
        Enabled,
        ReadOnly,
        Disabled
    }

    void cacheChartBatchData(String exchangeID, String contractID, String marketID,
                             ChartDataType chartDataType, SessionTimeRange sessionTimeRange,
                             Range<NDateTime> dates, List<MsgChartDataBatch.MarketData> data, NDateTime generationTime);

    void purgeExpiredCacheGenerations(MsgChartCacheGeneration cacheGenerations);

    NDateTime getMaxCacheGeneration();

    /**
     * Returns its result by filling the caller-supplied cachedRanges list rather than through a
     * return value.
     */
    void getBatchDataRanges(String exchangeID, String contractID, String marketID,
                            ChartDataType chartDataType, SessionTimeRange sessionTimeRange,
                            Range<NDateTime> requestedDates, List<Range<NDateTime>> cachedRanges);

    List<MsgChartDataBatch.MarketData> retrieveBatchData(String exchangeID, String contractID, String marketID,
                                                         ChartDataType chartDataType, Range<NDateTime> cachedRange,
                                                         SessionTimeRange sessionTimeRange);

    void checkCacheFile();
}
