package com.mitetia.definitions.chartdata;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;

import java.math.BigDecimal;

/**
 * Record types of aggregated chart data (MsgChartAggregatedData.Data), which is T4Bin data over
 * any number of markets and trade dates (see ChartDataStreamReader).
 */
public final class ChartFormatAggr {

	private ChartFormatAggr() {
	}

	/** Starts the records of one market and trade date. */
	public static final class MarketDefinition {
		public final String MarketID;
		public final NDateTime TradeDate;
		public final Price MinPriceIncrement;
		/** Cash value of one tick. */
		public final BigDecimal TickValue;

		MarketDefinition(ChartDataState s) {
			MarketID = s.MarketID;
			TradeDate = s.TradeDate;
			MinPriceIncrement = s.MinPriceIncrement;
			TickValue = s.TickValue;
		}
	}

	/** A bar of the current market and trade date. */
	public static final class Bar {
		public final NDateTime TradeDate;
		/** Start time. */
		public final NDateTime Time;
		public final NDateTime CloseTime;
		public final Price OpenPrice, HighPrice, LowPrice, ClosePrice;
		public final int Volume, VolumeAtBid, VolumeAtOffer;
		public final int Trades, TradesAtBid, TradesAtOffer;

		Bar(ChartDataState s) {
			TradeDate = s.TradeDate;
			Time = new NDateTime(s.BarStartTime);
			CloseTime = new NDateTime(s.BarCloseTime);
			OpenPrice = s.BarOpenPrice;
			HighPrice = s.BarHighPrice;
			LowPrice = s.BarLowPrice;
			ClosePrice = s.BarClosePrice;
			Volume = s.BarVolume;
			VolumeAtBid = s.BarBidVolume;
			VolumeAtOffer = s.BarOfferVolume;
			Trades = s.BarTrades;
			TradesAtBid = s.BarTradesAtBid;
			TradesAtOffer = s.BarTradesAtOffer;
		}
	}
}
