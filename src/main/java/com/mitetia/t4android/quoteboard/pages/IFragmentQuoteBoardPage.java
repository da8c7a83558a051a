/*
 * Calls a quote-board page fragment answers: saving scroll state, adding entries, redrawing,
 * adjusting market-data subscription levels, and receiving market snapshots and details.
 */
package com.mitetia.t4android.quoteboard.pages;

import com.mitetia.api.Market;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.SubscriptionLevel;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;

import java.util.Map;

public interface IFragmentQuoteBoardPage
{
    void saveContextSettings();
    void addEntry(QuoteBoardPage.PageEntry entry);
    void updatePage();
    void checkSubscriptions(Map<String, SubscriptionLevel> subscriptions);

    void onMarketUpdate(MarketDataSnapshot snapshot);
    void onMarketDetails(Market market);
}
