/*
 * Wraps one exchange record from the login response, with getters that read its fields directly.
 * Exchanges are ordered by description alone, and an exchange counts as delayed when its market
 * data types include Delayed. Serialization writes only the wrapped record. createUnavailable
 * builds a disabled placeholder for an exchange ID that has no record.
 */
package com.mitetia.api;

import com.mitetia.Resource;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.MarketDataType;
import com.mitetia.messages.MsgLoginResponse2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The details of an exchange.
 */
public class Exchange implements Comparable<Exchange>, Serializable {
	/**
	 * The empty set of market data types lets getIsDelayed return false on this instance.
	 */
	public static final Exchange Empty = new Exchange("", "", ContractType.Unknown, false, false, false, new HashSet<MarketDataType>(), "");

	public MsgLoginResponse2.Exchange Msg;

	/**
	 * Only the record is written, and readObject restores it the same way.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(this.Msg);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		Msg = (MsgLoginResponse2.Exchange) in.readObject();
	}

	/**
	 * Disabled is not set here, so it keeps the record's default.
	 */
	public Exchange(String exchangeID, String description, ContractType contractType, boolean hasPermission, boolean hasChartPermission,
					boolean uds, Set<MarketDataType> marketDataType, String clearingExchange) {
		Msg = new MsgLoginResponse2.Exchange();
		Msg.ExchangeID = exchangeID;
		Msg.Description = description;
		Msg.ContractType = contractType;
		Msg.HasPermission = hasPermission;
		Msg.HasChartPermission = hasChartPermission;
		Msg.UDS = uds;
		Msg.MarketDataType = marketDataType;
		Msg.ClearingExchange = clearingExchange;
	}

	public Exchange(MsgLoginResponse2.Exchange msg) {
		Msg = msg;
	}

	@Override
	public int compareTo(Exchange other) {
		if (other == null) {
			return -1;
		}
		if (this == other) {
			return 0;
		}

		// Only the description matters, so two exchanges with equal descriptions compare as 0 even
		// when their IDs differ.
		return Msg.Description.compareTo(other.Msg.Description);
	}

	public String getExchangeID() {
		return Msg.ExchangeID;
	}

	public String getDescription() {
		return Msg.Description;
	}

	/**
	 * A disabled exchange is not currently supported.
	 */
	public boolean getDisabled() {
		return Msg.Disabled;
	}

	public boolean getHasPermission() {
		return Msg.HasPermission;
	}

	public boolean getHasChartPermission() {
		return Msg.HasChartPermission;
	}

	public ContractType getContractType() {
		return Msg.ContractType;
	}

	public Set<MarketDataType> getMarketDataType() {
		return Msg.MarketDataType;
	}

	/**
	 * Contract.getDescription passes this flag to the description formatter.
	 */
	public boolean getIsDelayed() {
		return this.Msg.MarketDataType.contains(MarketDataType.Delayed);
	}

	@Override
	public String toString() {
		return Msg.Description;
	}

	/**
	 * The placeholder has no permissions, type Unknown, and a description made of the ID plus the
	 * localized word for unavailable.
	 */
	public static Exchange createUnavailable(String exchangeID) {
		final MsgLoginResponse2.Exchange e = new MsgLoginResponse2.Exchange();
		e.ExchangeID = exchangeID;
		e.Description = exchangeID + " " + Resource.localizeString("unavailable");
		e.Disabled = true;
		e.ContractType = ContractType.Unknown;
		e.HasChartPermission = false;
		e.HasPermission = false;

		return new Exchange(e);
	}
}
