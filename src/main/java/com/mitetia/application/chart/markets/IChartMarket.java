package com.mitetia.application.chart.markets;

import com.mitetia.api.Contract;
import com.mitetia.api.Market;
import com.mitetia.api.T4HostService;
import com.mitetia.api.chartdata.request.MarketMapping;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.IMarketConversion;
import com.mitetia.util.Range;

import java.util.List;

/**
 * Represents a market that data can be loaded against
 */
public interface IChartMarket extends IMarketConversion {
    /**
     * Notified when the market becomes ready
     */
    interface OnMarketReadyHandler {
        /**
         * The argument is the market that became ready. ExpiryContinuationMarket passes itself,
         * and this is called at most once per stored handler per successful request.
         */
        void onMarketReady(IChartMarket continuationMarket);
    }

    /**
     * Gets the exchange ID.
     * @return a String value containing the exchange id.
     */
    String getExchangeID();

    /**
     * Gets the contract ID.
     * @return a String value containing the contract ID.
     */
    String getContractID();

    /**
     * Gets the market ID
     * @return  a String value containing the market ID.
     */
    @Override
    String getMarketID();

    /**
     * Gets the underlying Contract
     */
    Contract getAPIContract();

    /**
     * Gets the underlying Market
     */
    Market getAPIMarket();

    /**
     * Gets a description of the market
     * @return  a String value containing the information.
     */
    String getDescription();

    /**
     * Gets a description of the contract
     */
    String getContractDescription();

    /**
     * Gets a description of the expiry
     */
    String getExpiryDescription();

    /**
     * Gets the trade date for the given date/time
     * @param currentLocalTime Local time
     * @return Trade date
     */
    NDateTime getTradeDate(NDateTime currentLocalTime);

    /**
     * Returns true if the market is ready.
     * If false is returned, readyHandler will be called once the market becomes ready
     * @param readyHandler Handler to receive when the market becomes ready (optional)
     * @return True if ready, otherwise false
     */
    boolean isReady(OnMarketReadyHandler readyHandler);

    /**
     * Returns true if this is a continuation market.
     */
    boolean isContinuation();

    /**
     * Initialize the chart market. This may cause an async process to run that will fire the
     * OnMarketReadyHandler event passed to isReady.
     * It is safe to call initialize more than once.
     */
    void initialize(final T4HostService service);

    /**
     * Create the Chart Data market mapping for requests
     * @param timeRange Requested time range
     * @return List of mappings
     */
    List<MarketMapping> createChartDataMarketMapping(Range<NDateTime> timeRange);
}
