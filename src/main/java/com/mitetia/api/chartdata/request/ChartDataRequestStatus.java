package com.mitetia.api.chartdata.request;

/**
 * State of a chart data request.
 */
public enum ChartDataRequestStatus {
	Pending,
	Processing,
	Complete,
	Failed
}
