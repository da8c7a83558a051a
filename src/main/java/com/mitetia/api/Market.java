package com.mitetia.api;

import com.mitetia.application.settings.AppSettings;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.OrderType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.definitions.priceconversion.IMarketConversion;
import com.mitetia.definitions.priceconversion.IPriceFormatArgs;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.definitions.priceconversion.VPT;
import com.mitetia.definitions.util.MarketUtil;
import com.mitetia.messages.Message;
import com.mitetia.messages.MsgMarketDetails;
import com.mitetia.util.ValueCompare;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A single 'Market' for a given 'Contract', provided by a specific exchange.<br>
 * e.g. Contract 'Futures | Index | Nasdaq' from exchange 'CBOT' is the same contract as
 * Contract 'Futures | Index | Nasdaq' from exchange 'NYMEX'.  However, each exchange lists
 * different 'Market' items.  A 'Market' is the combination of a specific 'Contract' provided
 * by an 'Exchange.
 */
public class Market implements Comparable<Market>, Serializable, IMarketConversion {

    /**
     * Tag used when this class writes to the log.
     */
    public static final String TAG = "Market";

    /**
     * Shared sentinel for "no market": it has Contract.Empty, zero leg markets and no underlying
     * market.
     */
    public static final Market Empty = new Market(new MsgMarketDetails(), Contract.Empty, new LegMarket[0], null);

    /**
	 * A 'leg' of a {@link Market}.
	 */
    public static class Leg {

    	/**
    	 * Raw leg entry from the server message. The getters below read straight through to it.
    	 */
    	MsgMarketDetails.LegItem mLeg;
    	public final int mLegIndex;
        /**
         * Null when the leg could not be matched to a loaded market.
         */
        public final LegMarket LegMarket;

        public Leg(MsgMarketDetails.LegItem leg, int legIndex, LegMarket legMarket) {
        	mLeg = leg;
        	mLegIndex = legIndex;
            LegMarket = legMarket;
        }

        public String getMarketID() { return mLeg.MarketID; }

        public int getLegIndex() { return mLegIndex; }

        public String getMarketRef() { return mLeg.MarketRef; }

        public int getVolume() { return mLeg.Volume; }

        public String getDelta() { return mLeg.Delta; }

        public String getPrice() { return mLeg.Price; }

    }

    /**  {@link Contract} for this {@link Market}. */
    public Contract contract = null;

    /** 'Market Details' returned from the server. */
    public MsgMarketDetails Msg = null;

    /** Market description provided by server. */
    private String mMarketDescription = null;
    /**
     * Filled in by the constructor and read back by serialization. getDescription() and
     * getExpiryDescription() recompute from Msg and contract instead of reading these fields.
     */
    private String mExpiryDescription = null;

    /** Volume Tick Table specification */
    private VPT mVPT = null;

    /**
     * Indexed in parallel with Msg.Legs, so it must be at least Msg.Legs.size() long. getLeg,
     * legs() and compareTo index it by leg position.
     */
    public LegMarket[] LegMarkets;

    public LegMarket UnderlyingMarket;

    private IPriceFormatArgs mPriceFormatArgs = null;

    /**
     * The field order written here must match readObject exactly. UnderlyingMarket and
     * mPriceFormatArgs are not written, so they are null after deserialization.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject(contract);
        Message.writeMessage(out, Msg);

        // The count is written first so readObject can size the array before reading the elements.
        out.writeInt(LegMarkets.length);

        for (LegMarket m : LegMarkets)
        {
            out.writeObject(m);
        }

        out.writeUTF(mMarketDescription);
        out.writeUTF(mExpiryDescription);

        // Int flag 1 or 0 marks whether the VPT fields follow. The VPT is stored as its parts, not
        // as an object.
        if (mVPT != null) {
            out.writeInt(1);
            out.writeUTF(mVPT.spec != null ? mVPT.spec : "");
            out.writeUTF(mVPT.marketID);
            out.writeObject(mVPT.baseIncrement.getDecimalValue());
            out.writeObject(mVPT.minCabPrice != null ? mVPT.minCabPrice.getDecimalValue() : null);
        } else {
            out.writeInt(0);
        }
    }

    /**
     * Reads fields in the same order writeObject wrote them. Any change to one method must be made
     * in the other.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        contract = (Contract) in.readObject();
        Msg = (MsgMarketDetails) Message.getMessage(in);

        int legMarkets = in.readInt();
        LegMarkets = new LegMarket[legMarkets];

        for (int i = 0; i < legMarkets; i++)
        {
            LegMarkets[i] = (LegMarket) in.readObject();
        }

        mMarketDescription = in.readUTF();
        mExpiryDescription = in.readUTF();

        int hasVPT = in.readInt();
        // Any flag other than 1 leaves the market with no VPT.
        if (hasVPT == 1) {

            String spec = in.readUTF();
            String marketID = in.readUTF();
            BigDecimal baseIncrement = (BigDecimal)in.readObject();
            BigDecimal minCabPrice = (BigDecimal)in.readObject();

            mVPT = new VPT(spec,
                    marketID,
                    new Price(baseIncrement),
                    minCabPrice != null ? new Price(minCabPrice) : null);
        } else {
            mVPT = null;
        }
    }

	/**
	 * Constructor
	 * @param msg Initialize this object from this response.
	 */
    public Market(MsgMarketDetails msg, Contract contract, LegMarket[] legMarkets, LegMarket underlyingMarket) {

        this.contract = contract;
        this.Msg = msg;
        this.LegMarkets = legMarkets;
        this.UnderlyingMarket = underlyingMarket;

        // Format Contract-level items as '~%~' and then replace with 'description'.
        String placeholder = "~%~";
        // The base description is swapped for the placeholder, and the placeholder is then swapped
        // for the contract description. Any "~%~" already in the server text is also replaced.
        mMarketDescription = msg.Description.replace(contract.getBaseDescription(),  "~%~").replace(placeholder, contract.getDescription());

        // Extract expiry details.
        mExpiryDescription = Msg.Description.replace(contract.getBaseDescription(), "");

        // Create VPT.
        if (msg.VTT != null && msg.VTT.length() > 0 || Msg.MinCabPrice != null) {
            // Uses the min price increment as the VPT base increment.
            mVPT = new VPT(msg.VTT, Msg.MarketID, getMinPriceIncrement(), Msg.MinCabPrice);
        } else {
            mVPT = null;
        }
    }

    /**
     * Returns true if this is cached data (from reference data, not live details).
     * @return true if cached.
     */
    public boolean isCachedMarket() {
        return Msg.IsCachedDetails;
    }

    public Contract getContract() {return contract;}

    public Exchange getExchange() { return contract.Exchange_2; }

    /** Exchange ID. */
    public String getExchangeID() { return Msg.ExchangeID; }

    /** Contract ID for this Market.  e.g. INDEX_NQA */
    public String getContractID() { return Msg.ContractID; }

    /** Market ID for this Market.  e.g. INDEX_NQA_Dec11.  This is unique for a specific exchange. */
    @Override
    public String getMarketID() { return Msg.MarketID; }

    /** Market details for this Market.  e.g. '[MultipleCurrency=1]^[RealDecimals=2]^[ClearingDecimals=2]^[TradeCurrency=32767]'. */
    public String getMarketDetail() { return Msg.Details; }

    /** Group ID for this Market. e.g. Market ID = EBM_EU_AN21_Sept12 has group 'Sept12'.  This is not supported by all Markets. */
    public String getGroup() { return Msg.Group; }

    /** Expiry date for this Market, in format 'YYYYMMDD'. */
    public int getExpiryDate() { return Msg.ExpiryDate; }

    /** 'Last Trading Date' for this Market, with time stamp. */
    public NDateTime getLastTradingDate() {
        return Msg.LastTradingDate;
    }

    /**
     * Formatted description of this Market's expiry period.
     *
     * e.g. Futures | Index | FTSE 100 . . . . Sep 2013<br>
     * The following part of the string is the 'expiry description': Sep 2013
     *
     * @return Formatted description of this Market's expiry period.
     */
    public String getExpiryDescription() { return Msg.Description.replace(contract.getBaseDescription(),  ""); }

    /**
     * Formatted description of this Market.
     *
     * e.g. Futures | Index | FTSE 100 . . . . Sep 2013
     *
     * @return Formatted description of this Market.
     */
    public String getDescription() {
        String placeholder = "~%~";
        return Msg.Description.replace(contract.getBaseDescription(), placeholder).replace(placeholder, contract.getDescription());
    }

    public boolean getEnabled() {return !Msg.Disabled;}

    /**
     * Contract type.<br>
     *<br>
     *   <table border="1" cellspacing="0" Width="30%%" cellpadding="0">
     *   <tr>
     *   <td><b>ContractType</b></td>
     *   <td><b>Description</b></td>
     *   </tr>
     *   <tr>
     *   <td>Futures</td>
     *   <td>Standard Single-Leg Futures</td>
     *   </tr>
     *   <tr>
     *   <td>Spread</td>
     *   <td>Spread</td>
     *   </tr>
     *   <tr>
     *   <td>Pack</td>
     *   <td>Pack</td>
     *   </tr>
     *   <tr>
     *   <td>Bundle</td>
     *   <td>Bundle</td>
     *   </tr>
     *   <tr>
     *   <td>CondorSpread</td>
     *   <td>Condor Spread</td>
     *   </tr>
     *   <tr>
     *   <td>Butterfly</td>
     *   <td>Butterfly</td>
     *   </tr>
     *   <tr>
     *   <td>PackChain</td>
     *   <td>Pack Chain</td>
     *   </tr>
     *   <tr>
     *   <td>Option</td>
     *   <td>Single-leg Option</td>
     *   </tr>
     *   <tr>
     *   <td>OptionCall</td>
     *   <td>Option Call</td>
     *   </tr>
     *   <tr>
     *   <td>OptionPut</td>
     *   <td>Option Put</td>
     *   </tr>
     *   <tr>
     *   <td>Linear</td>
     *   <td>Linear, ‘Non-standard’ Spread</td>
     *   </tr>
     *   <tr>
     *   <td>Variable</td>
     *   <td>Variable Size, ‘Non-standard’ Simple Strategy</td>
     *   </tr>
     *   <tr>
     *   <td>MultipleFutures</td>
     *   <td>Multiple ratio fixed size, ‘Non-standard’ Simple Strategy</td>
     *   </tr>
     *   <tr>
     *   <td>Crack</td>
     *   <td>Crack Spread</td>
     *   </tr>
     *   <tr>
     *   <td>Swap</td>
     *   <td>Swap, ‘Non-standard’ Simple Strategy</td>
     *   </tr>
     *   <tr>
     *   <td>Basket</td>
     *   <td>Basket</td>
     *   </tr>
     *   <tr>
     *   <td>Portfolio</td>
     *   <td>Portfolio</td>
     *   </tr>
     *   <tr>
     *   <td>OptionFutures</td>
     *   <td>Standard single-Leg VPT Futures, Options on Futures</td>
     *   </tr>
     *   </table>
     */
    public ContractType getContractType()      { return Msg.ContractType_2; }

    /** Strike price.  This is populated only when a non-Empty value is provided by the server. */
    public Price getStrikePrice()       { return Msg.StrikePrice; }

    public StrategyType getStrategyType()       { return Msg.StrategyType_2; }

    public int getNumerator() { return Msg.Numerator; }

    @Override
    public int getDenominator() { return Msg.Denominator; }

    /** Real vs integer. */
    @Override
    public String getPriceCode()     { return Msg.PriceCode; }

    /** Tick value provided by server. */
    public double getTickValue() { return Msg.TickValue; }

    /** Supported order types. */
    public Set<OrderType> getOrderTypes() { return Msg.OrderTypes; }

    public int getVolumeIncrement() { return Msg.VolumeIncrement; }

    /** Detailed 'strategy' configuration. (e.g. swap configuration). */
    public String getDetails() { return Msg.Details; }

    /** Volume Tick Table specification */
    public String getVTTSpec() { return Msg.VTT; }

    /** Number of strategy legs. This must match the 'Legs' array length. */
    public int getLegCount() { return Msg.Legs.size(); }

    /**
     * Builds a new Leg on each call. An index outside Msg.Legs throws.
     */
    public Leg getLeg(int index)
    {
        // If the leg didn't get matched to a market then 'LegMarket' will be null.
        return new Leg(Msg.Legs.get(index), index, LegMarkets[index]);
    }

    /**
     * iterator
     */
    public Iterator<Leg> legs() {

        // Walks the legs in index order by building each Leg one step ahead. With no legs,
        // hasNext() is false straight away.
        return new Iterator<Leg>() {

            // LegMarkets[0] is read only when there is at least one leg.
            private Leg nextLeg = Msg.Legs.size() > 0 ? new Leg(Msg.Legs.get(0), 0, LegMarkets[0]) : null;

            @Override
            public boolean hasNext() {

                return nextLeg != null;
            }

            @Override
            public Leg next() {

                if (nextLeg == null) {
                    throw new NoSuchElementException("There is no next item in the collection.");
                }

                Leg leg = nextLeg;

                int nextIndex = leg.getLegIndex() + 1;
                if (nextIndex < Msg.Legs.size()) {

                    nextLeg = new Leg(Msg.Legs.get(nextIndex), nextIndex, LegMarkets[nextIndex]);
                }
                else {
                    nextLeg = null;
                }

                return leg;
            }

            // remove() is a no-op, so the leg list cannot be changed through this iterator.
            @Override
            public void remove() {

                // Do nothing.
            }
        };
    }

    /**
	 * An identifier that can be used to compare Markets for correct sort order
	 * @param other Another object to compare to this one.
	 * @return An integer. If the object is bigger than the parameter this returns a positive number. If smaller, returns a negative number.  If the objects are equal this returns 0.
	 */
	@Override
	public int compareTo(Market other) {
		
	    // A null argument compares as greater than this market, so nulls sort after it.
	    if(other == null)
			return -1;
		
		if(this == other)
			return 0;

        // The sort keys are: contract, expiry date, option kind, Details (numeric, then text),
        // contract type, strategy type, leg markets, leg count, and finally MarketID.
        int ret = contract.compareTo(other.contract);
        if (ret != 0) {
            return ret;
        }

        ret = Integer.valueOf(Msg.ExpiryDate).compareTo(other.Msg.ExpiryDate);
		
		if(ret != 0)
			return ret;

		// Push 'Volume Weighted Option' markets above 'other option' markets. 
		if(Msg.ContractType_2.equals(ContractType.Option) && (other.Msg.ContractType_2.equals(ContractType.OptionCall) || other.Msg.ContractType_2.equals(ContractType.OptionPut))) 
			return 1;
		// Between an Option and an OptionCall or OptionPut with the same contract and expiry, the
		// Option always compares greater.
		if(other.Msg.ContractType_2.equals(ContractType.Option) && (Msg.ContractType_2.equals(ContractType.OptionCall) || Msg.ContractType_2.equals(ContractType.OptionPut)))
			return -1;
		
		// Try converting details to numbers and comparing. Cannot be relied upon.
		Double dblUs = null;
		Double dblThem = null;
		try{
			// Both values must parse. If either one fails, the numeric step is skipped and only
			// the text comparison below is used.
			dblUs = Double.valueOf(Msg.Details);
			dblThem = Double.valueOf(other.Msg.Details);
		}catch(NumberFormatException nfe){
			// Not all the time is this possible.
		}
		
		if(dblUs != null && dblThem != null){
			
			ret = dblUs.compareTo(dblThem);
			if(ret != 0)
				return ret;
		}
		
		// This also settles values that are numerically equal but written differently, such as
		// "1.0" and "1".
		ret = Msg.Details.compareTo(other.Msg.Details);
		if(ret != 0)
			return ret;

		ret = Msg.ContractType_2.compareTo(other.Msg.ContractType_2);
		if(ret != 0)
			return ret;

		ret = Msg.StrategyType_2.compareTo(other.Msg.StrategyType_2);
		if(ret != 0)
			return ret;
		
		LegMarket legMarket;
		LegMarket otherLegMarket;
		int legMarketResponse;
		
		// Only positions both markets have are compared. A leg with no loaded market on either
		// side is skipped rather than deciding the order.
		for(int i = 0; i < Math.min(Msg.Legs.size(), other.Msg.Legs.size()); i++) {
			
			legMarket = LegMarkets[i];
			otherLegMarket = other.LegMarkets[i];
			
			if(legMarket == null || otherLegMarket == null) {
				continue;	        // Don't bother comparing - can't compare to markets that aren't loaded.
			}
			
			legMarketResponse = legMarket.compareTo(otherLegMarket);
			
			if(legMarketResponse != 0) {
				return legMarketResponse;
			}
		}
		
		ret = ValueCompare.Compare(Msg.Legs.size(), other.Msg.Legs.size());
		if(ret != 0)
			return ret;
		
		// MarketID is the last tie-break, so compareTo returns 0 only for the same MarketID.
		ret = Msg.MarketID.compareTo(other.Msg.MarketID);
		return ret;
	}
	
	public boolean isOrderTypeSupported(OrderType orderType)
	{
	    return Msg.OrderTypes.contains(orderType);
	}
	
	public static boolean isOrderTypeSupported(int orderTypesFlags, OrderType orderType)
	{
	    // Every bit of the order type's value must be set in the flags. For example, value 4 with
	    // flags 6 gives true, and with flags 3 gives false.
	    return ((orderTypesFlags & orderType.getValue()) == orderType.getValue());
	}
	
	public static boolean isDepthBufferSet (DepthBuffer a, DepthBuffer b){
		return MarketUtil.isDepthBufferSet(a, b);
	}
	
	/**
	 * Returns an IMarketPriceFormatter which can convert prices to strings in the correct format for the given market.
	 * If either host or market are null then the returned IMarketPriceFormatter will assume display format and TickTableID values.
	 */
	public static MarketPriceFormatter createMarketPriceFormatter(final T4HostService host, final Market market) {

        // With no host or no market, prices are shown with Price.toString().
        if (host == null || market == null) {
            return new MarketPriceFormatter() {

                @Override
                public String formatPrice(Price p) {

                    return p.toString();
                }

                @Override
                public Market getMarket() { return null; }
            };
        } else {
            return new MarketPriceFormatter() {

                @Override
                public String formatPrice(Price p) {

                    if (market == null) {
                        return p.toString();
                    }
                    else {
                        MarketData marketData = host.getMarketData();
                        // Uses the host's market data formatter when it exists. Otherwise it falls
                        // back to the display format from application settings.
                        if (marketData != null) {
                            return marketData.getFormattedDisplayPrice(market, p);
                        } else {
                            return PriceFormat.convertPriceToDisplayFormat(p, market, AppSettings.instance.MarketData.PriceDisplay);
                        }
                    }
                }

                @Override
                public Market getMarket() { return market; }
            };
        }
	}

	@Override
	public boolean equals(Object o) {
		
		if(this == o)
			return true;
		
		if(o == null || getClass() != o.getClass())
			return false;

		Market other = (Market) o;
		
		// Equality and hashCode depend only on MarketID. Contract, exchange and details are
		// ignored.
		return Msg.MarketID.equals(other.Msg.MarketID);
	}
	
	@Override
	public int hashCode() {
		return Msg.MarketID.hashCode();
	}


    @Override
    public Price getMinPriceIncrement()
    {
        return Msg.MinPriceIncrement;
    }

    /**
     * Returns an object used to calculate the minimum volumes required to support each price valid for this market.
     * @return Volume Tick Table.  NULL if none set.
     */
    @Override
    public VPT getVPT()
    {
        return mVPT;
    }

    @Override
    public Price getMinCabPrice()
    {
        return Msg.MinCabPrice;
    }

    @Override
    public int getRealDecimals()
    {
        return Msg.RealDecimals;
    }

    @Override
    public int getClearingDecimals()
    {
        return Msg.ClearingDecimals;
    }

    @Override
    public BigDecimal getPointValue()
    {
        // Point value is the tick value divided by the min price increment, to 18 decimal places
        // with HALF_EVEN rounding. For example, tick value 12.5 and increment 0.25 give 50. A zero
        // increment throws ArithmeticException.
        return BigDecimal.valueOf(Msg.TickValue).divide(Msg.MinPriceIncrement.getDecimalValue(), 18, RoundingMode.HALF_EVEN);
    }

    @Override
    public Integer getYieldYears()
    {
        // The yield values come from the contract's message, not from the market's.
        return contract.Msg.YieldYears;
    }

    @Override
    public Double getYieldParValue()
    {
        return contract.Msg.YieldParValue;
    }

    @Override
    public Double getYieldRate()
    {
        return contract.Msg.YieldRate;
    }

    @Override
    public Integer getYieldValueDenominator()
    {
        return contract.Msg.YieldValueDenominator;
    }

    @Override
    public Double getYieldRedemption()
    {
        return contract.Msg.YieldRedemption;
    }

    @Override
    public Double getYieldPaymentsPerYear()
    {
        return contract.Msg.YieldPaymentsPerYear;
    }

    @Override
    public Integer getYieldBasis()
    {
        return contract.Msg.YieldBasis;
    }
}
