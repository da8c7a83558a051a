package com.mitetia.api.accounts;

import com.mitetia.application.settings.AccountDisplayType;
import com.mitetia.definitions.AccountMode;
import com.mitetia.messages.MsgAccountDetails;
import com.mitetia.messages.MsgAccountUpdate2;
import com.mitetia.messages.MsgOrderHistory2;
import com.mitetia.messages.MsgOrderUpdateMultiD;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class to hold an account's details.
 */
public class Account implements Comparable<Account>
{
    private long mLastOrderUpdate = 0;
    private ConcurrentHashMap<String,Position> mPositions = new ConcurrentHashMap<String,Position>(50,0.9f,1);
    private boolean mEnableUPL = true;
    private boolean mSubscribed = false;
    private boolean mComplete = false;
    private MsgAccountDetails mDetails;
    private AccountDataSnapshot mSnapshot;

    public final String AccountID;
    public final String AccountNumber;
    public final String AccountName;
    public final String DisplayName;

    /**
     * Create a new instance of the <see cref="Account"/> class.
     */
    public Account(String accountID, String accountNumber, String accountName, String displayName)
    {
        AccountID = accountID;
        AccountNumber = accountNumber;
        AccountName = accountName;
        DisplayName = displayName;
    }

    @Override
    public String toString() { return AccountNumber + " " + getDisplayName(); }

    /**
     * Gets the data snapshot.
     * <value>The snapshot.</remarks>
     */
    public AccountDataSnapshot getSnapshot() { return  mSnapshot; }

    /**
     * Gets the latest account update message.
     */
    public MsgAccountUpdate2 getAccountUpdateMessage()
    {
        // Reads the field once so the null check and the returned message come from the same
        // snapshot, even if another thread replaces it.
        AccountDataSnapshot sn = mSnapshot;
        if (sn != null) return sn.msgAccountUpdate2;
        return null;
    }

    /**
     * Gets the specified position record.
     */
    public Position getPosition(String marketID)
    {
        return getPosition(marketID, true);
    }
    /**
     * With createNew false an unknown market returns null and nothing is added to the collection.
     */
    public Position getPosition(String marketID, boolean createNew)
    {
        if (createNew)
        {
            Position record = new Position(marketID);
            // putIfAbsent keeps whichever record was stored first, so callers racing on the same
            // market all get the one shared Position and the freshly built one is discarded.
            Position result = mPositions.putIfAbsent(marketID, record);
            if (result != null) record = result;
            return record;
        }
        else
        {
            return mPositions.get(marketID);
        }
    }

    /**
     * Gets the number of position records in the collection.
     */
    public int getPositionCount() { return mPositions.size(); }

    /**
     * Gets the position records.
     */
    public Iterable<Position> getPositions() { return mPositions.values(); }

    /**
     * Gets the last date and time that the account orders were updated.
     */
    public long getLastOrderUpdate() { return mLastOrderUpdate; }

    /**
     * Gets a value indicating whether this <see cref="Account"/> is subscribed.
     */
    public boolean isSubscribed() { return mSubscribed; }
    public void setSubscribed(boolean value)
    {
        mSubscribed = value;
        // A new subscription state clears completion, so isComplete stays false until the position
        // update is processed again.
        mComplete = false;
    }

    /**
     * Gets a value indicating whether this <see cref="Account"/> has received
     * the position update message.
     */
    public boolean isComplete() { return mComplete; }
    public AccountDataSnapshot setComplete(boolean value)
    {
        mComplete = value;
        if (mEnableUPL)
        {
            // The snapshot is rebuilt only while UPL is enabled; otherwise the previous snapshot,
            // possibly null, is returned unchanged.
            mSnapshot = new AccountDataSnapshot(this, mSnapshot);
        }
        return mSnapshot;
    }

    /**
     * Gets a value indicating whether UPL calculations are enabled.
     */
    public boolean getUPLEnabled() { return mEnableUPL; }
    public void setUPLEnabled(boolean value) { mEnableUPL = value; }

    public AccountDataSnapshot processAccountDetails(MsgAccountDetails msg)
    {
        // Kept so the display name, mode, margin flags and wide market come from the details once
        // they have arrived.
        mDetails = msg;
        mSnapshot = new AccountDataSnapshot(this, mSnapshot, msg);
        return mSnapshot;
    }

    /**
     * Process an account update.
     * @param msg
     */
    public AccountDataSnapshot processAccountUpdate(MsgAccountUpdate2 msg)
    {
        mSnapshot = new AccountDataSnapshot(this, mSnapshot, msg);
        return mSnapshot;
    }

    /**
     * Updates the account with the specified order update information.
     * @param msgOrderUpdate
     * @param orders - order headers
     * @param orderPrices
     * @param trades
     */
    public void processOrderUpdate(MsgOrderUpdateMultiD msgOrderUpdate, List<Order> orders, List<Order> orderPrices, List<Trade> trades)
    {
        //  update the position
        Position p = getPosition(msgOrderUpdate.MarketID);
        // Overwritten with the value from this update's market, so it reflects the most recent
        // update rather than the largest value across markets.
        mLastOrderUpdate = p.processOrderUpdate(msgOrderUpdate, orders, orderPrices, trades);
    }

    public Order processOrderHistory(MsgOrderHistory2 msg)
    {
        //  update the position
        Position p = getPosition(msg.MarketID);
        return p.processOrderHistory(msg);
    }

    /**
     * Gets the display name.  From the account details if present, otherwise from the account info.
     */
    public String getDisplayName()
    {
        if (mDetails == null)
        {
            // A null or empty display name falls back to the account name; the details use the
            // same rule.
            return (DisplayName == null || DisplayName.isEmpty()) ? AccountName : DisplayName;
        }
        return (mDetails.DisplayName == null || mDetails.DisplayName.isEmpty()) ? mDetails.AccountName : mDetails.DisplayName;
    }

    /**
     * Get display name for account using specified format
     * @param type
     * @return
     */
    public String getAccountDisplay(AccountDisplayType type)
    {
        switch (type)
        {
            case AccountNumber:
                return AccountNumber;
            case AccountName:
                return getDisplayName();
            // Any other display type combines both, e.g. "1234 - Main".
            default:
                return AccountNumber + " - " + getDisplayName();
        }
    }

    /**
     * Gets the account mode.
     */
    public AccountMode getAccountMode()
    {
        // Unknown until account details have been processed.
        if (mDetails != null) return mDetails.Mode;
        return AccountMode.Unknown;
    }

    public boolean getUsePLForMargin()
    {
        if (mDetails != null) return mDetails.UsePLForMargin;
        return false;
    }

    public boolean getUsePremium()
    {
        // Premium applies only in the ByMarket and ByContract modes, and never before details
        // arrive.
        return (mDetails != null) && (mDetails.Mode == AccountMode.ByMarket || mDetails.Mode == AccountMode.ByContract);
    }

    public int getWideMarket()
    {
        if (mDetails != null) return mDetails.WideMarket;
        return 0;
    }

    /**
     * Compares the specified account to this one.
     * @param other The other.
     * @return  A signed number indicating the relative values of this instance and
     *          other parameter.  Less than zero (0) - This instance precedes other
     *          parameter in the sort order.  Zero (0) - This instance occurs in the
     *          same position in the sort order as the other parameter. Greater than zero (0) -
     *          This instance follows other parameter in the sort order.
     */
    @Override
    public int compareTo(Account other)
    {
        //  sort by account name when details are known, otherwise by account number
        String a1 = AccountNumber;
        String a2 = other.AccountNumber;
        // Each side switches to its account name only if its own details are present.
        if (mDetails != null) a1 = mDetails.AccountName;
        if (other.mDetails != null) a2 = other.mDetails.AccountName;
        return a1.compareTo(a2);
    }

}
