package com.mitetia.api.chartdata;

import com.mitetia.messages.Message;

/**
 * Receives the chart server's responses to a request.
 */
public interface ChartDataHandler {
	void onChartDataResponse(Message message);
}
