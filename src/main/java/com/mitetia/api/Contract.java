/*
 * Wraps one contract-details message together with the exchange it trades on, with getters that
 * read the message fields. Contracts are ordered by exchange description and then contract
 * description, but equality and hashing use only the exchange ID and contract ID. Java
 * serialization writes the exchange and then the message, and reads them back in that same order.
 * The trade-date helper is built on first use and is not serialized. Static helpers build a
 * disabled placeholder contract, join IDs into a unique key, and escape or restore contract IDs.
 */
package com.mitetia.api;

import com.mitetia.Resource;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ContractType;
import com.mitetia.messages.Message;
import com.mitetia.messages.MsgContractDetails2;
import com.mitetia.util.Range;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The details of a tradeable contract on an {@link com.mitetia.api.Exchange}.
 */
public class Contract implements Comparable<Contract>, Serializable {
	public static final String TAG = "Contract";

	public static final Contract Empty = new Contract(Exchange.Empty, new MsgContractDetails2());

	private final String[] Prefixes = {"LV", "SIM", "DV", "D-30m", "D-12h", "D-1d", "D-2d", "D-3d", "D-4d", "D-5d"};

	/**
	 * The order of these writes must match the reads in readObject. The message goes through
	 * Message.writeMessage instead of default object serialization.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(Exchange_2);
		Message.writeMessage(out, Msg);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		Exchange_2 = (Exchange) in.readObject();
		Msg = (MsgContractDetails2) Message.getMessage(in);
	}

	public Contract(Exchange exchange, MsgContractDetails2 msg) {
		Exchange_2 = exchange;
		Msg = msg;
	}

	public Exchange Exchange_2;
	public MsgContractDetails2 Msg;

	/**
	 * A disabled contract is not currently supported.
	 */
	public boolean getDisabled() {
		return Msg.Disabled;
	}


	@Override
	public int compareTo(Contract other) {
		if (other == null) {
			return -1;
		}
		if (this == other) {
			return 0;
		}

		// If the exchange descriptions differ, they decide the order. Otherwise the contract
		// descriptions do, so "Oil" sorts before "Wheat" on the same exchange.
		int result = Exchange_2.compareTo(other.Exchange_2);
		if (result == 0)
			result = Msg.Description.compareTo(other.Msg.Description);

		return result;
	}

	@Override
	public String toString() {
		// This gives the formatted description followed by the ID in brackets. A contract with no
		// message prints as an empty string.
		if (Msg != null)
			return getDescription() + " (" + Msg.ContractID + ")";
		else
			return "";
	}

	public String getExchangeID() {
		return Msg.ExchangeID;
	}

	public String getContractID() {
		return Msg.ContractID;
	}

	public ContractType getContractType() {
		return Msg.ContractType_2;
	}

	public String getCurrency() {
		return Msg.Currency;
	}

	public String getBaseDescription() {
		return (Msg != null) ? Msg.Description : "";
	}

	public String getDescription() {
		// The formatter also receives the exchange's delayed flag, so the same contract can show a
		// different description on a delayed exchange.
		return (Msg != null) ? MarketFormatter.getFormattedContractDescription(Msg.ContractID, Msg.Description, Msg.ClearingCode, Exchange_2.getIsDelayed())
				: "";
	}

	/**
	 * Because this field is transient, it is null after deserialization and is rebuilt on the next
	 * call. The method is synchronized so that concurrent first calls build only one TradeDate.
	 */
	private transient TradeDate mTradeDate = null;
	public synchronized NDateTime getTradeDate(NDateTime currentTimeExchangeZoneTime) {
		if (mTradeDate == null) {
			mTradeDate = new TradeDate(Msg.DayChangeTime, Msg.DayChangeTimeExceptions);
		}

		return mTradeDate.getTradeDate(currentTimeExchangeZoneTime);
	}

	/**
	 * The placeholder is disabled and has type Unknown, and its description is the ID followed by
	 * the localized word for unavailable.
	 */
	public static Contract createUnavailable(Exchange exchange, String contractID) {
		final MsgContractDetails2 c = new MsgContractDetails2();

		c.ExchangeID = exchange.getExchangeID();
		c.ContractID = contractID;
		c.ContractType_2 = ContractType.Unknown;
		c.Description = contractID + " " + Resource.localizeString("unavailable");
		c.Disabled = true;

		return new Contract(exchange, c);
	}

	public static String getUniqueID(String exchangeID, String contractID) {
		// Both overloads give the same key for the same IDs, for example "ABC" and "F1" give
		// "ABC.F1".
		return exchangeID + "." + contractID;
	}

	public static String getUniqueID(Contract contract) {
		return contract.Msg.ExchangeID + "." + contract.Msg.ContractID;
	}

	public static String contractIDToSafe(String contractID) {
		// Each special character becomes a token, so "A B/C" becomes "A_SPACE_B_FSLASH_C".
		// safeToContractID gives back the original ID as long as that ID contained none of the
		// tokens itself.
		return contractID
				.replaceAll(" ", "_SPACE_")
				.replace(":", "_COLON_")
				.replace("-", "_HYPHEN_")
				.replace("=", "_EQUALS_")
				.replace("/", "_FSLASH_")
				.replace("\\", "_BSLASH_");
	}

	public static String safeToContractID(String safeString) {
		return safeString
				.replace("_SPACE_", " ")
				.replace("_COLON_", ":")
				.replace("_HYPHEN_", "-")
				.replace("_EQUALS_", "=")
				.replace("_FSLASH_", "/")
				.replace("_BSLASH_", "\\");
	}

	/**
	 * This returns an empty list unless the contract is a future. A relation is kept only if it
	 * has the same contract type, ends before 2100-01-01, has a priority below 5, and has its
	 * start or end date inside the chart range. A relation whose two dates both lie outside the
	 * range is not included, even if it spans the range.
	 */
	public List<Relation> getChartDataContractRelations(Range<NDateTime> chartDataRange) {
		final List<Relation> relations = new ArrayList<Relation>();

		if (Msg.ContractType_2.equals(ContractType.Future)) {
			final NDateTime maxExchangeDate = new NDateTime(2100, 01, 01);

			for (MsgContractDetails2.Relation relation : Msg.Relations) {
				if (Msg.ContractType_2 == relation.contractType
					&& relation.endDate.isBefore(maxExchangeDate)
					&& relation.priority < 5
					&& (chartDataRange.contains(relation.startDate) || chartDataRange.contains(relation.endDate))) {

					relations.add(new Relation(relation.exchangeID, relation.contractID,
							Range.of(relation.startDate, relation.endDate)));
				}
			}
		}

		return relations;
	}

	// POD Class for Relation info.
	public static class Relation {
		/**
		 * This holds the relation's start and end dates, copied from the source relation by
		 * getChartDataContractRelations.
		 */
		public final Range<NDateTime> ActiveDates;
		public final String ExchangeID;
		public final String ContractID;

		public Relation(String exchangeID, String contractID, Range<NDateTime> activeDates) {
			ExchangeID = exchangeID;
			ContractID = contractID;
			ActiveDates = activeDates;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Contract contract = (Contract) o;

		// Only the exchange ID and contract ID decide equality, matching hashCode. Because
		// compareTo uses descriptions, two contracts that compare as 0 need not be equal.
		if (!Msg.ExchangeID.equals(contract.Msg.ExchangeID)) return false;
		if (!Msg.ContractID.equals(contract.Msg.ContractID)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// This uses the usual 31-multiplier combination of the same two IDs that equals checks.
		int result = Msg.ExchangeID.hashCode();
		result = 31 * result + Msg.ContractID.hashCode();
		return result;
	}
}
