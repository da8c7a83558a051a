package com.mitetia.definitions.chartdata;

import java.util.HashMap;
import java.util.Map;

/**
 * Granularity of the chart data requested from and sent by the server: single trades or bars of
 * one second, minute, hour or day.
 */
public enum ChartDataType {
	Tick(0),
	Second(1),
	Minute(2),
	Hour(3),
	Day(4);

	private static final Map<Integer, ChartDataType> map = new HashMap<Integer, ChartDataType>();

	static {
		for (ChartDataType v : values()) map.put(v.value, v);
	}

	private final int value;

	ChartDataType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Returns null for an unknown wire value.
	 */
	public static ChartDataType get(int value) {
		return map.get(value);
	}
}
