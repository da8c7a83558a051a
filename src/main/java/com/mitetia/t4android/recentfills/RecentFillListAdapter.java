/*
 * Backs a list of recent trade fills, kept in a sorted set with the newest first, and binds each
 * fill to a recycled row that shows the time, fill text, fill count and market in the buy or sell
 * colour. Callers add or remove fills and may ask for a highlight. A highlight is an
 * OrderAnimation stored in mOrderAnimators under the trade's ID; it fades the row's background
 * from the side colour to clear and its text from white to the side colour. updateView attaches a
 * row's holder to any live animation for its trade, and the animation paints only while that
 * holder still shows the trade. An animation started with Remove drops the fill when it ends and
 * refreshes the list.
 */
package com.mitetia.t4android.recentfills;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.PriceFormatter;
import com.mitetia.api.accounts.Order;
import com.mitetia.application.recentfills.TradeItem;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.collections.TreeSet;
import com.mitetia.connection.T4Service;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.t4android.R;
import com.mitetia.util.Pair;
import com.mitetia.util.SortUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class RecentFillListAdapter extends BaseAdapter {
	private static final String TAG = "RecentFillListAdapter";
	/**
	 * Length in milliseconds of each highlight fade; the background and text animations both use
	 * it.
	 */
	private static final long ANIMATION_INTERVAL = 1200L;

	public interface ServiceAccess {
		T4Service getService();
	}

	public enum PostAnimateAction {
		None, Remove
	}

	private ServiceAccess mServiceAccess;

	/**
	 * Later times come first because the time comparison is negated; sort ID, market, unique order
	 * ID and trade sequence break ties in that order. A null item ranks before any non-null one,
	 * and if a comparison throws, the error is logged and the pair ranks as equal.
	 */
	private TreeSet<TradeItem> mItems = new TreeSet<TradeItem>(new Comparator<TradeItem>() {
		@Override
		public int compare(TradeItem o1, TradeItem o2) {
			int result = 0;
			try {
				if (o2 != null && o1 != null) {
					result = o1.getTime().compareTo(o2.getTime()) * -1;
					if (result == 0) {
						result = SortUtil.compare(o1.getSortID(), o2.getSortID());
					}

					if (result == 0) {
						result = o1.getMarket().compareTo(o2.getMarket());
					}

					if (result == 0) {
						result = SortUtil.compare(o1.getUniqueOrderID(), o2.getUniqueOrderID());
					}

					if (result == 0) {
						result = SortUtil.compare(o1.getTradeSeq(), o2.getTradeSeq());
					}

				} else if (o1 != null || o2 != null) {
					result = o1 == null ? -1 : 1;
				}
			} catch (Exception e) {
				Log.e(TAG, "mItems.compare(), Error.", e);
			}
			return result;
		}
	});

	/**
	 * Highlights that have not yet ended, keyed by trade ID, with at most one animation per trade;
	 * onAnimationEnd removes the entry.
	 */
	private Hashtable<Pair<Long, Integer>, OrderAnimation> mOrderAnimators = new Hashtable<Pair<Long, Integer>, OrderAnimation>();

	/**
	 * Prices are formatted through the current market data when the service supplies it, otherwise
	 * by the price's own toString.
	 */
	private PriceFormatter priceFormatter = new PriceFormatter() {
		@Override
		public String formatPrice(Market mkt, Price price) {
			String priceString = "";
			MarketData marketData = getMarketData();
			if (marketData != null) {
				priceString = marketData.getFormattedDisplayPrice(mkt, price);
			} else {
				priceString = price.toString();
			}

			return priceString;
		}
	};

	public RecentFillListAdapter(ServiceAccess serviceAccess) {
		mServiceAccess = serviceAccess;
	}

	/**
	 * Under the comparator the first item is the newest fill; returns null when the list is empty.
	 */
	public TradeItem getTopTradeItem() {
		TradeItem topFill = null;
		if (mItems.size() > 0) {
			topFill = mItems.first();
		}
		return topFill;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * This is the order's ID, so several fills of one order share it, which fits hasStableIds
	 * returning false.
	 */
	@Override
	public long getItemId(int position) {
		return mItems.get(position).getUniqueOrderID();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		if (rowView == null) {
			// A new row gets a ViewHolderItem stored as its tag, so later bindings skip the
			// findViewById lookups.
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.recentfill_list_item, null);
			ViewHolderItem holder = new ViewHolderItem();
			holder.rowView = rowView.findViewById(R.id.fill_row);
			holder.timeTextView = (TextView) rowView.findViewById(R.id.fill_time);
			holder.fillTextView = (TextView) rowView.findViewById(R.id.fill_detail);
			holder.fillCountTextView = (TextView) rowView.findViewById(R.id.fill_count);
			holder.marketTextView = (TextView) rowView.findViewById(R.id.fill_market);

			rowView.setTag(holder);
		}

		updateView(rowView, mItems.get(position));
		return rowView;
	}

	private void updateView(View rowView, TradeItem item) {
		ViewHolderItem holder = (ViewHolderItem) rowView.getTag();
		rowView.setTag(R.id.orderbook_key_orderid, item.getUniqueOrderID());
		// The row was recycled from another trade, so it is detached from that trade's animation
		// and the fade stops painting into it.
		if (!holder.TradeID.equals(item.ID)) {
			OrderAnimation oa = mOrderAnimators.get(holder.TradeID);
			if (oa != null && oa.getViews() == holder) {
				oa.setViews(null);
				// The text may be part way through the fade, so force the side colour to be
				// rewritten below.
				holder.lastSide = BuySell.Undefined;
			}
		}

		if (holder != null) {

			String displayText = item.getTimeDisplay();
			// Text is set only when it differs, so an unchanged row is not rewritten on every
			// rebind.
			if (holder.timeTextView != null && !holder.timeTextView.getText().equals(displayText)) {
				holder.timeTextView.setText(displayText);
			}

			displayText = item.getFillDescription(priceFormatter);
			if (holder.fillTextView != null && !holder.fillTextView.getText().equals(displayText)) {
				holder.fillTextView.setText(displayText);
			}

			// The count badge appears only for more than one fill: a count of 3 shows "3", and a
			// count of 1 hides the badge.
			if (item.getCount() > 1) {
				holder.fillCountTextView.setVisibility(View.VISIBLE);
				displayText = Integer.toString(item.getCount());
				if (holder.fillCountTextView != null && !holder.fillCountTextView.getText().equals(displayText)) {
					holder.fillCountTextView.setText(displayText);
				}
			} else {
				holder.fillCountTextView.setVisibility(View.GONE);
			}

			if (holder.marketTextView != null) {
				displayText = item.getMarketDescription(getMarketData());
				if (!holder.marketTextView.getText().equals(displayText)) {
					holder.marketTextView.setText(item.getMarketDescription(getMarketData()));
				}

			}

			// Clears any background left by an earlier highlight; a live animation reattached
			// below paints it again on its next frame.
			holder.setBackgroundColor(Color.argb(0, 0, 0, 0));

			// Colours are rewritten only when the side changes: Sell uses OfferColor and every
			// other side uses BidColor. lastSide starts as Undefined, so a new holder is coloured
			// on its first Buy or Sell item.
			if (!holder.lastSide.equals(item.getSide())) {
				int color = AppSettings.instance.getDisplaySettings().BidColor;
				if (item.getSide().equals(BuySell.Sell)) {
					color = AppSettings.instance.getDisplaySettings().OfferColor;
				}
				holder.timeTextView.setTextColor(color);
				holder.fillTextView.setTextColor(color);
				holder.marketTextView.setTextColor(color);

				((GradientDrawable) holder.fillCountTextView.getBackground()).setColor(color);

				holder.lastSide = item.getSide();
			}
			// The shown trade is recorded before reattaching, because the animation's setters
			// compare this ID with their own trade's ID.
			holder.TradeID = item.ID;
			OrderAnimation oa = mOrderAnimators.get(item.ID);
			if (oa != null) {
				oa.setViews(holder);
			}
		}
	}

	/**
	 * Returns null while the service is unavailable.
	 */
	private MarketData getMarketData() {
		MarketData marketData = null;
		T4Service service = mServiceAccess.getService();
		if (service != null) {
			marketData = service.host.getMarketData();
		}
		return marketData;
	}

	public void clear() {
		mItems.clear();
	}

	/**
	 * Neither adding method notifies observers; the view refreshes only after notifyDataSetChanged
	 * is called.
	 */
	public void addTrades(List<TradeItem> trades) {
		for (TradeItem trade : trades) {
			mItems.add(trade);
		}
	}

	public void addTrade(TradeItem fill, boolean highlight) {
		mItems.add(fill);
		if (highlight) {
			highlightTrade(fill, PostAnimateAction.None);
		}
	}

	/**
	 * Matches are gathered first and removed afterwards, so the set is not changed while it is
	 * being iterated. Returns true if at least one fill of the order was found.
	 */
	public boolean removeOrder(Order order, boolean animate) {

		List<TradeItem> filled = new ArrayList<TradeItem>();
		for (TradeItem item : mItems) {
			if (item.getUniqueOrderID() == order.UniqueOrderID) {
				filled.add(item);
			}
		}
		if (filled.size() > 0) {
			for (TradeItem item : filled) {
				removeTrade(item, animate);
			}
			return true;
		}
		return false;
	}

	/**
	 * A running animation for the same trade is reused and restarted with the new action, so a
	 * later Remove replaces an earlier None.
	 */
	public void highlightTrade(TradeItem trade, RecentFillListAdapter.PostAnimateAction action) {
		OrderAnimation oa = mOrderAnimators.get(trade.ID);
		if (oa == null) {
			oa = new OrderAnimation(trade);
			mOrderAnimators.put(trade.ID, oa);
		}
		oa.startHighlight(action);
	}

	/**
	 * With animate set, the item stays in the list until its highlight ends.
	 */
	public void removeTrade(TradeItem item, boolean animate) {
		if (!animate) {
			mItems.remove(item);
		} else {
			highlightTrade(item, PostAnimateAction.Remove);
		}
	}

	public TradeItem getTradeItem(int position) {
		return mItems.get(position);
	}

	private static class ViewHolderItem {
		View rowView;
		TextView timeTextView;
		TextView fillTextView;
		TextView marketTextView;
		TextView fillCountTextView;
		BuySell lastSide = BuySell.Undefined;

		/**
		 * ID of the trade this row currently shows; it is a pair of nulls before the first
		 * binding.
		 */
		public Pair<Long, Integer> TradeID = Pair.create(null, null);

		public void setBackgroundColor(int color) {
			rowView.setBackgroundColor(color);
		}

		public void setTextColor(int color) {
			timeTextView.setTextColor(color);
			fillTextView.setTextColor(color);
			marketTextView.setTextColor(color);
		}
	}

	/**
	 * Runs one trade's highlight and then its post-animation action; mViews is the holder of the
	 * row now showing that trade, or null when no row shows it.
	 */
	private class OrderAnimation {
		private TradeItem mTrade;

		private ViewHolderItem mViews;
		private AnimatorSet mAnimators = null;
		private PostAnimateAction mAction;

		public boolean isRunning() {
			return mAnimators != null && mAnimators.isRunning();
		}

		public ViewHolderItem getViews() {
			return mViews;
		}

		public void setViews(ViewHolderItem views) {
			mViews = views;
		}

		public OrderAnimation(TradeItem trade) {
			mTrade = trade;
			mAction = PostAnimateAction.None;
		}

		public void startHighlight(PostAnimateAction action) {
			mAction = action;

			// The listener is removed before cancelling, because cancelling an AnimatorSet calls
			// onAnimationEnd, which would run the old action and drop this animation from the map
			// during the restart.
			if (mAnimators != null) {
				mAnimators.removeListener(animatorListener);
				mAnimators.cancel();
				mAnimators = null;
			}

			int sourceColor;
			if (mTrade.getSide().equals(BuySell.Buy)) {
				sourceColor = AppSettings.instance.getDisplaySettings().BidColor;
			} else {
				sourceColor = AppSettings.instance.getDisplaySettings().OfferColor;
			}

			// This is the same colour with zero alpha, so the fade changes only transparency and
			// not hue.
			int transparentColor = Color.argb(0, Color.red(sourceColor), Color.green(sourceColor), Color.blue(sourceColor));

			mAnimators = new AnimatorSet();

			// Property names resolve to setBackgroundColor / setTextColor on this object
			ObjectAnimator backgroundAnimator = ObjectAnimator.ofObject(this, "BackgroundColor", new ArgbEvaluator(),
					sourceColor, transparentColor);
			ObjectAnimator textAnimator = ObjectAnimator.ofObject(this, "TextColor", new ArgbEvaluator(), Color.WHITE,
					sourceColor);

			mAnimators.play(backgroundAnimator);
			// with() starts both animators together, and setDuration on the set gives both 1200
			// ms.
			mAnimators.play(textAnimator).with(backgroundAnimator);
			mAnimators.addListener(animatorListener);

			mAnimators.setDuration(ANIMATION_INTERVAL);
			mAnimators.start();
		}

		public void setBackgroundColor(int color) {
			// The animator calls this on each frame; it paints only while the holder still shows
			// this trade, so a recycled row does not take another trade's colours.
			if (mViews != null && mViews.TradeID.equals(mTrade.ID)) {
				mViews.setBackgroundColor(color);
			}
		}

		public void setTextColor(int color) {
			if (mViews != null && mViews.TradeID.equals(mTrade.ID)) {
				mViews.setTextColor(color);
			}
		}

		Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// For Remove, the fill is removed without animation and the list is refreshed. The
				// entry is dropped from the map either way, so a later highlight starts afresh.
				if (mAction == PostAnimateAction.Remove) {
					removeTrade(mTrade, false);
					RecentFillListAdapter.this.notifyDataSetChanged();
				}
				mOrderAnimators.remove(mTrade.ID);
			}
		};

	}
}
