/*
 * Wraps one persisted quote-board page entry together with the contract, market and latest
 * market-data snapshot found for it at run time. The display getters fall back in steps: a
 * resolved market or contract first, then the text stored on the entry, then a placeholder, so a
 * row has something to show before lookups finish. setContract moves the state from Restored to
 * WaitingForMarkets or Undefined. setMarket writes the resolved market back into the shared entry.
 * Snapshot is replaced through Update, and getChanges and getMarketChanged compare it with newer
 * data.
 */
package com.mitetia.application.quoteboard;

import com.mitetia.api.Contract;
import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketDataChange;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;

import java.util.EnumSet;

public class QuoteBoardItem {
    /**
     * Restored is the starting state set by the constructor, setContract moves to
     * WaitingForMarkets or Undefined, and Complete is only reached through setItemState.
     */
    public enum ItemState {
        Undefined,
        Restored,
        WaitingForMarkets,
        Complete
    }

    /**
     * Holds the entry object given to the constructor by reference; setMarket edits its fields in
     * place, so the page that owns the entry sees the same values.
     */
    public final QuoteBoardPage.PageEntry PageEntry;

    public MarketDataSnapshot Snapshot;
    public MarketDataSnapshot PreviousSnapshot = null;
    private Contract mContract;
    private Market mMarket;
    private ItemState mState = ItemState.Restored;

    public QuoteBoardItem(QuoteBoardPage.PageEntry entry){
        PageEntry = entry;
        // Starts as the Empty snapshot rather than null, so hasData stays false until Update
        // supplies real data.
        Snapshot = MarketDataSnapshot.Empty;
        mState = ItemState.Restored;
    }

    @Override
    public String toString() {
        return String.format("e: %s, c: %s, m: %s xtra: %s (%s / %s), State: %s", PageEntry.ExchangeID, PageEntry.ContractID, PageEntry.MarketID, PageEntry.Extra, getContractDescription(), getExpiryDisp(), mState.toString());
    }

    public ItemState getItemState(){
        return mState;
    }

    public void setItemState(ItemState state){
        mState = state;
    }

    public void Update(MarketDataSnapshot snapshot){
        Snapshot = snapshot;
    }

    public boolean hasData() {
        return (Snapshot != null && !Snapshot.isEmpty());
    }

    public EnumSet<MarketDataChange> getChanges(MarketDataSnapshot snapshot){
        // With no current snapshot but a new one, every change kind is reported so the whole row
        // gets refreshed.
        if (Snapshot == null && snapshot != null)
            return EnumSet.allOf(MarketDataChange.class);
        return Snapshot.getChanges(snapshot);
    }

    public String getExchangeID(){
        return PageEntry.ExchangeID;
    }

    public String getContractID(){
        return PageEntry.ContractID;
    }

    public String getMarketID() {
        // Once a market is resolved, setMarket has already copied its ID into the entry, so no
        // remapping is needed.
        if (mMarket != null){
            return PageEntry.MarketID;
        }

        String id = PageEntry.MarketID;
        Contract contract = getContract();
        if (contract != null){
            // Example: an entry on exchange CME_C whose contract reports exchange DLCME_C turns
            // market ID CME_C_X into DLCME_C_X.
            if (contract.getExchangeID().equals("DL" + PageEntry.ExchangeID)){
                // the contract lives on the DL variant of the exchange, so map the market ID to it.
                id = id.replace("CME_", "DLCME_").replace("ICE_", "DLICE_");
            }
        }

        return id;
    }

    public String getMarketDetail(){
        return PageEntry.MarketDetail;
    }

    public String getBaseMarketID(){
        return PageEntry.BaseMarketID;
    }

    public boolean hasExtraDetail(){
        return (PageEntry.Extra != null && PageEntry.Extra.length() > 0);
    }

    public String getMarketExtraDetail(){
        return PageEntry.Extra;
    }

    public String getMarketDescription(){
        return getMarketDescription(null);
    }

    public String getMarketDescription(final MarketData marketData){
        // Market-data formatting is used when both a market and market data are present, then the
        // market's own description; without a market the contract description chain applies.
        if (mMarket != null){
            if (marketData != null){
                return marketData.getFormattedMarketDescription(mMarket);
            }
            return mMarket.getDescription();
        }
        // default, no market
        return getContractDescription();
    }

    public String getContractDescription() {
        // Fallback order is the resolved contract, then the description stored on the entry if it
        // is non-empty, then the raw contract ID.
        if (mContract != null){
            return mContract.getDescription();
        }

        if (PageEntry.ContractDescription != null && PageEntry.ContractDescription.length() > 0){
            return PageEntry.ContractDescription;
        }

        // default, no contract found yet.
        return PageEntry.ContractID;
    }

    public String getContractType(){
        if (mMarket != null){
            return mMarket.getContractType().name();
        }
        return "";
    }

    public String getStrategyType(){
        if (mMarket != null){
            return mMarket.getStrategyType().name();
        }
        return "";
    }

    public Contract getContract(){
        return mContract;
    }

    /**
     * Passing null marks the item Undefined, and any non-null contract resets it to
     * WaitingForMarkets, even from Complete.
     */
    public void setContract(Contract contract){
        mContract = contract;
        if (mContract != null){
            mState = ItemState.WaitingForMarkets;
        }
        else{
            mState = ItemState.Undefined;
        }
    }

    public Market getMarket(){
        return mMarket;
    }

    public void setMarket(Market market){
        // market must be non-null because its getters are called straight away; BaseMarketID,
        // Extra and StrikePrice are cleared because the resolved market takes their place.
        mMarket = market;
        PageEntry.ExchangeID = market.getExchangeID();
        PageEntry.ContractID = market.getContractID();
        PageEntry.MarketID = market.getMarketID();
        PageEntry.MarketDetail = market.getMarketDetail();
        PageEntry.BaseMarketID = "";
        PageEntry.Extra = "";
        // mMarket is assigned first, so the expiry text below is taken from the resolved market.
        PageEntry.ContractDescription = getContractDescription();
        PageEntry.ExpiryDescription = market.getExpiryDescription();
        PageEntry.ContractType_2 = market.getContractType();
        PageEntry.StrategytType = market.getStrategyType();
        PageEntry.StrikePrice = null;
    }

    public boolean getMarketChanged(){
        // True when exactly one of market and snapshot is null, or when both exist and their
        // market IDs differ.
        return (mMarket == null) ^ (Snapshot == null)
            || (mMarket != null && Snapshot != null && !mMarket.getMarketID().equals(Snapshot.market.getMarketID()));
    }


    public String getExpiryDisp(){
        // Without a resolved market, the stored expiry text is shown, or "-" when that text is
        // null or empty.
        if (mMarket == null){
            if (PageEntry.ExpiryDescription != null && PageEntry.ExpiryDescription.length() > 0){
                return PageEntry.ExpiryDescription;
            }
            return "-";
        }
        return mMarket.getExpiryDescription();
    }

    public String getStrikePrice(){
        return "";
    }
}
