package com.mitetia.t4android;

/**
 * Handles requests to display a market.
 */
public interface DisplayMarketHandler {

   /**
    * Display the market.
    *
    * @param requestingRowName
    * @param symbol
    * @param name
    * @param displayAs how the market should be shown.
    */
    public void onDisplayMarket(String requestingRowName, String symbol, String name, DisplayAs displayAs);
}
