/*
 * Defines a fixed table of strategy type constants, each pairing an int code with a name, a
 * localization key and an abbreviation, with lookups by code and by name. The static initializer
 * builds every constant into one list, then fills the code map, the name map and the cached array
 * from that list, so all three hold the same entries. When get(int) meets an unknown code, it
 * creates a placeholder and adds it to all three, so later valueOf and values calls also see it.
 * Equality, hashing and ordering look only at the int code, never at the name or abbreviation.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;
import com.mitetia.Resource;
import com.mitetia.util.SortUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances come only from the private constructors, inside the static block or get. Because
 * equals and hashCode compare codes, a copy produced by Java serialization still equals the
 * constant with the same code, even though it is a different object.
 */
@AsEnum
public class StrategyType
  implements Comparable<StrategyType>, Serializable
{
    /**
     * Log tag used by get when it has to create a placeholder for an unknown code.
     */
    private static final String TAG = "StrategyType";

    /**
     * Any takes the code -1, below None at 0; both Any and None are given an empty string as their
     * abbreviation.
     */
    @Constant(-1) public static final StrategyType Any;
    @Constant(0)  public static final StrategyType None;
    @Constant(1)  public static final StrategyType CalendarSpread;
    @Constant(2)  public static final StrategyType RTCalendarSpread;
    @Constant(3)  public static final StrategyType InterContractSpread;
    @Constant(4)  public static final StrategyType Butterfly;
    @Constant(5)  public static final StrategyType Condor;
    @Constant(6)  public static final StrategyType DoubleButterfly;
    @Constant(7)  public static final StrategyType Horizontal;
    @Constant(8)  public static final StrategyType Bundle;
    @Constant(9)  public static final StrategyType MonthVsPack;
    @Constant(10)  public static final StrategyType Pack;
    @Constant(11)  public static final StrategyType PackSpread;
    @Constant(12)  public static final StrategyType PackButterfly;
    @Constant(13)  public static final StrategyType BundleSpread;
    @Constant(14)  public static final StrategyType Strip;
    @Constant(15)  public static final StrategyType Crack;
    @Constant(16)  public static final StrategyType TreasurySpread;
    @Constant(17)  public static final StrategyType Crush;
    /**
     * No constant takes the code 18, so get(18) goes down the placeholder path instead of finding
     * an entry in the map.
     */
    @Constant(19)  public static final StrategyType ThreeWay;
    @Constant(20)  public static final StrategyType ThreeWayStraddleVsCall;
    @Constant(21)  public static final StrategyType ThreeWayStraddleVsPut;
    @Constant(22)  public static final StrategyType Box;
    @Constant(23)  public static final StrategyType XmasTree;
    @Constant(24)  public static final StrategyType ConditionalCurve;
    @Constant(25)  public static final StrategyType Double;
    @Constant(26)  public static final StrategyType HorizontalStraddle;
    @Constant(27)  public static final StrategyType IronCondor;
    @Constant(28)  public static final StrategyType Ratio1x2;
    @Constant(29)  public static final StrategyType Ratio1x3;
    @Constant(30)  public static final StrategyType Ratio2x3;
    @Constant(31)  public static final StrategyType RiskReversal;
    @Constant(32)  public static final StrategyType StraddleStrip;
    @Constant(33)  public static final StrategyType Straddle;
    @Constant(34)  public static final StrategyType Strangle;
    @Constant(35)  public static final StrategyType Vertical;
    @Constant(36)  public static final StrategyType JellyRoll;
    @Constant(37)  public static final StrategyType IronButterfly;
    @Constant(38)  public static final StrategyType Guts;
    @Constant(39)  public static final StrategyType Generic;
    @Constant(40)  public static final StrategyType Diagonal;
    @Constant(41)  public static final StrategyType CoveredThreeWay;
    @Constant(42)  public static final StrategyType CoveredThreeWayStraddleVsCall;
    @Constant(43)  public static final StrategyType CoveredThreeWayStraddleVsPut;
    @Constant(44)  public static final StrategyType CoveredBox;
    @Constant(45)  public static final StrategyType CoveredXmasTree;
    @Constant(46)  public static final StrategyType CoveredConditionalCurve;
    @Constant(47)  public static final StrategyType CoveredDouble;
    @Constant(48)  public static final StrategyType CoveredHorizontalStraddle;
    @Constant(49)  public static final StrategyType CoveredIronCondor;
    @Constant(50)  public static final StrategyType CoveredRatio1x2;
    @Constant(51)  public static final StrategyType CoveredRatio1x3;
    @Constant(52)  public static final StrategyType CoveredRatio2x3;
    @Constant(53)  public static final StrategyType CoveredRiskReversal;
    @Constant(54)  public static final StrategyType CoveredStraddleStrip;
    @Constant(55)  public static final StrategyType CoveredStraddle;
    @Constant(56)  public static final StrategyType CoveredStrangle;
    @Constant(57)  public static final StrategyType CoveredVertical;
    @Constant(58)  public static final StrategyType CoveredJellyRoll;
    @Constant(59)  public static final StrategyType CoveredIronButterfly;
    @Constant(60)  public static final StrategyType CoveredGuts;
    @Constant(61)  public static final StrategyType CoveredGeneric;
    @Constant(62)  public static final StrategyType CoveredDiagonal;
    @Constant(63)  public static final StrategyType CoveredButterfly;
    @Constant(64)  public static final StrategyType CoveredCondor;
    @Constant(65)  public static final StrategyType CoveredHorizontal;
    @Constant(66)  public static final StrategyType CoveredStrip;
    @Constant(67)  public static final StrategyType CoveredOption;
    @Constant(68)  public static final StrategyType BalancedStrip;
    @Constant(69)  public static final StrategyType UnbalancedStrip;
    @Constant(70)  public static final StrategyType InterContractStrip;
    @Constant(71)  public static final StrategyType InvoiceSwap;
    @Constant(72)  public static final StrategyType InterestRateSwap;
    @Constant(73)  public static final StrategyType AveragePriceStrip;
    @Constant(74)  public static final StrategyType TreasuryTail;
    @Constant(75)  public static final StrategyType AveragePriceStripSpread;
    @Constant(76)  public static final StrategyType InvoiceSwapCalendar;
    @Constant(77)  public static final StrategyType InvoiceSwapSwitches;
    @Constant(78)  public static final StrategyType VolatilityQuotedOption;
    @Constant(79)  public static final StrategyType FXSpot;
    @Constant(80)  public static final StrategyType AveragePriceBundle;
    @Constant(81)  public static final StrategyType FixedPriceRatioSpread;
    @Constant(82)  public static final StrategyType SACBOTSoybeanSpread;
    /**
     * Holds entries in the order the static block added them, followed by any placeholders. get
     * replaces this field with a new array one element longer, so an array obtained earlier keeps
     * its old length.
     */
    private static StrategyType[] mValues;
    /**
     * Code-to-instance index used by get; it is the only structure get checks to decide whether a
     * code is already known.
     */
    private static Map<Integer, StrategyType> map = new HashMap();
    /**
     * Name-to-instance index behind valueOf. It is keyed by the name field, which for a
     * placeholder is the decimal code, so get(18) makes valueOf("18") find that placeholder.
     */
    private static Map<String, StrategyType> names = new HashMap();
    
    static {
        // Temporary list that gathers constants in declaration order; it feeds the map, the name
        // index and the cached array, and is not kept after the block ends.
        List<StrategyType> list = new ArrayList<StrategyType>();
        // Uses the four-argument constructor. Here the explicit abbreviation is an empty string,
        // so getAbbreviation returns "" for Any and None rather than their names.
        Any   = new StrategyType(-1, "Any",    "strategytype_any", "");  list.add(Any);
        None  = new StrategyType(0, "None",    "strategytype_none", "");  list.add(None);
        CalendarSpread  = new StrategyType(1,  "CalendarSpread",  "strategytype_calendarspread",  "");  list.add(CalendarSpread);
        RTCalendarSpread  = new StrategyType(2,  "RTCalendarSpread",  "strategytype_rtcalendarspread",  "RT");  list.add(RTCalendarSpread);
        InterContractSpread  = new StrategyType(3,  "InterContractSpread",  "strategytype_intercontractspread",  "IC");  list.add(InterContractSpread);
        Butterfly  = new StrategyType(4,  "Butterfly",  "strategytype_butterfly",  "BF");  list.add(Butterfly);
        Condor  = new StrategyType(5,  "Condor",  "strategytype_condor",  "CON");  list.add(Condor);
        DoubleButterfly  = new StrategyType(6,  "DoubleButterfly",  "strategytype_doublebutterfly",  "DBF");  list.add(DoubleButterfly);
        Horizontal = new StrategyType(7, "Horizontal",  "strategytype_horizontal",  "HZ");  list.add(Horizontal);
        Bundle   = new StrategyType(8,   "Bundle",     "strategytype_bundle",  "BUN");  list.add(Bundle);
        MonthVsPack  = new StrategyType(9,  "MonthVsPack",  "strategytype_monthvspack",  "MvP");  list.add(MonthVsPack);
        Pack     = new StrategyType(10,   "Pack",      "strategytype_pack",    "PK");  list.add(Pack);
        PackSpread  = new StrategyType(11,  "PackSpread",  "strategytype_packspread",  "PKS");  list.add(PackSpread);
        PackButterfly  = new StrategyType(12,  "PackButterfly",  "strategytype_packbutterfly",  "PKB");  list.add(PackButterfly);
        BundleSpread  = new StrategyType(13,  "BundleSpread",  "strategytype_bundlespread",  "BUNS");  list.add(BundleSpread);
        Strip    = new StrategyType(14,   "Strip",     "strategytype_strip",   "STP");  list.add(Strip);
        Crack    = new StrategyType(15,   "Crack",     "strategytype_crack",   "Crack");  list.add(Crack);
        TreasurySpread   = new StrategyType(16,  "TreasurySpread", "strategytype_treasuryspread",  "TSYS");  list.add(TreasurySpread);
        Crush    = new StrategyType(17,   "Crush",     "strategytype_crush",   "Crush");  list.add(Crush);
        ThreeWay = new StrategyType(19, "ThreeWay",    "strategytype_threeway",  "3W");  list.add(ThreeWay);
        // Uses the three-argument constructor, which copies the name into abbr, so getAbbreviation
        // returns "ThreeWayStraddleVsCall" in full.
        ThreeWayStraddleVsCall  = new StrategyType(20,  "ThreeWayStraddleVsCall",  "strategytype_threewaystraddlevscall");  list.add(ThreeWayStraddleVsCall);
        ThreeWayStraddleVsPut  = new StrategyType(21,  "ThreeWayStraddleVsPut",  "strategytype_threewaystraddlevsput");  list.add(ThreeWayStraddleVsPut);
        Box      = new StrategyType(22,   "Box",       "strategytype_box");    list.add(Box);
        XmasTree     = new StrategyType(23,   "XmasTree",       "strategytype_xmastree",    "XT");      list.add(XmasTree);
        ConditionalCurve  = new StrategyType(24,  "ConditionalCurve",  "strategytype_conditionalcurve");  list.add(ConditionalCurve);
        Double   = new StrategyType(25,   "Double",    "strategytype_double",  "DBL");  list.add(Double);
        HorizontalStraddle  = new StrategyType(26,  "HorizontalStraddle",  "strategytype_horizontalstraddle");  list.add(HorizontalStraddle);
        IronCondor   = new StrategyType(27,   "IronCondor",      "strategytype_ironcondor");    list.add(IronCondor);
        Ratio1x2 = new StrategyType(28, "Ratio1x2",    "strategytype_ratio1x2",  "R1x2");  list.add(Ratio1x2);
        Ratio1x3 = new StrategyType(29, "Ratio1x3",    "strategytype_ratio1x3",  "R1x3");  list.add(Ratio1x3);
        Ratio2x3 = new StrategyType(30, "Ratio2x3",    "strategytype_ratio2x3",  "R2x3");  list.add(Ratio2x3);
        RiskReversal     = new StrategyType(31,   "RiskReversal",  "strategytype_riskreversal",  "RR");  list.add(RiskReversal);
        StraddleStrip  = new StrategyType(32,  "StraddleStrip",  "strategytype_straddlestrip");  list.add(StraddleStrip);
        Straddle    = new StrategyType(33,    "Straddle",     "strategytype_straddle",  "STD");  list.add(Straddle);
        Strangle    = new StrategyType(34,    "Strangle",     "strategytype_strangle",  "STG");  list.add(Strangle);
        Vertical = new StrategyType(35, "Vertical",    "strategytype_vertical",  "VT");  list.add(Vertical);
        JellyRoll  = new StrategyType(36,  "JellyRoll",  "strategytype_jellyroll");  list.add(JellyRoll);
        IronButterfly  = new StrategyType(37,  "IronButterfly",  "strategytype_ironbutterfly");  list.add(IronButterfly);
        Guts     = new StrategyType(38,   "Guts",      "strategytype_guts");  list.add(Guts);
        Generic  = new StrategyType(39,   "Generic",   "strategytype_generic",  "GEN");  list.add(Generic);
        Diagonal  = new StrategyType(40,  "Diagonal",  "strategytype_diagonal");  list.add(Diagonal);
        // Covered strategies:
        CoveredThreeWay  = new StrategyType(41,  "CoveredThreeWay",  "strategytype_coveredthreeway");  list.add(CoveredThreeWay);
        // Every covered entry from here on uses the three-argument form except CoveredOption.
        // Their abbreviations therefore equal their names.
        CoveredThreeWayStraddleVsCall  = new StrategyType(42,  "CoveredThreeWayStraddleVsCall",  "strategytype_coveredthreewaystraddlevscall");  list.add(CoveredThreeWayStraddleVsCall);
        CoveredThreeWayStraddleVsPut  = new StrategyType(43,  "CoveredThreeWayStraddleVsPut",  "strategytype_coveredthreewaystraddlevsput");  list.add(CoveredThreeWayStraddleVsPut);
        CoveredBox  = new StrategyType(44,  "CoveredBox",  "strategytype_coveredbox");  list.add(CoveredBox);
        CoveredXmasTree  = new StrategyType(45,  "CoveredXmasTree",  "strategytype_coveredxmastree");  list.add(CoveredXmasTree);
        CoveredConditionalCurve  = new StrategyType(46,  "CoveredConditionalCurve",  "strategytype_coveredconditionalcurve");  list.add(CoveredConditionalCurve);
        CoveredDouble  = new StrategyType(47,  "CoveredDouble",  "strategytype_covereddouble");  list.add(CoveredDouble);
        CoveredHorizontalStraddle  = new StrategyType(48,  "CoveredHorizontalStraddle",  "strategytype_coveredhorizontalstraddle");  list.add(CoveredHorizontalStraddle);
        CoveredIronCondor  = new StrategyType(49,  "CoveredIronCondor",  "strategytype_coveredironcondor");  list.add(CoveredIronCondor);
        CoveredRatio1x2  = new StrategyType(50,  "CoveredRatio1x2",  "strategytype_coveredratio1x2");  list.add(CoveredRatio1x2);
        CoveredRatio1x3  = new StrategyType(51,  "CoveredRatio1x3",  "strategytype_coveredratio1x3");  list.add(CoveredRatio1x3);
        CoveredRatio2x3  = new StrategyType(52,  "CoveredRatio2x3",  "strategytype_coveredratio2x3");  list.add(CoveredRatio2x3);
        CoveredRiskReversal  = new StrategyType(53,  "CoveredRiskReversal",  "strategytype_coveredriskreversal");  list.add(CoveredRiskReversal);
        CoveredStraddleStrip  = new StrategyType(54,  "CoveredStraddleStrip",  "strategytype_coveredstraddlestrip");  list.add(CoveredStraddleStrip);
        CoveredStraddle  = new StrategyType(55,  "CoveredStraddle",  "strategytype_coveredstraddle");  list.add(CoveredStraddle);
        CoveredStrangle  = new StrategyType(56,  "CoveredStrangle",  "strategytype_coveredstrangle");  list.add(CoveredStrangle);
        CoveredVertical  = new StrategyType(57,  "CoveredVertical",  "strategytype_coveredvertical");  list.add(CoveredVertical);
        CoveredJellyRoll  = new StrategyType(58,  "CoveredJellyRoll",  "strategytype_coveredjellyroll");  list.add(CoveredJellyRoll);
        CoveredIronButterfly  = new StrategyType(59,  "CoveredIronButterfly",  "strategytype_coveredironbutterfly");  list.add(CoveredIronButterfly);
        CoveredGuts  = new StrategyType(60,  "CoveredGuts",  "strategytype_coveredguts");  list.add(CoveredGuts);
        CoveredGeneric  = new StrategyType(61,  "CoveredGeneric",  "strategytype_coveredgeneric");  list.add(CoveredGeneric);
        CoveredDiagonal  = new StrategyType(62,  "CoveredDiagonal",  "strategytype_covereddiagonal");  list.add(CoveredDiagonal);
        CoveredButterfly  = new StrategyType(63,  "CoveredButterfly",  "strategytype_coveredbutterfly");  list.add(CoveredButterfly);
        CoveredCondor  = new StrategyType(64,  "CoveredCondor",  "strategytype_coveredcondor");  list.add(CoveredCondor);
        CoveredHorizontal  = new StrategyType(65,  "CoveredHorizontal",  "strategytype_coveredhorizontal");  list.add(CoveredHorizontal);
        CoveredStrip  = new StrategyType(66,  "CoveredStrip",  "strategytype_coveredstrip");  list.add(CoveredStrip);
        // CoveredOption is the only covered entry given its own abbreviation, so getAbbreviation
        // returns "COption" instead of the full name.
        CoveredOption  = new StrategyType(67,  "CoveredOption",  "strategytype_coveredoption", "COption");  list.add(CoveredOption);
        BalancedStrip  = new StrategyType(68,  "BalancedStrip",  "strategytype_balancedstrip");  list.add(BalancedStrip);
        UnbalancedStrip  = new StrategyType(69,  "UnbalancedStrip",  "strategytype_unbalancedstrip");  list.add(UnbalancedStrip);
        InterContractStrip  = new StrategyType(70,  "InterContractStrip",  "strategytype_intercontractstrip");  list.add(InterContractStrip);
        InvoiceSwap  = new StrategyType(71,  "InvoiceSwap",  "strategytype_invoiceswap");  list.add(InvoiceSwap);
        InterestRateSwap  = new StrategyType(72,  "InterestRateSwap",  "strategytype_interestrateswap");  list.add(InterestRateSwap);
        // AveragePriceStrip and AveragePriceStripSpread use the four-argument form, so they return
        // their short abbreviations; most of their neighbours return the full name.
        AveragePriceStrip  = new StrategyType(73,  "AveragePriceStrip",  "strategytype_averagepricestrip",  "APS");  list.add(AveragePriceStrip);
        TreasuryTail  = new StrategyType(74,  "TreasuryTail",  "strategytype_treasurytail");  list.add(TreasuryTail);
        AveragePriceStripSpread  = new StrategyType(75,  "AveragePriceStripSpread",  "strategytype_averagepricestripspread",  "APSS");  list.add(AveragePriceStripSpread);
        InvoiceSwapCalendar  = new StrategyType(76,  "InvoiceSwapCalendar",  "strategytype_invoiceswapcalendar");  list.add(InvoiceSwapCalendar);
        InvoiceSwapSwitches  = new StrategyType(77,  "InvoiceSwapSwitches",  "strategytype_invoiceswapswitches");  list.add(InvoiceSwapSwitches);
        VolatilityQuotedOption  = new StrategyType(78,  "VolatilityQuotedOption",  "strategytype_volatilityquotedoption");  list.add(VolatilityQuotedOption);
        FXSpot  = new StrategyType(79,  "FXSpot",  "strategytype_fxspot");  list.add(FXSpot);
        AveragePriceBundle  = new StrategyType(80,  "AveragePriceBundle",  "strategytype_averagepricebundle");  list.add(AveragePriceBundle);
        FixedPriceRatioSpread  = new StrategyType(81,  "FixedPriceRatioSpread",  "strategytype_fixedpriceratiospread");  list.add(FixedPriceRatioSpread);
        SACBOTSoybeanSpread  = new StrategyType(82,  "SACBOTSoybeanSpread",  "strategytype_sacbotsoybeanspread");  list.add(SACBOTSoybeanSpread);
        // Construct map of values by key
        for( StrategyType elt : list ){
            // Codes in the static block are distinct, so each put adds a new key. If two entries
            // shared a code, the later put would replace the earlier one in the map.
            map.put(elt.getValue(), elt);
            // Reads the private name field directly, which is allowed inside the class; the key is
            // the same text that name() returns.
            names.put(elt.name, elt);
        }
        // Then an array for caching
        mValues = new StrategyType[list.size()];
        // The array is sized to list.size(), so toArray fills it in place, keeping list order.
        list.toArray(mValues);
    }

    /**
     * The identity of each instance: equals, hashCode, compareTo and toString all use this code
     * and nothing else.
     */
    private final int value;
    private final String name;
    /**
     * Key passed to Resource.localizeString. It is null only for placeholders made by get, and
     * that null sends getDescription to the decimal fallback.
     */
    private final String descr_loc;
    /**
     * Short label. It equals the name whenever the three-argument constructor is used.
     */
    private final String abbr;

    /**
     * Three-argument form. The abbreviation defaults to the name, so callers that give no label
     * still get a non-empty abbreviation whenever the name is non-empty.
     */
    private StrategyType(int value, String name, String descr_loc)
    {
        this.value = value;
        this.name = name;
        this.descr_loc = descr_loc;
        this.abbr = name;
    }

    /**
     * Four-argument form, for entries whose abbreviation differs from the name, including the
     * empty abbreviation given to Any and None.
     */
    private StrategyType(int value, String name, String descr_loc, String abbr)
    {
        this.value = value;
        this.name = name;
        this.descr_loc = descr_loc;
        this.abbr = abbr;  // abbreviation
    }
    
    /**
     * Returns the int code that this instance is stored under in the code map.
     */
    public int getValue()
    {
        return this.value;
    }
    
    /**
     * @return Simply the type's name
     */
    public String name()
    {
        // Mirrors Enum.name(): for declared constants it is the field's own name, and for
        // placeholders it is the decimal code.
        return this.name;
    }
    
    /**
     * See also: {@link #getAbbreviation()}
     * @return Localized description
     */
    public String getDescription()
    {
        // For a placeholder descr_loc is null, so the description is just the code:
        // get(18).getDescription() returns "18". For declared entries the text comes from
        // Resource.localizeString.
        if( descr_loc != null )
            return Resource.localizeString(descr_loc);
        else
            return Integer.toString(value);
    }

    /**
     * See also: {@link #getDescription()}
     * @return The abbreviation
     */
    public String getAbbreviation()
    {
        // Returns the stored label without localizing it, unlike getDescription.
        return abbr;
    }

    /**
     * Looks up the code in the map and returns the shared instance if found. If the code is
     * unknown, it logs an error and builds a placeholder. It then records the placeholder in the
     * code map, the name index and the array, so a second call with the same code returns the same
     * object.
     */
    public static StrategyType get(int value)
    {
        StrategyType rval = map.get(value);
        if( rval == null ){
            // Logged only the first time an unknown code is seen, because later calls find the
            // placeholder in the map.
            Log.e(TAG, "get(), Non-existent value " +Integer.toString(value)+ " created and added without name.");
            // With the three-argument constructor and a null key, get(18) yields name "18",
            // abbreviation "18", description "18" and toString "StrategyType(18)".
            rval = new StrategyType(value, Integer.toString(value), null);
            map.put(value, rval);
            // Keeps valueOf consistent with get, so the placeholder can also be looked up by its
            // decimal name.
            names.put(rval.name, rval);
            // Builds the larger array by copying the current one into a list and appending the new
            // entry, so earlier entries keep their positions and the new one goes last.
            List<StrategyType> list = new ArrayList<StrategyType>();
            Collections.addAll(list, mValues);
            list.add(rval);
            mValues = new StrategyType[list.size()];
            // After this line mValues has one more element than before; arrays returned earlier by
            // values() are not changed.
            list.toArray(mValues);
        }
        // Either the existing entry or the newly added placeholder; this method never returns
        // null.
        return rval;
    }

    /** This is equivalent to Enum.valueOf(Class, String)
     * @param name
     * @return A StrategyType by name
     */
    public static StrategyType valueOf(String name)
    {
        // HashMap.get returns null when no name matches. Enum.valueOf would throw in that case, so
        // callers must check for null. Matching is exact and case-sensitive on the name field.
        return names.get(name);
    }

    /** This is equivalent to Enum.values()
     * @return An array of all currently known StrategyTypes
     */
    public StrategyType[] values()
    {
        // Returns the cached array itself, not a copy. It reflects the entries known at the time
        // of the call, so it only includes a placeholder after get has added it. This is an
        // instance method, so it needs an existing StrategyType to call it on.
        return mValues;
    }

    @Override
    public String toString()
    {
        // Shows only the code, not the name: Butterfly prints as "StrategyType(4)". Use name() or
        // getAbbreviation() for readable text.
        return "StrategyType(" + getValue() + ")";
    }

    @Override
    public int compareTo(StrategyType other)
    {
        // Passes the two int codes to SortUtil.compare. other must be non-null, because its value
        // field is read directly.
        return SortUtil.compare(this.value, other.value);
    }

    @Override
    public boolean equals(Object other)
    {
        // Matches any StrategyType with the same code, so a placeholder or a deserialized copy
        // equals an instance with that code.
        return other != null
            && other instanceof StrategyType
            && this.value == ((StrategyType)other).value;
    }

    @Override
    public int hashCode()
    {
        // Returns the code itself, which keeps hashCode consistent with equals: equal codes give
        // equal hashes, for example 4 for Butterfly.
        return this.value;
    }
}
