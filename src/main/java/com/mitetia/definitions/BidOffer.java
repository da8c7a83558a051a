package com.mitetia.definitions;

import java.util.HashMap;
import java.util.Map;

/**
 * Side a trade took place on (the aggressor side), as sent on the wire.
 */
public enum BidOffer {
	Undefined(0),
	Bid(1),
	Offer(2);

	private static final Map<Integer, BidOffer> map = new HashMap<Integer, BidOffer>();

	static {
		for (BidOffer v : values()) map.put(v.value, v);
	}

	private final int value;

	BidOffer(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Unknown wire values map to Undefined.
	 */
	public static BidOffer get(int value) {
		BidOffer v = map.get(value);
		return v != null ? v : Undefined;
	}
}
