/*
 * Feeds a drag-sortable list of quote board rows, one QuoteBoardItem per entry of a
 * QuoteBoardPage, each row showing a market name, mode icon, last trade price and net change.
 * update() rebuilds the item list from the page's entries. getView() inflates or reuses a row and
 * hands it to updateView(), which resolves the item's market through loadMarket() when needed and
 * then redraws only the fields whose data changed since the row was last drawn. Rows remember the
 * item and market snapshot they last showed in view tags. Market depth subscriptions are requested
 * when a row is newly bound or a market is loaded.
 */
package com.mitetia.t4android.quoteboard;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortItemView;
import com.mitetia.api.Contract;
import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketDataChange;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.PriceVolume;
import com.mitetia.application.quoteboard.QuoteBoardItem;
import com.mitetia.application.quoteboard.QuoteBoardItem.ItemState;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.PriceDisplayMode;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.definitions.MarketMode;
import com.mitetia.definitions.StrategyType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class CondensedQuoteBoardListAdapter extends BaseAdapter {

	static private final String TAG = "QuoteBoardListAdapter";

	/**
	 * Rows in page-entry order; update() replaces the whole list, so positions are only valid
	 * until the next update() call.
	 */
	private ArrayList<QuoteBoardItem> mItems = new ArrayList<>();
	/**
	 * Read on every bind and redraw to show or hide drag handles; changing it has no visible
	 * effect until rows are redrawn, e.g. after notifyDataSetChanged().
	 */
	private boolean mEditMode = false;

	private final QuoteBoardPage mPage;
	private MarketDataAccess mMarketDataAccess;

	/**
	 * Caches a row's child views so redraws skip findViewById. priceMode records the display mode
	 * the row was last drawn with, so a settings change forces a full redraw. Any child may be
	 * null if the layout lacks it, and every use checks for that.
	 */
	private class ViewHolderItem {
		ImageView dragHandleImageViewItem;
		TextView marketFullNameTextViewItem;
		ImageView modeIndicatorImageViewItem;
		TextView netChangeTextViewItem;
		TextView lastTradePriceTextViewItem;
		PriceDisplayMode priceMode;
	}

	public CondensedQuoteBoardListAdapter(QuoteBoardPage page, MarketDataAccess marketDataAccess){
		mPage = page;
		mMarketDataAccess = marketDataAccess;
	}

	public boolean getEditMode() { return mEditMode; }
	public void setEditMode(boolean value) {mEditMode = value; }

	@Override public int getCount() { return mItems.size(); }
	@Override public Object getItem(int position) { return mItems.get(position); }
	@Override public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = convertView;
		ViewHolderItem viewHolderItem = null;
		// A recycled convertView already carries its holder, so only a freshly inflated row sets
		// init, which updateView treats as a request to subscribe for depth.
		boolean init = false;

		if (result == null) {
			init = true;
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			result = inflater.inflate(R.layout.quoteboard_list_item_condensed, parent, false);
			// Replaces the inflated params with full width and wrapped height.
			result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			viewHolderItem = new ViewHolderItem();
			viewHolderItem.dragHandleImageViewItem = (ImageView) result.findViewById(R.id.qb_item_draghandle);
			viewHolderItem.marketFullNameTextViewItem = (TextView) result.findViewById(R.id.qb_item_market_full);
			viewHolderItem.modeIndicatorImageViewItem = (ImageView) result.findViewById(R.id.qb_item_mode_indicator);
			viewHolderItem.lastTradePriceTextViewItem = (TextView) result.findViewById(R.id.qb_item_lasttradeprice);
			viewHolderItem.netChangeTextViewItem = (TextView) result.findViewById(R.id.qb_item_netchange);

			if ((viewHolderItem.dragHandleImageViewItem != null) && mEditMode)
				viewHolderItem.dragHandleImageViewItem.setVisibility(View.VISIBLE);
			else if (viewHolderItem.dragHandleImageViewItem != null)
				viewHolderItem.dragHandleImageViewItem.setVisibility(View.GONE);

			// The fade background colour is applied once at inflation, not on later redraws.
			if (viewHolderItem.lastTradePriceTextViewItem != null)
				viewHolderItem.lastTradePriceTextViewItem.setBackgroundColor(AppSettings.instance.getDisplaySettings().TradeColorFade);

			// The holder goes in the plain tag, which is where updateView looks for it.
			result.setTag(viewHolderItem);
		}

		updateView(result, mItems.get(position), init);

		return result;
	}

	public QuoteBoardItem getQuoteBoardItem(int position) { return mItems.get(position); }

	/**
	 * registerChanges asks for a depth subscription once the row is drawn; it is also forced on
	 * when the row is bound to a different item or the item's market changed.
	 */
	public void updateView(View convertView, QuoteBoardItem item, boolean registerChanges) {

		MarketData md = mMarketDataAccess.getMarketData();
		// An item restored from settings has no market until market data exists, so it is resolved
		// lazily here; a row drawn before data arrives retries on each later redraw.
		if ((item.getMarket() == null) && (item.getItemState() == ItemState.Restored) &&
				(md != null))
		{
			loadMarket(item, mMarketDataAccess.getMarketData());
		}

		View result = convertView;
		ViewHolderItem viewHolderItem = (ViewHolderItem)result.getTag();
		// When the passed view is a DragSortItemView without a holder, result is switched to its
		// wrapped child, so the item and snapshot tags below are also read from and written to
		// that child.
		if (viewHolderItem == null && result instanceof DragSortItemView) {
			// for some rows the tag is on the first child (inside a holding framelayout).
			if (((DragSortItemView) result).getChildCount() > 0) {
				result = ((DragSortItemView) result).getChildAt(0);
				if (result != null)
					viewHolderItem = (ViewHolderItem)result.getTag();
			}

		}
		// Without a holder nothing is drawn and no depth subscription is made.
		if(viewHolderItem == null) {
			// view holder not found.
			Log.e(TAG, "updateView(), ViewHolder not Found, item: " + item);
			return;
		}

		if ((viewHolderItem.dragHandleImageViewItem != null) && mEditMode)
			viewHolderItem.dragHandleImageViewItem.setVisibility(View.VISIBLE);
		else if (viewHolderItem.dragHandleImageViewItem != null)
			viewHolderItem.dragHandleImageViewItem.setVisibility(View.GONE);

		EnumSet<MarketDataChange> changeSet = EnumSet.noneOf(MarketDataChange.class);

		boolean priceModeChanged = (viewHolderItem.priceMode != AppSettings.instance.MarketData.PriceDisplay);
		if (priceModeChanged) {
			viewHolderItem.priceMode = AppSettings.instance.MarketData.PriceDisplay;
		}

		// If view was just created || If items don't match || If current item market changed
		if (!item.equals(result.getTag(R.id.quoteboard_item)) || item.getMarketChanged()) {
			// all Fields need to be populated.
			changeSet = EnumSet.allOf(MarketDataChange.class);
			// Binding a row to another item, including a first bind where the item tag is still
			// null, or a changed market, redraws every field and subscribes for depth.
			registerChanges = true;

		} else {
			// fields only need to be updated if they have changed.
			Object tagSnapshotObject = result.getTag(R.id.quoteboard_marketdatasnapshot);
			if ((tagSnapshotObject == null) ||
					!(tagSnapshotObject instanceof MarketDataSnapshot)) {
				// populate all fields if tag is null.
				changeSet = EnumSet.allOf(MarketDataChange.class);
			} else {
				MarketDataSnapshot viewSnapshot = (MarketDataSnapshot)tagSnapshotObject;
				// A stored snapshot with an empty market ID gives nothing to compare against, so
				// the whole row is redrawn.
				if (viewSnapshot.market.getMarketID().length() > 0)
					changeSet = item.getChanges(viewSnapshot);
				else
					changeSet = EnumSet.allOf(MarketDataChange.class);
			}
		}
		if (priceModeChanged)
			changeSet = EnumSet.allOf(MarketDataChange.class);
		// Both tags are stored before drawing, so the next call diffs against this snapshot even
		// when drawing stops early because market data is missing.
		result.setTag(R.id.quoteboard_item, item);
		result.setTag(R.id.quoteboard_marketdatasnapshot, item.Snapshot);

		// Market Name
		if (changeSet.contains(MarketDataChange.Description) && (viewHolderItem.marketFullNameTextViewItem != null)) {
			viewHolderItem.marketFullNameTextViewItem.setText(item.getMarketDescription(mMarketDataAccess.getMarketData()));
		}

		// Without market data only the name can be drawn; the price fields and the depth
		// subscription wait for a later call.
		if (md == null)
			return;

		// market mode icon
		if ((viewHolderItem.modeIndicatorImageViewItem != null) && changeSet.contains(MarketDataChange.Mode)) {
			MarketMode marketMode = item.Snapshot.getMarketMode();
			viewHolderItem.modeIndicatorImageViewItem.setImageResource(T4Application.instance().getDrawableResourceId(marketMode.getIconResID()));
		}

		// Last Trade
		if ((viewHolderItem.lastTradePriceTextViewItem != null) && changeSet.contains(MarketDataChange.LastTradePrice)) {
			// Whether the shown last trade accumulates volume or includes spread trades follows
			// the current market-data settings.
			PriceVolume lastTrade = item.Snapshot.getDisplayLastTrade(AppSettings.instance.MarketData.LastTradeCumulativeVolume, AppSettings.instance.MarketData.LastTradeIncludesSpreads);

			// Last Trade Data
			if (changeSet.contains(MarketDataChange.LastTradePrice)) {
				viewHolderItem.lastTradePriceTextViewItem.setText(md.getFormattedDisplayPrice(item.getMarket(), lastTrade.Price));
			}
		}

		// Market - Net Change
		if ((viewHolderItem.netChangeTextViewItem != null) && changeSet.contains(MarketDataChange.NetChange)) {

			com.mitetia.definitions.priceconversion.Price val = item.Snapshot.getNetChange( AppSettings.instance.MarketData.LastTradeIncludesSpreads, AppSettings.instance.MarketData.UseHeldSettlement);
			viewHolderItem.netChangeTextViewItem.setText(md.getFormattedNetChange(item.getMarket(), val));
			if (val != null) {
				// Below zero uses the negative colour, zero and above the positive one; a null
				// change is still passed for formatting but leaves the previous colour in place.
				if (val.compareTo(Price.Zero) < 0)
					viewHolderItem.netChangeTextViewItem.setTextColor(AppSettings.instance.getDisplaySettings().NegativeValueColor);
				else
					viewHolderItem.netChangeTextViewItem.setTextColor(AppSettings.instance.getDisplaySettings().PositiveValueColor);
			}
		}
		// Market Depth
		if ((item.getMarket() != null) && (registerChanges))
			md.subscribeForMarketDepth(item.getMarket(), getDepthBuffer(), DepthLevels.BestOnly);
	}


	/**
	 * Chooses depth buffering from the current screen width: a 411dp-wide phone gets Smart, a
	 * 600dp tablet gets SmartTrade, and 598dp is the first width that gets SmartTrade.
	 */
	private DepthBuffer getDepthBuffer() {
		int screenWidthDp = T4Application.getContext().getResources().getConfiguration().screenWidthDp;
		return screenWidthDp < 598 ? DepthBuffer.Smart : DepthBuffer.SmartTrade; // wider screens use SmartTrade
	}

	/**
	 * Resolves the item's contract and market from market data, fills its snapshot and marks it
	 * Complete, or WaitingForMarkets when no market is found. A null item or null market data does
	 * nothing.
	 */
	public void loadMarket(QuoteBoardItem item, MarketData mktData) {
		if ((item != null) &&
			(mktData != null)) {
			Log.d(TAG, "loadMarket(), Item: " + item);

			Contract qbContract = mktData.getContract(item.PageEntry.ExchangeID, item.PageEntry.ContractID);
			if (qbContract != null) {
				item.setContract(qbContract);
			} else {
				// Without the contract the item keeps its current state, so a Restored item is
				// tried again on its next redraw.
				return;
			}

			Market m = null;

			String marketID = item.getMarketID();
			// A stored market ID with no extra detail is looked up exactly; with no market ID the
			// contract's first market is used; a market ID with extra detail leaves m null here
			// and relies on the +1 case below.
			if (((marketID != null) && !marketID.isEmpty()) && (item.PageEntry.Extra.isEmpty())) {
				m = mktData.getMarket(item.getExchangeID(), item.getContractID(), item.getMarketID(), item.PageEntry.ContractType_2, item.PageEntry.StrategytType, item.PageEntry.StrikePrice);
			} else if ((marketID == null) || marketID.isEmpty()) {
				m = mktData.getFirstMarket(item.getExchangeID(), item.getContractID());
			}

			// +1 Spread Case
			if ((item.getMarketExtraDetail() != null) && !item.getMarketExtraDetail().isEmpty() && item.getMarketExtraDetail().equals("+1") &&
					(item.getBaseMarketID() != null) && !item.getBaseMarketID().isEmpty()) {
				// For a "+1" extra detail with a base market ID, the market following the base
				// replaces any market found above; if the base market is not found, the earlier
				// result stands.
				Market baseMarket = mktData.getMarket(item.getExchangeID(), item.getContractID(), item.getBaseMarketID());
				if (baseMarket != null)
					m = mktData.getNextMarket(baseMarket);
			}

			// Roll an expired future outright to the next expiry
			if ((m != null) && (m.getLastTradingDate().compareTo(qbContract.getTradeDate(mktData.getService().getRemoteTime())) < 0) &&
					(m.getContractType().equals(ContractType.Future) && (m.getStrategyType().equals(StrategyType.None)))) {
				// A plain future outright whose last trading date is before the contract's trade
				// date at the service's remote time moves forward one expiry; only one step is
				// taken per load.
				m = mktData.getNextMarketExpiry(m);
			}

			// If Market Loaded, load snapshot
			if (m != null) {
				Log.d(TAG, "loadMarket(), Market: " + m.getMarketID() + ", Item: " + item);

				item.setMarket(m);
				MarketDataSnapshot snapshot = mktData.getMarketDataSnapshot(m.getMarketID());
				if(snapshot != null)
					item.Update(snapshot);

				// The item is marked Complete even when no snapshot exists yet.
				item.setItemState(ItemState.Complete);

				// Depth is subscribed through the adapter's own market data access, not through
				// the mktData argument.
				MarketData md = mMarketDataAccess.getMarketData();
				if (md != null)
					md.subscribeForMarketDepth(m, getDepthBuffer(), DepthLevels.BestOnly);
			} else {
				Log.d(TAG, "loadMarket(), Market Not Found. Item: " + item);
				item.setItemState(ItemState.WaitingForMarkets);
			}

		}
	}

	/**
	 * Rebuilds mItems in the page's entry order, reusing the existing item for each entry so its
	 * market and snapshot survive, creating items for new entries and dropping items whose entries
	 * left the page. For old items [A for e1, B for e2] and entries [e2, e3], the result is [B,
	 * new item for e3].
	 */
	public void update() {
		List<QuoteBoardItem> fromList = mItems;
		mItems = new ArrayList<QuoteBoardItem>();

		for (QuoteBoardPage.PageEntry p : mPage.Entries) {
			Integer index = null;
			for (int i = 0; i < fromList.size(); i++) {
				QuoteBoardItem item = fromList.get(i);
				// Matching is by object identity, so two entries with equal content still get
				// separate items.
				if (p == item.PageEntry /* Comparing Class Instances */) {
					index = i;
					break;
				}
			}

			if (index != null) {
				mItems.add(fromList.get(index));
				// Removing the matched item shortens later searches and lets each old item be
				// reused only once.
				fromList.remove(index.intValue());
			} else {
				QuoteBoardItem item = new QuoteBoardItem(p);
				mItems.add(item);
			}
		}
		notifyDataSetChanged();
	}
}
