package com.mitetia.definitions.chartdata;

import com.mitetia.Log;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.MarketMode;
import com.mitetia.definitions.priceconversion.Price;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Pushes the records of aggregated chart data (T4Bin over any number of markets and trade dates,
 * see ChartDataStreamReader) to a handler. The market ID and trade date passed with each record
 * are those of the last market definition. Trade records have no callback and are skipped.
 */
public final class ChartDataStreamReaderAggr {

	private static final String TAG = "ChartDataStreamReaderAggr";

	public interface ChartDataHandler {
		void onMarketDefinition(ChartFormatAggr.MarketDefinition marketDef);

		void onBar(ChartFormatAggr.Bar bar);

		void onModeChange(String marketID, NDateTime tradeDate, NDateTime time, MarketMode mode);

		void onSettlement(String marketID, NDateTime tradeDate, NDateTime time, Price price, boolean isInLiveTicks);

		void onOpenInterest(String marketID, NDateTime tradeDate, NDateTime time, int openInterest);
	}

	private ChartDataStreamReaderAggr() {
	}

	/**
	 * Reads the whole data. A decoding error is logged and ends the reading; the records before it
	 * have been delivered.
	 */
	public static void read(byte[] data, ChartDataHandler handler) {
		ChartDataStreamReader reader = new ChartDataStreamReader(new ByteArrayInputStream(data), NDateTime.MinValue, "", null);
		try {
			while (reader.read()) {
				ChartDataState s = reader.getState();
				NDateTime time = new NDateTime(s.LastTimeTicks);
				switch (s.Change) {
					case MarketDefinition:
						handler.onMarketDefinition(new ChartFormatAggr.MarketDefinition(s));
						break;
					case TradeBar:
						handler.onBar(new ChartFormatAggr.Bar(s));
						break;
					case MarketMode:
						handler.onModeChange(s.MarketID, s.TradeDate, time, s.Mode);
						break;
					case Settlement:
						handler.onSettlement(s.MarketID, s.TradeDate, time, s.SettlementPrice, s.SettlementInLiveTicks);
						break;
					case OpenInterest:
						handler.onOpenInterest(s.MarketID, s.TradeDate, time, s.OpenInterest);
						break;
					default:
						break;
				}
			}
		} catch (IOException ex) {
			Log.e(TAG, "read(), Error: ", ex);
		}
	}
}
