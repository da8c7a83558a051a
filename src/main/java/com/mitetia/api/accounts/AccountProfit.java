/*
 * Derives profit, loss, available cash and net equity for one account from its account update 2
 * message, combined with unrealized P/L values and warning counts supplied by the caller. Every
 * derived getter returns zero when there is no update message, and the cash and equity getters
 * also need an Account, whose settings decide which terms are included. The single-argument
 * constructor makes a placeholder with no Account, so its cash and equity always read zero.
 */
package com.mitetia.api.accounts;

import com.mitetia.messages.MsgAccountUpdate2;

import java.math.BigDecimal;

public class AccountProfit {
    private final com.mitetia.api.accounts.Account Account;
    private final MsgAccountUpdate2 mAccountUpdate;
    public final BigDecimal UPL;
    public final BigDecimal UPLTrade;
    public final int WarningPL;
    public final int WarningLossLimit;
    public final int WarningMargin;
    public final int TotalWorkingOrders;
    public final int TotalWorkingVolume;

    /**
     * Realized P/L from the update message plus the stored unrealized P/L; e.g. RPL 100 and UPL
     * -30 give 70.
     */
    public BigDecimal getPL(){
        if(mAccountUpdate != null)
            return new BigDecimal(mAccountUpdate.RPL).add(UPL);
        return BigDecimal.ZERO;
    }

    public BigDecimal getPLTrade() {
        if(mAccountUpdate != null)
            return new BigDecimal(mAccountUpdate.RPL).add(UPLTrade);
        return BigDecimal.ZERO;
    }

    /**
     * Takes overnight unrealized P/L out of total P/L; e.g. P/L 70 and OvernightUPL 20 give 50.
     */
    public BigDecimal getSettlementPL() {
        if(mAccountUpdate != null)
            return getPL().subtract(new BigDecimal(mAccountUpdate.OvernightUPL));
        return BigDecimal.ZERO;
    }

    public BigDecimal getSettlementPLTrade() {
        if(mAccountUpdate != null)
            return getPLTrade().subtract(new BigDecimal(mAccountUpdate.OvernightUPL));
        return BigDecimal.ZERO;
    }

    /**
     * The sums use double arithmetic before being wrapped, so the BigDecimal results carry the
     * exact binary value of the double, including any rounding.
     */
    public BigDecimal getAvailableCash()
    {
        if(mAccountUpdate != null && Account != null)
        {
            final boolean showPLInAvailableCash = Account.getUsePLForMargin();
            final boolean showPremiumInMargin = Account.getUsePremium();
            // With P/L used for margin, P/L is added to the balance. The premium counts only when
            // negative: Balance 1000, P/L 70, Margin 200, Premium -50, fees 5 gives 815, while
            // Premium +50 adds nothing and gives 865.
            if(showPLInAvailableCash){
                if(showPremiumInMargin){
                    return new BigDecimal(mAccountUpdate.Balance +
                            getPL().doubleValue() -
                            mAccountUpdate.Margin +
                            Math.min(0.0,
                                    mAccountUpdate.Premium) -
                            mAccountUpdate.FeesAndCommissions);
                }
                else {
                    return new BigDecimal(mAccountUpdate.Balance +
                            getPL().doubleValue() -
                            mAccountUpdate.Margin -
                            mAccountUpdate.FeesAndCommissions);
                }
            }
            else
                return new BigDecimal(mAccountUpdate.Balance -
                        mAccountUpdate.Margin -
                        mAccountUpdate.FeesAndCommissions);
        }
        return BigDecimal.ZERO;
    }

    public BigDecimal getNetEquity()
    {
        if(mAccountUpdate != null && Account != null)
        {
            final boolean showPremiumInMargin = Account.getUsePremium();
            if(showPremiumInMargin){
                // Unlike available cash, the full premium is added here, positive or negative.
                return new BigDecimal(mAccountUpdate.Balance + getPL().doubleValue() + mAccountUpdate.Premium - mAccountUpdate.FeesAndCommissions);
            }
            else
            {
                return new BigDecimal(mAccountUpdate.Balance + getPL().doubleValue() - mAccountUpdate.FeesAndCommissions);
            }
        }
        return BigDecimal.ZERO;
    }

    public AccountProfit(String accountId)
    {
        Account = null;
        // A fresh update message tagged with the id, so the P/L getters read its fields rather
        // than returning zero.
        mAccountUpdate = new MsgAccountUpdate2();
        mAccountUpdate.AccountID = accountId;
        UPL = BigDecimal.ZERO;
        UPLTrade = BigDecimal.ZERO;
        WarningPL = 0;
        WarningLossLimit = 0;
        WarningMargin = 0;
        TotalWorkingOrders = 0;
        TotalWorkingVolume = 0;
    }
    public AccountProfit(
            final com.mitetia.api.accounts.Account account,
            final BigDecimal upl,
            final BigDecimal uplTrade,
            final int warningPL,
            final int warningLossLimit,
            final int warningMargin,
            final int totalWorkingOrders,
            final int totalWorkingVolume
    ){
        Account = account;
        // The update message is read from the account once, here, and every getter then uses that
        // object.
        mAccountUpdate = account.getAccountUpdateMessage();
        UPL = upl;
        UPLTrade = uplTrade;
        WarningPL = warningPL;
        WarningLossLimit = warningLossLimit;
        WarningMargin = warningMargin;
        TotalWorkingOrders = totalWorkingOrders;
        TotalWorkingVolume = totalWorkingVolume;
    }
}
