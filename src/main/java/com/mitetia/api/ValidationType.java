/*
 * Lists order and account validation failures, each with a fixed integer code. The codes have gaps
 * and fall in ranges: single-order checks below 50, OCO in the 50s, AOCO in the 70s, Spark in the
 * 90s, account checks in the 200s and spreader checks in the 300s. A static map filled from
 * values() lets get turn a code back into its constant.
 */
package com.mitetia.api;

import java.util.HashMap;
import java.util.Map;

public enum ValidationType {
	Volume(3),
	StopWrongSide(4),
	StopPriceNeeded(5),
	StopPriceNotNeeded(6),
	LimitPriceNeeded(7),
	LimitPriceNotNeeded(8),
	TimeType(9),
	MaxShow(10),
	PriceType(13),
	Activation(16),
	TrailPriceNotNeeded(19),
	LimitInstantFill(20),
	OCOVolumesNotEqual(50),
	OCORequiresTwoOrders(51),
	OCORequiresStopAndLimit(52),
	OCOOrdersBuySell(53),
	OCOOrdersTimeType(54),
	OCOActivationOrder(55),
	AOCORequiresTriggerAndOCO(70),
	AOCOTriggerRequired(71),
	AOCOVolumesMustBeZero(73),
	AOCOTriggerBuySell(74),
	AOCOActivationOrder(75),
	AOCOOrdersTimeType(76),
	SparkTriggerRequired(90),
	SparkActivationOrder(91),
	SparkUnderMinLegs(92),
	SparkOverMaxLegs(93),
	AccountDisabled(200),
	AccountDeleted(201),
	AccountMaxClipSizeExceeded(202),
	SpreaderMarketNotAvailable(300),
	SpreaderLegmarketUnavailable(301),
	SpreaderLegMarketDoesNotSupportICOrders(302);
	private final int value;

	public int getValue() { return value; }

	// -- easy retrieval of ValidationType from value
	private static Map<Integer, ValidationType> map = new HashMap<>();
	static { for (ValidationType validationType : ValidationType.values()) { map.put(validationType.getValue(), validationType); } }

	/**
	 * Returns null for a code no constant holds, for example 1 or 72.
	 */
	public static ValidationType get(int value) { return map.get(value); }

    ValidationType(int value) { this.value = value; }
}
