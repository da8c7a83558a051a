/*
 * Shows the positions of the active account, narrowed by a PositionFilter passed in the fragment
 * arguments, and lets the user open a market's ladder, flatten a position or pull its working
 * orders. Once the service connects, the active account ID is handed to the list adapter, and an
 * AccountProfitUpdater is connected and registered. Its callbacks are posted to mHandler, so the
 * adapter is changed only from there: rows are added or updated per position and cleared when the
 * account changes. The scroll position is saved per account and filter on pause and restored once
 * after a start, on the first account profit update.
 */
package com.mitetia.t4android.accountpositions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.OrderSubmitAction;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.accounts.AccountData;
import com.mitetia.api.accounts.AccountDataHandler;
import com.mitetia.api.accounts.AccountProfit;
import com.mitetia.api.accounts.AccountProfitUpdater;
import com.mitetia.api.accounts.Order;
import com.mitetia.api.accounts.Position;
import com.mitetia.api.accounts.PositionProfit;
import com.mitetia.application.ContextSettings;
import com.mitetia.application.ContextWriter;
import com.mitetia.application.accountboard.AccountBoardItem;
import com.mitetia.application.accountboard.PositionFilter;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.connection.T4Service;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.OrderSource;
import com.mitetia.definitions.OrderSourceMethod;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.TimeType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.T4Fragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentAccountPositionsPage extends T4Fragment
{
	/**
	 * Argument key holding the filter's int value; written by newInstance and read back in
	 * onCreate.
	 */
	public static final String ARG_POSITION_FILTER = "position_filter";

	private static final String TAG = "FragAcctPositionsPage";

	/**
	 * Names the non-persistent context store used for the saved scroll position.
	 */
	public static final String CONTEXT_TAG = "Positions";

	private AccountPositionsListAdapter mListAdapter;
	private ListView mListView;
	/**
	 * Null until onServiceConnected runs; onStop unregisters and disconnects it.
	 */
	private AccountProfitUpdater mAccountProfitUpdater = null;
	/**
	 * Used as is when there are no arguments or the key is missing.
	 */
	private PositionFilter mPositionFilter = PositionFilter.All;

	private ContextWriter mContextWriter = new ContextWriter(ContextSettings.ContextType.NonPersistent, CONTEXT_TAG);
	/**
	 * Set by restoreContextSettings and cleared in onStop, so the scroll position is restored at
	 * most once between a start and the next stop.
	 */
	private boolean mContextRestored = false;

	/**
	 * The filter goes through the arguments Bundle as an int, so onCreate can rebuild it with
	 * PositionFilter.get.
	 */
	public static FragmentAccountPositionsPage newInstance(PositionFilter positionFilter)
	{
		FragmentAccountPositionsPage fragment = new FragmentAccountPositionsPage();
		
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION_FILTER, positionFilter.getValue());

		fragment.setArguments(args);

		return fragment;
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
		{
			// The current value is the default, so a missing key keeps the filter as All.
			mPositionFilter = PositionFilter.get(getArguments().getInt(ARG_POSITION_FILTER, mPositionFilter.getValue()));
			Log.d(TAG, "onCreate(), PositionFilter: " + mPositionFilter);
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View v = inflater.inflate(R.layout.fragment_accountboard, container, false);

		// ServiceAccess reads mT4Service each time it is called, so the adapter sees the service
		// once it connects, even though the adapter is built first.
		mListAdapter = new AccountPositionsListAdapter(mPositionFilter, new AccountPositionsListAdapter.ServiceAccess() {
			public T4Service getService() {
				return mT4Service;
			}
		});
		mListView = (ListView) v.findViewById(R.id.accountboard_list);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A tap opens the ladder only for a row that has a market; other rows are ignored.
				AccountBoardItem abItem = mListAdapter.getAccountBoardItem(position);

				if (abItem != null && abItem.getMarket() != null)
				{
					Market market = abItem.getMarket();

					if (market != null)
					{
						displayLadder(market);
					}
				}
			}

		});
		// Long presses on the list lead to onCreateContextMenu below.
		registerForContextMenu(mListView);

		return v;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saved on every pause, so the latest scroll position is stored before the fragment leaves
		// the screen.
		saveContextSettings();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Stays null if the service never connected during this start.
		if (mAccountProfitUpdater != null)
		{
			mAccountProfitUpdater.unregisterForUpdates(accountProfitUpdateHandler);
			mAccountProfitUpdater.disconnect();
		}
		
		// Lets the next start restore the scroll position again.
		mContextRestored = false;
	}

	@Override
	protected void onServiceConnected()
	{
		super.onServiceConnected();

		if (mT4Service != null)
		{
			// While the adapter has no account ID, saveContextSettings and restoreContextSettings
			// skip their work.
			if (mT4Service.host.getAccountData() != null)
			{
				if (mT4Service.host.getAccountData().getActiveAccount() != null)
				{
					mListAdapter.setAccountID(mT4Service.host.getAccountData().getActiveAccount().AccountID);
				}
			}

			// A new updater is made on each connection; the one from the previous start was
			// disconnected in onStop.
			mAccountProfitUpdater = new AccountProfitUpdater();
			mAccountProfitUpdater.connect(mT4Service.host);
			mAccountProfitUpdater.registerForUpdates(accountProfitUpdateHandler);
		}
	}

	//////////////////////////////////////////////////
	private MarketData getMarketData()
	{
		if (mT4Service != null)
			return mT4Service.host.getMarketData();

		return null;
	}

	//////////////////////////////////////////////////
	public void saveContextSettings()
	{
		// Save scroll position
		if (mContextWriter != null && mListAdapter.getAccountID() != null && !mListAdapter.getAccountID().isEmpty())
		{
			// Stores both the first visible row and the pixel offset of its top edge from the list
			// padding. E.g. getTop() of -22 with a top padding of 8 gives an offset of -30.
			int pos = mListView.getFirstVisiblePosition();
			View view = mListView.getChildAt(0);
			int top = view == null ? 0 : view.getTop() - mListView.getPaddingTop();

			// The key holds the account ID and the filter value, so each account and each filter
			// page keep their own scroll position.
			String[] keySegments = {mListAdapter.getAccountID(), Integer.toString(mPositionFilter.getValue())};
			mContextWriter.saveContextSetting(keySegments, "ScrollPos", pos);
			mContextWriter.saveContextSetting(keySegments, "ScrollOffset", top);
		}
	}


	//////////////////////////////////////////////////
	private void restoreContextSettings()
	{
		if (mContextRestored)		// only restore once until the fragment is stopped
			return;

		String acctID = mListAdapter.getAccountID();
		
		if (mContextWriter != null && acctID != null && !acctID.isEmpty())
		{
			// Set before the values are read, so a saved position that is out of range is not
			// tried again until the next stop.
			mContextRestored = true;
			
			// The current position and offset serve as defaults when nothing was saved.
			int pos = mListView.getFirstVisiblePosition();
			View view = mListView.getChildAt(0);
			int top = view == null ? 0 : view.getTop() - mListView.getPaddingTop();

			String[] keySegments = {mListAdapter.getAccountID(), Integer.toString(mPositionFilter.getValue())};
			
			pos = mContextWriter.getIntContextSetting(keySegments, "ScrollPos", pos);
			top = mContextWriter.getIntContextSetting(keySegments, "ScrollOffset", top);
			
			// The list may now have fewer rows than when the position was saved: a saved position
			// of 5 with 3 rows leaves the list where it is.
			if (pos < mListView.getCount())
			{
				mListView.setSelectionFromTop(pos, top);
			}
		}
	}
	
	//////////////////////////////////////////////////
	@Override
	protected AccountDataHandler getAccountDataHandler() { return accountDataHandler; }
	/**
	 * Order updates reach the UI only for the account the profit updater is following.
	 */
	AccountDataHandler accountDataHandler = new AccountDataHandler()
	{
		@Override
		public void onOrderUpdate(Account acct, Position pos, final List<Order> updates)
		{	if (acct.AccountID.equals(mAccountProfitUpdater.mAccountID))
			{
				// Posted so that onAlertOrderUpdates runs on mHandler's thread rather than the
				// caller's.
				mHandler.post(new Runnable() { @Override public void run() { onAlertOrderUpdates(updates); } });
			}
		}

		@Override
		public String getDescription() { return TAG; }
	};

	////////////////////////////////////////////////////
	AccountProfitUpdater.UpdateHandler accountProfitUpdateHandler = new AccountProfitUpdater.UpdateHandler()
	{
		@Override
		public void onActiveAccountChanged(Account account)
		{
			// A change of account drops every row; updates for the new account then fill the list
			// again.
			mHandler.post(new Runnable() { @Override public void run() { clearPositions(); } });
		}

		@Override
		public void onPositionProfitUpdated(final PositionProfit positionProfit)
		{
			// Each position profit update adds a row or refreshes the existing one through the
			// adapter.
			mHandler.post(new Runnable() { @Override public void run() { updatePosition(positionProfit); } });
		}
		
		@Override
        public void onAccountProfitUpdated(AccountProfit accountProfit)
        {
			// The first account profit update after a start restores the scroll position; later
			// updates return at once because mContextRestored is set.
			mHandler.post(new Runnable() { @Override public void run() { restoreContextSettings(); } });
        }
	};

	private void updatePosition(PositionProfit posProfit)
	{
		mListAdapter.addUpdatePosition(posProfit);
		mListAdapter.notifyDataSetChanged();
	}

	private void clearPositions()
	{
		mListAdapter.clear();
		mListAdapter.notifyDataSetChanged();
	}
	
	//////////////////////////////////////////////////
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only the position list gets a menu.
		if (view.getId() == R.id.accountboard_list)
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			AccountBoardItem item = mListAdapter.getAccountBoardItem(info.position);

			menu.setHeaderTitle(item.getMarketDescription(getMarketData()));
			// The group ID is the filter value, so onContextItemSelected can tell which page built
			// the menu. The enum value serves as both the item ID and the order.
			menu.add(mPositionFilter.getValue(), ContextMenuItem.TradeContract.getValue(), ContextMenuItem.TradeContract.getValue(), ContextMenuItem.TradeContract.getDescription());

			// Flatten is offered only when the row has a net position.
			if (item.getPositionNet() != 0)
				menu.add(mPositionFilter.getValue(), ContextMenuItem.FlattenPosition.getValue(), ContextMenuItem.FlattenPosition.getValue(), ContextMenuItem.FlattenPosition.getDescription());

			// Pull is offered only when the row has working buy or sell orders.
			if (item.getWorkingBuys() > 0 || item.getWorkingSells() > 0)
				menu.add(mPositionFilter.getValue(), ContextMenuItem.PullWorking.getValue(), ContextMenuItem.PullWorking.getValue(), ContextMenuItem.PullWorking.getDescription());
		}
	}

	//////////////////////////////////////////////////
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Every loaded page is offered the item; only the page whose filter is its group handles it.
		if (menuItem.getGroupId() != mPositionFilter.getValue())
			return false;

		AdapterView.AdapterContextMenuInfo cmInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		AccountBoardItem abItem = mListAdapter.getAccountBoardItem(cmInfo.position);

		// Maps the item ID back to the enum through its lookup map.
		ContextMenuItem menuItemID = ContextMenuItem.get(menuItem.getItemId());

		switch (menuItemID)
		{
			case TradeContract :
			{
				if (abItem != null)
				{
					Market market = abItem.getMarket();
					if (market != null)
						displayLadder(market);
				}
				break;
			}
			case FlattenPosition :
			{
				flattenPosition(abItem);
				break;
			}
			case PullWorking :
			{
				pullPositionOrders(abItem.getAccountID(), abItem.getMarket());
				break;
			}
			default :
				break;
		}

		return true;
	}

	//////////////////////////////////////////////////
	private void pullPositionOrders(final String accountID, final Market market)
	{
		Log.d(TAG, "pullPositionOrders()");

		if (mT4Service != null)
    	{
    		final AccountData acctData = mT4Service.host.getAccountData();

			// With confirmation on, the pull waits for Yes; No just cancels the dialog.
			if (AppSettings.instance.Tap2Trade.ConfirmPullAll)
    		{
    			CharSequence title = getText(R.string.confirmation_alert_title);
    			CharSequence message = getText(R.string.confirm_order_pull);

	    		new AlertDialog.Builder(getActivity())
	    			.setTitle(title)
	    			.setMessage(message)
	    			.setCancelable(true)
	    			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
	    			{
	    				public void onClick(DialogInterface dialog, int which)
	    				{
	    					// Pull the working orders
	    					acctData.pullOrders(accountID, market);
	    				}
	    			})
	    			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
	    			{
	    				public void onClick(DialogInterface dialog, int which)
	    				{
	    					dialog.cancel();
	    				}
	    			})
	    			.create().show();
    		}
    		else
    		{
    			acctData.pullOrders(accountID, market);
    		}

		}
	}
	
	//////////////////////////////////////////////////
	private enum ContextMenuItem
	{
		TradeContract(0, R.string.accountboard_item_context_menu_tradecontract),
		FlattenPosition(1, R.string.accountboard_item_context_menu_flattenposition),
		PullWorking(2, R.string.accountboard_item_context_menu_pullallworkingorders);

		private final int value;
		private final int descr;

		private ContextMenuItem(int value, int descr) {
			this.value = value;
			this.descr = descr;
		}

		public int getValue() {
			return value;
		}

		public String getDescription() {
			return T4Application.getContext().getString(descr);
		}

		/**
		 * Filled once, when the class loads, from every constant so get can look up an item by its
		 * ID.
		 */
		private static Map<Integer, ContextMenuItem> map = new HashMap<Integer, ContextMenuItem>();
		static
		{
			for (ContextMenuItem curr : values())
			{
				map.put(curr.getValue(), curr);
			}
		}

		public static ContextMenuItem get(int value)
		{
			return map.get(value);
		}
	}

	//////////////////////////////////////////////////
	private void flattenPosition(AccountBoardItem abItem)
	{
		Log.d(TAG, "flattenPosition()");
		
		 // Taken from the item when the menu item is chosen, so the dialog's Yes uses these values
		 // even if the row changes before the tap.
		 final String acctID = abItem.getAccountID();
		 final Market market = abItem.getMarket();
		 final boolean hasPos = abItem.getPositionNet() != 0;
    	
		if (mT4Service != null)
    	{
    		if (AppSettings.instance.Tap2Trade.ConfirmFlatten)
    		{
    			CharSequence title = getText(R.string.confirmation_alert_title);
    			// The message is chosen when the dialog is built, but the pull flag is read again
    			// when Yes is tapped.
    			CharSequence message = AppSettings.instance.Tap2Trade.PullOnFlatten ? 
    					getText(R.string.confirm_position_flatten_and_pull) : 
    					getText(R.string.confirm_position_flatten);             
    			
	    		new AlertDialog.Builder(getActivity())
	    			.setTitle(title)
	    			.setMessage(message)
	    			.setCancelable(true)
	    			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
	    			{
	    				public void onClick(DialogInterface dialog, int which)
	    				{
	    					// Pulling can still happen without a position, so a pull-only request
	    					// runs when hasPos is false.
	    					boolean flatten = hasPos;		// no need to flatten position if don't have a position
	    					boolean pull = AppSettings.instance.Tap2Trade.PullOnFlatten;

	    					// Perform flatten command
	    					doFlattenPosition(acctID, market, flatten, pull);
	    				}
	    			})
	    			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
	    			{
	    				public void onClick(DialogInterface dialog, int which)
	    				{
	    					dialog.cancel();
	    				}
	    			})
	    			.create().show();
	    	}
	    	else
	    	{
	    		// Perform the command w/o a confirmation dialog
	    		boolean flatten = hasPos;
	    		boolean pull = AppSettings.instance.Tap2Trade.PullOnFlatten;

	    		doFlattenPosition(acctID, market, flatten, pull);
	    	}
    	}
	}

	//////////////////////////////////////////////////
	private void doFlattenPosition(String accountID, Market market, boolean flatten, boolean pull)
	{
		CharSequence statusText;

		// Orders are pulled first, then the flatten order is sent. Nothing is sent when the
		// service or the account data is missing.
		if (mT4Service != null)
    	{
    		AccountData acctData = mT4Service.host.getAccountData();

    		if (acctData != null)
    		{
        		if (pull)
        			acctData.pullOrders(accountID, market);

        		if (flatten)
        		{
	    			// The order has no side, quantities of zero and zero prices, and is marked as
	    			// a flatten through PriceType.Flatten.
	    			OrderSubmitAction osa = new OrderSubmitAction(accountID, market,
	    					BuySell.Undefined, PriceType.Flatten, TimeType.Normal,
	    					0, 0, Price.Zero, Price.Zero, Price.Zero);
	    			
	        		// Marks the order as coming from a click on the Android positions view.
	        		osa.Source = OrderSource.T4AndroidPositions;
	        		osa.Method = OrderSourceMethod.Click;

	        		acctData.submitNewOrder(osa);
        		}
    		}
    	}

		// Status
		statusText = flatten && pull ? getText(R.string.ack_position_flatten_and_pull) : 
			flatten ? getText(R.string.ack_position_flatten) : 
				pull ? getText(R.string.ack_order_pull) : "";  

		statusText.length();
	}

}
