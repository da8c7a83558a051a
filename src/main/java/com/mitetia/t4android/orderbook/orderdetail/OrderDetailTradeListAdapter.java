/*
 * Lists an order's fills, one row per trade in an order update message, each showing time, side,
 * volume and price. update stores the message together with the price formatter used for every
 * row, and clear drops both so getCount reports zero. getView inflates a row only when no recycled
 * view is given, caches its four text views in a tag holder, and then calls updateView. updateView
 * writes the trade at the row position into those views, calling setText only for text that
 * changed.
 */
package com.mitetia.t4android.orderbook.orderdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitetia.api.MarketPriceFormatter;
import com.mitetia.datetime.NDateTime;
import com.mitetia.messages.MsgOrderUpdateD;
import com.mitetia.t4android.R;

import java.text.SimpleDateFormat;

public class OrderDetailTradeListAdapter extends BaseAdapter {
	private static final String TAG = "OrderBookListAdapter";
    private SimpleDateFormat mSubmitTimeFormatter = NDateTime.createDateFormat("M/d/yy h:mm:ss a");
    
	/**
	 * Null before update and after clear; getCount and getItem then report an empty list.
	 */
	private MsgOrderUpdateD mMsg = null;
	/**
	 * A single formatter for all rows, unlike the leg adapter, which keeps one formatter per leg.
	 */
	private MarketPriceFormatter mPriceFormatter = null;
	
	public void update(MsgOrderUpdateD uMsg, MarketPriceFormatter mpf) {
		mMsg = uMsg;
		mPriceFormatter = mpf;
		notifyDataSetChanged();
	}
	
	public void clear() {
		mMsg = null;
		mPriceFormatter = null;
		notifyDataSetChanged();
	}
	
	@Override
    public int getCount() {
		// The count follows the Trades list of the stored message.
		if (null != mMsg)
			return mMsg.Trades.size();
		else
			return 0;
    }

    @Override
    public Object getItem(int i) {
		if (null != mMsg)
			return mMsg.Trades.get(i);
		else
			return null;
    }

    @Override
    public long getItemId(int position) {
        // The ID is the row position, so the first trade has ID 0.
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
            vi = inflater.inflate(R.layout.orderdetail_trade_list_item, null);

            // cache view fields into the holder
            ViewHolderItem holder = new ViewHolderItem();
            
            holder.tradeTimeTextViewItem = (TextView) vi.findViewById(R.id.trade_time);
            holder.tradeSideTextViewItem = (TextView) vi.findViewById(R.id.trade_buysell);
            holder.tradeVolumeTextViewItem = (TextView) vi.findViewById(R.id.trade_volume);
            holder.tradePriceTextViewItem = (TextView) vi.findViewById(R.id.trade_price);
            
            // associate the holder with the view for later lookup
            vi.setTag(holder);
        }
        
        // Runs for new and recycled views alike, so a reused row shows the trade at its current
        // position.
        updateView(vi, position);
        
        return vi;
    }

    public void updateView(View vi, int position) {
        ViewHolderItem holder =  (ViewHolderItem) vi.getTag();
        
        if (null != holder) {
        	// Reads the stored message directly, so this relies on update having been called
        	// first.
        	MsgOrderUpdateD.Trade item = mMsg.Trades.get(position);
            
            // Short date with two-digit year, then 12-hour time with an AM/PM marker.
            String time = item.Time.toString(mSubmitTimeFormatter);
            if ((null != holder.tradeTimeTextViewItem) && (!holder.tradeTimeTextViewItem.getText().equals(time)))
            	holder.tradeTimeTextViewItem.setText(time);

            // The side comes from the message, so every row shows the same side.
            if ((null != holder.tradeSideTextViewItem) && (!holder.tradeSideTextViewItem.getText().equals(mMsg.BuySell_2.getDescription())))
            	holder.tradeSideTextViewItem.setText(mMsg.BuySell_2.getDescription());

            // The volume of this single fill.
            String tradeVolume = Integer.toString(item.Volume);
            if ((null != holder.tradeVolumeTextViewItem) && (!holder.tradeVolumeTextViewItem.getText().equals(tradeVolume)))
            	holder.tradeVolumeTextViewItem.setText(tradeVolume);

            // Uses the formatter passed to update, so every row follows the same price format.
            String price = mPriceFormatter.formatPrice(item.Price);
            if ((null != holder.tradePriceTextViewItem) && (!holder.tradePriceTextViewItem.getText().equals(price)))
            	holder.tradePriceTextViewItem.setText(price);
        }
    }

    /**
     * Caches the row's four text views so they are looked up once per inflated view.
     */
    private class ViewHolderItem  {
        TextView tradeTimeTextViewItem;
        TextView tradeSideTextViewItem;
        TextView tradeVolumeTextViewItem;
        TextView tradePriceTextViewItem;
    }
}
