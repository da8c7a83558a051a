package com.mitetia.messages;

/**
 * A response received over the chart connection, carrying the ID of the request it answers.
 */
public interface ChartDataResponseMessage {
	String getRequestID();
}
