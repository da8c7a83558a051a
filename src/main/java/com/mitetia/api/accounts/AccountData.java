package com.mitetia.api.accounts;

import com.mitetia.Log;
import com.mitetia.Resource;
import com.mitetia.api.Market;
import com.mitetia.api.OrderPull;
import com.mitetia.api.OrderRevise;
import com.mitetia.api.OrderSubmit;
import com.mitetia.api.OrderSubmitAction;
import com.mitetia.api.PriceFormatter;
import com.mitetia.api.SubmitResult;
import com.mitetia.api.T4HostService;
import com.mitetia.api.currencies.Currency;
import com.mitetia.application.ContextSettings;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.connection.IMessageHandler;
import com.mitetia.definitions.AccountBuffer;
import com.mitetia.definitions.AccountStatus;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.messages.Message;
import com.mitetia.messages.MsgAccountCurrency;
import com.mitetia.messages.MsgAccountDayChange;
import com.mitetia.messages.MsgAccountDetails;
import com.mitetia.messages.MsgAccountNotify;
import com.mitetia.messages.MsgAccountPosition2;
import com.mitetia.messages.MsgAccountSnapshot;
import com.mitetia.messages.MsgAccountSubscribe;
import com.mitetia.messages.MsgAccountUpdate2;
import com.mitetia.messages.MsgApplicationSignal;
import com.mitetia.messages.MsgLoginResponse2;
import com.mitetia.messages.MsgOrderHistory2;
import com.mitetia.messages.MsgOrderPerformance3;
import com.mitetia.messages.MsgOrderPull2;
import com.mitetia.messages.MsgOrderRevision2;
import com.mitetia.messages.MsgOrderSubmission2;
import com.mitetia.messages.MsgOrderUpdateMultiD;
import com.mitetia.messages.application.MsgServiceStateChange;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wrapper class holding all account related classes.
 */
public class AccountData
{
    private final static String TAG = "AccountData";

    // Settings keys.
    private final static String SETTINGS_KEY_ACTIVEACCOUNTID = "active_account_id";

    // The T4 host service object.
    private final T4HostService mT4Service;

    // List of account data handler objects registered with this class.
    private List<IAccountDataHandler> mAccountDataHandlers;

    // Map of accounts held by this class.
    private ConcurrentHashMap<String, Account> mAccounts;

    // List of currencies held by this class.
    private final Hashtable<String, Currency> mCurrencies;

    // The currently active account ID.
    private String mActiveAccount;

    /**
     * Registers with the host service so every message the service delivers reaches onMessage
     * below. The account map stays empty until a login response or an account details message
     * arrives.
     */
    public AccountData(T4HostService service)
    {
        // Copy-on-write lets a handler register or unregister from inside a callback. Each
        // notification loop walks a snapshot of the list and never throws
        // ConcurrentModificationException.
        mAccountDataHandlers = new CopyOnWriteArrayList<>();
        // Initial capacity 10, load factor 0.9 and concurrency level 1 are sizing hints only. They
        // do not limit the number of accounts.
        mAccounts = new ConcurrentHashMap<>(10, 0.9f, 1);
        mCurrencies = new Hashtable<>();
        mActiveAccount = "";    // Set the active account to empty and wait for login response to set it.

        mT4Service = service;
        mT4Service.registerMessageHandler(new IMessageHandler() {
            @Override
            public void onMessage(Message message)
            {
                AccountData.this.onMessage(message);
            }
        });
    }

    public void registerForAccountData(IAccountDataHandler handler)
    {
        // Duplicate registrations are ignored, so a handler receives each callback at most once
        // per event.
        if(mAccountDataHandlers.contains(handler) == false)
        {
            Log.d(TAG, "registerForAccountData(), Registering account data handler '" + handler.getDescription() + "'");
            mAccountDataHandlers.add(handler);
        }
        else
        {
            Log.d(TAG, "registerForAccountData(), Account data handler '" + handler.getDescription() + "' already registered!");

        }
    }

    /**
     * Unregistering a handler that is not registered only writes a log line.
     */
    public void unregisterForAccountData(IAccountDataHandler handler)
    {
        if(mAccountDataHandlers.contains(handler))
        {
            Log.d(TAG, "unregisterForAccountData(), Unregistering account data handler '" + handler.getDescription() + "'");
            mAccountDataHandlers.remove(handler);
        }
        else
        {
            Log.d(TAG, "unregisterForAccountData(), Account data handler '" + handler.getDescription() + "' not registered!");
        }
    }

    public int getAccountCount()
    {
        return mAccounts.size();
    }

    /**
     * Returns a new list sorted by the accounts' natural order. Changing the list does not change
     * the account map.
     */
    public List<Account> getAccounts()
    {
        ArrayList<Account> accounts = new ArrayList<>(mAccounts.values());
        java.util.Collections.sort(accounts);
        return accounts;
    }

    public Account getAccount(String accountID)
    {
        return mAccounts.get(accountID);
    }

    public Account getActiveAccount()
    {
        return mAccounts.get(mActiveAccount);
    }

    /**
     * Reads the ID from the account object, so "" is returned whenever the active ID has no entry
     * in the map.
     */
    public String getActiveAccountID()
    {
        Account account = getActiveAccount();
        if(account != null)
        {
            return account.AccountID;
        }

        return "";
    }

    /**
     * Only the active account is checked, and other accounts may still be loading. Returns false
     * when there is no active account.
     */
    public boolean areAccountsLoaded()
    {
        Account account = getActiveAccount();
        if(account != null)
        {
            return account.isComplete();
        }

        return false;
    }

    /**
     * Counts every complete account in the map, not only the active one.
     */
    public int getAccountsLoaded()
    {
        int loadedAccounts = 0;

        for(Account account: mAccounts.values())
        {
            if(account.isComplete())
            {
                loadedAccounts++;
            }
        }

        return loadedAccounts;
    }

    /**
     * Passes false where the order methods pass true to create the position. This can return null
     * for a market with no position as well as for an unknown account.
     */
    public Position getPosition(String accountID, String marketID)
    {
        Account account = mAccounts.get(accountID);
        if(account != null)
        {
            synchronized (account)
            {
                return account.getPosition(marketID, false);
            }
        }

        return null;
    }

    /**
     * When nothing is stored, this falls back to the current active ID. setActiveAccount then
     * treats that ID as unknown or already active and changes nothing.
     */
    public void restoreActiveAccount()
    {
        setActiveAccount(ContextSettings.persistent.getString(SETTINGS_KEY_ACTIVEACCOUNTID, mActiveAccount), false);
    }

    /**
     * An unknown ID, or the ID that is already active, changes nothing apart from a log line.
     * permanent only decides whether the new ID is saved, and it is saved before the connection
     * check.
     */
    public void setActiveAccount(String accountID, boolean permanent)
    {
        if(mAccounts.containsKey(accountID))
        {
            if(mActiveAccount.equals(accountID) == false)
            {
                // Unsubscribe current active account.
                unSubscribeAccount(getActiveAccount());

                // The old account must be unsubscribed before this field changes, because
                // getActiveAccount looks the account up by it.
                mActiveAccount = accountID;
                if(permanent)
                {
                    // Store this new active account.
                    ContextSettings.persistent.saveString(SETTINGS_KEY_ACTIVEACCOUNTID, mActiveAccount);
                }

                // Check if T4 host service is connected.
                if(mT4Service.getServiceState() != T4HostService.ServiceState.Connected)
                {
                    Log.e(TAG, "setActiveAccount(), Unable to subscribe account " + accountID + ". " +
                                    "Service is not connected. ServiceState: " + mT4Service.getServiceState());
                    // On this path the new ID is already active, and saved if permanent. Nothing
                    // is subscribed and no handler is told. Initialize subscribes the account once
                    // the service reports Connected.
                    return;
                }

                // Subscribe newly flagged active account.
                subscribeAccount(getActiveAccount());

                Account account = mAccounts.get(accountID);
                Log.d(TAG, "setActiveAccount(), Active account changed to: " + account.AccountNumber);

                // Inform all account data handlers the active account has changed.
                for(IAccountDataHandler handler: mAccountDataHandlers)
                {
                    // Handlers are told only after the subscribe message for the new account has
                    // been sent.
                    handler.onActiveAccountChanged(account);
                }
            }
            else
            {
                Log.e(TAG, "setActiveAccount(), Account " + accountID + " already flagged as active.");
            }
        }
        else
        {
            Log.e(TAG, "setActiveAccount(), Account " + accountID + " not found.");
        }
    }

    /**
     * Every subscribed flag is cleared first because subscribeAccount skips accounts that are
     * already flagged. Without this, a reconnect would send no subscribe message. Only the active
     * account is subscribed again.
     */
    public void Initialize()
    {
        // Reset subscribed flag for all accounts.
        Log.e(TAG, "Initialize(), Initializing AccountData.");
        for(Account account: mAccounts.values())
        {
            account.setSubscribed(false);
        }

        // Subscribe the active account.
        subscribeAccount(getActiveAccount());
    }

    /**
     * Does nothing for null or already subscribed accounts, so repeated calls send at most one
     * subscribe message until the flag is cleared. The flag is set before the message is sent.
     */
    private void subscribeAccount(Account account)
    {
        if(account == null || account.isSubscribed())
            return;

        // Flag account as subscribed.
        account.setSubscribed(true);
        Log.d(TAG, "Subscribing account '" + account.AccountID + "'");

        // Create account subscribe message.
        MsgAccountSubscribe subscribeMsg = new MsgAccountSubscribe();
        // Buffered subscription for a single account, sent with the account's last order update
        // value.
        subscribeMsg.Subscribe = AccountBuffer.Buffered;

        // Add this account.
        subscribeMsg.Accounts.add(new MsgAccountSubscribe.Account(account.AccountID, account.getLastOrderUpdate()));

        // Send this account subscribe message to the T4 host.
        mT4Service.sendMessage(subscribeMsg);
    }

    /**
     * Mirrors subscribeAccount. It does nothing unless the account is flagged, clears the flag,
     * and sends the same message with NoSubscription.
     */
    private void unSubscribeAccount(Account account)
    {
        if(account == null || !account.isSubscribed())
            return;

        // Remove the subscribed flag for this account.
        account.setSubscribed(false);
        Log.d(TAG, "Un-subscribing account '" + account.AccountID + "'");

        // Create an account subscribe message which can be sent to the T4 host to un-subscribe.
        MsgAccountSubscribe subscribeMsg = new MsgAccountSubscribe();
        subscribeMsg.Subscribe = AccountBuffer.NoSubscription;

        // Add this account.
        subscribeMsg.Accounts.add(new MsgAccountSubscribe.Account(account.AccountID, account.getLastOrderUpdate()));

        // Send this unsubscribe message to the T4 host.
        mT4Service.sendMessage(subscribeMsg);
    }

    /**
     * Dispatches on message type and ignores any type not listed. Both account details types are
     * cast to MsgAccountDetails, so that class must hold either one. This is also called again for
     * each message inside an account snapshot.
     */
    private void onMessage(Message message)
    {
        switch (message.getMessageType())
        {
            case LoginResponse2:
                processLoginResponse((MsgLoginResponse2)message);
                break;

            case SignalMessage:
                processApplicationSignal((MsgApplicationSignal)message);
                break;

            case AccountDetails:
            case AccountDetails2:
                processAccountDetails((MsgAccountDetails)message);
                break;

            case AccountUpdate2:
                processAccountUpdate2((MsgAccountUpdate2)message);
                break;

            case AccountPosition2:
                processAccountPosition2((MsgAccountPosition2)message);
                break;

            case AccountDayChange:
                processAccountDayChange((MsgAccountDayChange)message);
                break;

            case AccountNotify:
                processAccountNotify((MsgAccountNotify)message);
                break;

            case AccountSnapshot:
                processAccountSnapshot((MsgAccountSnapshot)message);
                break;

            case OrderUpdateMultiD:
                processOrderUpdateMulti((MsgOrderUpdateMultiD) message);
                break;

            case OrderHistory2:
                processOrderHistory2((MsgOrderHistory2) message);
                break;

            case OrderPerformance3:
                processOrderPerformance3((MsgOrderPerformance3) message);
                break;

            case AccountCurrency:
                processAccountCurrency((MsgAccountCurrency)message);
                break;
        }
    }

    /**
     * This function gets called when a login response message is received from the T4 host.
     * It creates the accounts list as specified in the login message. If accounts were already
     * known, they will not be replaced, but kept.
     * @param msgLogin The login response message received from T4 host.
     */
    private void processLoginResponse(MsgLoginResponse2 msgLogin)
    {
        Log.d(TAG, "processLoginResponse(), Msg: " + msgLogin.toString());

        // Create new map and add all accounts to it.
        ConcurrentHashMap<String, Account> newAccounts = new ConcurrentHashMap<>(msgLogin.Accounts.size(), 0.9f, 1);
        for(MsgLoginResponse2.Account account: msgLogin.Accounts)
        {
            Account a = new Account(account.AccountID, account.AccountNumber, account.AccountName, account.DisplayName);
            newAccounts.put(account.AccountID, a);
        }

        // Check if the previous account table had entries that are not present in this
        // new table, any accounts present in the old table must be kept and added to the
        // new table.
        if(mAccounts.size() > 0)
        {
            // An ID present in both the login message and the old map ends up with the new Account
            // object from the login. putIfAbsent keeps old objects, with their state, only for IDs
            // the login does not list.
            for(Map.Entry<String, Account> entry: mAccounts.entrySet())
            {
                newAccounts.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }

        // Set this new table as the current account table.
        mAccounts = newAccounts;

        // Restore the last active account.
        String accountId = ContextSettings.persistent.getString(SETTINGS_KEY_ACTIVEACCOUNTID, "");

        // Check if our last active account is present in our list of accounts, if not set the first account we
        // have as our active account.
        if(!mAccounts.containsKey(accountId) && mAccounts.size() > 0)
        {
            // If the persisted ID is not in the map, the first account in sort order is picked.
            // With an empty map the persisted ID is passed as is, and setActiveAccount only logs
            // that it was not found.
            List<Account> accountList = new ArrayList<>(mAccounts.values());
            java.util.Collections.sort(accountList);
            accountId = accountList.get(0).AccountID;
        }

        // Set active account.
        setActiveAccount(accountId, false);
        Log.d(TAG, "processLoginResponse(), Active Account: " + accountId);
    }

    /**
     * This function gets called when application signal message is received from our T4 host.
     * On a service state change the accounts are re-subscribed or flagged as not subscribed.
     * @param msgSignal The application signal message.
     */
    private void processApplicationSignal(MsgApplicationSignal msgSignal)
    {
        // Only service state changes are handled. Other signals and other states fall through
        // untouched.
        switch(msgSignal.getSignal())
        {
            case ServiceStateChange:
                MsgServiceStateChange msgServiceState = (MsgServiceStateChange)msgSignal;
                switch(msgServiceState.getNewState())
                {
                    case Connected:
                        Initialize();
                        break;

                    case Disconnected:
                        // Reset our subscribed flags.
                        for(Account a: mAccounts.values())
                        {
                            // Clears the flags so they match the dropped connection. Initialize
                            // clears them again on Connected before subscribing.
                            a.setSubscribed(false);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * This function gets called when account details message is received from our T4 host.
     * This performs some processing on a data level before informing all registered account
     * data handler objects.
     * @param msgDetails The account details message.
     */
    private void processAccountDetails(MsgAccountDetails msgDetails)
    {
        // Details are the only message that creates an unknown account. Every other account
        // message for an unknown ID is logged and dropped. An existing account keeps its number
        // and names.
        Account account = getOrCreateAccount(msgDetails.AccountID, msgDetails.Account, msgDetails.AccountName, msgDetails.DisplayName);

        synchronized (account)
        {
            AccountDataSnapshot result = account.processAccountDetails(msgDetails);
            if(account.isComplete())
            {
                // If we have a notification we are not subscribed, we need to change the subscription to all data.
                if(result.msgAccountUpdate2 != null && result.msgAccountUpdate2.Status == AccountStatus.NotAccessible)
                {
                    if(account.isSubscribed())
                    {
                        // Clearing the flag first makes subscribeAccount send a fresh subscribe
                        // message. It returns early for an account still flagged as subscribed.
                        account.setSubscribed(false);
                        subscribeAccount(account);
                    }
                }
            }

            // While the account is incomplete its state is updated silently. Handlers first hear
            // of it through processAccountComplete.
            if(account.isComplete())
            {
                // Inform external parties that we have received a new account details message.
                for (IAccountDataHandler handler : mAccountDataHandlers)
                {
                    handler.onAccountDetails(account);
                }
            }
        }
    }

    /**
     * This function gets called when account update message is received from our T4 host.
     * This performs some processing on a data level before informing all registered account
     * data handler objects.
     * @param msgAUpdate The account update message.
     */
    private void processAccountUpdate2(MsgAccountUpdate2 msgAUpdate)
    {
        Account account = mAccounts.get(msgAUpdate.AccountID);
        if(account == null)
        {
            Log.e(TAG, "Account '" + msgAUpdate.AccountID + "' not found.");
        }
        else
        {
            synchronized (account)
            {
                account.processAccountUpdate(msgAUpdate);
                if (account.isComplete())
                {
                    // Inform external parties that we have received an account update for this account.
                    for (IAccountDataHandler handler : mAccountDataHandlers)
                    {
                        handler.onAccountUpdate(account, false);
                    }

                    // Not accessible and unknown are 'bad status' values. Set account to be
                    // not complete.
                    if (msgAUpdate.Status == AccountStatus.NotAccessible ||
                            msgAUpdate.Status == AccountStatus.Unknown)
                    {
                        // Handlers receive this bad status update first. Clearing complete
                        // afterwards silences further update, position and order callbacks for
                        // this account until a snapshot completes it again.
                        account.setComplete(false);
                    }
                }
            }
        }
    }

    /**
     * This function gets called when account position message is received from our T4 host.
     * This performs some processing on a data level before informing all registered account
     * data handler objects.
     * @param msgPosition The account position message.
     */
    private void processAccountPosition2(MsgAccountPosition2 msgPosition)
    {
        Account account = mAccounts.get(msgPosition.AccountID);
        if(account == null)
        {
            Log.e(TAG, "processAccountPosition2(), Account '" + msgPosition.AccountID + "' not found.");
        }
        else
        {
            synchronized (account)
            {
                Position position = account.getPosition(msgPosition.MarketID);
                position.processAccountPosition(msgPosition);

                // The position is updated even while the account is incomplete; only the callbacks
                // wait.
                if (account.isComplete())
                {
                    for(IAccountDataHandler handler: mAccountDataHandlers)
                    {
                        handler.onPositionUpdate(account, position);
                    }
                }
            }
        }
    }

    /**
     * This function gets called when an account day change message is received from our T4 host.
     * This performs some processing on a data level before informing all registered account
     * data handler objects.
     * @param msgDayChange The account day change message.
     */
    private void processAccountDayChange(MsgAccountDayChange msgDayChange)
    {
        Account account = mAccounts.get(msgDayChange.AccountID);
        if(account == null)
        {
            Log.e(TAG, "processAccountDayChange(), Account '" + msgDayChange.AccountID + "' not found.");
        }
        else
        {
            synchronized (account)
            {
                // Day changes for a market with no position are dropped. Handlers are told here
                // even when the account is not complete.
                Position position = account.getPosition(msgDayChange.MarketID, false);
                if (position != null)
                {
                    List<Order> pulledOrders = position.processPositionDayChange(msgDayChange);
                    for (IAccountDataHandler handler : mAccountDataHandlers)
                    {
                        handler.onPositionDayChange(account, position, pulledOrders);
                    }
                }
            }
        }
    }

    /**
     * This function gets called when account notification message is received from our T4 host.
     * The notification text is passed on to all registered account data handler objects.
     * @param msgNotify The account notify message.
     */
    private void processAccountNotify(MsgAccountNotify msgNotify)
    {
        Account account = mAccounts.get(msgNotify.AccountID);
        if(account == null)
        {
            Log.e(TAG, "processAccountNotify(), Account '" + msgNotify.AccountID + "' not found.");
        }
        else
        {
            synchronized (account)
            {
                // Notifications are forwarded whether or not the account is complete.
                for(IAccountDataHandler handler: mAccountDataHandlers)
                {
                    handler.onAccountNotify(account, msgNotify.Text, msgNotify.Important);
                }
            }
        }
    }

    /**
     * This function flags this account as complete and informs all our data handlers of this new
     * status. Next to notifying data handlers using the onAccountComplete method, the current values
     * of this account are also send again.
     * @param account The account to flag as complete.
     */
    private void processAccountComplete(Account account)
    {
        Log.d(TAG, "processAccountComplete(), Account '" + account.AccountID + "' complete.");

        // Three separate loops mean every handler gets onAccountDetails before any gets
        // onAccountUpdate. Every handler has had both before any gets onAccountComplete.
        synchronized (account)
        {
            // Set account as complete.
            account.setComplete(true);

            // Account is now complete. Inform all account handlers about the account details.
            for (IAccountDataHandler handler : mAccountDataHandlers)
            {
                handler.onAccountDetails(account);
            }

            // Inform all data handlers things are now ready and updates from this account can
            // be processed.
            for (IAccountDataHandler handler : mAccountDataHandlers)
            {
                handler.onAccountUpdate(account, false);
            }

            // Inform all data handlers this account is considered to be complete.
            for (IAccountDataHandler handler : mAccountDataHandlers)
            {
                handler.onAccountComplete(account);
            }
        }
    }

    /**
     * This is the official way to know an account is complete, when this message arrives the account is considered
     * complete since all messages received during this sync are passed on to us.
     * @param msgSnapshot The account snapshot message received.
     */
    private void processAccountSnapshot(MsgAccountSnapshot msgSnapshot)
    {
        Account account = mAccounts.get(msgSnapshot.AccountID);
        if(account == null)
        {
            Log.e(TAG, "processAccountSnapshot(), Account '" + msgSnapshot.AccountID + "' not found.");
        }
        else
        {
            // The nested messages run under this same lock. Java monitors are re-entrant, so the
            // inner synchronized blocks on this account do not deadlock. Messages in the snapshot
            // for other accounts are dispatched too.
            synchronized (account)
            {
                // Pass on all messages in this snap shot to our local handlers.
                for (Message m : msgSnapshot.Messages)
                {
                    // This runs before processAccountComplete. While the account is still
                    // incomplete, the callbacks gated on completeness are skipped, and handlers
                    // get the resulting state once through the complete notifications.
                    onMessage(m);
                }

                // Flag account as complete and inform all handlers.
                processAccountComplete(account);
            }
        }
    }

    /**
     * This functions gets called when an multi order update message is received. It splits the
     * order status of the order up in multiple different lists for processing by our local
     * data handler objects.
     * @param msgOrderUpdateMulti An multi order update message.
     */
    private void processOrderUpdateMulti(MsgOrderUpdateMultiD msgOrderUpdateMulti)
    {
        Account account = mAccounts.get(msgOrderUpdateMulti.AccountID);
        if(account == null)
        {
            Log.e(TAG, "processOrderUpdateMulti(), Account '" + msgOrderUpdateMulti.AccountID + "' not found.");
        }
        else
        {
            synchronized (account)
            {
                // Process multi order update for this account.
                List<Order> addedOrders = new ArrayList<>();
                List<Order> updatedOrders = new ArrayList<>();
                List<Trade> newTrades = new ArrayList<>();
                // The account fills the three lists. Each callback fires only for a non-empty list
                // and only when the account is complete, always in the order added, updated,
                // trades.
                account.processOrderUpdate(msgOrderUpdateMulti, addedOrders, updatedOrders, newTrades);

                if (account.isComplete())
                {
                    // Inform all handlers of these new order lists or new trades list.
                    if (addedOrders.size() > 0)
                    {
                        int size = mAccountDataHandlers.size();

                        for (IAccountDataHandler handler : mAccountDataHandlers)
                        {
                            String strHandler = handler.getDescription();
                            handler.onOrderAdded(account, account.getPosition(msgOrderUpdateMulti.MarketID), addedOrders);
                        }
                    }

                    if (updatedOrders.size() > 0)
                    {
                        int size = mAccountDataHandlers.size();

                        for (IAccountDataHandler handler : mAccountDataHandlers)
                        {
                            String strHandler = handler.getDescription();
                            handler.onOrderUpdate(account, account.getPosition(msgOrderUpdateMulti.MarketID), updatedOrders);
                        }
                    }

                    if (newTrades.size() > 0)
                    {
                        int size = mAccountDataHandlers.size();

                        for (IAccountDataHandler handler : mAccountDataHandlers)
                        {
                            String strHandler = handler.getDescription();
                            handler.onTrades(account, account.getPosition(msgOrderUpdateMulti.MarketID), newTrades);
                        }
                    }
                }
            }
        }
    }

    /**
     * This method gets called when an order history message gets received from the T4 host.
     * @param msgHistory An order history message.
     */
    private void processOrderHistory2(MsgOrderHistory2 msgHistory)
    {
        Account account = mAccounts.get(msgHistory.AccountID);
        if(account == null)
        {
            Log.e(TAG, "processOrderHistory2(), Account '" + msgHistory.AccountID + "' not found.");
        }
        else
        {
            synchronized (account)
            {
                // Process order history for this account.
                Order order = account.processOrderHistory(msgHistory);
                // A null order means there is nothing to report. Handlers are told whether or not
                // the account is complete.
                if (order != null)
                {
                    for (IAccountDataHandler handler : mAccountDataHandlers)
                    {
                        handler.onOrderHistory(account, account.getPosition(msgHistory.MarketID), order);
                    }
                }
            }
        }
    }

    private void processOrderPerformance3(MsgOrderPerformance3 perf)
    {
    }

    /**
     * This method gets called when an account currency message gets received from the T4 host. The details
     * about this currency can be obtained with getCurrency().
     * @param msgCurrency The account currency message.
     */
    private void processAccountCurrency(MsgAccountCurrency msgCurrency)
    {
        synchronized (mCurrencies)
        {
            mCurrencies.put(msgCurrency.Currency, new Currency(msgCurrency));
        }
    }

    /**
     * Returns a reference to the currency specified by the currencyCode parameter. If
     * no information about this currency is available, a new object is created which
     * has only its name as information.
     *
     * @param currencyCode Code of the currency information is needed for.
     * @return The currency object for this code.
     */
    public Currency getCurrency(String currencyCode)
    {
        // The get and the put happen under one lock, so two callers asking for the same unknown
        // code receive the same placeholder object.
        synchronized (mCurrencies)
        {
            Currency result = mCurrencies.get(currencyCode);
            if(result == null)
            {
                result = new Currency(currencyCode);
                mCurrencies.put(currencyCode, result);
            }

            return result;
        }
    }

    /**
     * This method is called when a new order is placed using an action object. Someone in the UI
     * has submit an order and this object is suppose to send the proper limit orders to the T4 host.
     * @param action The action object specifying the limit order to submit.
     */
    public void submitNewOrder(OrderSubmitAction action)
    {
        // Retrieve account for which to submit the new order.
        Account account = getAccount(action.AccountID);
        if(account != null)
        {
            // Obtain a lock on the account.
            synchronized (account)
            {
                // Get the position we will send this new order too. If it does not already exist,
                // create it. This function can also be used to submit a limit order for which we
                // do not have an open position.
                Position position = account.getPosition(action.Market.getMarketID(), true);

                // Create new order creation message.
                MsgOrderSubmission2 msg = position.createNewOrder(action);

                // Send this message now.
                mT4Service.sendMessage(msg);

                // Confirmation text is the order type display followed by the volume, e.g. " x5"
                // for a volume of 5. Prices use the current price display setting.
                String szMessage = Order.getOrderTypeDisplay(msg, new PriceFormatter() {
                    @Override
                    public String formatPrice(Market market, Price price) {
                        return PriceFormat.convertPriceToDisplayFormat(price, market, AppSettings.instance.MarketData.PriceDisplay);
                    }
                }, action.Market);
                szMessage += " x" + action.Volume;

                // Inform the user interface the order about be created has about been sent now.
                action.setSubmitResult(SubmitResult.SubmitSuccess, szMessage);

                // Log this message.
                Log.d(TAG, "submitNewOrder(), Submitted new limit order " + action.Volume + " limit " + action.Volume + "@" + action.LimitPrice);

                // Create a list with the new order and send it to all data handlers.
                List<Order> newOrders = new ArrayList<>();
                // Handlers are told only after the message has been sent, with a one-element list
                // built from the action's order, while the account lock is held.
                newOrders.add(action.getOrder());
                for(IAccountDataHandler handler: mAccountDataHandlers)
                {
                    handler.onOrderAdded(account, position, newOrders);
                }
            }
        }
        else
        {
            // Inform the user interface order could not be placed.
            action.setSubmitResult(SubmitResult.SubmitFailed, "Account not found.");

            // Log this message.
            Log.e(TAG, "submitNewOrder(), Account '" + action.AccountID + "' not found.");
        }
    }

    /**
     * This method gets called when the user interface is suppose to submit a new order to the T4 host.
     * It is possible for the user to place more than one order which will be submitted in one go. All
     * orders submitted will be listed in the order submit object parameter.
     *
     * @param submit  The order submit object specifying which orders to place to the T4
     *                host. The object needs to be filled in with the proper information for
     *                these orders.
     */
    public void submitNewOrder(OrderSubmit submit)
    {
        // Account and market come from the first action only, so at least one action is required
        // and all actions in one submit must share the account and market.
        Account account = getAccount(submit.get(0).AccountID);
        if (account != null)
        {
            // Obtain a lock on the account.
            synchronized (account)
            {
                // Get the position we will send this new order to. If it does not already exist,
                // create it. This functionality can also be used to submit a limit order for which
                // no position is open at present.
                Position position = account.getPosition(submit.get(0).Market.getMarketID(), true);

                // Create new order creation message.
                MsgOrderSubmission2 msg = position.createNewOrder(submit);

                // Send this message now.
                mT4Service.sendMessage(msg);

                // Create a list of the new orders and send them to all data handlers.
                List<Order> newOrders = new ArrayList<>();
                for(int i = 0; i < submit.count(); i++)
                {
                    OrderSubmitAction action = submit.get(i);
                    // Index i selects the i-th order of the single submission message, matching
                    // the i-th action.
                    String szMessage = Order.getOrderTypeDisplay(msg, i, new PriceFormatter() {
                        @Override
                        public String formatPrice(Market market, Price price) {
                            return PriceFormat.convertPriceToDisplayFormat(price, market, AppSettings.instance.MarketData.PriceDisplay);
                        }
                    }, action.Market);
                    szMessage += " x" + action.Volume;

                    // Inform the user interface the order about be created has about been sent now.
                    action.setSubmitResult(SubmitResult.SubmitSuccess, szMessage);

                    Log.d(TAG, "submitNewOrder(), Submitted new order: " + szMessage);

                    newOrders.add(action.getOrder());
                }

                // Now inform all data handlers of these new orders.
                for (IAccountDataHandler handler : mAccountDataHandlers)
                {
                    // Each handler gets one call with all the orders, after every action's result
                    // has been set.
                    handler.onOrderAdded(account, position, newOrders);
                }
            }
        }
        else
        {
            // Inform the user interface order(s) could not be placed.
            submit.setSubmitResult(SubmitResult.SubmitFailed, "Account not found.");

            // Log this message.
            Log.e(TAG, "submitNewOrder(), Account '" + submit.get(0).AccountID + "' not found.");
        }
    }

    /**
     * This method gets called when the user interface is suppose to modify an order on the T4 host.
     * The order revise is send in a message the T4 host.
     * @param action    The action object specifying the order(s) to be revised. The action object
     *                  needs to be filled in with the proper information.
     */
    public void reviseOrders(OrderRevise action)
    {
        // Retrieve account for which to revise the orders.
        Account account = getAccount(action.AccountID);
        if(account != null)
        {
            // Obtain a lock on the account.
            synchronized (account)
            {
                // Get the position for this market, creating it if needed.
                Position position = account.getPosition(action.Market.getMarketID(), true);

                // Get a list of order revision messages for this position and send them to the T4 host.
                for (MsgOrderRevision2 msg : position.reviseOrders(action))
                {
                    // A result is set once per revision message, so when several are sent the last
                    // call reflects the last send. If there are no revision messages, no result is
                    // set.
                    if (mT4Service.sendMessage(msg))
                    {
                        action.setSubmitResult(SubmitResult.SubmitSuccess);

                        // Log this message.
                        Log.d(TAG, "reviseOrders(), Submitted order revision.");
                    }
                    else
                    {
                        action.setSubmitResult(SubmitResult.SubmitFailed);

                        // Log this message.
                        Log.d(TAG, "reviseOrders(), Submission failed.");
                    }
                }
            }
        }
        else
        {
            // Inform the user interface order(s) could not be revised.
            action.setSubmitResult(SubmitResult.SubmitFailed, Resource.localizeString("order_pull_failed_accountnotfound"));

            // Log this message.
            Log.e(TAG, "reviseOrders(), Account '" + action.AccountID + "' not found.");
        }
    }

    /**
     * This method gets called when the user interface is suppose pull one or more orders on the T4
     * host. The order pull is send in a message the T4 host.
     *
     * @param action The action object specifying the order(s) to pull. The action object needs to be
     *               filled in with the proper information.
     */
    public void pullOrders(OrderPull action)
    {
        // Retrieve account for which to pull the orders.
        Account account = getAccount(action.AccountID);
        if(account != null)
        {
            boolean bSubmitted = false;
            List<String> pulledOrderIDs = new ArrayList<>();
            // Obtain a lock on the account.
            synchronized (account)
            {
                // Get the position for this market, creating it if needed.
                Position position = account.getPosition(action.Market.getMarketID(), true);
                // An empty ID list means pulling by side and price instead of by ID.
                if(action.OrderIDs.size() == 0)
                {
                    // If no order IDs are specified, send a pull for all orders in the specified market.
                    // Use the side an price specified to limit the number of orders pulled.
                    for (MsgOrderPull2 msg : position.pullOrders(action.AccountID, action.Market, action.Side, action.Price))
                    {
                        // Messages with no orders are neither sent nor counted as submitted.
                        if(msg.Orders.size() > 0)
                        {
                            bSubmitted = true;
                            mT4Service.sendMessage(msg);

                            for(MsgOrderPull2.Order order: msg.Orders)
                                pulledOrderIDs.add(order.UniqueID);

                            // Log this message.
                            Log.d(TAG, "pullOrders(), Pull " + action.Side + " orders @" + action.Price);
                        }
                    }
                }
                else
                {
                    // Pull all specified orders.
                    for (MsgOrderPull2 msg : position.pullOrders(action.AccountID, action.Market, action.OrderIDs))
                    {
                        if(msg.Orders.size() > 0)
                        {
                            bSubmitted = true;
                            mT4Service.sendMessage(msg);

                            for(MsgOrderPull2.Order order: msg.Orders)
                                pulledOrderIDs.add(order.UniqueID);

                            // Log this message.
                            Log.d(TAG, "pullOrders(), Pull " + action.Side + " orders @" + action.Price);
                        }
                    }
                }
            }

            // Reported after the account lock is released. NotSubmitted means no message held any
            // order to pull. The collected IDs are passed in both cases, and null is passed when
            // the account is missing.
            if(bSubmitted == true)
            {
                // Inform the user interface orders are being pulled and order pull messages have been sent.
                action.setSubmissionResult(SubmitResult.SubmitSuccess, "", pulledOrderIDs);
            }
            else
            {
                // Inform the user interface we did not submit any order pulls.
                action.setSubmissionResult(SubmitResult.NotSubmitted, "", pulledOrderIDs);
            }
        }
        else
        {
            // Log this message.
            Log.e(TAG, "pullOrders(), Account '" + action.AccountID + "' not found.");

            // Inform the user interface we could not submit any order pulls.
            action.setSubmissionResult(SubmitResult.SubmitFailed, Resource.localizeString("order_pull_failed_accountnotfound"), null);
        }
    }

    /**
     * This method gets called when all orders in a position have to be pulled.
     *
     * @param accountID The account ID for which we want to pull these orders.
     * @param market The market instance for which to pull all orders.
     */
    public void pullOrders(String accountID, Market market)
    {
        // Retrieve account for which to pull the orders.
        Account account = getAccount(accountID);
        // Nothing is reported back to the caller here. Messages with no orders are skipped.
        if(account != null)
        {
            // Obtain a lock on the account.
            synchronized (account)
            {
                // Get the position for this market, creating it if needed.
                Position position = account.getPosition(market.getMarketID(), true);
                for (MsgOrderPull2 msg : position.pullOrders(accountID, market))
                {
                    if(msg.Orders.size() > 0)
                    {
                        mT4Service.sendMessage(msg);
                    }
                }
            }
        }
        else
        {
            Log.e(TAG, "pullOrders(), Account '" + accountID + "' not found.");
        }
    }

    public void pullOrder(String accountID, String marketID, String orderClientID)
    {
        // Retrieve account for which to pull the order.
        Account account = getAccount(accountID);
        if(account != null)
        {
            // Obtain a lock on the account.
            synchronized (account)
            {
                // Get the position for this market, creating it if needed.
                Position position = account.getPosition(marketID, true);
                MsgOrderPull2 msg = position.pullOrder(orderClientID);
                // A null message and an empty one are both logged as not found, and nothing is
                // sent.
                if(msg != null && msg.Orders.size() > 0)
                {
                    mT4Service.sendMessage(msg);
                }
                else
                {
                    Log.e(TAG, "pullOrder(), Order '" + orderClientID + "' not found.");
                }
            }
        }
        else
        {
            Log.e(TAG, "pullOrder(), Account '" + accountID + "' not found.");
        }
    }

    /**
     * This method creates a new account with the specified IDs. If an account with the given
     * account ID already exist no new account will be created and the existing account will
     * be returned.
     * @param accountID The account ID.
     * @param accountNumber The account number.
     * @param accountName The account name.
     * @param displayName The display name.
     * @return The existing or newly created account.
     */
    private Account getOrCreateAccount(String accountID, String accountNumber, String accountName, String displayName)
    {
        // Check if this account already exists.
        Account result = mAccounts.get(accountID);
        // The number and names are used only when the account is created. An existing account is
        // returned unchanged.
        if(result == null)
        {
            // Create new account.
            result = new Account(accountID, accountNumber, accountName, displayName);
            mAccounts.put(accountID, result);
        }

        return result;
    }

    public void Disconnected()
    {
    }
}
