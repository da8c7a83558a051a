/*
 * Lists an order's history entries, one row per message in the order's history, each showing time,
 * filled over current volume, order type and status. update takes the history from the order and
 * keeps the price formatter used to build the order type text. clear drops both, after which
 * getCount reports zero rows and getItem returns null. getView inflates a row only when no
 * recycled view is given and caches its four text views in a tag holder. updateView then fills
 * them from the entry at the row position on every getView call.
 */
package com.mitetia.t4android.orderbook.orderdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitetia.api.MarketPriceFormatter;
import com.mitetia.api.accounts.Order;
import com.mitetia.datetime.NDateTime;
import com.mitetia.messages.MsgOrderHistory2;
import com.mitetia.messages.MsgOrderHistoryItem2;
import com.mitetia.t4android.R;

import java.text.SimpleDateFormat;

public class OrderDetailHistoryListAdapter extends BaseAdapter {
	private static final String TAG = "OrderBookListAdapter";
    private SimpleDateFormat mSubmitTimeFormatter = NDateTime.createDateFormat("M/d/yy h:mm:ss a");
    
	/**
	 * Null before update and after clear; getCount and getItem treat null as an empty history.
	 */
	private MsgOrderHistory2 mHistoryMsg;
	/**
	 * Passed to Order.getOrderTypeDisplay so the prices inside the order type text follow the
	 * market's display format.
	 */
	private MarketPriceFormatter mPriceFormatter = null;
	
	public void update(Order order, MarketPriceFormatter mpf) {
		// Rows read this message's Messages list each time they are bound.
		mHistoryMsg = order.getOrderHistory();
		mPriceFormatter = mpf;
		notifyDataSetChanged();
	}
	
	public void clear() {
		mHistoryMsg = null;
		mPriceFormatter = null;
		notifyDataSetChanged();
	}
	
	@Override
    public int getCount() {
		// With no history held, the list has no rows.
		if (null != mHistoryMsg)
			return mHistoryMsg.Messages.size();
		else
			return 0;
    }

    @Override
    public Object getItem(int i) {
		if (null != mHistoryMsg)
			return mHistoryMsg.Messages.get(i);
		else
			return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.orderdetail_history_list_item, null);

            // cache view fields into the holder
            ViewHolderItem holder = new ViewHolderItem();
            
            holder.historyTimeTextViewItem = (TextView) vi.findViewById(R.id.history_time);
            holder.historyVolumeTextViewItem = (TextView) vi.findViewById(R.id.history_volume);
            holder.historyOrderTypeTextViewItem = (TextView) vi.findViewById(R.id.history_ordertype);
            holder.historyStatusTextViewItem = (TextView) vi.findViewById(R.id.history_status);
            
            // associate the holder with the view for later lookup
            vi.setTag(holder);
        }
        
        // Called for both new and recycled views, so a reused row is refilled for its current
        // position.
        updateView(vi, position);
        
        return vi;
    }

    public void updateView(View vi, int position) {
        ViewHolderItem holder =  (ViewHolderItem) vi.getTag();
        
        if (null != holder) {
            // Entries are cast to MsgOrderHistoryItem2, so a message of any other type would throw
            // a ClassCastException here.
            MsgOrderHistoryItem2 item = (MsgOrderHistoryItem2) mHistoryMsg.Messages.get(position);
            
            // Formats the entry time as a short date with two-digit year, then 12-hour time with
            // seconds and an AM/PM marker.
            String time = item.Time.toString(mSubmitTimeFormatter);
            if ((null != holder.historyTimeTextViewItem) && (!holder.historyTimeTextViewItem.getText().equals(time)))
            	holder.historyTimeTextViewItem.setText(time);

            // Filled volume over current volume; for example 3 filled of an order now for 10 reads
            // 3/10.
            String tradeVolume = Integer.toString(item.TotalFillVolume) + "/" + Integer.toString(item.CurrentVolume);
            if ((null != holder.historyVolumeTextViewItem) && (!holder.historyVolumeTextViewItem.getText().equals(tradeVolume)))
            	holder.historyVolumeTextViewItem.setText(tradeVolume);

            // Built from this entry's own price, time, activation and link types and its prices,
            // so each row shows the order as it stood at that entry.
            final String orderType = Order.getOrderTypeDisplay(item.PriceType_2, item.TimeType_2, item.ActivationType_2,
            		item.OrderLink_2, item.CurrentLimitPrice, item.CurrentStopPrice, item.TrailPrice, item.CurrentMaxShow, mPriceFormatter);
            if ((null != holder.historyOrderTypeTextViewItem) && (!holder.historyOrderTypeTextViewItem.getText().equals(orderType)))
            	holder.historyOrderTypeTextViewItem.setText(orderType);
            
            // Status text is derived from the entry's status, detail and change together with its
            // price type and volumes.
            final String status = Order.getOrderStatusSummary(item.Status, item.StatusDetail, item.Change, item.PriceType_2, 
            		item.CurrentVolume, item.TotalFillVolume);
            // As with the other fields, setText runs only when the text changes and only if the
            // layout has the view.
            if ((null != holder.historyStatusTextViewItem) && (!holder.historyStatusTextViewItem.getText().equals(status)))
            	holder.historyStatusTextViewItem.setText(status);
        }
    }

    /**
     * Caches the row's four text views so they are looked up once per inflated view.
     */
    private class ViewHolderItem  {
        TextView historyTimeTextViewItem;
        TextView historyVolumeTextViewItem;
        TextView historyOrderTypeTextViewItem;
        TextView historyStatusTextViewItem;
    }
}
