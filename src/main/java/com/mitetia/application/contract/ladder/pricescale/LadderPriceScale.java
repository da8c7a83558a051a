/*
 * Maps scale indexes one-to-one onto price increments, so index n is the price n increments from
 * zero; no table is kept and every index has a price, unlike the depth scale.
 */
package com.mitetia.application.contract.ladder.pricescale;

import com.mitetia.definitions.priceconversion.IMarketConversion;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.util.Range;

class LadderPriceScale extends PriceScale {

	LadderPriceScale(boolean isPlaceholder, IMarketConversion market, Range<Integer> plotRange, int intervalSize) {
		super(isPlaceholder, market, plotRange, intervalSize);
	}

	@Override
	public boolean getIsDepthScale() {
		return false;
	}

	@Override
	public Price getPriceForScaleIndex(int index) {
		return Price.fromIncrements(getMarket(), index);
	}

	@Override
	public int getPriceIncrementForScaleIndex(int index) {
		// An index and its increment count are the same number, so no conversion is needed.
		return index;
	}

	@Override
	public Integer getPriceIndex(Price price) {
		return price.toIncrements(getMarket()).intValue();
	}

}
