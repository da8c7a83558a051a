/*
 * Base activity that drives an account status bar: a loading progress view while account data
 * loads, then a bar with the account name, unrealized and settlement P/L, available cash and net
 * equity. When the service connects, onServiceConnected registers accountDataHandler with the
 * host's AccountData and creates an AccountProfitUpdater that feeds accountProfitUpdateHandler;
 * onStop unregisters both. Callbacks post their work through handler, as their inline comments
 * say, so views are touched from the UI thread. Subclasses receive per-market position P/L by
 * overriding getPositionMarketID and onPositionProfitUpdate. onMarketChanged and account switches
 * push a position, or an empty one, into the same hook.
 */
package com.mitetia.t4android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitetia.api.Market;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.accounts.AccountData;
import com.mitetia.api.accounts.AccountDataHandler;
import com.mitetia.api.accounts.AccountProfit;
import com.mitetia.api.accounts.AccountProfitUpdater;
import com.mitetia.api.accounts.PositionProfit;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.UPLCalcType;
import com.mitetia.t4android.accountpicker.AccountPickerActivity;
import com.mitetia.t4android.contract.FragmentTrade;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * onCreate looks up the status bar views right after super.onCreate, so the content view holding
 * those ids must already be set by then; otherwise findViewById returns null and the later
 * setVisibility calls throw.
 */
public abstract class AccountActivity extends T4Activity implements FragmentTrade.MarketChangedListener
{
	/**
	 * onActivityResult matches this request code to recognize the account picker's result; other
	 * codes go to the superclass.
	 */
	private static final int ACCOUNT_PICKER_REQUEST = 89;
	/**
	 * Null until onServiceConnected creates it, and each use in this class checks for null first.
	 * A new instance replaces it on every service connection.
	 */
	protected AccountProfitUpdater mAccountProfitUpdater = null;   // protected for sublcasses to reference.
	// Account view items.
	private TextView mAccountNameItem;
	/**
	 * The settlement P/L view is null-checked in onAccountProfitUpdate, but the cash and net
	 * equity views are not, so the layout must provide them.
	 */
	private TextView mPLViewItem;
	private TextView mSettlementPLViewItem;
	private TextView mCashViewItem;
	private TextView mNetEquityViewItem;
	/**
	 * Platform short animation time in milliseconds, read once in onCreate and used for both fades
	 * in displayAccountStatus.
	 */
	private int mShortAnimDruation;
	/**
	 * The whole clickable bar; its visibility follows the display settings in onResume, and most
	 * updates return early while it is hidden.
	 */
	private View mAccountView;
	/**
	 * The progress view and the status bar view are swapped: progress shows while accounts load,
	 * the status bar after.
	 */
	private View mAccountLoadProgressView;
	private View mAccountStatusBarView;
	private ProgressBar mAccountProgressBar;
	private static final String TAG = "AccountActivity";
	
	// Interface implementation:  AccountDataHandler callbacks.
	private AccountDataHandler accountDataHandler = new AccountDataHandler()
            {
				@Override
				public void onAccountComplete(Account account)
                {
                    // mT4Service is checked inside the posted block, so the check reflects the
                    // state when the block actually runs.
                    handler.post(() ->
                    {
                        try
                        {
                            if (mT4Service == null) return;

                            AccountData accountData = mT4Service.host.getAccountData();
                            // Once every account is loaded, the progress view is swapped for the
                            // status bar without animation.
                            if (accountData.areAccountsLoaded())
                            {
                                displayAccountStatus(false);  // Done.
                            }
                            // Progress indicator.
                            if (mAccountProgressBar != null && mAccountStatusBarView.getVisibility() != View.VISIBLE)
                            {
                                mAccountProgressBar.setProgress(accountData.getAccountsLoaded());
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.e(getTag(), "onAccountComplete(), Error", ex);
                        }
                    });
				}

				@Override
				public String getDescription()
				{
					return "AccountActivity";
				}
            };

    /**
     * Runs on the UI thread via onAccountProfitUpdated. Each value is formatted with the app cash
     * format, and a view is touched only when its text changed, so text and color are not reset on
     * identical updates.
     */
    protected void onAccountProfitUpdate(AccountProfit acct)
    {
        if(mAccountView.getVisibility() != View.VISIBLE) return;

		if(mPLViewItem != null)
		{
            DecimalFormat cashFormat = AppSettings.instance.getCashFormat();
            // UPLCalcType.Trade selects the trade-based figures; any other setting uses getPL and
            // getSettlementPL.
            BigDecimal unrealizedPL = (AppSettings.instance.AccountData.UPLCalculation == UPLCalcType.Trade) ? acct.getPLTrade() : acct.getPL();
            BigDecimal settlementPL = (AppSettings.instance.AccountData.UPLCalculation == UPLCalcType.Trade) ? acct.getSettlementPLTrade() : acct.getSettlementPL();
            BigDecimal availableCash = acct.getAvailableCash();
            BigDecimal netEquity = acct.getNetEquity();

            String PLString = cashFormat.format(unrealizedPL);
            String settlePLString = cashFormat.format(settlementPL);
            String cashString = cashFormat.format(availableCash);
            String netEquityString = cashFormat.format(netEquity);

            // Color follows the sign: negative uses NegativeValueColor, positive
            // PositiveValueColor, exactly zero black; e.g. -12.50 turns negative-colored.
            // compareTo treats 0 and 0.00 as equal, which BigDecimal.equals would not.
            if(!mPLViewItem.getText().equals(PLString))
            {
                mPLViewItem.setText(PLString);
                if(unrealizedPL.compareTo(BigDecimal.ZERO) < 0) mPLViewItem.setTextColor(AppSettings.instance.getDisplaySettings().NegativeValueColor);
                else if(unrealizedPL.compareTo(BigDecimal.ZERO) > 0) mPLViewItem.setTextColor(AppSettings.instance.getDisplaySettings().PositiveValueColor);
                else mPLViewItem.setTextColor(Color.BLACK);
            }

            if(mSettlementPLViewItem != null && !mSettlementPLViewItem.getText().equals(settlePLString))
            {
                mSettlementPLViewItem.setText(settlePLString);
                if(settlementPL.compareTo(BigDecimal.ZERO) < 0) mSettlementPLViewItem.setTextColor(AppSettings.instance.getDisplaySettings().NegativeValueColor);
                else if(settlementPL.compareTo(BigDecimal.ZERO) > 0) mSettlementPLViewItem.setTextColor(AppSettings.instance.getDisplaySettings().PositiveValueColor);
                else mSettlementPLViewItem.setTextColor(Color.BLACK);
            }

            if(!mCashViewItem.getText().equals(cashString))
            {
                mCashViewItem.setText(cashString);
                if(availableCash.compareTo(BigDecimal.ZERO) < 0) mCashViewItem.setTextColor(AppSettings.instance.getDisplaySettings().NegativeValueColor);
                else if(availableCash.compareTo(BigDecimal.ZERO) > 0) mCashViewItem.setTextColor(AppSettings.instance.getDisplaySettings().PositiveValueColor);
                else mCashViewItem.setTextColor(Color.BLACK);
            }

            if(!mNetEquityViewItem.getText().equals(netEquityString))
            {
                mNetEquityViewItem.setText(netEquityString);
                if(netEquity.compareTo(BigDecimal.ZERO) < 0) mNetEquityViewItem.setTextColor(AppSettings.instance.getDisplaySettings().NegativeValueColor);
                else if(netEquity.compareTo(BigDecimal.ZERO) > 0) mNetEquityViewItem.setTextColor(AppSettings.instance.getDisplaySettings().PositiveValueColor);
                else mNetEquityViewItem.setTextColor(Color.BLACK);
            }
		}
	}
	
	/**
	 * Returns the updater's position P/L for a market, or null before the service has connected.
	 */
	public PositionProfit getPositionProfit(String strMarketID)
	{
		// Get position profit for market.
		return (mAccountProfitUpdater != null) ? mAccountProfitUpdater.getPositionProfit(strMarketID) : null;
	}

    /**
     * The default null means no position market, so onPositionProfitUpdated drops every position
     * update.
     */
    protected String getPositionMarketID() { return null; }
	
	protected void onPositionProfitUpdate(PositionProfit profit)
	{
		// Do nothing. Override in subclass to handle position profit updates. 
	}

	/**
	 * Registered with mAccountProfitUpdater in onServiceConnected and removed in onStop.
	 */
	AccountProfitUpdater.UpdateHandler accountProfitUpdateHandler = new AccountProfitUpdater.UpdateHandler()
    {
        @Override
        public void onAccountProfitUpdated(AccountProfit acct)
        {
            handler.post(() -> onAccountProfitUpdate(acct));  // call from UI thread.

        }

        @Override
        public void onPositionProfitUpdated(PositionProfit posData)
        {
            // Only positions for the subclass's market pass; a null or empty ID filters out all of
            // them.
            String marketID = getPositionMarketID();
            if (marketID != null && !marketID.isEmpty() && posData.MarketID.equals(marketID))
            {
                handler.post(() -> onPositionProfitUpdate(posData));  // call from UI thread.
            }
        }

        // Like the other callbacks, the description update is posted to handler rather than run
        // on the calling thread.
        @Override
        public void onActiveAccountChanged(Account activeAccount)
        {
            // Update display.
            handler.post(() -> updateAccountDescription(activeAccount));  // call from UI thread.
            // After an account switch the subclass gets an empty position for the new account, so
            // P/L shown for the previous account is replaced.
            String marketID = getPositionMarketID();
            if (marketID != null && !marketID.isEmpty())
            {
                // set selected position to that of the new account.
                PositionProfit posData = PositionProfit.getEmpty(activeAccount.AccountID, marketID);
                handler.post(() -> onPositionProfitUpdate(posData));
            }
        }
    };

    // Interface implementation:  FragmentTrade.MarketChangedListener.
    @Override
    public void onMarketChanged(Market selectedMarket)
    {
        // Update account display with P/L for this market.
        if (selectedMarket != null && mAccountProfitUpdater != null)
        {
            // Without data for the market yet, an empty position under the updater's current
            // account is used instead.
            PositionProfit posData = mAccountProfitUpdater.getPositionProfit(selectedMarket.getMarketID());
            if (posData != null)
            {
                // Called directly rather than posted, so it runs on whatever thread delivered the
                // market change.
                onPositionProfitUpdate(posData);
            }
            else
            {
                onPositionProfitUpdate(PositionProfit.getEmpty(mAccountProfitUpdater.mAccountID, selectedMarket.getMarketID()));
            }
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		// Views are looked up only after super.onCreate, which must have set the content view.
		super.onCreate(savedInstanceState);
	
		mAccountView = findViewById(R.id.account_statusbar);
		mAccountLoadProgressView = findViewById(R.id.account_load_progress_layout);
		mAccountStatusBarView = findViewById(R.id.account_statusbar_layout);
		mShortAnimDruation = getResources().getInteger(android.R.integer.config_shortAnimTime);
		mAccountStatusBarView.setVisibility(View.GONE);  // initally hidden and progress shown.
		// Initial state: show progress, hide account data.
		mAccountNameItem = (TextView) findViewById(R.id.account_name);
		mPLViewItem = (TextView) findViewById(R.id.account_pl);
		mSettlementPLViewItem = (TextView) findViewById(R.id.account_settlement_pl);
		mCashViewItem = (TextView) findViewById(R.id.account_cash);
		mNetEquityViewItem = (TextView) findViewById(R.id.account_netequity);
		mAccountProgressBar = (ProgressBar) findViewById(R.id.account_load_progress_indicator);
		mAccountLoadProgressView.setVisibility(View.VISIBLE);
		mAccountStatusBarView.setVisibility(View.GONE);
		// Set click handler.
		mAccountView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View vw) 
					{
						// A tap anywhere on the account bar opens the picker.
						showAccountPicker();
					}
				});
	}
    
    @Override
    public void onResume()
    {
    	// Visibility is reapplied on every resume, so AppSettings changes take effect when the
    	// activity returns. With all six flags off the bar is hidden; otherwise each item and its
    	// spacer follow their own flag.
    	super.onResume();

        // Show/Hide account view based on app settings.
        if (!AppSettings.instance.General.ShowAccountName && !AppSettings.instance.General.ShowUser &&
            !AppSettings.instance.General.ShowPL &&
            !AppSettings.instance.General.ShowSettlementPL &&
            !AppSettings.instance.General.ShowCash &&
            !AppSettings.instance.General.ShowNetEquity)
        {
            mAccountView.setVisibility(View.GONE);  // Hide Account view.
        }
        else // Show account view.
        {
            mAccountView.setVisibility(View.VISIBLE);

            // Show and Hide bar items.
            View vwName = findViewById(R.id.account_name_view);
            View vwNameSpacer = findViewById(R.id.account_name_spacer);
            View vwPL = findViewById(R.id.account_pl_view);
            View vwPLSpacer = findViewById(R.id.account_pl_spacer);
            View vwCAPL = findViewById(R.id.account_settlement_pl_view);
            View vwCAPLSpacer = findViewById(R.id.account_settlement_pl_spacer);
            View vwCash = findViewById(R.id.account_cash_view);
            View vwCashSpacer = findViewById(R.id.account_cash_spacer);
            View vwNetEq = findViewById(R.id.account_netequity_view);
            findViewById(R.id.account_netequity_spacer);

            // Adjust what is shown based on settings.
            if (AppSettings.instance.General.ShowAccountName || AppSettings.instance.General.ShowUser)
            {
                // The name item is shared by two flags; updateAccountDescription chooses its text.
                vwName.setVisibility(View.VISIBLE);
                vwNameSpacer.setVisibility(View.VISIBLE);
            }
            else
            {
                vwName.setVisibility(View.GONE);
                vwNameSpacer.setVisibility(View.GONE);
            }
            if (AppSettings.instance.General.ShowPL)
            {
                vwPL.setVisibility(View.VISIBLE);
                vwPLSpacer.setVisibility(View.VISIBLE);
            }
            else
            {
                vwPL.setVisibility(View.GONE);
                vwPLSpacer.setVisibility(View.GONE);
            }
            if (AppSettings.instance.General.ShowSettlementPL)
            {
                vwCAPL.setVisibility(View.VISIBLE);
                vwCAPLSpacer.setVisibility(View.VISIBLE);
            }
            else
            {
                vwCAPL.setVisibility(View.GONE);
                vwCAPLSpacer.setVisibility(View.GONE);
            }
            if (AppSettings.instance.General.ShowCash)
            {
                vwCash.setVisibility(View.VISIBLE);
                vwCashSpacer.setVisibility(View.VISIBLE);
            }
            else
            {
                vwCash.setVisibility(View.GONE);
                vwCashSpacer.setVisibility(View.GONE);
            }
            if (AppSettings.instance.General.ShowNetEquity)
            {
                vwNetEq.setVisibility(View.VISIBLE);
            }
            else
            {
                vwNetEq.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();

    	// Undoes the registrations made in onServiceConnected.
    	if(mAccountProfitUpdater != null)
    	{
    		// Unregister for account profit updatees.
            mAccountProfitUpdater.unregisterForUpdates(accountProfitUpdateHandler);
            mAccountProfitUpdater.disconnect();
    	}

    	if(mT4Service != null)
    	{
	    	// Unregister for account and position profit data.
    		AccountData accountData = mT4Service.host.getAccountData();
	        if(accountData != null)
            {
                accountData.unregisterForAccountData(accountDataHandler);
            }
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Only the picker's result is handled; on RESULT_OK the Intent must carry the AccountID
    	// extra, which is only logged here.
    	if(requestCode == ACCOUNT_PICKER_REQUEST)
    	{
    		if(resultCode == RESULT_OK)
    		{
                String accountID = data.getStringExtra("AccountID");
                Log.d(TAG, "Account changed to " + accountID + " via account picker.");
    		}
    	}
    	else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onServiceConnected()
    {
    	super.onServiceConnected();
	
    	// Registers with AccountData first, then builds a fresh updater connected to the host and
    	// attaches the profit listener.
    	if(mT4Service != null)
    	{
	    	// Register for account/position profit updates.
	    	AccountData accountData = mT4Service.host.getAccountData();

            if(accountData != null)
            {
                accountData.registerForAccountData(accountDataHandler);

                mAccountProfitUpdater = new AccountProfitUpdater();  // Create updater for current account.
                mAccountProfitUpdater.connect(mT4Service.host);

                // Register for account profit updates.
                mAccountProfitUpdater.registerForUpdates(accountProfitUpdateHandler);

                // Check current account data load status. If accounts already loaded, show the status bar.
                if (accountData.areAccountsLoaded())
                {
                    // Accounts already finished loading, so the status bar is shown now rather
                    // than waiting for another completion callback.
                    displayAccountStatus(false);  // De-animated.
                }
                else
                {
                    // Update progress indicator.
                    if (mAccountProgressBar != null)
                    {
                        if (mAccountStatusBarView.getVisibility() != View.VISIBLE)
                        {
                            // Max is the account count minus one; e.g. with 5 accounts the max is
                            // 4, and progress 4 fills the bar.
                            mAccountProgressBar.setMax(accountData.getAccountCount() - 1);
                            mAccountProgressBar.setProgress(accountData.getAccountsLoaded());
                        }
                    }
                }
            }
    	}
    }

	@Override
	protected void updateAccountDescription(Account acct)
    {
        // Returns early when the bar or the name item is hidden, and also when the name view is
        // missing.
        if (mAccountView.getVisibility() != View.VISIBLE)
            return;

        if (mAccountNameItem == null || mAccountNameItem.getVisibility() != View.VISIBLE)
            return;

        try
        {
            String strAccountName = acct.getAccountDisplay(AppSettings.instance.AccountData.AccountDisplay);
            // Falls back to "<?>" when there is no service or no user data.
            String strUserName = mT4Service != null && mT4Service.host.getUserData() != null
                    ? mT4Service.host.getUserData().getUserName() : "<?>";

            // Both flags give "user / account" and ShowUser alone gives the user name. Otherwise
            // the account name is shown; with both flags off onResume hides the item and the early
            // return above skips this.
            if (AppSettings.instance.General.ShowAccountName && AppSettings.instance.General.ShowUser)
            {
                mAccountNameItem.setText(strUserName + " / " + strAccountName);
            }
            else if (AppSettings.instance.General.ShowUser)
            {
                mAccountNameItem.setText(strUserName);
            }
            else
            {
                mAccountNameItem.setText(strAccountName);
            }
        }
        catch (Exception ex)
        {
            Log.e(getTag(), "updateAccountDescription(), Error.", ex);
        }
    }

	/**
	 * Swaps the progress view for the status bar. Returns early once the bar is fully shown, so
	 * repeated calls from onAccountComplete do nothing.
	 */
	private void displayAccountStatus(boolean bAnimate)
    {
        if (mAccountView.getVisibility() != View.VISIBLE)
            return;

        if (mAccountStatusBarView.getVisibility() == View.VISIBLE && mAccountStatusBarView.getAlpha() == 1.0f)
            return;  // All accounts loaded, nothing to do.

        // The animated path fades the bar in from alpha 0 while fading the progress view out,
        // hiding it only when that fade ends; setListener(null) clears any listener left on the
        // bar's animator.
        if (bAnimate)
        {
            // Animate account status.
            mAccountStatusBarView.setAlpha(0.0f);
            mAccountStatusBarView.setVisibility(View.VISIBLE);
            mAccountStatusBarView.animate().alpha(1.0f).setDuration(mShortAnimDruation).setListener(null);
            mAccountLoadProgressView.animate().alpha(0.0f).setDuration(mShortAnimDruation).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mAccountLoadProgressView.setVisibility(View.GONE);
                }
            });
        }
        else
        {
            mAccountStatusBarView.setVisibility(View.VISIBLE);
            mAccountLoadProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * The result comes back through onActivityResult under ACCOUNT_PICKER_REQUEST.
     */
    protected void showAccountPicker()
    {
        Intent intent = new Intent(this, AccountPickerActivity.class);
        startActivityForResult(intent, ACCOUNT_PICKER_REQUEST);
    }
}
