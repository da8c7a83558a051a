package com.mitetia.t4android.quoteboard;

import com.mitetia.api.MarketData;

/**
 * Allows a Quoteboard page to access the shared MarketData instance.
 */
public interface MarketDataAccess {

    /** Gets the shared Market subscriber. */
    MarketData getMarketData();
}
