/*
 * Builds short display text for markets: contract names with optional feed prefixes, and expiry
 * descriptions for outrights, spreads, strips, packs and crushes.
 * getFormattedMarketExpiryDescription picks a builder from the market's strategy type. Each
 * builder walks the leg items in m.Msg.Legs alongside m.LegMarkets at the same index, adding sign,
 * volume, expiry, strike or details text. Layouts that do not fit the expected leg counts or
 * spacing fall back to the leg-by-leg spread text. Expiries are yyyymmdd integers, and their look
 * depends on the global AppSettings display modes read on every call.
 */
package com.mitetia.api;

import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.ExpiryDisplayMode;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.definitions.priceconversion.IPriceFormatArgs;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.messages.MsgMarketDetails;

import java.util.HashMap;
import java.util.Map;

public class MarketFormatter {

    /**
     * Searched in array order, each with a trailing colon appended, and the first match wins, so
     * only one prefix is ever stripped and shown again.
     */
    private static final String[] ContractPrefixes = new String[] { "LV", "SIM", "DV", "D-30m", "D-12h", "D-1d", "D-2d",
            "D-3d", "D-4d", "D-5d" };

    /**
     * Expiry text per market ID; null means caching is off. Entries are never refreshed one by
     * one, so after a change to the expiry or strike display settings, old text stays until
     * clear() is called.
     */
    private Map<String, String> mFormattedExpiries = new HashMap<String, String>();

    public MarketFormatter() {
    }
    
    public MarketFormatter(boolean cacheExpiries)
    {
        // With caching off, every lookup rebuilds the text and nothing is stored.
        if(!cacheExpiries) mFormattedExpiries = null;
    }
    
    public void clear()
    {
        if (mFormattedExpiries != null) mFormattedExpiries.clear();
    }

    public String getFormattedMarketExpiryDescription(Market m, MarketData data) {
        String res = null;
        if (mFormattedExpiries != null) {
            // A cache hit returns the stored text at once, skipping the strategy dispatch below.
            res = mFormattedExpiries.get(m.getMarketID());
            if (res != null) return res;
        }

        // Strategy types not matched by any branch below fall through to the plain leg-by-leg
        // spread text.
        if (m.Msg.StrategyType_2.equals(StrategyType.None) || m.Msg.StrategyType_2.equals(StrategyType.VolatilityQuotedOption))
            res = getOutrightExpiryDescription(m);
        else if (m.Msg.StrategyType_2.equals(StrategyType.Strip) || m.Msg.StrategyType_2.equals(StrategyType.AveragePriceStrip)
                || m.Msg.StrategyType_2.equals(StrategyType.UnbalancedStrip) || m.Msg.StrategyType_2.equals(StrategyType.BalancedStrip))
            res = getStripExpiryDescription(m);
        else if (m.Msg.StrategyType_2.equals(StrategyType.AveragePriceStripSpread))
            res = getStripSpreadExpiryDescription(m);
        else if (m.Msg.StrategyType_2.equals(StrategyType.MonthVsPack))
            res = getMonthVsPackDescription(m);
        else if (m.Msg.StrategyType_2.equals(StrategyType.Pack) || m.Msg.StrategyType_2.equals(StrategyType.Bundle))
            res = getPackDescription(m);
        else if (m.Msg.StrategyType_2.equals(StrategyType.PackSpread) || m.Msg.StrategyType_2.equals(StrategyType.BundleSpread))
            res = getPackSpreadDescription(m);
        else if (m.Msg.StrategyType_2.equals(StrategyType.PackButterfly))
            res = getPackButterflyDescription(m);
        else if (m.Msg.StrategyType_2.equals(StrategyType.Crush))
            res = getCrushDescription(m);
        else
            res = getSimpleSpreadExpiryDescription(m);

        // A null result would be stored as well, but it reads back as a miss, so it is rebuilt
        // next time.
        if (mFormattedExpiries != null) mFormattedExpiries.put(m.getMarketID(), res);

        return res;
    }

    public String getFormattedMarketDescription(Market m, MarketData data) {
        // Going through the expiry method means the expiry part is cached and reused here.
        return m.contract.getDescription() + " " + getFormattedMarketExpiryDescription(m, data);

    }

    public static String getFormattedContractDescription(String contractID, String contractDescription, String clearingCode, boolean i_delayed) {
        // strip off prefixed string
        String prefix = null;
        String newSpec = null;

        for (String cPrefix : ContractPrefixes) {
            // Only a prefix followed by a colon counts, so "SIMX" with no colon is left untouched.
            if (contractDescription.startsWith(cPrefix + ":")) {
                prefix = cPrefix;
                // replace removes every occurrence of "prefix:" in the text, not only the leading
                // one.
                newSpec = contractDescription.replace(cPrefix + ":", "");
                break;
            }
        }
        if (newSpec != null) contractDescription = newSpec;
        String desc;
        // Whatever the display choice, a stripped prefix is put back on, e.g. "SIM:Brent" shown by
        // contract ID becomes "SIM:" plus the ID.
        switch (AppSettings.instance.MarketData.ContractDisplay) {
            case ContractID:
                desc = contractID;
                break;
            case ClearingCode:
                // Falls back to the contract ID when no clearing code is set, so the result is
                // never empty for lack of one.
                if(clearingCode != null && clearingCode.length() > 0)
                  desc = clearingCode;
                else desc = contractID;
                break;
            default:
                desc = contractDescription;
        }

        if (prefix != null && prefix.length() > 0) desc = prefix + ":" + desc;

        // Delayed feeds get a leading « mark, added after the prefix so it comes first.
        if(i_delayed) desc = "\u00ab" + desc;

        return desc;
    }

    private static String getOutrightExpiryDescription(Market m) {
        StringBuilder res = new StringBuilder();

        res.append(getExpiryDescription(m.Msg.ExpiryDate));

        String contractTypeDetails = getContractTypeDetails(m);

        // Options get their strike text here and other contracts their details, each after one
        // gap; an empty result adds nothing.
        if (contractTypeDetails != null && contractTypeDetails.length() > 0) {
            appendGap(res);
            res.append(contractTypeDetails);
        }


        return res.toString();
    }

    private static String getExpiryDescription(int expiry) {
        StringBuilder res = new StringBuilder();

        // Expects eight digits as yyyymmdd; substring throws on shorter input.
        String exp = Integer.toString(expiry);
        String year = exp.substring(0, 4);
        String month = exp.substring(4, 6);
        String day = exp.substring(6, 8);

        // strip off the preceding zeros if present
        day = day.replaceFirst("^0+", "");

        if (AppSettings.instance.MarketData.ExpiryDisplay.equals(ExpiryDisplayMode.MonthCodeAnd2DigitYear)
                || AppSettings.instance.MarketData.ExpiryDisplay.equals(ExpiryDisplayMode.MonthCodeAnd1DigitYear)) {


            // Worked example for 20240305: two-digit mode gives "5H24", one-digit mode gives "5H4"
            // from the last year digit, and 20241200 gives "Z24".
            if (AppSettings.instance.MarketData.ExpiryDisplay.equals(ExpiryDisplayMode.MonthCodeAnd2DigitYear)) {
                res.append(day);
                res.append(getMonthCode(Integer.valueOf(month)));
                res.append(exp, 2, 4);
            }
            else {
                res.append(day);
                res.append(getMonthCode(Integer.valueOf(month)));
                res.append(exp, 3, 4);
            }
        } else {
            // Built on day 1 only so the month and year can be formatted with the MMMyy pattern;
            // the real day is written separately just before.
            NDateTime expiryDate = new NDateTime(Integer.valueOf(year), Integer.valueOf(month), 1);
            res.append(day);
            res.append(expiryDate.toString("MMMyy"));
        }


        return res.toString();

    }

    private static void appendGap(StringBuilder sb) {
        if (sb.length() > 0) {
            char lastChar = sb.charAt(sb.length() - 1);
            // No space after an opening or closing bracket, a sign or the "x" of a volume
            // multiplier, so "+2x" is followed directly by the expiry, as in "+2x5H24".
            if (lastChar != ' ' && lastChar != '(' && lastChar != ')' && lastChar != '+' && lastChar != '-' && lastChar != 'x') sb.append(" ");
        }
    }

    private String getSimpleSpreadExpiryDescription(Market m) {
        StringBuilder res = new StringBuilder();
        // The strategy abbreviation starts the text, then each leg in order, then an optional
        // ratio.
        res.append(m.Msg.StrategyType_2.getAbbreviation());

        appendGap(res);

        for (int i = 0; i < m.Msg.Legs.size(); ++i) {
            addMarketLeg(m, i, res);
        }

        // The ratio shows only when positive, e.g. a ratio of 3 adds " r3".
        if (m.Msg.StrategyRatio > 0) {
            res.append(" r");
            res.append(m.Msg.StrategyRatio);
        }
        return res.toString();
    }

    private static String getContractTypeDetails(Market m) {
        if (m.Msg.StrikePrice != null) {
            IPriceFormatArgs priceLookup;
            // The strike is formatted with the underlying market's price settings when there is
            // one, otherwise with this market's own.
            if (m.UnderlyingMarket != null) {
                priceLookup = m.UnderlyingMarket;
            } else {
                priceLookup = m;
            }
            if (m.Msg.ContractType_2 == ContractType.Option) {
                return PriceFormat.convertPriceToDisplayFormat(m.Msg.StrikePrice, priceLookup, AppSettings.instance.MarketData.StrikePriceDisplay,
                        PriceFormat.PriceType.StrikePrice);
            }

            // Call and put strikes get a C or P suffix; a plain option gets none.
            if (m.Msg.ContractType_2 == ContractType.OptionCall) {
                return PriceFormat.convertPriceToDisplayFormat(m.Msg.StrikePrice, priceLookup, AppSettings.instance.MarketData.StrikePriceDisplay,
                        PriceFormat.PriceType.StrikePrice)
                        + "C";
            }

            if (m.Msg.ContractType_2 == ContractType.OptionPut) {
                return PriceFormat.convertPriceToDisplayFormat(m.Msg.StrikePrice, priceLookup, AppSettings.instance.MarketData.StrikePriceDisplay,
                        PriceFormat.PriceType.StrikePrice)
                        + "P";
            }
        }

        // Reached for non-options, for option types other than these three, and for any market
        // without a strike; the result is never null, "" when nothing applies.
        if (m.Msg.Details != null && m.Msg.Details.length() > 0) {
            return m.Msg.Details;
        }

        return "";
    }

    /**
     * Same rules as the Market overload, applied to one leg's own strike, underlying and details.
     */
    private static String getContractTypeDetails(LegMarket m) {
        if (m.StrikePrice != null) {
            LegMarket priceLookup;
            if (m.UnderlyingMarket != null) {
                priceLookup = m.UnderlyingMarket;
            } else {
                priceLookup = m;
            }
            if (m.ContractType_2 == ContractType.Option) {
                return PriceFormat.convertPriceToDisplayFormat(m.StrikePrice, priceLookup, AppSettings.instance.MarketData.StrikePriceDisplay,
                        PriceFormat.PriceType.StrikePrice);
            }

            if (m.ContractType_2 == ContractType.OptionCall) {
                return PriceFormat.convertPriceToDisplayFormat(m.StrikePrice, priceLookup, AppSettings.instance.MarketData.StrikePriceDisplay,
                        PriceFormat.PriceType.StrikePrice)
                        + "C";
            }

            if (m.ContractType_2 == ContractType.OptionPut) {
                return PriceFormat.convertPriceToDisplayFormat(m.StrikePrice, priceLookup, AppSettings.instance.MarketData.StrikePriceDisplay,
                        PriceFormat.PriceType.StrikePrice)
                        + "P";
            }
        }

        if (m.Details != null && m.Details.length() > 0) {
            return m.Details;
        }

        return "";
    }

    private String getStripExpiryDescription(Market m) {
        StringBuilder res = new StringBuilder();
        res.append(m.Msg.StrategyType_2.getAbbreviation());

        appendGap(res);

        // One strip description covers every leg, from index 0 for the full leg-market count.
        res.append(getStripDefinedDescription(m, 0, m.LegMarkets.length));

        return res.toString();
    }

    private String getStripSpreadExpiryDescription(Market m) {
        // find the dividing index between the spreads
        int startIndex = -1;
        MsgMarketDetails.LegItem li1 = m.Msg.Legs.get(0);
        for (int i = 1; i < m.Msg.Legs.size(); ++i) {
            MsgMarketDetails.LegItem li2 = m.Msg.Legs.get(i);
            if (li2.Group != li1.Group) {
                startIndex = i;
                break;
            }
        }
        // With a single group there is nothing to split, so the whole market is shown leg by leg.
        if (startIndex < 0) return getSimpleSpreadExpiryDescription(m);

        StringBuilder res = new StringBuilder();
        res.append(m.Msg.StrategyType_2.getAbbreviation());

        appendGap(res);

        res.append(getStripDefinedDescription(m, 0, startIndex));

        // The second strip runs from the split index to the last leg, so both halves together
        // cover every leg.
        res.append(getStripDefinedDescription(m, startIndex, m.Msg.Legs.size() - startIndex));

        return res.toString();
    }

    private String getStripDefinedDescription(Market m, int start, int count) {
        MsgMarketDetails.LegItem li1 = m.Msg.Legs.get(start);
        LegMarket lm1 = m.LegMarkets[start];


        // a non-zero day in the expiry marks a days market
        boolean isDaysMarket = ((lm1.ExpiryDate % 100) != 0);
        // Each flag below stays true only while every leg fits that spacing; the first flag still
        // set after the loop names the strip.
        boolean isYearsMonthsMarket = !isDaysMarket;

        boolean isDaysStrip = isDaysMarket;
        boolean isMonthsStrip = isYearsMonthsMarket;
        boolean isQuartersStrip = isYearsMonthsMarket;
        boolean isHalfsStrip = isYearsMonthsMarket;
        boolean isYearsStrip = isYearsMonthsMarket;

        // Check strip Volume
        if (Math.abs(li1.Volume) != 1) {
            isDaysStrip = false;
            isMonthsStrip = false;
            isQuartersStrip = false;
            isHalfsStrip = false;
            isYearsStrip = false;
        }

        NDateTime before = getExpiryDate(lm1.ExpiryDate);
        NDateTime after = NDateTime.MinValue;

        for (int i = start + 1; i < start + count; ++i) {
            MsgMarketDetails.LegItem li2 = m.Msg.Legs.get(i);
            LegMarket lm2 = m.LegMarkets[i];

            // Check exchange and contract ID and details
            if (li2.Volume != li1.Volume || !lm2.ExchangeID.equals(lm1.ExchangeID) || !lm2.ContractID.equals(lm1.ContractID)
                    || (lm2.Details == null ? lm1.Details != null : !lm2.Details.equals(lm1.Details))) {
                isDaysStrip = false;
                isMonthsStrip = false;
                isQuartersStrip = false;
                isHalfsStrip = false;
                isYearsStrip = false;
                break;
            }

            // Check expiry dates
            after = getExpiryDate(lm2.ExpiryDate);
            boolean afterIsDaysMarket = ((lm2.ExpiryDate % 100) != 0);

            if (afterIsDaysMarket) {
                // a days leg has to follow the previous leg by one day
                if (!before.AddDays(1.0).equals(after)) {
                    isDaysStrip = false;
                    isMonthsStrip = false;
                    isQuartersStrip = false;
                    isHalfsStrip = false;
                    isYearsStrip = false;
                    break;
                }
                // A days leg rules out the month-based spacings; if the first leg was a month
                // market, the days flag was already false, so nothing matches.
                isYearsStrip = false;
                isMonthsStrip = false;
                isQuartersStrip = false;
                isHalfsStrip = false;
            } else {
                isDaysStrip = false;
                // Each spacing is checked on its own, e.g. 20240100 then 20240400 keeps only the
                // quarters flag.
                if (!before.AddMonths(1).equals(after)) isMonthsStrip = false;
                if (!before.AddMonths(3).equals(after)) isQuartersStrip = false;
                if (!before.AddMonths(6).equals(after)) isHalfsStrip = false;
                if (!before.AddMonths(12).equals(after)) isYearsStrip = false;
            }

            // Spacing is checked between neighbours, so every pair must keep the same step.
            before = after;

        }


        // Now we know the type of the strip
        if (isDaysStrip) return getStripDescription(m, start, count, "d");
        else if (isMonthsStrip) return getStripDescription(m, start, count, "m");
        else if (isQuartersStrip) return getStripDescription(m, start, count, "q");
        else if (isHalfsStrip) return getStripDescription(m, start, count, "h");
        else if (isYearsStrip) return getStripDescription(m, start, count, "y");
        else {
            // No permutations on strip, return auto-computed description
            return getSimpleSpreadExpiryDescription(m, start, count);
        }
    }


    public static NDateTime getExpiryDate(int expiry) {
        String exp = Integer.toString(expiry);
        int year = Integer.parseInt(exp.substring(0, 4));
        int month = Integer.parseInt(exp.substring(4, 6));
        int day = Integer.parseInt(exp.substring(6, 8));

        // Day 00 becomes 1, so 20240300 gives the 1st of March.
        day = Math.max(1, day);

        return new NDateTime(year, month, day);
    }

    private String getStripDescription(Market m, int start, int count, String stripcode) {
        MsgMarketDetails.LegItem li1 = m.Msg.Legs.get(start);
        LegMarket lm1 = m.LegMarkets[start];

        StringBuilder res = new StringBuilder();

        // Sign and any multiplier of the first leg stand for the whole strip, since the strip
        // check requires every leg to share that volume.
        if (li1.Volume > 0) {
            res.append("+");
        } else if (li1.Volume < 0) {
            res.append("-");
        }

        // A multiplier shows only above one lot, e.g. -2 gives "-2x".
        if (li1.Volume > 1 || li1.Volume < -1) {
            res.append(Math.abs(li1.Volume)).append("x");
        }

        appendGap(res);
        res.append(getExpiryDescription(lm1.ExpiryDate));
        String contractTypeDetails = getContractTypeDetails(lm1);
        if (contractTypeDetails.length() > 0) {
            appendGap(res);
            res.append(contractTypeDetails);
        }
        // Adds the leg count and the strip code, e.g. three monthly legs from January give
        // "+F24:3m"; the code comes from getStripDefinedDescription.
        if (count > 0) {
            res.append(":").append(count).append(stripcode);
        }

        return res.toString();
    }

    /**
     * Unlike the one-argument overload this adds no strategy abbreviation, because it fills part
     * of a strip text that already has one.
     */
    private String getSimpleSpreadExpiryDescription(Market m, int start, int count) {
        StringBuilder res = new StringBuilder();

        for (int i = start; i < start + count; ++i) {
            addMarketLeg(m, i, res);
        }

        if (m.Msg.StrategyRatio > 0) {
            res.append(" r");
            res.append(m.Msg.StrategyRatio);
        }

        return res.toString();
    }

    private String getMonthVsPackDescription(Market m) {
        // One month leg, then packs of four; e.g. 9 legs give packCount 2.
        int packCount = (m.LegMarkets.length - 1) / 4;

        // Leg counts with no full pack, or not exactly 1 + 4n, e.g. 8 legs, where 7/4 = 1 and 4 is
        // not 7, fall back to leg-by-leg text.
        if (packCount == 0 || packCount * 4 != m.LegMarkets.length - 1) {
            return getSimpleSpreadExpiryDescription(m);
        }

        StringBuilder res = new StringBuilder();

        res.append(m.Msg.StrategyType_2.getAbbreviation());

        appendGap(res);

        addMarketLeg(m, 0, res);

        // Only the first leg of the pack run is written, with the pack count as a ":2y" style
        // suffix.
        addPackDescription(m, 1, packCount, res);

        return res.toString();
    }

    private String getPackDescription(Market m) {
        // Legs must come in whole groups of four; 8 legs give packCount 2 and ":2y".
        int packCount = m.LegMarkets.length / 4;

        if (packCount == 0 || packCount * 4 != m.LegMarkets.length) {
            return getSimpleSpreadExpiryDescription(m);
        }

        StringBuilder res = new StringBuilder();

        res.append(m.Msg.StrategyType_2.getAbbreviation());

        appendGap(res);

        addPackDescription(m, 0, packCount, res);

        return res.toString();
    }

    private String getPackSpreadDescription(Market m) {
        // Two equal runs of packs, so legs must be a multiple of eight; 16 legs give packCount 2.
        int packCount = m.LegMarkets.length / 8;

        if (packCount == 0 || packCount * 8 != m.LegMarkets.length) {
            return getSimpleSpreadExpiryDescription(m);
        }

        StringBuilder res = new StringBuilder();

        res.append(m.Msg.StrategyType_2.getAbbreviation());

        appendGap(res);

        addPackDescription(m, 0, packCount, res);
        // The second run starts halfway through the legs, e.g. at index 8 of 16.
        addPackDescription(m, m.LegMarkets.length / 2, packCount, res);

        return res.toString();
    }

    private String getPackButterflyDescription(Market m) {
        // Three equal runs, so legs must be a multiple of twelve; 12 legs give packCount 1 and
        // runs starting at 0, 4 and 8.
        int packCount = m.LegMarkets.length / 12;

        if (packCount == 0 || packCount * 12 != m.LegMarkets.length) {
            return getSimpleSpreadExpiryDescription(m);
        }

        StringBuilder res = new StringBuilder();
        res.append(m.Msg.StrategyType_2.getAbbreviation());

        appendGap(res);

        addPackDescription(m, 0, packCount, res);
        addPackDescription(m, m.LegMarkets.length / 3, packCount, res);
        addPackDescription(m, m.LegMarkets.length * 2 / 3, packCount, res);

        return res.toString();
    }

    private String getCrushDescription(Market m) {
        // Reads leg markets 0 to 2, so at least three are needed; when all share the market's
        // expiry, that expiry is shown once.
        if (m.Msg.ExpiryDate == m.LegMarkets[0].ExpiryDate && m.Msg.ExpiryDate == m.LegMarkets[1].ExpiryDate
                && m.Msg.ExpiryDate == m.LegMarkets[2].ExpiryDate) {
            return getExpiryDescription(m.Msg.ExpiryDate);
        } else {
            StringBuilder res = new StringBuilder();

            res.append(getExpiryDescription(m.LegMarkets[0].ExpiryDate));
            appendGap(res);
            res.append(getExpiryDescription(m.LegMarkets[1].ExpiryDate));
            appendGap(res);
            res.append(getExpiryDescription(m.LegMarkets[2].ExpiryDate));

            return res.toString();
        }
    }

    private void addPackDescription(Market m, int packIndex, int packCount, StringBuilder res) {
        MsgMarketDetails.LegItem packLeg = m.Msg.Legs.get(packIndex);
        LegMarket packMarket = m.LegMarkets[packIndex];

        if (packLeg.Volume > 0) {
            res.append("+");
        } else if (packLeg.Volume < 0) {
            res.append("-");
        }

        if (packLeg.Volume > 1 || packLeg.Volume < -1) {
            res.append(Math.abs(packLeg.Volume)).append("x");
        }

        // Only show the expiry for the first leg or when it differs from the first leg
        if (packIndex == 0 || packMarket.ExpiryDate != m.LegMarkets[0].ExpiryDate) {
            appendGap(res);
            res.append(getExpiryDescription(packMarket.ExpiryDate));
        }

        String contractTypeDetails = getContractTypeDetails(packMarket);

        // Strike or details text is shown for the first pack, and for later packs only when it
        // differs from the first leg's.
        if (contractTypeDetails.length() > 0)
        {
            if(packIndex == 0)
            {
                appendGap(res);
                res.append(contractTypeDetails);                    
            }
            else if(!contractTypeDetails.equals(getContractTypeDetails(m.LegMarkets[0])))
            {
                appendGap(res);
                res.append(contractTypeDetails);                                    
            }
        }


        // Callers pass packCount of one or more, so the "y" count suffix is always added.
        if (packCount > 0) {
            res.append(":");
            res.append(packCount);
            res.append("y");
        }
    }

    private void addMarketLeg(Market m, int index, StringBuilder res) {
        MsgMarketDetails.LegItem li = m.Msg.Legs.get(index);
        LegMarket lm = m.LegMarkets[index];

        if (li.Volume > 0) {
            res.append("+");
        } else if (li.Volume < 0) {
            res.append("-");
        }

        if (li.Volume > 1 || li.Volume < -1) {
            res.append(Math.abs(li.Volume)).append("x");
        }

        // The contract name is shown only when this leg's contract differs from the market's
        // contract or from leg 0's; a delayed exchange adds the « mark.
        if (!lm.ContractID.equals(m.getContractID()) || !lm.ContractID.equals(m.LegMarkets[0].ContractID)) {
            boolean showDelayedFeedFlag = m.contract.Exchange_2.getIsDelayed();
            res.append(getFormattedContractDescription(lm.ContractID, lm.ContractDescription, lm.ClearingCode, showDelayedFeedFlag));
        }

        // Only show the expiry for the first leg or when it differs from the first leg
        if (index == 0 || lm.ExpiryDate != m.LegMarkets[0].ExpiryDate) {
            appendGap(res);
            res.append(getExpiryDescription(lm.ExpiryDate));
        }

        // Later legs repeat strike or details text only when it differs from leg 0's.
        String contractTypeDetails = getContractTypeDetails(lm);
        if (contractTypeDetails.length() > 0) {
            if (index == 0) {
                appendGap(res);
                res.append(contractTypeDetails);
            } else if (!contractTypeDetails.equals(getContractTypeDetails(m.LegMarkets[0]))) {
                appendGap(res);
                res.append(contractTypeDetails);
            }
        }

        // Check for delta and price
        boolean comparisonMetricFlag = true; // Other legs only show delta/price when different to leg0
        if (index != 0) {
            // Leg 0 always qualifies; a later leg shows delta and price if either differs from leg
            // 0's.
            if (li.Delta.equals(m.Msg.Legs.get(0).Delta) && li.Price.equals(m.Msg.Legs.get(0).Price)) comparisonMetricFlag = false;
        }

        // Both delta and price must be non-empty; the output looks like "d25@" followed by the
        // price in the leg's display format.
        if (comparisonMetricFlag && li.Delta.length() > 0 && li.Price.length() > 0) {
            appendGap(res);

            res.append("d");
            res.append(li.Delta);
            res.append("@");
            res.append(PriceFormat.convertPriceToDisplayFormat(Price.of(li.Price), lm, AppSettings.instance.MarketData.PriceDisplay));
        }
    }

    /**
     * Standard futures month letters, January F to November X; any other value, including 12,
     * gives Z.
     */
    private static String getMonthCode(int month) {
        switch (month) {
            case 1:
                return "F";
            case 2:
                return "G";
            case 3:
                return "H";
            case 4:
                return "J";
            case 5:
                return "K";
            case 6:
                return "M";
            case 7:
                return "N";
            case 8:
                return "Q";
            case 9:
                return "U";
            case 10:
                return "V";
            case 11:
                return "X";
            default:
                return "Z";
        }
    }

}
