/*
 * Holds the details of one leg market. create fills them by reading a binary record one field at a
 * time, in a fixed order. The price-format getters expose the minimum cab price, price code,
 * denominator and decimals through IPriceFormatArgs. compareTo gives a fixed order by IDs,
 * descriptions, expiry, option kind, details, contract type and then strategy type.
 */
package com.mitetia.api;

import com.mitetia.Log;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.definitions.priceconversion.IPriceFormatArgs;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.messages.Message;
import com.mitetia.util.EncodingUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

public class LegMarket implements Comparable<LegMarket>, IPriceFormatArgs, Serializable {
	public static final String TAG = "LegMarket";

	public int ClearingDecimals;
	public String ContractDescription;
	public String ExchangeDescription;

	public int Denominator;
	public String ClearingCode;


	public ContractType ContractType_2;
	public String Details;
	public String ContractID;

	public String VTT;
	public String PriceCode;
	public Price StrikePrice;
	public String ExchangeID;
	public StrategyType StrategyType_2;
	public double TickValue;
	public int ExpiryDate;
	public Price MinCabPrice;
	public int RealDecimals;
	public int Numerator;
	public boolean IsRTS;
	public String MarketID;
	public String UnderlyingMarketID;
	/**
	 * create does not fill this field; it reads only UnderlyingMarketID.
	 */
	public LegMarket UnderlyingMarket;

	@Override
	public int compareTo(LegMarket other) {
		if (other == null) {
			return -1;
		}
		if (this == other) {
			return 0;
		}

		// Each key is compared in turn, and the first key that differs decides the result.
		int result = this.ExchangeID.compareTo(other.ExchangeID);
		if (result != 0) { return result; }

		result = this.ContractID.compareTo(other.ContractID);
		if (result != 0) { return result; }

		result = this.ExchangeDescription.compareTo(other.ExchangeDescription);
		if (result != 0) { return result; }

		result = this.ContractDescription.compareTo(other.ContractDescription);
		if (result != 0) { return result; }

		result = ((Integer) this.ExpiryDate).compareTo(other.ExpiryDate);
		if (result != 0) { return result; }

		// After equal expiries, a generic Option sorts after a call or a put.
		if (this.ContractType_2 == ContractType.Option
				&& (other.ContractType_2 == ContractType.OptionCall || other.ContractType_2 == ContractType.OptionPut)) {
			return 1;
		}
		else if (other.ContractType_2 == ContractType.Option
				&& (this.ContractType_2 == ContractType.OptionCall || this.ContractType_2 == ContractType.OptionPut)) {
			return -1;
		}

		{
			// Numeric details are compared as numbers, so "95.5" sorts before "100", although as
			// strings "100" would come first. If either value fails to parse, this step is
			// skipped.
			Double d1 = null;
			Double d2 = null;
			try {
				d1 = Double.valueOf(this.Details);
				d2 = Double.valueOf(other.Details);
			} catch (NumberFormatException e) {
				// Non-numeric details fall back to the string comparison below.
			}

			if (d1 != null && d2 != null) {
				result = d1.compareTo(d2);
				if (result != 0) {
					return result;
				}
			}
		}

		// This also separates details that are numerically equal but written differently, such as
		// "100" and "100.0".
		result = this.Details.compareTo(other.Details);
		if (result != 0) {
			return result;
		}

		result = this.ContractType_2.compareTo(other.ContractType_2);
		if (result != 0) {
			return result;
		}

		return this.StrategyType_2.compareTo(other.StrategyType_2);
	}

	/**
	 * With an empty array, only MarketID is set. The fields must be read in exactly the order the
	 * writer produced them. On an IOException the error is logged, and the market is returned with
	 * whatever fields were read before the failure.
	 */
	public static LegMarket create(String marketID, byte[] messageData)
	{
		final LegMarket market = new LegMarket();
		market.MarketID = marketID;

		// If we have any data
		if (messageData.length > 0)
		{
			final ByteArrayInputStream inputStream = new ByteArrayInputStream(messageData);

			try {
				market.ExchangeID = Message.readString(inputStream);
				market.ContractID = Message.readString(inputStream);
				market.IsRTS = Message.readBoolean(inputStream);
				market.ExchangeDescription = Message.readString(inputStream);
				market.ContractDescription = Message.readString(inputStream);
				// The expiry is stored as a 7-bit variable-length integer.
				market.ExpiryDate = EncodingUtil.decode7BitInt(inputStream);
				market.Details = Message.readString(inputStream);
				// The contract type and strategy type arrive as integer codes and are mapped to
				// enums.
				market.ContractType_2 = ContractType.get(EncodingUtil.decode7BitInt(inputStream));
				market.StrategyType_2 = StrategyType.get(EncodingUtil.decode7BitInt(inputStream));
				market.Numerator = EncodingUtil.decode7BitInt(inputStream);
				market.Denominator = EncodingUtil.decode7BitInt(inputStream);
				market.PriceCode = Message.readString(inputStream);
				market.VTT = Message.readString(inputStream);
				market.TickValue = Message.readDouble(inputStream);
				market.RealDecimals = EncodingUtil.decode7BitInt(inputStream);
				market.ClearingDecimals = EncodingUtil.decode7BitInt(inputStream);
				market.ClearingCode = Message.readString(inputStream);
				market.MinCabPrice = Message.read7BitPriceN(inputStream);
				market.StrikePrice = Message.read7BitPriceN(inputStream);

				// The underlying market ID is the last field read. Linking it to UnderlyingMarket
				// happens outside this method.
				market.UnderlyingMarketID = Message.readString(inputStream);

				inputStream.available();
			} catch (IOException e) {
				Log.e(TAG, "create(), Error.", e);
			}
		}

		return market;
	}

	/**
	 * These getters supply the price-format arguments from the fields that create filled.
	 */
	@Override
	public Price getMinCabPrice() {
		return MinCabPrice;
	}

	@Override
	public String getPriceCode() {
		return PriceCode;
	}

	@Override
	public int getDenominator() {
		return Denominator;
	}

	@Override
	public int getRealDecimals() {
		return RealDecimals;
	}

	@Override
	public int getClearingDecimals() {
		return ClearingDecimals;
	}
}
