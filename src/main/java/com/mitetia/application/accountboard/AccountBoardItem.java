/*
 * Wraps one Market with its PositionProfit as a row of account position data, and its getters read
 * through to the PositionProfit. updateItem swaps both references so the same object can be
 * refreshed in place.
 */
package com.mitetia.application.accountboard;

import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.accounts.PositionProfit;
import com.mitetia.application.settings.UPLCalcType;

import java.math.BigDecimal;

public class AccountBoardItem {

	private Market mMarket;
	private PositionProfit mPP;

	public AccountBoardItem(Market market, PositionProfit pp) {
		this.mMarket = market;
		this.mPP = pp;
	}

	public void updateItem(Market market, PositionProfit pp) {
		this.mMarket	= market;
		this.mPP 		= pp;
	}

	public String getAccountID() { return mPP.AccountID; }

	public Market getMarket() {
		return mMarket;
	}

	/**
	 * Uses the MarketData formatter when one is given, and otherwise falls back to the market's
	 * own description.
	 */
	public String getMarketDescription(MarketData marketData) {
		if(marketData != null)
			return marketData.getFormattedMarketDescription(mMarket);
		else
			return mMarket.getDescription();
	}

	public int getPositionNet() { return mPP.getNet(); }

	public String getPositionNetDisplay() { return mPP.getNetDisplay(); }

	public BigDecimal getPositionPL(UPLCalcType uplCalc) {
		// UPLCalcType.Trade selects the trade-based P/L, and every other setting selects the plain
		// P/L.
		return uplCalc == UPLCalcType.Trade ? mPP.getPLTrade() : mPP.getPL();
	}

	public int getBuys() {
		return mPP.getBuys();
	}

	public int getSells() {
		return mPP.getSells();
	}

	public int getWorkingBuys() {
		return mPP.getWorkingBuys();
	}

	public int getWorkingSells() {
		return mPP.getWorkingSells();
	}

}
