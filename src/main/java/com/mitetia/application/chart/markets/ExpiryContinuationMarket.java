/*
 * Represents a continuation market for one contract, identified by its rollover days, forward
 * months and contract months rather than by a fixed market, with a concrete Market resolved later.
 * Until that market is set, isReady reports false and registers OnMarketReadyHandler instances,
 * and the conversion getters return fixed defaults. When an active-market request completes
 * successfully, onActiveMarketRequestComplete stores the market and notifies the registered
 * handlers. initialize records the trade date it ran for and starts a background thread, so it is
 * the entry point before readiness can change.
 */
package com.mitetia.application.chart.markets;

import com.mitetia.Log;
import com.mitetia.api.Contract;
import com.mitetia.api.Market;
import com.mitetia.api.T4HostService;
import com.mitetia.api.chartdata.request.ActiveMarketRequest;
import com.mitetia.api.chartdata.request.ChartDataRequestStatus;
import com.mitetia.api.chartdata.request.MarketMapping;
import com.mitetia.application.chart.ContractMonth;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.VPT;
import com.mitetia.util.Range;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExpiryContinuationMarket implements IChartMarket {
    private static final String TAG = "ECMarket";
    private final Contract mContract;
    private final int mExpiryRolloverDays;
    private final int mExpiryForwardMonths;
    private final EnumSet<ContractMonth> mExpiryContractMonths;
    private Market mMarket = null;
    /**
     * Copy-on-write so onActiveMarketRequestComplete can iterate a snapshot while isReady, which
     * holds the object lock, may still be adding handlers from other threads.
     */
    private List<OnMarketReadyHandler> mReadyHandlers = new CopyOnWriteArrayList<>();

    public ExpiryContinuationMarket(Contract contract, int expiryRolloverDays, int expiryForwardMonths, EnumSet<ContractMonth> contractMonths) {
        super();
        mContract = contract;
        mExpiryRolloverDays = expiryRolloverDays;
        mExpiryForwardMonths = expiryForwardMonths;
        mExpiryContractMonths = contractMonths;
    }

    public int getExpiryRolloverDays() {
        return mExpiryRolloverDays;
    }
    public int getExpiryForwardMonths() {
        return mExpiryForwardMonths;
    }
    public EnumSet<ContractMonth> getExpiryContractMonths() { return mExpiryContractMonths; }

    /**
     * Gets the exchange ID.
     *
     * @return a String value containing the exchange id.
     */
    @Override
    public String getExchangeID() {
        return mContract.getExchangeID();
    }

    /**
     * Gets the contract ID.
     *
     * @return a String value containing the contract ID.
     */
    @Override
    public String getContractID() {
        return mContract.getContractID();
    }

    /**
     * Gets the market ID, built from the exchange and contract IDs.
     *
     * @return a String value containing the market ID.
     */
    @Override
    public String getMarketID() {
        // Built only from the contract, so every instance for the same contract shares one ID
        // whatever its rollover settings; exchange A and contract B give EC{A.B}.
        return "EC{" + mContract.getExchangeID() + "." + mContract.getContractID() + "}";
    }

    @Override
    public Contract getAPIContract() {
        return mContract;
    }

    @Override
    public Market getAPIMarket() {
        return mMarket;
    }

    /**
     * Gets a description of the market.
     *
     * @return a String value containing the information.
     */
    @Override
    public String getDescription() {
        return mContract.getDescription() + " (by Expiry)";
    }

    @Override
    public String getContractDescription() {
        return mContract.getDescription() + "(" + mContract.getContractID() + ")";
    }

    @Override
    public String getExpiryDescription() {
        return "by Expiry";
    }

    @Override
    public NDateTime getTradeDate(NDateTime currentLocalTime) {
        return mContract.getTradeDate(currentLocalTime);
    }

    /**
     * MinValue marks the not-yet-initialized state; initialize replaces it with the trade date of
     * its first successful call.
     */
    private NDateTime mInitializeTradeDate = NDateTime.MinValue;

    @Override
    public synchronized void initialize(final T4HostService service) {
        // Any call after a successful start returns here, which lets callers invoke initialize
        // repeatedly.
        if (!mInitializeTradeDate.equals(NDateTime.MinValue)) {
            return;
        }
        // Returns without touching mInitializeTradeDate, so a call made before market data is
        // available can be retried later.
        if (service == null || service.getMarketData() == null) {
            return;
        }
        mInitializeTradeDate = mContract.getTradeDate(NDateTime.now());

        // Initialize on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                beginInitialize(service);
            }
        }).start();
    }

    private void beginInitialize(T4HostService service) {
    }

    /**
     * Handlers are registered only while the market is unresolved and are deduplicated by
     * contains; they remain in the list after being notified.
     */
    @Override
    public synchronized boolean isReady(OnMarketReadyHandler readyHandler) {
        if (mMarket == null) {
            if (readyHandler != null) {
                if (!mReadyHandlers.contains(readyHandler)) {
                    mReadyHandlers.add(readyHandler);
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * A new list is returned on each call, so callers may modify it freely.
     */
    @Override
    public List<MarketMapping> createChartDataMarketMapping(Range<NDateTime> timeRange) {
        // No mappings are generated for this market
        return new ArrayList<MarketMapping>();
    }

    /**
     * Returns the denominator for the contract
     */
    @Override
    public int getDenominator() {
        // The null checks here and in the following getters supply neutral defaults until the
        // market is resolved: denominator 1, increment of 1, point value 1, zero decimals and
        // yields, empty price code, and null VPT and minimum cab price.
        if (mMarket == null) {
            return 1;
        } else {
            return mMarket.getDenominator();
        }
    }

    @Override
    public String getPriceCode() {
        if (mMarket != null) {
            return mMarket.getPriceCode();
        } else {
            return "";
        }
    }

    @Override
    public Price getMinPriceIncrement() {
        if (mMarket != null) {
            return mMarket.getMinPriceIncrement();
        } else {
            return Price.of(1);
        }
    }

    @Override
    public VPT getVPT() {
        if (mMarket != null) {
            return mMarket.getVPT();
        } else {
            return null;
        }
    }

    @Override
    public Price getMinCabPrice() {
        if (mMarket != null) {
            return mMarket.getMinCabPrice();
        } else {
            return null;
        }
    }

    @Override
    public int getRealDecimals() {
        if (mMarket != null) {
            return mMarket.getRealDecimals();
        } else {
            return 0;
        }
    }

    @Override
    public int getClearingDecimals() {
        if (mMarket != null) {
            return mMarket.getClearingDecimals();
        } else {
            return 0;
        }
    }

    @Override
    public BigDecimal getPointValue() {
        if (mMarket != null) {
            return mMarket.getPointValue();
        } else {
            return BigDecimal.ONE;
        }
    }

    @Override
    public Integer getYieldYears() {
        if (mMarket != null) {
            return mMarket.getYieldYears();
        } else {
            return 0;
        }
    }

    @Override
    public Double getYieldParValue() {
        if (mMarket != null) {
            return mMarket.getYieldParValue();
        } else {
            return 0.0;
        }
    }

    @Override
    public Double getYieldRate() {
        if (mMarket != null) {
            return mMarket.getYieldRate();
        } else {
            return 0.0;
        }
    }

    @Override
    public Integer getYieldValueDenominator() {
        if (mMarket != null) {
            return mMarket.getYieldValueDenominator();
        } else {
            return 0;
        }
    }

    @Override
    public Double getYieldRedemption() {
        if (mMarket != null) {
            return mMarket.getYieldRedemption();
        } else {
            return 0.0;
        }
    }

    @Override
    public Double getYieldPaymentsPerYear() {
        if (mMarket != null) {
            return mMarket.getYieldPaymentsPerYear();
        } else {
            return 0.0;
        }
    }

    @Override
    public Integer getYieldBasis() {
        if (mMarket != null) {
            return mMarket.getYieldBasis();
        } else {
            return 0;
        }
    }

    @Override
    public boolean isContinuation() { return true; }

    /**
     * Equality uses the contract and the three expiry settings but not mMarket, so an instance
     * keeps the same identity once its market is resolved, and two instances with identical
     * settings compare equal before and after.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof ExpiryContinuationMarket)) return false;

        ExpiryContinuationMarket that = (ExpiryContinuationMarket) o;

        if (mExpiryRolloverDays != that.mExpiryRolloverDays) return false;
        if (mExpiryForwardMonths != that.mExpiryForwardMonths) return false;
        if (!mContract.equals(that.mContract)) return false;
        return mExpiryContractMonths.equals(that.mExpiryContractMonths);
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination of the same four fields that equals compares, keeping
        // hashCode consistent with equals.
        int result = mContract.hashCode();
        result = 31 * result + mExpiryRolloverDays;
        result = 31 * result + mExpiryForwardMonths;
        result = 31 * result + mExpiryContractMonths.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Adds the resolved market's ID once mMarket is set, otherwise shows only the exchange and
        // contract.
        if (mMarket != null) {
            return String.format("[%s.%s]/%s (by Expiry)", mContract.getExchangeID(), mContract.getContractID(), mMarket.getMarketID());
        } else {
            return String.format("[%s.%s] (by Expiry)", mContract.getExchangeID(), mContract.getContractID());
        }
    }

    /**
     * Only a Complete status installs the market; any other status is logged and leaves mMarket
     * null, so isReady keeps returning false and the handlers are not called.
     */
    private void onActiveMarketRequestComplete(ActiveMarketRequest request) {
        if (request.getStatus() == ChartDataRequestStatus.Complete) {
            Log.d(TAG, "onActiveMarketRequestComplete(), MarketID: " + request.getActiveMarketID());
            mMarket = request.getActiveMarket();
            for (OnMarketReadyHandler readyHandler : mReadyHandlers) {
                // Each handler runs in its own try, so one throwing handler is logged and the rest
                // are still notified.
                try {
                    readyHandler.onMarketReady(this);
                } catch (Exception ex) {
                    Log.e(TAG, "onActiveMarketRequestComplete(), OnMarketReadyHandler raised an unhandled exception.", ex);
                }
            }
        } else {
            Log.e(TAG, "onActiveMarketRequestComplete(), Request failed. Status: " + request.getStatus());
        }
    }
}
