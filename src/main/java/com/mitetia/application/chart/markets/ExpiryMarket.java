/*
 * Adapts a single concrete Market to IChartMarket so a chart can load data for one fixed expiry.
 * Nearly every method delegates straight to the wrapped market or its contract; there is no
 * initialization work, and readiness depends only on the market reference held since construction.
 * Data requests get one mapping that covers the whole requested range. Equality, hashing and
 * toString all come from the wrapped market.
 */
package com.mitetia.application.chart.markets;

import com.mitetia.api.Contract;
import com.mitetia.api.Market;
import com.mitetia.api.T4HostService;
import com.mitetia.api.chartdata.request.MarketMapping;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.VPT;
import com.mitetia.util.Range;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ExpiryMarket implements IChartMarket {
    /**
     * Shared instance wrapping Market.Empty, since the constructor substitutes that for null.
     */
    public static final ExpiryMarket Empty = new ExpiryMarket(null);

    /**
     * This initializer is overwritten by the constructor.
     */
    private Market mMarket = Market.Empty;

    public ExpiryMarket(Market market) {
        super();
        // Replacing null with Market.Empty lets the delegating getters call through to a market
        // object instead of failing on a null reference.
        mMarket = market == null ? Market.Empty : market;
    }

    /**
     * Gets the exchange ID.
     *
     * @return a String value containing the exchange id.
     */
    @Override
    public String getExchangeID() {
        return mMarket.getExchangeID();
    }

    /**
     * Gets the contract ID.
     *
     * @return a String value containing the contract ID.
     */
    @Override
    public String getContractID() {
        return mMarket.getContractID();
    }

    /**
     * Gets the market ID.
     *
     * @return a String value containing the market ID.
     */
    @Override
    public String getMarketID() {
        return mMarket.getMarketID();
    }

    @Override
    public Contract getAPIContract() {
        // The contract comes from the market's public contract field, as do the contract
        // description and trade date below.
        return mMarket.contract;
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
        return mMarket.getDescription();
    }

    @Override
    public String getContractDescription() {
        return mMarket.contract.getDescription();
    }

    @Override
    public String getExpiryDescription() {
        return mMarket.getExpiryDescription();
    }

    @Override
    public NDateTime getTradeDate(NDateTime currentLocalTime) {
        return mMarket.contract.getTradeDate(currentLocalTime);
    }

    /**
     * Nothing to load, so initialize can be called any number of times without effect.
     */
    @Override
    public void initialize(final T4HostService service) {
        // Ignore
    }

    /**
     * The handler is ignored and never stored, so no later readiness callback is ever made from
     * this class.
     */
    @Override
    public boolean isReady(OnMarketReadyHandler readyHandler) {
        return mMarket != null;
    }

    @Override
    public List<MarketMapping> createChartDataMarketMapping(Range<NDateTime> timeRange) {
        // Single mapping covering this market for the whole range
        List<MarketMapping> result = new ArrayList<MarketMapping>();
        // Uses the market's own exchange, contract and market IDs with the caller's time range
        // unchanged, so a request for one month yields a single mapping for that month.
        result.add(new MarketMapping(mMarket.getExchangeID(), mMarket.getContractID(), mMarket.getMarketID(), timeRange));
        return result;
    }

    /**
     * Returns the denominator for the contract
     */
    @Override
    public int getDenominator() {
        // These fallback defaults match ExpiryContinuationMarket and apply only if mMarket is
        // null.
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
    public boolean isContinuation() {
        // A fixed expiry, so never a continuation.
        return false;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof ExpiryMarket)) return false;

        ExpiryMarket that = (ExpiryMarket) o;

        // Two wrappers are equal exactly when their markets are; hashCode follows the same rule,
        // so instances can serve as map keys.
        return mMarket.equals(that.mMarket);
    }

    @Override
    public int hashCode() {
        return mMarket.hashCode();
    }

    @Override
    public String toString() {
        // The plain market ID, unlike the bracketed form used by the continuation market.
        return mMarket.getMarketID();
    }
}
