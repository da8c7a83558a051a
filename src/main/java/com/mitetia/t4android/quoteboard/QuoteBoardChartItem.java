/*
 * Wraps one quote board page entry for chart display, holding the resolved contract, the chart
 * market, the latest market data snapshot and a load state. The state starts as Restored, becomes
 * WaitingForMarkets or Undefined when setContract runs, and callers set it to Complete once the
 * market is ready. Descriptions fall back from the chart market to the contract to the text stored
 * on the page entry. When a ready market is set, its identifiers and descriptions are written back
 * into the shared PageEntry, so the entry ends up naming the resolved market.
 */
package com.mitetia.t4android.quoteboard;

import com.mitetia.api.Contract;
import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketDataChange;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.application.chart.markets.IChartMarket;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;

import java.util.EnumSet;

public class QuoteBoardChartItem {
	/**
	 * Load progress of the item; the list adapter only starts a market lookup for an item that is
	 * still Restored and has no market.
	 */
	public static enum ItemState {
		Undefined,
		Restored,
		WaitingForMarkets,
		Complete
	}

	private ItemState mState = ItemState.Restored;
	public final QuoteBoardPage.PageEntry PageEntry;

	/**
	 * Starts as MarketDataSnapshot.Empty rather than null, so hasData is false until a real
	 * snapshot arrives through Update.
	 */
	public MarketDataSnapshot Snapshot;

	private Contract mContract;
	private IChartMarket mMarket;
	private DataLoadArgs mArgs;

	public QuoteBoardChartItem(QuoteBoardPage.PageEntry pageEntry) {
		PageEntry = pageEntry;
		Snapshot = MarketDataSnapshot.Empty;
		mState = ItemState.Restored;
	}

	@Override
	public String toString()
	{
		return String.format(
				"e: %s, c: %s, m: %s xtra: %s (%s / %s), State: %s",
				PageEntry.ExchangeID,
				PageEntry.ContractID,
				PageEntry.MarketID,
				PageEntry.Extra,
				getContractDescription(),
				getExpiryDisp(),
				mState.toString());
	}

	public ItemState getItemState() {
		return mState;
	}
	public void setItemState(ItemState state) {
		mState = state;
	}

	/**
	 * Replaces the snapshot outright; change detection happens later in getChanges against the
	 * snapshot a row last drew.
	 */
	public void Update(MarketDataSnapshot snap) {
		Snapshot = snap;
	}

	public boolean hasData() {
		return ((Snapshot != null) && (!Snapshot.isEmpty()));
	}

	/**
	 * A missing own snapshot facing a present one reports every change kind, so the row redraws in
	 * full; otherwise the snapshot computes the difference itself.
	 */
	public EnumSet<MarketDataChange> getChanges(MarketDataSnapshot other) {
		if ((Snapshot == null) && (other != null)) {
			return EnumSet.allOf((MarketDataChange.class));
		}
		return Snapshot.getChanges(other);
	}

	public String getExchangeID() {
		return PageEntry.ExchangeID;
	}
	public String getContractID() {
		return PageEntry.ContractID;
	}
	/**
	 * Once a chart market is set the stored ID is returned as is; the rewrite below only applies
	 * while the market is still being looked up.
	 */
	public String getMarketID() {
		if (mMarket != null) {
			return PageEntry.MarketID;
		}

		// delayed contract: fix the market ID to use the delayed exchange to match
		String marketId = PageEntry.MarketID;
		Contract contract = getContract();

		if (contract != null) {
			// Example: entry exchange "X" with a contract on exchange "DLX" turns market ID
			// "CME_A1" into "DLCME_A1", so the lookup hits the delayed exchange's market.
			if (contract.getExchangeID().equals("DL" + PageEntry.ExchangeID)) {
				marketId = marketId.replace("CME_", "DLCME_").replace("ICE_", "DLICE_");
			}
		}

		return marketId;
	}
	public String getMarketDetail() {
		return PageEntry.MarketDetail;
	}
	public String getBaseMarketID() {
		return PageEntry.BaseMarketID;
	}
	public boolean hasExtraDetail() {
		return (PageEntry.Extra != null && PageEntry.Extra.length() > 0);
	}
	public String getMarketExtraDetail() {
		return PageEntry.Extra;
	}

	public String getMarketDescription() {
		if (mMarket != null) {						// if a market (contract/expiry) is set, use its description
			return mMarket.getDescription();
		}

		return getContractDescription();
	}

	/**
	 * With market data at hand the description is formatted by the market data from the API
	 * market; without it the chart market's own description is used.
	 */
	public String getMarketDescription(MarketData marketData) {
		if (mMarket != null) {
			if (marketData != null) {
				return marketData.getFormattedMarketDescription(mMarket.getAPIMarket());
			}
			return mMarket.getDescription();
		}

		return getContractDescription();
	}

	/**
	 * Fallback order is the loaded contract, then the description saved on the page entry if
	 * non-empty, then the raw contract ID.
	 */
	public String getContractDescription() {
		if (mContract != null) {
			return mContract.getDescription();
		}
		else if ((PageEntry.ContractDescription != null) && (PageEntry.ContractDescription.length() > 0)) {
			return PageEntry.ContractDescription;
		}

		return PageEntry.ContractID;
	}

	/**
	 * Returns an empty string until the market reports ready, so callers never read contract
	 * details from a market that is still loading.
	 */
	public String getContractType() {
		String result = "";
		if(mMarket != null && mMarket.isReady(null))
			result = mMarket.getAPIContract().getContractType().name();
		return result;
	}

	public String getStrategyType() {
		String result = "";
		if(mMarket != null && mMarket.isReady(null))
			result = mMarket.getAPIMarket().getStrategyType().name();
		return result;
	}

	public Contract getContract() {
		return mContract;
	}
	/**
	 * A null contract leaves the item Undefined; a real one moves it to WaitingForMarkets until a
	 * market is resolved.
	 */
	public void setContract(Contract contract) {
		mContract = contract;

		if (mContract != null) {
			mState = ItemState.WaitingForMarkets;
		} else {
			mState = ItemState.Undefined;
		}
	}

	public IChartMarket getMarket() {
		return mMarket;
	}
	/**
	 * The market is stored even when not yet ready, but the page entry is only rewritten when it
	 * is ready and has an API market.
	 */
	public void setMarket(IChartMarket market) {
		mMarket = market;

		if (mMarket.isReady(null) && mMarket.getAPIMarket() != null) {
			Market apiMarket = mMarket.getAPIMarket();

			PageEntry.ExchangeID = market.getExchangeID();
			PageEntry.ContractID = market.getContractID();

			PageEntry.MarketID = market.getMarketID();
			PageEntry.MarketDetail = apiMarket.getMarketDetail();
			// Clearing BaseMarketID and Extra pins the entry to this exact market: a "+1"
			// next-expiry entry, once resolved, is later loaded as a plain specific market.
			PageEntry.BaseMarketID = "";
			PageEntry.Extra = "";

			// Computed before ContractDescription is overwritten, so it reads the loaded contract
			// or the previously stored text.
			PageEntry.ContractDescription = getContractDescription();
			PageEntry.ExpiryDescription = mMarket.getExpiryDescription();
			PageEntry.ContractType_2 = apiMarket.getContractType();
			PageEntry.StrategytType = apiMarket.getStrategyType();
			PageEntry.StrikePrice = null;
		}
	}

	/**
	 * True when exactly one of market and snapshot is missing, or both exist with different market
	 * IDs. Example: a new item has no market but an Empty, non-null snapshot, so it reports
	 * changed until a market is set.
	 */
	public boolean getMarketChanged() {
		return ((mMarket == null) != (Snapshot == null))
				|| ((mMarket != null) && (Snapshot != null) &&
				(!mMarket.getMarketID().equals(Snapshot.market.getMarketID())));
	}

	/**
	 * Without a market, the stored expiry text is shown, or "-" when there is none.
	 */
	public String getExpiryDisp() {
		if (mMarket == null) {
			if ((PageEntry.ExpiryDescription != null) && (PageEntry.ExpiryDescription.length() > 0)) {
				return PageEntry.ExpiryDescription;
			}

			return "-";
		}

		return mMarket.getExpiryDescription();
	}

	public String getStrikePrice() {
		return "";
	}
}
