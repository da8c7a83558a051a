/*
 * Keeps the orders shown in an order book list, with each order held twice: once in a hashtable by
 * unique order ID for lookup, and once in a sorted set that gives list positions, newest update
 * first. addUpdateOrder and removeOrder change both collections together but leave the list
 * refresh to the caller; only the animated remove path calls notifyDataSetChanged itself. getView
 * recycles rows through a view holder, and updateView writes only changed text and colours each
 * row by side. A highlight fades a row from its side colour to transparent, tracked per order ID,
 * so a recycled row is detached from a fade that belongs to the order it showed before.
 */
package com.mitetia.t4android.orderbook;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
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
import com.mitetia.application.orderbook.OrderBookItem;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.collections.TreeSet;
import com.mitetia.connection.T4Service;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.t4android.R;

import java.util.Comparator;
import java.util.Hashtable;

public class OrderBookListAdapter extends BaseAdapter {

    private static final String TAG = "OrderBookListAdapter";
    /**
     * Duration in milliseconds for each highlight, passed to AnimatorSet.setDuration.
     */
    private static final long ANIMATION_INTERVAL = 1200;

    /**
     * Fetched again on every market data lookup; a null service makes getMarketData return null,
     * and new orders are then not added.
     */
    public interface ServiceAccess { T4Service getService(); }

    private ServiceAccess mServiceAccess;

    /**
     * Maps UniqueOrderID to the one OrderBookItem for that order; it must hold the same items as
     * mItems so that removal can find the instance that is in the set.
     */
    private Hashtable<Long, OrderBookItem> mOrderItems = new Hashtable<>();
    /**
     * Keys in priority order: later update time first, then later submit time, then market
     * ascending, then order ID ascending, with nulls first. Because update time is part of the
     * key, an item has to leave the set before its fields change (see addUpdateOrder).
     */
    private TreeSet<OrderBookItem> mItems = new TreeSet<>(new Comparator<OrderBookItem>() {
        @Override
        public int compare(OrderBookItem item1, OrderBookItem item2) {
            if (item2 == null || item1 == null) {
                if (item1 == null && item2 == null) return 0;
                if (item1 == null) return -1;
                return 1;
            }

            int comp = 0;

            try {
                // Negating the result gives descending order: if item1 was updated later,
                // compareTo is positive, so the result is negative and item1 sorts first.
                comp = item1.getUpdateTime().compareTo(item2.getUpdateTime()) * -1;
                if (comp == 0)
                    comp = item1.getSubmitTime().compareTo(item2.getSubmitTime()) * -1;
                if (comp == 0)
                    comp = item1.getMarket().compareTo(item2.getMarket());
                if (comp == 0) {
                    // The long IDs are compared explicitly, so no subtraction result is narrowed
                    // to an int.
                    if (item1.getUniqueOrderID() == item2.getUniqueOrderID()) comp = 0;
                    else if (item1.getUniqueOrderID() > item2.getUniqueOrderID()) comp = 1;
                    else comp = -1;
                }

            } catch(Exception err) {
                Log.e(TAG, "mItems.compare(), Error.", err);
            }

            return comp;
        }
    });

    /**
     * One entry per order with a highlight started; the entry is dropped when its animator set
     * ends normally.
     */
    private Hashtable<Long, OrderAnimation> mOrderAnimators = new Hashtable<>();

    public enum PostAnimateAction { None, Remove }

    /**
     * Pairs one order's fade animation with whichever view holder currently shows that order; the
     * holder is null while the order is off screen.
     */
    private class OrderAnimation {

        private AnimatorSet mAnimators = null;
        private PostAnimateAction mAction;
        private ViewHolderItem mViews;
        private Order mOrder;

        /**
         * Cancelling an AnimatorSet would also fire onAnimationEnd, so startHighlight removes this
         * listener before cancelling. A restarted fade therefore neither removes the order nor
         * drops its map entry.
         */
        private Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAction == PostAnimateAction.Remove) {
                    OrderBookListAdapter.this.removeOrder(mOrder, false);
                    OrderBookListAdapter.this.notifyDataSetChanged();
                }
                mOrderAnimators.remove(mOrder.UniqueOrderID);
            }
        };

        public OrderAnimation(final Order order) {
            this.mOrder = order;
            this.mAction = PostAnimateAction.None;
        }

        public boolean isRunning() {
            return mAnimators != null && mAnimators.isRunning();
        }

        public ViewHolderItem getViews() {
            return mViews;
        }

        public void setViews(final ViewHolderItem views) {
            mViews = views;
        }

        /**
         * A restart replaces any earlier action, so an earlier Remove request is lost if a None
         * highlight starts afterwards.
         */
        public void startHighlight(final PostAnimateAction action) {
            mAction = action;
            if (mAnimators != null) {
                mAnimators.removeListener(animatorListener);
                mAnimators.cancel();
                mAnimators = null;
            }
            int srcColor;
            // Buy uses BidColor; Sell and any other side use OfferColor.
            if (mOrder.getSide().equals(BuySell.Buy)) srcColor = AppSettings.instance.getDisplaySettings().BidColor;
            else srcColor = AppSettings.instance.getDisplaySettings().OfferColor;

            // Same RGB as the source with alpha 0, so the background fades from the solid side
            // colour to transparent.
            int tgtColor = Color.argb(0, Color.red(srcColor), Color.green(srcColor), Color.blue(srcColor));

            // Property names resolve to setBackgroundColor / setTextColor below.
            ObjectAnimator objAnimator1 = ObjectAnimator.ofObject(this, "BackgroundColor", new ArgbEvaluator(), srcColor, tgtColor);
            // Text goes from white to the side colour, so it ends in the colour of a row that is
            // not highlighted.
            ObjectAnimator objAnimator2 = ObjectAnimator.ofObject(this, "TextColor", new ArgbEvaluator(), Color.WHITE, srcColor);
            mAnimators = new AnimatorSet();
            mAnimators.play(objAnimator1);
            // with() makes the two animators run at the same time.
            mAnimators.play(objAnimator2).with(objAnimator1);
            mAnimators.addListener(animatorListener);
            mAnimators.setDuration(ANIMATION_INTERVAL);
            mAnimators.start();
        }

        public void setBackgroundColor(final int color) {
            // A recycled holder may now show another order; comparing its OrderID stops this fade
            // from painting that row.
            if (mViews != null && mViews.OrderID == mOrder.UniqueOrderID) mViews.setBackgroundColor(color);
        }

        public void setTextColor(final int color) {
            if (mViews != null && mViews.OrderID == mOrder.UniqueOrderID) mViews.setTextColor(color);
        }

    }

    public OrderBookListAdapter(ServiceAccess serviceAccess) {
        this.mServiceAccess = serviceAccess;
    }

    public boolean orderExists(long orderID) {
        return mOrderItems.containsKey(orderID);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int pos) {
        return mItems.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return mItems.get(pos).getUniqueOrderID();
    }

    /**
     * Caches the row's child views. OrderID is -1 until first bound. lastSide records which side
     * colour the text already has, so the six setTextColor calls are skipped when it has not
     * changed.
     */
    private static class ViewHolderItem {

        public long OrderID = -1;

        View rowView;
        TextView updateTimeTextViewItem;
        TextView marketTextViewItem;
        TextView buySellTextViewItem;
        TextView volumeTextViewItem;
        TextView orderTypeTextViewItem;
        TextView orderStatusTextViewItem;

        BuySell lastSide = BuySell.Undefined;

        public void setBackgroundColor(final int backgroundColor) {
            rowView.setBackgroundColor(backgroundColor);
        }

        public void setTextColor(final int textColor) {
            updateTimeTextViewItem.setTextColor(textColor);
            marketTextViewItem.setTextColor(textColor);
            buySellTextViewItem.setTextColor(textColor);
            volumeTextViewItem.setTextColor(textColor);
            orderTypeTextViewItem.setTextColor(textColor);
            orderStatusTextViewItem.setTextColor(textColor);
        }
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the list attaches the returned view itself.
            view = inflater.inflate(R.layout.orderbook_list_item, null);

            ViewHolderItem viewHolder = new ViewHolderItem();
            viewHolder.rowView = view.findViewById(R.id.orderbook_row);
            viewHolder.updateTimeTextViewItem = (TextView)view.findViewById(R.id.orderbook_updatetime);
            viewHolder.marketTextViewItem = (TextView)view.findViewById(R.id.orderbook_marketdescr);
            viewHolder.buySellTextViewItem = (TextView)view.findViewById(R.id.orderbook_buysell);
            viewHolder.volumeTextViewItem = (TextView)view.findViewById(R.id.orderbook_volume);
            viewHolder.orderTypeTextViewItem = (TextView)view.findViewById(R.id.orderbook_ordertype);
            viewHolder.orderStatusTextViewItem = (TextView)view.findViewById(R.id.orderbook_orderstatus);

            view.setTag(viewHolder);
            // A separate tag key records the bound order ID, -1 until updateView sets it.
            view.setTag(R.id.orderbook_key_orderid, -1L);
        }

        final OrderBookItem orderBookItem = mItems.get(pos);
        updateView(view, orderBookItem);

        return view;
    }

    private void updateView(final View view, final OrderBookItem orderBookItem) {

        final ViewHolderItem viewHolder = (ViewHolderItem)view.getTag();
        view.setTag(R.id.orderbook_key_orderid, orderBookItem.getUniqueOrderID());

        // The holder is being rebound to a different order, so the previous order's animation is
        // detached to stop its fade from painting this row.
        if (viewHolder.OrderID != orderBookItem.getUniqueOrderID()) {
            OrderAnimation orderAnimation = mOrderAnimators.get(viewHolder.OrderID);
            if (orderAnimation != null && orderAnimation.getViews() == viewHolder) {
                orderAnimation.setViews(null);
                // The text may be part way through the fade, so force the side colour to be
                // rewritten below.
                viewHolder.lastSide = BuySell.Undefined;
            }
        }

        String currTxt = null;
        if (viewHolder != null) {

            // Each field is set only when its text differs from what the view already shows, which
            // avoids needless setText calls on rebinding.
            currTxt = orderBookItem.getUpdateTimeDisplay();
            if (viewHolder.updateTimeTextViewItem != null &&
                !viewHolder.updateTimeTextViewItem.getText().equals(currTxt)) viewHolder.updateTimeTextViewItem.setText(currTxt);

            if (viewHolder.marketTextViewItem != null) {
                currTxt = orderBookItem.getMarketDescription(getMarketData());
                if (!viewHolder.marketTextViewItem.getText().equals(currTxt)) viewHolder.marketTextViewItem.setText(orderBookItem.getMarketDescription(getMarketData()));
            }
            if (viewHolder.buySellTextViewItem != null && !viewHolder.buySellTextViewItem.getText().equals(orderBookItem.getSide().getDescription())) viewHolder.buySellTextViewItem.setText(orderBookItem.getSide().getDescription());

            currTxt = orderBookItem.getVolumeDisplay();
            if (viewHolder.volumeTextViewItem != null && !viewHolder.volumeTextViewItem.getText().equals(currTxt)) viewHolder.volumeTextViewItem.setText(currTxt);

            currTxt = orderBookItem.getOrderTypeDisplay(priceFormatter);
            if (viewHolder.orderTypeTextViewItem != null && !viewHolder.orderTypeTextViewItem.getText().equals(currTxt)) viewHolder.orderTypeTextViewItem.setText(currTxt);

            currTxt = orderBookItem.getOrderStatusDisplay();
            if (viewHolder.orderStatusTextViewItem != null && !viewHolder.orderStatusTextViewItem.getText().equals(currTxt)) viewHolder.orderStatusTextViewItem.setText(currTxt);

            // Clears any highlight colour left from an earlier bind; an attached running fade
            // paints the background again on its next frame.
            viewHolder.setBackgroundColor(Color.argb(0, 0, 0, 0));

            // Sell uses OfferColor; every other side uses BidColor.
            if (!viewHolder.lastSide.equals(orderBookItem.getSide())) {
                int color = AppSettings.instance.getDisplaySettings().BidColor;
                if (orderBookItem.getSide().equals(BuySell.Sell)) color = AppSettings.instance.getDisplaySettings().OfferColor;

                viewHolder.updateTimeTextViewItem.setTextColor(color);
                viewHolder.marketTextViewItem.setTextColor(color);
                viewHolder.buySellTextViewItem.setTextColor(color);
                viewHolder.volumeTextViewItem.setTextColor(color);
                viewHolder.orderTypeTextViewItem.setTextColor(color);
                viewHolder.orderStatusTextViewItem.setTextColor(color);

                viewHolder.lastSide = orderBookItem.getSide();
            }

            // OrderID is set before the animation is attached, because the animation's colour
            // setters compare against it.
            viewHolder.OrderID = orderBookItem.getUniqueOrderID();

            OrderAnimation orderAnimation = mOrderAnimators.get(orderBookItem.getUniqueOrderID());
            if (orderAnimation != null) orderAnimation.setViews(viewHolder);
        }
    }

    /**
     * Uses live market data formatting when the service is available; otherwise it converts the
     * price with the app's price display setting.
     */
    private PriceFormatter priceFormatter = new PriceFormatter() {
        @Override
        public String formatPrice(Market market, Price price) {
            MarketData marketData = getMarketData();
            if (marketData != null) return marketData.getFormattedDisplayPrice(market, price);
            return PriceFormat.convertPriceToDisplayFormat(price, market, AppSettings.instance.MarketData.PriceDisplay);
        }
    };

    private MarketData getMarketData() {
        T4Service service = mServiceAccess.getService();
        if (service != null) return service.host.getMarketData();
        return null;
    }

    /**
     * Running highlights are kept; a pending Remove then finds no entry, and removeOrder does
     * nothing.
     */
    public void clear() {
        mOrderItems.clear();
        mItems.clear();
    }

    /**
     * Returns true whenever the ID was not known, even if the item was not added because market
     * data or the market was missing. Such an order is still highlighted, but it has no row to
     * paint.
     */
    public boolean addUpdateOrder(final Order order, final boolean animate) {

        boolean orderAdded = false;

        OrderBookItem existingOrderBookItem = mOrderItems.get(order.UniqueOrderID);
        if (existingOrderBookItem == null) {
            orderAdded = true;
            MarketData marketData = getMarketData();
            if (marketData != null) {
                Market market = marketData.getMarket(order.getMarketID());
                if (market != null) {
                    OrderBookItem orderBookItem = new OrderBookItem(order, market);
                    mOrderItems.put(order.UniqueOrderID, orderBookItem);
                    mItems.add(orderBookItem);
                }
            }

            if (animate) highlightOrder(order, PostAnimateAction.None);

        } else {
            // The item is taken out before updateItem changes its sort keys; changing it inside
            // the set would leave it in the wrong slot, and a later remove could fail to find it.
            mItems.remove(existingOrderBookItem);
            existingOrderBookItem.updateItem(order);
            mItems.add(existingOrderBookItem);

            if (animate) highlightOrder(order, PostAnimateAction.None);
        }

        return orderAdded;
    }

    /**
     * Reuses the order's existing animation, if there is one, so a new highlight restarts the fade
     * instead of running two at once.
     */
    public void highlightOrder(final Order order, final PostAnimateAction action) {

        OrderAnimation orderAnimation = mOrderAnimators.get(order.UniqueOrderID);

        if (orderAnimation == null) {
            orderAnimation = new OrderAnimation(order);
            mOrderAnimators.put(order.UniqueOrderID, orderAnimation);
        }

        orderAnimation.startHighlight(action);
    }

    /**
     * With animate set, removal waits until the highlight ends, and the listener then calls back
     * here with animate false.
     */
    public void removeOrder(final Order order, final boolean animate) {

        if (!animate) {
            OrderBookItem existingOrderBookItem = mOrderItems.get(order.UniqueOrderID);
            if (existingOrderBookItem != null) mItems.remove(existingOrderBookItem);

            mOrderItems.remove(order.UniqueOrderID);
        } else {
            highlightOrder(order, PostAnimateAction.Remove);
        }
    }

    /**
     * Item IDs are unique order IDs, so the list can keep per-row state across refreshes.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    public OrderBookItem getOrderBookItem(final int itemPosition) {
        return mItems.get(itemPosition);
    }


}
