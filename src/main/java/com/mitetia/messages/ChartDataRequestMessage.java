package com.mitetia.messages;

/**
 * A request sent over the chart connection; its ID is echoed by the matching response.
 */
public interface ChartDataRequestMessage {
	String getRequestID();
}
