/*
 * Wraps a Contract as a volume-continuation chart market whose concrete Market is found
 * asynchronously. initialize sends one ActiveMarketRequest, and its completion stores the returned
 * Market and calls every handler that isReady registered while the market was still null. Until
 * then, the price and yield getters return fixed defaults instead of reading the Market.
 * createChartDataMarketMapping reads the resolved market's IDs, so callers should wait for
 * readiness first. Equality and hashing depend only on the wrapped Contract.
 */
package com.mitetia.application.chart.markets;

import com.mitetia.Log;
import com.mitetia.api.Contract;
import com.mitetia.api.Market;
import com.mitetia.api.T4HostService;
import com.mitetia.api.chartdata.request.ActiveMarketRequest;
import com.mitetia.api.chartdata.request.ChartDataRequestStatus;
import com.mitetia.api.chartdata.request.MarketMapping;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.VPT;
import com.mitetia.messages.MsgContractDetails2;
import com.mitetia.util.Range;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VolumeContinuationMarket implements IChartMarket {

    /**
     * Log tag for the request-completion messages below.
     */
    private static final String TAG = "VCMarket";

    private final Contract mContract;
    private Market mMarket = null;
    /**
     * Copy-on-write, so the completion callback can iterate the handlers outside the lock while
     * isReady adds to the list under it.
     */
    private List<OnMarketReadyHandler> mReadyHandlers = new CopyOnWriteArrayList<>();
    /**
     * MinValue means initialize has not yet sent a request; once it holds a real trade date, later
     * initialize calls return at once.
     */
    private NDateTime mInitializeTradeDate = NDateTime.MinValue;

    public VolumeContinuationMarket(Contract contract) {
        mContract = contract;
    }

    @Override
    public String getExchangeID() {
        return mContract.getExchangeID();
    }

    @Override
    public String getContractID() {
        return mContract.getContractID();
    }

    @Override
    public String getMarketID() {
        // For example, exchange "EX" and contract "AB" give "VC{EX.AB}", which keeps the ID apart
        // from the plain contract's IDs.
        return "VC{" + mContract.getExchangeID() + '.' + mContract.getContractID() + '}';
    }

    @Override
    public Contract getAPIContract() {
        return mContract;
    }

    @Override
    public Market getAPIMarket() {
        return mMarket;
    }

    @Override
    public String getDescription() {
        return String.format("%s (by Volume)", mContract.getDescription());
    }

    @Override
    public String getContractDescription() {
        return mContract.getDescription();
    }

    @Override
    public String getExpiryDescription() {
        return "by Volume";
    }

    @Override
    public NDateTime getTradeDate(NDateTime date) {
        return mContract.getTradeDate(date);
    }

    @Override
    public boolean isContinuation() {
        return true;
    }

    @Override
    public synchronized void initialize(T4HostService api) {
        // The method is synchronized, so two concurrent callers cannot both pass this check and
        // send two requests.
        if (!mInitializeTradeDate.equals(NDateTime.MinValue)) return;
        // Nothing is recorded on this path, so a later call with a usable API can still
        // initialize.
        if (api == null || api.getMarketData() == null) return;

        // Storing the trade date before sending the request is what makes the first check stop any
        // further requests.
        mInitializeTradeDate = mContract.getTradeDate(NDateTime.now());

        ActiveMarketRequest vcRequest = new ActiveMarketRequest(mContract);
        vcRequest.processesRequest(api, new ActiveMarketRequest.OnRequestCompleteHandler() {
            @Override
            public void onRequestComplete(ActiveMarketRequest request) {
                onActiveMarketRequestComplete(request);
            }
        });
    }

    @Override
    public synchronized boolean isReady(OnMarketReadyHandler onReadyHandler) {

        // Readiness means only that the completion callback has stored a Market.
        boolean isReady = mMarket != null;

        if (!isReady) {
            // Handlers are kept only while the market is not ready, and one already in the list is
            // not added again. A caller that gets true is never called back.
            if (onReadyHandler != null && !mReadyHandlers.contains(onReadyHandler)) {
                mReadyHandlers.add(onReadyHandler);
            }
        }
        return isReady;
    }

    @Override
    public List<MarketMapping> createChartDataMarketMapping(Range<NDateTime> interval) {
        List<MarketMapping> mappings = new ArrayList<MarketMapping>();

        // The first mapping is always the resolved active market over the whole requested
        // interval. This line reads mMarket, so it needs the market to be ready.
        mappings.add(new MarketMapping(mMarket.getExchangeID(), mMarket.getContractID(), "", interval));

        // Only futures contracts add related contracts to the mapping list.
        if (mContract.Msg.ContractType_2.equals(ContractType.Future)) {
            /*
                Add the related futures of the same contract type whose start or expiry
                falls within the date range being requested.
             */
            NDateTime nextContinuationOverlap = NDateTime.MaxValue;

            for (MsgContractDetails2.Relation relation : mContract.Msg.Relations) {

                NDateTime relationStart = relation.startDate;
                final NDateTime relationExpiry = relation.endDate;

                // A relation is kept when its type matches, its expiry is before
                // nextContinuationOverlap, its priority is below 5 and its start or expiry falls
                // in the interval. For example, with an interval covering days 10 to 40, a
                // relation running from day 35 to day 80 qualifies because its start lies inside.
                if (mContract.Msg.ContractType_2 == relation.contractType &&
                        relationExpiry.isBefore(nextContinuationOverlap) &&
                        relation.priority < 5 &&
                        (interval.contains(relationStart) || interval.contains(relationExpiry))) {

                    // The mapping uses the relation's own start-to-expiry range and is not clipped
                    // to the requested interval, so the example above maps days 35 to 80.
                    Range<NDateTime> dateRange = Range.of(relationStart, relationExpiry);

                    mappings.add(new MarketMapping(relation.exchangeID, relation.contractID, "", dateRange));
                }
            }
        }
        return mappings;
    }

    @Override
    public int getDenominator() {
        // The price getters below use neutral defaults before readiness (denominator 1, increment
        // 1, zero decimals, point value one) so callers can format values early.
        if (mMarket == null) return 1;
        return mMarket.getDenominator();
    }

    @Override
    public String getPriceCode() {
        if (mMarket != null) return mMarket.getPriceCode();
        return "";
    }

    @Override
    public Price getMinPriceIncrement() {
        if (mMarket != null) return mMarket.getMinPriceIncrement();
        return Price.of(1);
    }

    @Override
    public VPT getVPT() {
        if (mMarket != null) return mMarket.getVPT();
        return null;
    }

    @Override
    public Price getMinCabPrice() {
        if (mMarket != null) return mMarket.getMinCabPrice();
        return null;
    }

    @Override
    public int getRealDecimals() {
        if (mMarket != null) return mMarket.getRealDecimals();
        return 0;
    }

    @Override
    public int getClearingDecimals() {
        if (mMarket != null) return mMarket.getClearingDecimals();
        return 0;
    }

    @Override
    public BigDecimal getPointValue() {
        if (mMarket != null) return mMarket.getPointValue();
        return BigDecimal.ONE;
    }

    @Override
    public Integer getYieldYears() {
        if (mMarket != null) return mMarket.getYieldYears();
        return 0;
    }

    @Override
    public Double getYieldParValue() {
        if (mMarket != null) return mMarket.getYieldParValue();
        return 0.0;
    }

    @Override
    public Double getYieldRate() {
        if (mMarket != null) return mMarket.getYieldRate();
        return 0.0;
    }

    @Override
    public Integer getYieldValueDenominator() {
        if (mMarket != null) return mMarket.getYieldValueDenominator();
        return 0;
    }

    @Override
    public Double getYieldRedemption() {
        if (mMarket != null) return mMarket.getYieldRedemption();
        return 0.0;
    }

    @Override
    public Double getYieldPaymentsPerYear() {
        if (mMarket != null) return mMarket.getYieldPaymentsPerYear();
        return 0.0;
    }

    @Override
    public Integer getYieldBasis() {
        if (mMarket != null) return mMarket.getYieldBasis();
        return 0;
    }

    @Override
    public boolean equals(Object marketObj) {
        if (this == marketObj) return true;

        if (marketObj instanceof VolumeContinuationMarket) {
            VolumeContinuationMarket market = (VolumeContinuationMarket)marketObj;
            // Two instances for the same contract are equal whether or not either has resolved its
            // market; hashCode uses the same contract, so the two stay consistent.
            return mContract.equals(market.mContract);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return mContract.hashCode();
    }

    @Override
    public String toString() {
        // Once resolved, the active market's ID is shown after the contract.
        if (mMarket != null) {
            return String.format("[%s.%s]/%s (by Volume)", mContract.getExchangeID(), mContract.getContractID(), mMarket.getMarketID());
        }

        return String.format("[%s.%s] (by Volume)", mContract.getExchangeID(), mContract.getContractID());
    }

    private void onActiveMarketRequestComplete(ActiveMarketRequest request) {

        // On any other status, only an error is logged: mMarket stays null and no handler is
        // called.
        if (request.getStatus() == ChartDataRequestStatus.Complete) {
            Log.d(TAG, "onActiveMarketRequestComplete(), MarketID: " + request.getActiveMarketID());

            // The assignment is made under the lock that isReady holds, so a handler registered
            // after this point sees the market as ready instead of waiting for a callback.
            synchronized (this) {
                mMarket = request.getActiveMarket();
            }

            for (OnMarketReadyHandler onReady : mReadyHandlers) {
                // Each handler runs in its own try block, so one that throws does not stop the
                // rest from being notified.
                try {
                    onReady.onMarketReady(this);
                } catch (Exception e) {
                    Log.e(TAG, "onActiveMarketRequestComplete(), OnMarketReadyHandler raised an unhandled exception.", e);
                }
            }
        } else {
            Log.e(TAG, "onActiveMarketRequestComplete(), Request failed. Status: " + request.getStatus());
        }
    }
}
