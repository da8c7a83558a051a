package com.mitetia.definitions.chartdata;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BidOffer;
import com.mitetia.definitions.MarketMode;
import com.mitetia.definitions.priceconversion.IMarketConversion;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.VPT;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The state of a ChartDataStreamReader after its last record (see the format described there).
 * Change tells which record was read; the other fields hold the latest value of each record kind.
 * The market definition's tick size and tick value make the state the price conversion of the
 * prices it holds (for example Price.toCash(state)).
 */
public class ChartDataState implements IMarketConversion {

	/** The state of a reader that has nothing to read. */
	public static final ChartDataState empty = new ChartDataState(NDateTime.MinValue, "");

	/** What the last record changed; null before the first record. */
	public ChartDataChange Change;

	/** Market and trade date of the records, from the last market definition. */
	public String MarketID;
	public NDateTime TradeDate;

	/** Time of the last record (a bar's start time), in ticks. */
	public long LastTimeTicks;

	public Price LastTradePrice;
	public int TradeVolume;
	/** Total traded volume of the trade date including the last trade. */
	public long LastTTV;
	public BidOffer AtBidOrOffer = BidOffer.Undefined;
	public boolean DueToSpread;
	/** Volumes of the orders that filled the last trade (empty when not split). */
	public int[] OrderVolumes = new int[0];
	/** Index into OrderVolumes of the order being reported, advanced by readers that split trades. */
	public int OrderVolumeIndex;

	/** Start and close time of the last bar, in ticks. */
	public long BarStartTime;
	public long BarCloseTime;
	public Price BarOpenPrice;
	public Price BarHighPrice;
	public Price BarLowPrice;
	public Price BarClosePrice;
	public int BarVolume;
	public int BarBidVolume;
	public int BarOfferVolume;
	public int BarTrades;
	public int BarTradesAtBid;
	public int BarTradesAtOffer;

	public Price SettlementPrice;
	/** True when the settlement was received among the trade date's live ticks. */
	public boolean SettlementInLiveTicks;

	public MarketMode Mode = MarketMode.Undefined;

	public int OpenInterest;

	/** Tick size and the cash value of one tick, from the last market definition. */
	Price MinPriceIncrement;
	BigDecimal TickValue;

	ChartDataState(NDateTime tradeDate, String marketID) {
		TradeDate = tradeDate;
		MarketID = marketID;
	}

	@Override
	public String getMarketID() {
		return MarketID;
	}

	@Override
	public Price getMinPriceIncrement() {
		return MinPriceIncrement;
	}

	/**
	 * Cash value of one whole point: the tick value divided by the tick size.
	 */
	@Override
	public BigDecimal getPointValue() {
		return TickValue.divide(MinPriceIncrement.getDecimalValue(), 18, RoundingMode.HALF_EVEN);
	}

	/*
	 * T4Bin has a fixed tick and carries no display format or yield details: the members below
	 * describe a plain decimal price that is not yield-quoted.
	 */

	@Override
	public VPT getVPT() {
		return null;
	}

	@Override
	public String getPriceCode() {
		return "";
	}

	@Override
	public int getDenominator() {
		return 1;
	}

	@Override
	public int getRealDecimals() {
		return 0;
	}

	@Override
	public int getClearingDecimals() {
		return 0;
	}

	@Override
	public Price getMinCabPrice() {
		return null;
	}

	@Override
	public Integer getYieldBasis() {
		return null;
	}

	@Override
	public Double getYieldParValue() {
		return null;
	}

	@Override
	public Double getYieldPaymentsPerYear() {
		return null;
	}

	@Override
	public Double getYieldRate() {
		return null;
	}

	@Override
	public Double getYieldRedemption() {
		return null;
	}

	@Override
	public Integer getYieldValueDenominator() {
		return null;
	}

	@Override
	public Integer getYieldYears() {
		return null;
	}
}
