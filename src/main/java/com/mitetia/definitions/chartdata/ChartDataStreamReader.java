package com.mitetia.definitions.chartdata;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BidOffer;
import com.mitetia.definitions.MarketMode;
import com.mitetia.definitions.priceconversion.Price;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * Reads chart data in the T4Bin format (ChartDataFormat.T4Bin) record by record. After each
 * read() the state tells which record was read (ChartDataState.Change) and holds its values.
 *
 * <h3>T4Bin</h3>
 * Carried in MsgChartDataBatch.MarketData.BinData (one market and trade date per stream) and in
 * MsgChartAggregatedData.Data (any number of markets and trade dates, read by
 * ChartDataStreamReaderAggr). A stream is a sequence of records up to its end, with no header and
 * no count. Each record is one type byte followed by its fields, encoded as:
 * <pre>
 *   7Int   unsigned LEB128 of the 32-bit value (.NET Write7BitEncodedInt)
 *   7Long  unsigned LEB128 of the 64-bit value
 *   Dec    a decimal: one header byte (bit 7 = negative, bits 0..6 = scale), then the 7Long of the
 *          unscaled magnitude. 1234.25 = 02 A1 C4 07 (scale 2, 123425); -0.5 = 81 05.
 *   SStr   1-byte length, then that many bytes of UTF-8
 *   Bool   1 byte, 0 = false, 1 = true
 *   Time   7Long of (ticks - ticks of the previous timed record in the stream), where ticks are
 *          .NET ticks (100 ns since 0001-01-01) and the previous time is 0 before the first timed
 *          record: the first time is absolute, the later ones are deltas (a negative delta is
 *          written as its 64-bit two's complement, 10 bytes).
 *
 *   type 1  MarketDefinition  SStr MarketID, 7Long TradeDate (ticks, absolute, not a Time),
 *                             Dec MinPriceIncrement (tick size), Dec TickValue (cash per tick)
 *   type 2  Trade             Time, Dec Price, 7Int Volume, 7Long TotalTradedVolume (of the trade
 *                             date, including this trade), 1 byte AtBidOrOffer (BidOffer value:
 *                             0 Undefined, 1 Bid, 2 Offer), Bool DueToSpread, 7Int n,
 *                             n x 7Int OrderVolumes (the orders the trade filled; n = 0 if not split)
 *   type 3  TradeBar          Time (bar start), 7Long Duration (close time - start time, ticks),
 *                             Dec Open, Dec High, Dec Low, Dec Close, 7Int Volume,
 *                             7Int VolumeAtBid, 7Int VolumeAtOffer, 7Int Trades,
 *                             7Int TradesAtBid, 7Int TradesAtOffer
 *   type 4  Settlement        Time, Dec Price, Bool IsInLiveTicks
 *   type 5  MarketMode        Time, 7Int Mode (MarketMode value)
 *   type 6  OpenInterest      Time, 7Int OpenInterest
 * </pre>
 * A MarketDefinition must precede every record with a price; it applies to the records after it.
 * Tick data (ChartDataType.Tick) holds Trade records and bar data (Second to Day) TradeBar records;
 * either may hold Settlement, MarketMode and OpenInterest records. Records are in time order.
 */
public class ChartDataStreamReader implements Closeable {

	static final int MARKET_DEFINITION = 1;
	static final int TRADE = 2;
	static final int TRADE_BAR = 3;
	static final int SETTLEMENT = 4;
	static final int MARKET_MODE = 5;
	static final int OPEN_INTEREST = 6;

	private final InputStream mStream;
	private final ChartDataState mState;
	private long mLastTime = 0;

	/**
	 * The trade date and market ID are the state's until the stream's market definition sets them.
	 * The records tell what they are, so the data type is not needed to read them.
	 */
	public ChartDataStreamReader(InputStream stream, NDateTime tradeDate, String marketID, ChartDataType dataType) {
		mStream = stream;
		mState = new ChartDataState(tradeDate, marketID);
	}

	public ChartDataState getState() {
		return mState;
	}

	/**
	 * Reads the next record into the state. Returns false at the end of the stream.
	 * @throws IOException on a stream error, a truncated or unknown record, or a price before the
	 *                     market definition
	 */
	public boolean read() throws IOException {
		int type = mStream.read();
		if (type < 0)
			return false;

		ChartDataState s = mState;
		switch (type) {
			case MARKET_DEFINITION:
				s.MarketID = readShortString();
				s.TradeDate = new NDateTime(read7BitLong());
				s.MinPriceIncrement = new Price(readDecimal());
				s.TickValue = readDecimal();
				s.Change = ChartDataChange.MarketDefinition;
				break;
			case TRADE:
				s.LastTimeTicks = readTime();
				s.LastTradePrice = readPrice();
				s.TradeVolume = read7BitInt();
				s.LastTTV = read7BitLong();
				s.AtBidOrOffer = BidOffer.get(readByte());
				s.DueToSpread = readByte() != 0;
				s.OrderVolumes = new int[read7BitInt()];
				for (int i = 0; i < s.OrderVolumes.length; i++)
					s.OrderVolumes[i] = read7BitInt();
				s.OrderVolumeIndex = 0;
				s.Change = ChartDataChange.Trade;
				break;
			case TRADE_BAR:
				s.LastTimeTicks = readTime();
				s.BarStartTime = s.LastTimeTicks;
				s.BarCloseTime = s.BarStartTime + read7BitLong();
				s.BarOpenPrice = readPrice();
				s.BarHighPrice = readPrice();
				s.BarLowPrice = readPrice();
				s.BarClosePrice = readPrice();
				s.BarVolume = read7BitInt();
				s.BarBidVolume = read7BitInt();
				s.BarOfferVolume = read7BitInt();
				s.BarTrades = read7BitInt();
				s.BarTradesAtBid = read7BitInt();
				s.BarTradesAtOffer = read7BitInt();
				s.Change = ChartDataChange.TradeBar;
				break;
			case SETTLEMENT:
				s.LastTimeTicks = readTime();
				s.SettlementPrice = readPrice();
				s.SettlementInLiveTicks = readByte() != 0;
				s.Change = ChartDataChange.Settlement;
				break;
			case MARKET_MODE:
				s.LastTimeTicks = readTime();
				s.Mode = MarketMode.get(read7BitInt());
				s.Change = ChartDataChange.MarketMode;
				break;
			case OPEN_INTEREST:
				s.LastTimeTicks = readTime();
				s.OpenInterest = read7BitInt();
				s.Change = ChartDataChange.OpenInterest;
				break;
			default:
				throw new IOException("T4Bin: unknown record type " + type);
		}
		return true;
	}

	@Override
	public void close() throws IOException {
		mStream.close();
	}

	private int readByte() throws IOException {
		int b = mStream.read();
		if (b < 0)
			throw new EOFException("T4Bin: truncated record");
		return b;
	}

	private long read7BitLong() throws IOException {
		long value = 0;
		int shift = 0;
		int b;
		do {
			b = readByte();
			value |= (long) (b & 0x7F) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);
		return value;
	}

	private int read7BitInt() throws IOException {
		return (int) read7BitLong();
	}

	private long readTime() throws IOException {
		mLastTime += read7BitLong();
		return mLastTime;
	}

	private BigDecimal readDecimal() throws IOException {
		int header = readByte();
		BigDecimal value = BigDecimal.valueOf(read7BitLong(), header & 0x7F);
		return (header & 0x80) != 0 ? value.negate() : value;
	}

	private Price readPrice() throws IOException {
		if (mState.MinPriceIncrement == null)
			throw new IOException("T4Bin: price before the market definition");
		return new Price(readDecimal());
	}

	private String readShortString() throws IOException {
		byte[] bytes = new byte[readByte()];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) readByte();
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
