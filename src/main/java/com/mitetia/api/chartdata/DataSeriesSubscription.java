package com.mitetia.api.chartdata;

import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.datetime.NDateTime;

/**
 * A data series some view is interested in. Views call mark() while they still show it; the time
 * since the last mark tells when the series may be dropped. A new subscription counts as marked.
 */
public class DataSeriesSubscription {
	public final DataLoadArgs Args;
	private volatile NDateTime mLastMarkedTime = NDateTime.now();

	public DataSeriesSubscription(DataLoadArgs args) {
		Args = args;
	}

	public void mark() {
		mLastMarkedTime = NDateTime.now();
	}

	public NDateTime getLastMarkedTime() {
		return mLastMarkedTime;
	}
}
