/*
 * Holds quote board page definitions as Simple XML mapped objects. A page has a title and an
 * identifier, and a nested row item describes one market by its exchange, contract and market
 * identifiers plus optional descriptive text. Every field is final and is filled through
 * constructors whose parameters carry the same attribute names as the fields; this is how the XML
 * reader builds instances. The row getters turn the stored text for contract type, strategy type
 * and strike price into typed values, with defaults when the text is missing.
 */
package com.mitetia.t4android.quoteboard.legacy;

import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.StrategyType;

import java.util.UUID;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name="page")
public class QuoteBoardPage
{
    /**
     * Gives the page a fresh random UUID string as its identifier, so each call yields a distinct
     * id.
     */
    public static final QuoteBoardPage createPage(String title)
    {
        return new QuoteBoardPage(title, UUID.randomUUID().toString());
    }

    /**
     * Keeps the given id as it is, for pages whose identifier already exists.
     */
    public static final QuoteBoardPage createPage(String title, String id)
    {
        return new QuoteBoardPage(title, id);
    }

    //////////////////////////////////////////

    @Attribute(name="pageTitle")
    private final String mPageTitle;

    @Attribute(name="pageID")
    private final String mPageId;

    /**
     * Private, so instances come only from createPage or from the XML reader, which matches these
     * parameter annotations to the page attributes.
     */
    private QuoteBoardPage(@Attribute(name="pageTitle") String title, @Attribute(name="pageID") String uuid)
    {
        this.mPageTitle = title;
        this.mPageId = uuid;
    }

    public String getTitle()
    {
        return this.mPageTitle;
    }

    public String getPageId()
    {
        return this.mPageId;
    }


    @Element(name = "row")
    public static class Item
    {
        @Attribute(name = "exchangeID")
        private final String mExchangeID;

        @Attribute(name = "contractID")
        private final String mContractID;

        @Attribute(name = "marketID")
        private final String mMarketID;

        @Attribute(name = "marketDetail", required = false)
        private final String mMarketDetail;

        @Attribute(name = "baseMarketID")
        private final String mBaseMarketID;

        @Attribute(name = "extra")
        private final String mExtra;


        @Attribute(name = "contractDescr")
        private final String mContractDescription;

        @Attribute(name = "expiryDescr")
        private final String mExpiryDescription;

        @Attribute(name = "contractType", required = false)
        private final String mContractType;


        @Attribute(name = "strategyType", required = false)
        private final String mStrategytType;

        @Attribute(name = "strikePrice", required = false)
        private final String mStrikePrice;

        /**
         * Builds a row from identifiers alone. The descriptive and type fields are set to empty
         * strings, which the getters below read as Unknown, Any and no strike price.
         */
        public Item(String exchangeID, String contractID, String marketID, String marketDetail, String baseMarketID, String extra)
        {
            this.mExchangeID = exchangeID;
            this.mContractID = contractID;
            this.mMarketID = marketID;
            this.mMarketDetail = marketDetail;
            this.mBaseMarketID = baseMarketID;
            this.mExtra = extra;

            this.mContractDescription = "";
            this.mExpiryDescription = "";
            this.mContractType = "";
            this.mStrategytType = "";
            this.mStrikePrice = "";
        }

        /**
         * Full constructor used by the XML reader; each parameter's attribute name must match the
         * field it fills, or the reader cannot bind it.
         */
        public Item(@Attribute(name = "exchangeID") String exchangeID,
                    @Attribute(name = "contractID") String contractID,
                    @Attribute(name = "marketID") String marketID,
                    @Attribute(name = "marketDetail") String marketDetail,
                    @Attribute(name = "baseMarketID") String baseMarketID,
                    @Attribute(name = "extra") String extra,

                    @Attribute(name = "contractDescr") String contractDescription,
                    @Attribute(name = "expiryDescr") String expiryDescription,

                    @Attribute(name = "contractType") String contractType,
                    @Attribute(name = "strategyType") String strategyType,
                    @Attribute(name = "strikePrice") String strikePrice)
        {
            this.mExchangeID = exchangeID;
            this.mContractID = contractID;
            this.mMarketID = marketID;
            this.mMarketDetail = marketDetail;
            this.mBaseMarketID = baseMarketID;
            this.mExtra = extra;

            this.mContractDescription = contractDescription;
            this.mExpiryDescription = expiryDescription;
            this.mContractType = contractType;

            this.mStrategytType = strategyType;
            this.mStrikePrice = strikePrice;
        }

        public String getExchangeID()
        {
            return mExchangeID;
        }

        public String getContractID()
        {
            return mContractID;
        }

        public String getMarketID()
        {
            return mMarketID;
        }

        public String getMarketDetail()
        {
            return mMarketDetail;
        }

        public String getBaseMarketID()
        {
            return mBaseMarketID;
        }

        public String getExtraDetail()
        {
            return mExtra;
        }


        public String getContractDescription()
        {
            return mContractDescription;
        }

        public String getExpiryDescription()
        {
            return mExpiryDescription;
        }

        /**
         * Null or empty text gives Unknown. Any other text must exactly match a ContractType
         * constant name, since Enum.valueOf throws IllegalArgumentException otherwise.
         */
        public ContractType getContractType()
        {
            if (null == mContractType || mContractType.isEmpty())
            {
                return ContractType.Unknown;
            }

            return ContractType.valueOf(mContractType);
        }

        /**
         * Follows the same rule as getContractType but defaults to Any, so unmatched non-empty
         * text also throws.
         */
        public StrategyType getStrategyType()
        {
            if (null == mStrategytType || mStrategytType.isEmpty())
            {
                return StrategyType.Any;
            }

            return StrategyType.valueOf(mStrategytType);

        }

        // Null when no strike price is set
        public Integer getStrikePrice()
        {
            if (null == mStrikePrice || mStrikePrice.isEmpty())
            {
                return null;
            }

            // Example: "2500" returns 2500, while "25.5" or "abc" fail to parse and return null,
            // just as a missing value does.
            try
            {
                return Integer.valueOf(mStrikePrice);
            }
            catch (NumberFormatException e)
            {
                return null;
            }

        }

    }
}
