/*
 * Shows the active account's fills as a list, merging trades of the same order into one row, and
 * rebuilds or extends that list as account callbacks arrive. All list changes run through
 * initializeOrders, onTrades and removeOrders, posted via mHandler from the AccountDataHandler
 * callbacks. An optional single-market filter is kept in ContextSettings.persistent and applied by
 * filterTrade. Scroll position is saved and restored per account and filter value. Order
 * revise/pull results from another activity are held in mPendingOrderAction until mT4Service
 * exists and are then submitted.
 */
package com.mitetia.t4android.recentfills;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.OrderPull;
import com.mitetia.api.OrderRevise;
import com.mitetia.api.PriceFormatter;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.accounts.AccountDataHandler;
import com.mitetia.api.accounts.Order;
import com.mitetia.api.accounts.Position;
import com.mitetia.api.accounts.Trade;
import com.mitetia.application.ContextSettings;
import com.mitetia.application.ContextWriter;
import com.mitetia.application.recentfills.TradeItem;
import com.mitetia.connection.T4Service;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.T4Fragment;
import com.mitetia.t4android.orderbook.orderdetail.OrderDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

	public class FragmentRecentFills extends T4Fragment
	{
		public static final String CONTEXT_TAG = "Fills";
		/**
		 * Persistent settings keys for the market filter; an empty or missing market ID means no
		 * filter, and the description is only shown in the filter bar.
		 */
		static final String RECENTFILLS_MARKET_FILTER_MARKETID = "recentfills.marketfilter.marketid";
		static final String RECENTFILLS_MARKET_FILTER_DESCR = "recentfills.marketfilter.descr";


		private static final String TAG = "FragmentRecentFills";
		private static final String ARG_FILTER = "ARG_FILTER";

		private String mAccountID = "";
		/**
		 * Within this class the filter only makes up part of the scroll-state key; it does not
		 * decide which trades are listed.
		 */
		private RecentFillFilter mFilter = RecentFillFilter.All;
		/**
		 * Result intent from an order activity, kept here because it may arrive before mT4Service
		 * is connected; cleared once it has been consumed.
		 */
		private Intent mPendingOrderAction = null;
		private RecentFillListAdapter mListAdapter;
		private ListView mListView;
		private View mMarketFilterView;
		private TextView mMarketFilterDescriptionText;
		private Button mMarketFilterCloseButton;

		private ContextWriter mContextWriter = new ContextWriter(ContextSettings.ContextType.NonPersistent, CONTEXT_TAG);

		/**
		 * Use this factory method to create a new instance of
		 * this fragment with the specified filter.
		 *
		 * @return A new instance of fragment FragmentRecentFills.
		 */
		public static final FragmentRecentFills newInstance(RecentFillFilter filter)
		{
			Log.d(TAG, "newInstance(), RecentFillFilter: " + filter);

			FragmentRecentFills fragment = new FragmentRecentFills();
			Bundle args = new Bundle();
			args.putInt(ARG_FILTER, filter.getValue());
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Mandatory empty constructor for the fragment manager to instantiate the
		 * fragment.
		 */
		public FragmentRecentFills()
		{
		}




		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			if (getArguments() != null)
			{
				// The default passed to getInt is the current filter's value, so missing arguments
				// keep All.
				mFilter = RecentFillFilter.get(getArguments().getInt(ARG_FILTER, mFilter.getValue()));
			}
		}




		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.fragment_recent_fills, container, false);

			mListView = (ListView) view.findViewById(R.id.recent_fills_list);

			mMarketFilterView = view.findViewById(R.id.filter_view);
			mMarketFilterDescriptionText = (TextView) view.findViewById(R.id.filter_description);
			mMarketFilterCloseButton = (Button) view.findViewById(R.id.filter_close_button);
			mMarketFilterCloseButton.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onClearMarketFilter();
				}
			});

			// Show the filter bar only when a market ID is stored; initializeOrders repeats this
			// check so the bar follows later filter changes.
			if (ContextSettings.persistent.getString(RECENTFILLS_MARKET_FILTER_MARKETID, "").length() > 0)
			{

				mMarketFilterDescriptionText.setText(ContextSettings.persistent.getString(RECENTFILLS_MARKET_FILTER_DESCR, "?"));
				mMarketFilterView.setVisibility(View.VISIBLE);
			}
			else
			{
				mMarketFilterView.setVisibility(View.GONE);
			}

			// The adapter asks for the service through this callback on each use, so it sees
			// mT4Service once the connection is made, not just its value at view creation.
			mListAdapter = new RecentFillListAdapter(new RecentFillListAdapter.ServiceAccess()
			{
				@Override
				public T4Service getService()
				{
					return mT4Service;
				}
			});
			mListView.setAdapter(mListAdapter);

			registerForContextMenu(mListView);

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// A null item means there is no trade at that row, and tapping it does
					// nothing.
					TradeItem aggTrade = mListAdapter.getTradeItem(position);
					if (aggTrade != null)
					{
						onViewOrderDetail(aggTrade);
					}
				}
			});

			return view;
		}



		@Override
		public void onPause()
		{
			super.onPause();

			saveContextSettings();
		}



		@Override
		public void onResume()
		{
			super.onResume();

			restoreContextSettings();
		}





		static final int ORDER_TICKET_RESULT = 200;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			if (requestCode == ORDER_TICKET_RESULT)
			{
				// Make sure the request was successful  
				if (resultCode == Activity.RESULT_OK)
				{
					// check extras for the returned bundle to see which action is being returned
					if (data.hasExtra("ARG_ORDERREVISE") || data.hasExtra("ARG_ORDERPULL") || data.hasExtra("ARG_ORDERPULL_ALL"))
					{
						Log.d(TAG, "onActivityResult(), OK, Saving pending order action.");
						mPendingOrderAction = data;
						processPendingOrderAction();
					}
				}
			}
		}



		/**
		 * Does nothing until both the service and a pending intent exist, so it can be called from
		 * both onActivityResult and onServiceConnected. Extras are checked in a fixed order:
		 * revise, then pull-all, then single pull.
		 */
		private void processPendingOrderAction()
		{
			if ((mT4Service != null) && (mPendingOrderAction != null))
			{
				Log.d(TAG, "processPendingOrderAction(), Processing pending order action.");

				if (mPendingOrderAction.hasExtra("ARG_ORDERREVISE"))
				{
					try
					{
						OrderRevise revise = (OrderRevise) mPendingOrderAction.getSerializableExtra("ARG_ORDERREVISE");
						if ((revise != null) && (revise.Revisions.size() > 0))
						{
							OrderRevise.Revision firstRevision = revise.Revisions.get(0);
							// If the first revision has no Order attached, the orders are assumed
							// to need looking up; each revision is then resolved by OrderID from
							// the current position.
							if (firstRevision.Order == null)
							{
								Position pos = mT4Service.host.getAccountData().getPosition(revise.AccountID, revise.Market.getMarketID());
								if (pos != null)
								{
									for (OrderRevise.Revision r : revise.Revisions)
									{
										r.Order = pos.getOrder(r.OrderID);  // find the associated order
									}
								}
							}
						}

						// Cleared before submitting so a later call cannot send the same action
						// twice; an exception thrown before this line leaves the intent pending.
						mPendingOrderAction = null;
						reviseOrder(revise);
					}
					catch (Exception e)
					{
						Log.e(TAG, "processPendingOrderAction(), Error retrieving OrderSubmitAction from bundle.", e);
					}
				}
				else if (mPendingOrderAction.hasExtra("ARG_ORDERPULL_ALL"))
				{
					try
					{
						OrderRevise revise = (OrderRevise) mPendingOrderAction.getSerializableExtra("ARG_ORDERPULL_ALL");
						OrderPull pull = new OrderPull(revise.AccountID, revise.Market);

						if ((revise != null) && (revise.Revisions.size() > 0))
						{
							OrderRevise.Revision firstRevision = revise.Revisions.get(0);
							Position pos = null;
							if (firstRevision.Order == null)
							{
								pos = mT4Service.host.getAccountData().getPosition(revise.AccountID, revise.Market.getMarketID());
							}

							// Orders are resolved either from the attached Order objects or from
							// the position; if neither is available, the pull is sent with no
							// order IDs.
							if ((firstRevision.Order != null) || (pos != null))
							{
								// Flattens each revision and its linked orders into one list. For
								// example, one revision with two linked orders gives three entries
								// to check.
								List<OrderRevise.Revision> working = new ArrayList<>();

								for (OrderRevise.Revision r : revise.Revisions)
								{
									working.add(r);

									for (OrderRevise.Revision linked : r.LinkedOrders)
									{
										working.add(linked);
									}
								}

								for (OrderRevise.Revision r : working)
								{
									if (pos != null)
									{
										r.Order = pos.getOrder(r.OrderID);  // find the associated order
									}
									// Only held or working orders are added to the pull; filled,
									// cancelled or unresolved ones are skipped.
									if ((r.Order != null) && (r.Order.getIsHeld() || r.Order.getIsWorking()))
									{
										pull.OrderIDs.add(r.OrderID);
									}
								}
							}
						}

						mPendingOrderAction = null;
						pullOrder(pull);
					}
					catch (Exception e)
					{
						Log.e(TAG, "processPendingOrderAction(), Error retrieving OrderRevise from bundle.", e);
					}
				}
				else if (mPendingOrderAction.hasExtra("ARG_ORDERPULL"))
				{
					try
					{
						OrderPull pull = (OrderPull) mPendingOrderAction.getSerializableExtra("ARG_ORDERPULL");
						mPendingOrderAction = null;
						pullOrder(pull);
					}
					catch (Exception e)
					{
						Log.e(TAG, "processPendingOrderAction(), Error retrieving OrderPull from bundle.", e);
					}
				}
			}
		}



		@Override
		protected void onServiceConnected()
		{
			super.onServiceConnected();

			if (mT4Service != null)
			{
				// Handles any result that arrived while the service was disconnected, before the
				// list is rebuilt.
				processPendingOrderAction();
			}

			initializeOrders();

			if ((mT4Service != null) && (mT4Service.host.getAccountData() != null))
			{
				Account a = mT4Service.host.getAccountData().getActiveAccount();

				if (a != null)
				{
					mAccountID = a.AccountID;
				}
			}

			// Restored after mAccountID is set, because scroll state is keyed by account and is
			// skipped while the ID is empty.
			restoreContextSettings();
		}




		private void saveContextSettings()
		{
			if ((mContextWriter != null))
			{
				if ((mAccountID != null) && !mAccountID.isEmpty())
				{
					int firstPosition = mListView.getFirstVisiblePosition();
					View firstView = mListView.getChildAt(0);
					// Pixel offset of the first visible row below the list's top padding; 0 when
					// no rows are laid out. For example, a row at top 10 with padding 16 gives -6,
					// meaning it is partly scrolled off.
					int top = (firstView == null ? 0 : firstView.getTop() - mListView.getPaddingTop());

					// The key combines the account ID and the filter value, so each account/filter
					// pair keeps its own scroll position.
					String[] keyParts = {mAccountID, Integer.toString(mFilter.getValue())};
					mContextWriter.saveContextSetting(keyParts, "ScrollPos", firstPosition);
					mContextWriter.saveContextSetting(keyParts, "ScrollOffset", top);
				}
			}
		}


		private void restoreContextSettings()
		{
			if (mContextWriter != null)
			{
				if ((mAccountID != null) && !mAccountID.isEmpty())
				{
					int firstPosition = mListView.getFirstVisiblePosition();
					View firstView = mListView.getChildAt(0);
					int top = (firstView == null ? 0 : firstView.getTop() - mListView.getPaddingTop());

					String[] keyParts = {mAccountID, Integer.toString(mFilter.getValue())};
					// The current position and offset are the fallbacks, so with nothing saved the
					// list stays where it is.
					int scrollPosition = mContextWriter.getIntContextSetting(keyParts, "ScrollPos", firstPosition);
					int scrollOffset = mContextWriter.getIntContextSetting(keyParts, "ScrollOffset", top);

					// Skips a saved position that is past the current row count, such as after the
					// list has shrunk.
					if (scrollPosition < mListView.getCount())
					{
						mListView.setSelectionFromTop(scrollPosition, scrollOffset);
					}
				}
			}
		}





		@Override
		protected AccountDataHandler getAccountDataHandler()
		{
			return accountDataHandler;
		}

		AccountDataHandler accountDataHandler = new AccountDataHandler()
		{
			public void onActiveAccountChanged(Account account)
			{
				// Rebuilds only when the active account differs from the one shown. Work is posted
				// via mHandler rather than done inside the callback.
				if (!account.AccountID.equals(mAccountID))
				{
					FragmentRecentFills.this.mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							initializeOrders();
						}
					});
				}
			}


			public void onAccountComplete(Account account)
			{
				// Rebuilds when the account being shown finishes loading.
				if (account.AccountID.equals(mAccountID))
				{
					FragmentRecentFills.this.mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							initializeOrders();
						}
					});
				}
			}


			public void onTrades(final Account acct, final Position position, final List<Trade> trades)
			{
				// Posted for every account; onTrades itself drops trades for accounts other than
				// the active one.
				FragmentRecentFills.this.mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						FragmentRecentFills.this.onTrades(acct, position, trades);
					}
				});
			}

			public void onOrderRemoved(Account account, Position position, final List<Order> orders)
			{
				if (account.AccountID.equals(mAccountID))
				{
					FragmentRecentFills.this.mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeOrders(orders);
						}
					});
				}
			}


			public String getDescription()
			{
				return TAG;
			}
		};




		/**
		 * Clears the adapter and rebuilds it from every position and order of the active account.
		 * Consecutive trades of one order are merged whenever TradeItem.aggregate accepts them.
		 * tradeNumber counts new items within one order and restarts at 0 for the next order.
		 */
		private void initializeOrders()
		{
			if (mT4Service != null)
			{
				if (ContextSettings.persistent.getString(RECENTFILLS_MARKET_FILTER_MARKETID, "").length() > 0)
				{
					mMarketFilterDescriptionText.setText(ContextSettings.persistent.getString(RECENTFILLS_MARKET_FILTER_DESCR, "?"));
					mMarketFilterView.setVisibility(View.VISIBLE);
				}
				else
				{
					mMarketFilterView.setVisibility(View.GONE);
				}

				Account activeAccount = mT4Service.host.getAccountData().getActiveAccount();
				if (activeAccount != null)
				{
					mListAdapter.clear();

					List<TradeItem> filteredOrders = new ArrayList<TradeItem>();

					if (activeAccount != null)
					{
						// Locks the account while its positions, orders and trades are iterated.
						synchronized (activeAccount)
						{
							Market market;
							for (Position position : activeAccount.getPositions())
							{
								Iterable<Order> orders = position.getOrders();

								for (Order order : orders)
								{
									TradeItem existingTradeItem = null;
									int tradeNumber = 0;
									for (Trade trade : order.getTrades())
									{
										if (!filterTrade(trade))
										{
											// A new item is started when there is none yet for
											// this order or aggregate refuses the trade. A trade
											// whose market cannot be found is dropped and does not
											// reset existingTradeItem.
											if ((existingTradeItem == null) || !existingTradeItem.aggregate(trade))
											{
												market = mT4Service.host.getMarketData().getMarket(trade.getMarketID());
												if (market != null)
												{
													existingTradeItem = new TradeItem(trade, market, tradeNumber);
													filteredOrders.add(existingTradeItem);
													tradeNumber++;
												}
											}
										}
									}
								}

							}
						}
					}

					mListAdapter.addTrades(filteredOrders);

					// The shown account ID is set only after a rebuild, which is what the account
					// callbacks compare against.
					mAccountID = activeAccount.AccountID;
					mListAdapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Adds incoming trades for the active account only, merging each into the adapter's top
		 * item when aggregate allows and otherwise adding a new item. The market comes from the
		 * position, so one batch belongs to one market.
		 */
		private void onTrades(Account account, Position position, List<Trade> trades)
		{
			if (mT4Service != null)
			{
				Account activeAccount = mT4Service.host.getAccountData().getActiveAccount();
				Market market = mT4Service.host.getMarketData().getMarket(position.MarketID);
				if ((market != null) && (activeAccount != null) && (account != null))
				{
					if (account.AccountID.equals(activeAccount.AccountID))
					{
						// Numbering restarts at 0 for each batch, independent of items already in
						// the list.
						int tradeNumber = 0;
						for (Trade t : trades)
						{
							if (filterTrade(t))
							{
								continue;
							}
							TradeItem existingTradeItem = mListAdapter.getTopTradeItem();
							if ((existingTradeItem == null) || !existingTradeItem.aggregate(t))
							{
								TradeItem item = new TradeItem(t, market, tradeNumber);
								mListAdapter.addTrade(item, true);
								tradeNumber++;
							}
						}

						mListAdapter.notifyDataSetChanged();
					}
				}
			}
		}

		private void removeOrders(List<Order> orders)
		{
			boolean anyRemoved = false;

			for (Order o : orders)
			{
				// Passes false so the adapter does not refresh per order; a single notify after
				// the loop covers all removals.
				if (mListAdapter.removeOrder(o, false))
				{
					anyRemoved = true;
				}
			}

			if (anyRemoved)
			{
				mListAdapter.notifyDataSetChanged();
			}
		}


		/**
		 * Returns true when the trade should be hidden. With no stored market ID nothing is
		 * hidden; with filter "A", a trade in market "B" returns true and one in "A" returns
		 * false.
		 */
		private boolean filterTrade(Trade trade)
		{
			String filterMarketID = ContextSettings.persistent.getString(RECENTFILLS_MARKET_FILTER_MARKETID, "");
			return (filterMarketID.length() > 0 && !filterMarketID.equals(trade.getMarketID()));
		}


		/**
		 * Context menu entries; value serves as both the menu item ID and its sort order, and get
		 * maps a selected item ID back to the entry.
		 */
		private enum ContextMenuItem
		{
			TradeContract(0, R.string.orderbook_item_context_menu_tradecontract),
			ReviseOrder(1, R.string.orderbook_item_context_menu_reviseorder),
			PullOrder(2, R.string.orderbook_item_context_menu_pullorder),
			FilterToMarket(3, R.string.context_menu_filter_to_market);

			private final int value;
			private final int descr;
			private static Map<Integer, ContextMenuItem> map = new HashMap<>();

			static
			{
				for (ContextMenuItem s : ContextMenuItem.values())
				{
					map.put(s.getValue(), s);
				}
			}


			private ContextMenuItem(int value, int descr)
			{
				this.value = value;
				this.descr = descr;
			}

			public int getValue()
			{
				return value;
			}

			public String getDescription()
			{
				return T4Application.getContext().getString(descr);
			}

			public static ContextMenuItem get(int value)
			{
				return map.get(value);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			if (v.getId() == R.id.recent_fills_list)
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

				TradeItem item = (TradeItem) mListAdapter.getItem(info.position);

				menu.setHeaderTitle(item.getMarket().getDescription());
				// Only the trade-contract and filter-to-market entries are offered for fills.
				menu.add(Menu.NONE, ContextMenuItem.TradeContract.getValue(), ContextMenuItem.TradeContract.getValue(), ContextMenuItem.TradeContract.getDescription());
				menu.add(Menu.NONE, ContextMenuItem.FilterToMarket.getValue(), ContextMenuItem.FilterToMarket.getValue(), ContextMenuItem.FilterToMarket.getDescription());
			}
		}


		@Override
		public boolean onContextItemSelected(MenuItem item)
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			TradeItem tradeItem = (TradeItem) mListAdapter.getItem(info.position);

			ContextMenuItem ci = ContextMenuItem.get(item.getItemId());
			switch (ci)
			{
				case TradeContract:
					if (tradeItem != null)
					{
						Market m = tradeItem.getMarket();
						if (m != null)
						{
							displayLadder(m);
						}
					}
					break;

				case FilterToMarket:
					onFilterToMarketItem(tradeItem);
					break;

				case ReviseOrder:
				case PullOrder:
					// not applicable to fills.
					break;
			}

			return true;
		}



		private MarketData getMarketData()
		{
			if (mT4Service != null)
			{
				return mT4Service.host.getMarketData();
			}

			return null;
		}






		private void onViewOrderDetail(TradeItem item)
		{
			if (mT4Service != null)
			{
				try
				{
					Account activeAccount = mT4Service.host.getAccountData().getActiveAccount();
					Market market = item.getMarket();
					String orderID = item.getOrderID();
					// Any missing account, position or order makes a call here throw; the catch
					// below turns that into a toast.
					Position pos = activeAccount.getPosition(market.getMarketID(), false);
					Order ord = pos.getOrder(orderID);


					Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
					intent.putExtra("ARG_ACCOUNT_ID", activeAccount.AccountID);
					intent.putExtra("ARG_MARKET_ID", market.getMarketID());
					intent.putExtra("ARG_ORDER_ID", ord.getUniqueID());
					startActivity(intent);
				}
				catch (Exception e)
				{
					Log.e(TAG, "onReviseOrderBookItem(), Error", e);
					displayAlertToast(getString(R.string.order_revise_failed), false);
				}
			}
		}



		private void onFilterToMarketItem(TradeItem item)
		{
			if (mT4Service != null)
			{
				String marketID = item.getMarket().getMarketID();
				// The filter is written to persistent settings, so it also applies the next time
				// this view is created; the list is then rebuilt under it.
				ContextSettings.persistent.saveString(RECENTFILLS_MARKET_FILTER_MARKETID, marketID);
				ContextSettings.persistent.saveString(RECENTFILLS_MARKET_FILTER_DESCR, mT4Service.host.getMarketData().getFormattedMarketDescription(item.getMarket()));
				initializeOrders();
			}
		}

		private void onClearMarketFilter()
		{
			// Removing both keys turns filterTrade off, and initializeOrders hides the bar and
			// rebuilds the full list.
			ContextSettings.persistent.remove(RECENTFILLS_MARKET_FILTER_MARKETID);
			ContextSettings.persistent.remove(RECENTFILLS_MARKET_FILTER_DESCR);
			initializeOrders();
		}


		private PriceFormatter priceFormatter = new PriceFormatter()
		{
			@Override
			public String formatPrice(Market market, Price price)
			{
				// Falls back to the price's own string form when the service is not connected.
				MarketData md = FragmentRecentFills.this.getMarketData();
				if (md != null)
				{
					return md.getFormattedDisplayPrice(market, price);
				}
				else
				{
					return price.toString();
				}
			}
		};

	}
