/*
 * Models account codes as enum-like objects, each holding an integer value, a name and a resource
 * key for a localized description. The static block builds the 53 fixed codes, 0 to 52, and
 * registers each in a value map, a name map and the values array. get resolves an int through the
 * value map; for an unknown int it logs an error and registers a new code, named by its number, in
 * the value map and the array only. valueOf resolves a name through the name map, toString yields
 * the name, and getDescription yields the localized text or, when there is no key, the number.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;
import com.mitetia.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AsEnum
public class AccountCode {
    private static final String TAG = "AccountCode";

    private final int value;
    /**
     * Serves as the valueOf lookup key and the toString result; for declared constants it equals
     * the field name, for codes created by get it is the decimal value.
     */
    private final String name;
    /**
     * Resource key handed to Resource.localizeString; it is null only for codes created by get,
     * which makes getDescription fall back to the number.
     */
    private final String descr_loc;
    /**
     * Must stay above the static block: static initializers run in textual order, so map and names
     * need their HashMaps before the block's put calls run.
     */
    private static Map<Integer,AccountCode> map = new HashMap<Integer,AccountCode>();
    /**
     * Filled only in the static block, so valueOf finds the 53 declared constants but never a code
     * created later by get.
     */
    private static Map<String,AccountCode> names = new HashMap<String,AccountCode>();
    private static AccountCode[] mValues;

    @Constant(0)
    public static final AccountCode Undefined;
    @Constant(1)
    public static final AccountCode None;
    @Constant(2)
    public static final AccountCode GiveUpToSingleFirm;
    @Constant(3)
    public static final AccountCode GiveUpToMultipleFirms;
    @Constant(4)
    public static final AccountCode MarketMaker;
    /**
     * Value 5; the rest of the Agent series, AgentA2 to AgentA9, sits at 35 to 42, so numeric
     * order and name order differ.
     */
    @Constant(5)
    public static final AccountCode AgentA1;
    @Constant(6)
    public static final AccountCode GiveUpG1;
    @Constant(7)
    public static final AccountCode GiveUpG2;
    @Constant(8)
    public static final AccountCode MarketMakerM1;
    @Constant(9)
    public static final AccountCode MarketMakerM2;
    @Constant(10)
    public static final AccountCode ProprietaryP1;
    @Constant(11)
    public static final AccountCode ProprietaryP2;
    @Constant(12)
    public static final AccountCode Segregated;
    @Constant(13)
    public static final AccountCode NonSegregated;
    @Constant(14)
    public static final AccountCode House;
    @Constant(15)
    public static final AccountCode Local;
    @Constant(16)
    public static final AccountCode Default;
    @Constant(17)
    public static final AccountCode Allocated;
    @Constant(18)
    public static final AccountCode Split;
    @Constant(19)
    public static final AccountCode Unassigned;
    @Constant(20)
    public static final AccountCode GasAssociate;
    @Constant(21)
    public static final AccountCode Customer;
    @Constant(22)
    public static final AccountCode USCustomerFutures;
    @Constant(23)
    public static final AccountCode USCustomerSwaps;
    @Constant(24)
    public static final AccountCode USCustomerFBOT;
    @Constant(25)
    public static final AccountCode Firm;
    @Constant(26)
    public static final AccountCode MemberCustomerSegregatedAccount;
    @Constant(27)
    public static final AccountCode MemberHouseAccount;
    @Constant(28)
    public static final AccountCode MemberSIPCProtectedAccount;
    @Constant(29)
    public static final AccountCode UserProxyForTraderCustomerSegregatedAccount;
    @Constant(30)
    public static final AccountCode UserProxyForTraderHouseAccount;
    @Constant(31)
    public static final AccountCode UserProxyForTraderSIPCProtectedAccount;
    @Constant(32)
    public static final AccountCode NonMemberHouseAccount;
    @Constant(33)
    public static final AccountCode NonMemberSIPCProtectedAccount;
    @Constant(34)
    public static final AccountCode CustomerFloorBrokerWorkstation;
    @Constant(35)
    public static final AccountCode AgentA2;
    @Constant(36)
    public static final AccountCode AgentA3;
    @Constant(37)
    public static final AccountCode AgentA4;
    @Constant(38)
    public static final AccountCode AgentA5;
    @Constant(39)
    public static final AccountCode AgentA6;
    @Constant(40)
    public static final AccountCode AgentA7;
    @Constant(41)
    public static final AccountCode AgentA8;
    @Constant(42)
    public static final AccountCode AgentA9;
    @Constant(43)
    public static final AccountCode ClientSegregatedE;
    @Constant(44)
    public static final AccountCode ClientSegregatedK;
    @Constant(45)
    public static final AccountCode ClientSegregatedR;
    @Constant(46)
    public static final AccountCode SegregatedT;
    /**
     * Values 47 to 52 are the highest codes and are added last, so they sit at the end of mValues,
     * ahead of any codes appended by get.
     */
    @Constant(47)
    public static final AccountCode IndirectClearingGrossISOC_CASS;
    @Constant(48)
    public static final AccountCode IndirectClearingGrossISOC_TTFCA;
    @Constant(49)
    public static final AccountCode IndirectClearingGrossCASS;
    @Constant(50)
    public static final AccountCode IndirectClearingGrossTTFCA;
    @Constant(51)
    public static final AccountCode IndirectClearingNetCASS;
    @Constant(52)
    public static final AccountCode IndirectClearingNetsTTFCA;

    /**
     * Package-private; the three arguments are stored unchanged, and name and descr_loc alone
     * decide what toString, valueOf and getDescription return.
     */
    AccountCode(int value, String name, String descr_loc) {
        this.value = value;
        this.name = name;
        this.descr_loc = descr_loc;
    }

    /**
     * Resolves an int via map. For an unknown int, e.g. 99, it logs an error, registers a new code
     * in map and mValues, and returns it; a second get(99) finds it in map and returns the same
     * object without logging again. valueOf("99") still returns null because names is not updated
     * here.
     */
    public static AccountCode get(int val) {
        AccountCode accountCode = map.get(val);
        if (accountCode == null) {
            // Unknown value. Build and add to set.
            Log.e(TAG,"get(), Non-existent value "+Integer.toString(val)+" created and added without name.");
            // Uses the decimal string as the name and null as the resource key, so for get(99)
            // both toString and getDescription return "99".
            accountCode = new AccountCode(val,Integer.toString(val),null);

            // Add it to both lists
            map.put(val,accountCode);
            // Rebuilds mValues one entry longer with the new code last, taking it from 53 to 54
            // entries after the first unknown value.
            List<AccountCode> values = new ArrayList<>();
            Collections.addAll(values,mValues);
            values.add(accountCode);
            mValues = new AccountCode[values.size()];
            values.toArray(mValues);
        }
        return accountCode;
    }

    /**
     * Exact, case-sensitive match against the constant names, e.g. "House" yields the code with
     * value 14 and "house" yields null. Any unmatched string, including null, gives null, as
     * HashMap.get does for a missing key.
     */
    public static AccountCode valueOf(String valueString) {
        return names.get(valueString);
    }

    public int getValue() {return value;}

    /**
     * For a declared constant the key, such as "accountcode_house", goes to
     * Resource.localizeString and its result is returned as is. For a code from get, descr_loc is
     * null and the plain decimal value is returned instead.
     */
    public String getDescription() {
        String ret;
        if (descr_loc != null) {
            ret = Resource.localizeString(descr_loc);
        } else {
            ret = Integer.toString(value);
        }
        return ret;
    }

    /**
     * Returns the name, e.g. "MarketMakerM1" for value 8; this is the same key valueOf accepts, so
     * valueOf(c.toString()) returns c for every declared constant.
     */
    @Override
    public String toString() {
        return name;
    }

    // Initializer
    static {
        // Collects the constants in declaration order so that map, names and mValues are all
        // filled from one list after every constant is built.
        List<AccountCode> values = new ArrayList<>();

        // Each constant gets its field name as name and "accountcode_" plus the lowercased name as
        // its resource key; values run from 0 to 52 with no gaps.
        Undefined = new AccountCode(0, "Undefined", "accountcode_undefined");
        values.add(Undefined);
        None = new AccountCode(1, "None", "accountcode_none");
        values.add(None);
        GiveUpToSingleFirm = new AccountCode(2, "GiveUpToSingleFirm", "accountcode_giveuptosinglefirm");
        values.add(GiveUpToSingleFirm);
        GiveUpToMultipleFirms = new AccountCode(3, "GiveUpToMultipleFirms", "accountcode_giveuptomultiplefirms");
        values.add(GiveUpToMultipleFirms);
        MarketMaker = new AccountCode(4, "MarketMaker", "accountcode_marketmaker");
        values.add(MarketMaker);
        AgentA1 = new AccountCode(5, "AgentA1", "accountcode_agenta1");
        values.add(AgentA1);
        GiveUpG1 = new AccountCode(6, "GiveUpG1", "accountcode_giveupg1");
        values.add(GiveUpG1);
        GiveUpG2 = new AccountCode(7, "GiveUpG2", "accountcode_giveupg2");
        values.add(GiveUpG2);
        MarketMakerM1 = new AccountCode(8, "MarketMakerM1", "accountcode_marketmakerm1");
        values.add(MarketMakerM1);
        MarketMakerM2 = new AccountCode(9, "MarketMakerM2", "accountcode_marketmakerm2");
        values.add(MarketMakerM2);
        ProprietaryP1 = new AccountCode(10, "ProprietaryP1", "accountcode_proprietaryp1");
        values.add(ProprietaryP1);
        ProprietaryP2 = new AccountCode(11, "ProprietaryP2", "accountcode_proprietaryp2");
        values.add(ProprietaryP2);
        Segregated = new AccountCode(12, "Segregated", "accountcode_segregated");
        values.add(Segregated);
        NonSegregated = new AccountCode(13, "NonSegregated", "accountcode_nonsegregated");
        values.add(NonSegregated);
        House = new AccountCode(14, "House", "accountcode_house");
        values.add(House);
        Local = new AccountCode(15, "Local", "accountcode_local");
        values.add(Local);
        Default = new AccountCode(16, "Default", "accountcode_default");
        values.add(Default);
        Allocated = new AccountCode(17, "Allocated", "accountcode_allocated");
        values.add(Allocated);
        Split = new AccountCode(18, "Split", "accountcode_split");
        values.add(Split);
        Unassigned = new AccountCode(19, "Unassigned", "accountcode_unassigned");
        values.add(Unassigned);
        GasAssociate = new AccountCode(20, "GasAssociate", "accountcode_gasassociate");
        values.add(GasAssociate);
        Customer = new AccountCode(21, "Customer", "accountcode_customer");
        values.add(Customer);
        USCustomerFutures = new AccountCode(22, "USCustomerFutures", "accountcode_uscustomerfutures");
        values.add(USCustomerFutures);
        USCustomerSwaps = new AccountCode(23, "USCustomerSwaps", "accountcode_uscustomerswaps");
        values.add(USCustomerSwaps);
        USCustomerFBOT = new AccountCode(24, "USCustomerFBOT", "accountcode_uscustomerfbot");
        values.add(USCustomerFBOT);
        Firm = new AccountCode(25, "Firm", "accountcode_firm");
        values.add(Firm);
        MemberCustomerSegregatedAccount = new AccountCode(26, "MemberCustomerSegregatedAccount", "accountcode_membercustomersegregatedaccount");
        values.add(MemberCustomerSegregatedAccount);
        MemberHouseAccount = new AccountCode(27, "MemberHouseAccount", "accountcode_memberhouseaccount");
        values.add(MemberHouseAccount);
        MemberSIPCProtectedAccount = new AccountCode(28, "MemberSIPCProtectedAccount", "accountcode_membersipcprotectedaccount");
        values.add(MemberSIPCProtectedAccount);
        UserProxyForTraderCustomerSegregatedAccount = new AccountCode(29, "UserProxyForTraderCustomerSegregatedAccount", "accountcode_userproxyfortradercustomersegregatedaccount");
        values.add(UserProxyForTraderCustomerSegregatedAccount);
        UserProxyForTraderHouseAccount = new AccountCode(30, "UserProxyForTraderHouseAccount", "accountcode_userproxyfortraderhouseaccount");
        values.add(UserProxyForTraderHouseAccount);
        UserProxyForTraderSIPCProtectedAccount = new AccountCode(31, "UserProxyForTraderSIPCProtectedAccount", "accountcode_userproxyfortradersipcprotectedaccount");
        values.add(UserProxyForTraderSIPCProtectedAccount);
        NonMemberHouseAccount = new AccountCode(32, "NonMemberHouseAccount", "accountcode_nonmemberhouseaccount");
        values.add(NonMemberHouseAccount);
        NonMemberSIPCProtectedAccount = new AccountCode(33, "NonMemberSIPCProtectedAccount", "accountcode_nonmembersipcprotectedaccount");
        values.add(NonMemberSIPCProtectedAccount);
        CustomerFloorBrokerWorkstation = new AccountCode(34, "CustomerFloorBrokerWorkstation", "accountcode_customerfloorbrokerworkstation");
        values.add(CustomerFloorBrokerWorkstation);
        AgentA2 = new AccountCode(35, "AgentA2", "accountcode_agenta2");
        values.add(AgentA2);
        AgentA3 = new AccountCode(36, "AgentA3", "accountcode_agenta3");
        values.add(AgentA3);
        AgentA4 = new AccountCode(37, "AgentA4", "accountcode_agenta4");
        values.add(AgentA4);
        AgentA5 = new AccountCode(38, "AgentA5", "accountcode_agenta5");
        values.add(AgentA5);
        AgentA6 = new AccountCode(39, "AgentA6", "accountcode_agenta6");
        values.add(AgentA6);
        AgentA7 = new AccountCode(40, "AgentA7", "accountcode_agenta7");
        values.add(AgentA7);
        AgentA8 = new AccountCode(41, "AgentA8", "accountcode_agenta8");
        values.add(AgentA8);
        AgentA9 = new AccountCode(42, "AgentA9", "accountcode_agenta9");
        values.add(AgentA9);
        ClientSegregatedE = new AccountCode(43, "ClientSegregatedE", "accountcode_clientsegregatede");
        values.add(ClientSegregatedE);
        ClientSegregatedK = new AccountCode(44, "ClientSegregatedK", "accountcode_clientsegregatedk");
        values.add(ClientSegregatedK);
        ClientSegregatedR = new AccountCode(45, "ClientSegregatedR", "accountcode_clientsegregatedr");
        values.add(ClientSegregatedR);
        SegregatedT = new AccountCode(46, "SegregatedT", "accountcode_segregatedt");
        values.add(SegregatedT);
        IndirectClearingGrossISOC_CASS = new AccountCode(47, "IndirectClearingGrossISOC_CASS", "accountcode_indirectclearinggrossisoc_cass");
        values.add(IndirectClearingGrossISOC_CASS);
        IndirectClearingGrossISOC_TTFCA = new AccountCode(48, "IndirectClearingGrossISOC_TTFCA", "accountcode_indirectclearinggrossisoc_ttfca");
        values.add(IndirectClearingGrossISOC_TTFCA);
        IndirectClearingGrossCASS = new AccountCode(49, "IndirectClearingGrossCASS", "accountcode_indirectclearinggrosscass");
        values.add(IndirectClearingGrossCASS);
        IndirectClearingGrossTTFCA = new AccountCode(50, "IndirectClearingGrossTTFCA", "accountcode_indirectclearinggrossttfca");
        values.add(IndirectClearingGrossTTFCA);
        IndirectClearingNetCASS = new AccountCode(51, "IndirectClearingNetCASS", "accountcode_indirectclearingnetcass");
        values.add(IndirectClearingNetCASS);
        IndirectClearingNetsTTFCA = new AccountCode(52, "IndirectClearingNetsTTFCA", "accountcode_indirectclearingnetsttfca");
        values.add(IndirectClearingNetsTTFCA);
        // Indexes every constant by value and by name; both are unique across the 53 constants, so
        // no entry overwrites another.
        for (AccountCode tev : values) {
            map.put(tev.getValue(),tev);
            names.put(tev.name,tev);
        }
        // Sizes the array to the 53 constants in declaration order; get later replaces it with
        // larger copies.
        mValues = new AccountCode[values.size()];
        values.toArray(mValues);
    }
}
