/*
 * Defines an asynchronous chart data load: processesRequest starts it, the handler receives the
 * finished request, and the getters expose its status, failure details and date coverage.
 */
package com.mitetia.api.chartdata.request;

import com.mitetia.api.T4HostService;
import com.mitetia.datetime.NDateTime;
import com.mitetia.util.Range;

public interface IChartDataRequest
{
    void processesRequest(T4HostService service, OnRequestCompleteHandler callback);

    ChartDataRequestStatus getStatus();

    String getFailMessage();

    boolean getIsNotPermissioned();

    Range<NDateTime> getRequestedDates();

    Range<NDateTime> getProcessedDates();

    NDateTime getLastTradeTime();

    interface OnRequestCompleteHandler
    {
        void onRequestComplete(IChartDataRequest result);
    }
}
