/*
 * Adapter for the chart view of a quote board page, keeping one QuoteBoardChartItem per page entry
 * and drawing each as a row with a mode icon, a name and a chart tile. update rebuilds the item
 * list from the page, reusing items by entry identity, and getView recycles rows and hands them to
 * updateView. updateView starts loadMarket for items still Restored, diffs the row's cached
 * snapshot to choose what to redraw, and loads the chart from the default profile. loadMarket
 * resolves the contract and market and wraps it in an ExpiryMarket; when that market is ready,
 * onMarketReady stores its snapshot, marks the item Complete, subscribes best-only depth and
 * notifies the list so rows redraw.
 */
package com.mitetia.t4android.quoteboard;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitetia.api.Contract;
import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketDataChange;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.application.chart.IMarketFormatter;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.application.chart.chartdata.dataprovider.EmptyBarDataProvider;
import com.mitetia.application.chart.chartdata.dataprovider.IBarDataProvider;
import com.mitetia.application.chart.chartdata.dataprovider.T4BarDataProvider;
import com.mitetia.application.chart.markets.ExpiryMarket;
import com.mitetia.application.chart.markets.IChartMarket;
import com.mitetia.application.chart.settings.ChartProfile;
import com.mitetia.application.chart.settings.ChartProfiles;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.connection.T4Service;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.definitions.MarketMode;
import com.mitetia.definitions.StrategyType;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.ChartTileView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class QuoteBoardChartListAdapter extends BaseAdapter {
	private static final String TAG = "QBChartListAdapter";

	/**
	 * Supplies the service on demand; it can return null, which updateView and onMarketReady treat
	 * as nothing to do.
	 */
	public static interface ServiceAccess {
		public T4Service getService();
	}

	private final QuoteBoardPage mPage;
	private ServiceAccess mServiceAccess;

	private ArrayList<QuoteBoardChartItem> mItems = new ArrayList<QuoteBoardChartItem>();
	/**
	 * Bound to the looper of the thread that builds the adapter; market-ready callbacks are posted
	 * through it so item state and notifyDataSetChanged run on that thread.
	 */
	private final Handler mHandler = new Handler();

	public QuoteBoardChartListAdapter(QuoteBoardPage page, ServiceAccess svcAccess) {
		mPage = page;
		mServiceAccess = svcAccess;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is just the position, so it does not follow an item when update reorders the
		// list.
		return position;
	}

	/**
	 * Rows are recycled, so the holder is built only on inflation and all per-item binding happens
	 * in updateView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final QuoteBoardChartItem item = mItems.get(position);

		boolean createView = false;
		View resultView = convertView;

		if (resultView == null) {
			createView = true;

			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, which is why layout params are set by hand right after.
			resultView = inflater.inflate(R.layout.quoteboard_chart_list_item, null);
			resultView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			// The formatter reads the item currently bound to this row from the view tag; the item
			// captured here is only the fallback, since a recycled row later shows other items.
			final View tagView = resultView;
			ViewHolderItem viewHolder = new ViewHolderItem();
			viewHolder.modeIndicatorImageView = (ImageView) resultView.findViewById(R.id.qb_item_mode_indicator);
			viewHolder.marketNameTextView = (TextView) resultView.findViewById(R.id.qb_item_market_name);

			viewHolder.chartView = (ChartTileView) resultView.findViewById(R.id.qb_item_chart);
			viewHolder.chartView.setMarketFormatter(new IMarketFormatter() {
				@Override
				public String getFormattedMarketDescription(Market m) {
					MarketData marketData = mServiceAccess.getService().host.getMarketData();
					Object boundItem = tagView.getTag(R.id.quoteboard_item);
					QuoteBoardChartItem current = (boundItem instanceof QuoteBoardChartItem) ? (QuoteBoardChartItem) boundItem : item;
					return current.getMarketDescription(marketData);
				}

				@Override
				public String getFormattedExpiryDescription(Market m) {
					MarketData marketData = mServiceAccess.getService().host.getMarketData();
					if(marketData != null) {
						return marketData.getFormattedMarketExpiryDescription(m);
					}
					return m.getExpiryDescription();
				}
			});

			// The holder occupies the default tag; the bound item and its last drawn snapshot live
			// under their own tag keys.
			resultView.setTag(viewHolder);
		}

		updateView(resultView, item, createView);

		return resultView;
	}

	public QuoteBoardChartItem getQuoteBoardItem(int position) {
		return mItems.get(position);
	}

	/**
	 * newQuoteBoardItem marks a freshly inflated row and forces a depth subscription for the
	 * item's market.
	 */
	public void updateView(View v, QuoteBoardChartItem item, boolean newQuoteBoardItem)
	{
		T4Service service = mServiceAccess.getService();
		if (service == null) {
			return;
		}

		MarketData md = service.host.getMarketData();
		if (md == null) {
			return;
		}

		// Only Restored items start a lookup. If the contract is not found the state stays
		// Restored and the lookup is retried on the next redraw; a missing market sets
		// WaitingForMarkets and stops retries here.
		if ((item.getMarket() == null) && (item.getItemState() == QuoteBoardChartItem.ItemState.Restored) && (md != null)) {
			loadMarket(item, md);
		}

		ViewHolderItem viewHolder = (ViewHolderItem)v.getTag();

		if (viewHolder == null) {
			Log.e(TAG, "updateView(), ViewHolder not Found, item: " + item);
			return;
		}

		EnumSet<MarketDataChange> changes = EnumSet.noneOf(MarketDataChange.class);
		boolean forceTTSubscription = newQuoteBoardItem;

		// The row already shows this item and its market is unchanged, so only what differs from
		// the cached snapshot is redrawn.
		if (item.equals(v.getTag(R.id.quoteboard_item))
				&& (!item.getMarketChanged())) {

			Object oSnapshot = v.getTag(R.id.quoteboard_marketdatasnapshot);
			if ((oSnapshot != null) && (oSnapshot instanceof MarketDataSnapshot)) {
				MarketDataSnapshot viewSnapshot = (MarketDataSnapshot) oSnapshot;

				// A cached snapshot with an empty market ID holds no real market, so everything is
				// redrawn.
				if (viewSnapshot.market.getMarketID().length() > 0) {
					changes = item.getChanges(viewSnapshot);
				}
				else {
					changes = EnumSet.allOf(MarketDataChange.class);
				}
			}
			else {
				changes = EnumSet.allOf(MarketDataChange.class);
			}
		}
		else {
			// force the chart to update
			changes = EnumSet.allOf(MarketDataChange.class);
			// A rebound row or changed market needs a depth subscription for the market now shown.
			forceTTSubscription = true;
		}

		// Cached after the comparison, so the next call diffs against what this call drew.
		v.setTag(R.id.quoteboard_item, item);
		v.setTag(R.id.quoteboard_marketdatasnapshot, item.Snapshot);

		if ((changes.contains(MarketDataChange.Description)) && (viewHolder.marketNameTextView != null)) {
			viewHolder.marketNameTextView.setText( item.getMarketDescription() );
		}

		if ((viewHolder.modeIndicatorImageView != null) && changes.contains(MarketDataChange.Mode)) {
			MarketMode mode = item.Snapshot.getMarketMode();
			viewHolder.modeIndicatorImageView.setImageResource(T4Application.instance().getDrawableResourceId(mode.getIconResID()));
		}

		// The chart is reloaded from the default chart profile on every call, whatever changed;
		// the market in the load args may still be null.
		ChartProfile cp = ChartProfiles.getDefaultProfile();
		DataLoadArgs loadArgs = new DataLoadArgs.Builder()
				.setMarket(item.getMarket())
				.setChartType(cp.getChartType())
				.setBarInterval(cp.Data.barInterval)
				.setCloseWithSettlement(cp.Data.CloseWithSettlement)
				.setSession(cp.Data.SessionConfig.getSessionTimeRange())
				.setAnchorToSession(cp.Data.SessionConfig.AlignBarsToSession)
				.createDataLoadArgs();

		IBarDataProvider dataProvider = service != null
				? new T4BarDataProvider(service.host, loadArgs)
				: new EmptyBarDataProvider();

		viewHolder.chartView.displayProfile(cp, dataProvider);
		// Subscribes only for new rows or rebinding, so routine redraws of the same item do not
		// resubscribe.
		if(item.getMarket() != null && forceTTSubscription) {
			// request best-only depth for the item's market
			md.subscribeForMarketDepth(item.getMarket().getAPIMarket(), DepthBuffer.Smart, DepthLevels.BestOnly);
		}
	}

	/**
	 * Resolution order: contract by exchange and contract ID; then a specific market when a market
	 * ID is set without extra detail, or the first market when no ID is set; "+1" with a base
	 * market picks the market after the base. An ID plus any other extra detail leaves no market
	 * and the item waits.
	 */
	public void loadMarket(QuoteBoardChartItem qbItem, MarketData marketData) {
		if ((qbItem == null) || (marketData == null)) {
			return;
		}

		Log.d(TAG, "loadMarket(), Item: " + qbItem);

		Market market = null;

		Contract contract = marketData.getContract(qbItem.PageEntry.ExchangeID, qbItem.PageEntry.ContractID);

		if (contract != null) {
			qbItem.setContract(contract);
			// Read after setContract because getMarketID uses the contract to rewrite
			// delayed-exchange IDs.
			String marketID = qbItem.getMarketID();

			if ((marketID != null) && (!marketID.isEmpty()) && ((qbItem.PageEntry.Extra == null) || qbItem.PageEntry.Extra.isEmpty())) {
				// User selected a specific Market for this Item in the QuoteBoard editor
				market = marketData.getMarket(qbItem.getExchangeID(), qbItem.getContractID(), qbItem.getMarketID(), qbItem.PageEntry.ContractType_2, qbItem.PageEntry.StrategytType, qbItem.PageEntry.StrikePrice);
			} else if ((marketID == null) || (marketID.isEmpty())) {
				// User only selected a Contract for this Item in the QuoteBoard editor,
				// so pick the first Market on the list of active Markets
				market = marketData.getFirstMarket(qbItem.getExchangeID(), qbItem.getContractID());
			}

			if ((qbItem.getMarketExtraDetail() != null) && (!qbItem.getMarketExtraDetail().isEmpty())) {
				if (qbItem.getMarketExtraDetail().equals("+1")) // User requested 'Next Expiry' wrt to a Base Market
				{
					if ((qbItem.getBaseMarketID() != null) && (!qbItem.getBaseMarketID().isEmpty())) {
						Market baseMarket = marketData.getMarket(qbItem.getExchangeID(), qbItem.getContractID(), qbItem.getBaseMarketID());
						if (baseMarket != null) {
							market = marketData.getNextMarket(baseMarket);
						}
					}
				}
			}

			// A plain outright future whose last trading date is before the contract's trade date
			// at the current remote time has expired, so it is moved once to the next expiry.
			if ((market != null) && (market.getLastTradingDate().compareTo(contract.getTradeDate(marketData.getService().getRemoteTime())) < 0) && market.getContractType().equals(ContractType.Future) && market.getStrategyType().equals(StrategyType.None)) {
				market = marketData.getNextMarketExpiry(market);
			}

			if (market != null) {
				Log.d(TAG, "loadMarket(), Market: " + market.getMarketID() + ", Item: " + qbItem);

				{
					IChartMarket mktChart = new ExpiryMarket( market );
					// Set before readiness is known; the page entry is only rewritten if the
					// market is already ready at this point.
					qbItem.setMarket(mktChart);

					// Ready now means onMarketReady runs at once; otherwise the handler posts it
					// through mHandler when readiness arrives.
					if(mktChart.isReady( new IChartMarket.OnMarketReadyHandler() { @Override
																				   public void onMarketReady(final IChartMarket market) {
						mHandler.post(new Runnable() { @Override
													   public void run() {
							QuoteBoardChartListAdapter.this.onMarketReady( qbItem, market );
						}});
					}
					} ) )
					{
						onMarketReady( qbItem, mktChart );
					}

					// The readiness handler is already registered when initialize is called.
					mktChart.initialize(marketData.getService());
				}
			}
			else {
				Log.d(TAG, "loadMarket(), Market Not Found. Item: " + qbItem);
				// WaitingForMarkets stops updateView from repeating this lookup for the item.
				qbItem.setItemState(QuoteBoardChartItem.ItemState.WaitingForMarkets);
			}
		}
	}

	/**
	 * Does nothing without a service or market data, leaving the item in its current state.
	 */
	private void onMarketReady( final QuoteBoardChartItem qbItem, final IChartMarket mktChart ) {
		T4Service service = mServiceAccess.getService();
		if (service == null) {
			return;
		}

		MarketData marketData = service.host.getMarketData();
		Market m = mktChart.getAPIMarket();
		if ((marketData != null) && (m != null))
		{
			// A missing snapshot keeps the old one, but the item is still marked Complete.
			MarketDataSnapshot mds = marketData.getMarketDataSnapshot(m.getMarketID());
			if (mds != null) {
				qbItem.Update(mds);
			}
			qbItem.setItemState(QuoteBoardChartItem.ItemState.Complete);

			// request best-only depth for the market
			marketData.subscribeForMarketDepth(m, DepthBuffer.Smart, DepthLevels.BestOnly);
			// Redraws the list so getView picks up the new snapshot, description and chart market.
			notifyDataSetChanged();
		}
	}

	/**
	 * Items are matched to page entries by reference, so one whose entry is still on the page
	 * keeps its market and state; entries without an item get a new Restored item, and items of
	 * removed entries are dropped.
	 */
	public void update() {
		List<QuoteBoardChartItem> oldList = mItems;
		mItems = new ArrayList<QuoteBoardChartItem>();

		for (QuoteBoardPage.PageEntry pe : mPage.Entries) {
			Integer qbi = null;
			for (int i = 0; i < oldList.size(); i++) {
				QuoteBoardChartItem qbItem = oldList.get(i);
				if (pe == qbItem.PageEntry) {
					qbi = i;
					break;
				}
			}
			if (qbi != null) {
				mItems.add(oldList.get(qbi));
				// intValue picks remove by index; passing the Integer would instead remove by
				// equality and drop nothing. Removal also lets each old item be reused at most
				// once.
				oldList.remove(qbi.intValue());
			} else {
				mItems.add(new QuoteBoardChartItem(pe));
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	private class ViewHolderItem {
		ImageView modeIndicatorImageView;
		TextView marketNameTextView;
		ChartTileView chartView;
	}
}
