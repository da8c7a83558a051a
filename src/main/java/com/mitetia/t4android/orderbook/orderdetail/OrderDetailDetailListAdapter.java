/*
 * Shows an order's details as a list of name/value rows, one row per pair that OrderDetailUtil
 * builds from an account, order and price formatter. update replaces the rows and clear empties
 * them, and both then notify the attached list so it asks again for the count and the rows.
 * getView inflates a row layout only when no recycled view is offered, keeps its two text views in
 * a holder set as the view's tag, and updateView writes the pair at the row position into them.
 */
package com.mitetia.t4android.orderbook.orderdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitetia.api.MarketPriceFormatter;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.accounts.Order;
import com.mitetia.application.orderdetail.OrderDetailUtil;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.R;
import com.mitetia.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderDetailDetailListAdapter extends BaseAdapter {
	private static final String TAG = "OrderBookListAdapter";
	private SimpleDateFormat mDateFormatter = NDateTime.createDateFormat("M/d/yyyy");
	private SimpleDateFormat mTimeFormatter = NDateTime.createDateFormat("h:mm:ss.S a");
	/**
	 * Starts empty so getCount returns zero before the first update; update swaps in the list that
	 * OrderDetailUtil returns.
	 */
	private List<Pair<String, String>> mDetails = new ArrayList<Pair<String,String>>();
	
	public void update(Account account, Order order, MarketPriceFormatter mpf) {
		// Replaces the whole list instead of merging, so rows from the previous order do not
		// remain.
		mDetails = OrderDetailUtil.createOrderDetailList(account, order, mpf);
		notifyDataSetChanged();
	}
	
	public void clear() {
		// Empties the current list in place, so getCount is zero until the next update.
		mDetails.clear();
		notifyDataSetChanged();
	}
	
	@Override
    public int getCount() {
        return mDetails.size();
    }

    @Override
    public Object getItem(int i) {
        return mDetails.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the row position; for example the third row has ID 2.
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
            vi = inflater.inflate(R.layout.orderdetail_detail_list_item, null);

            // cache view fields into the holder
            ViewHolderItem holder = new ViewHolderItem();
            
            holder.detailNameTextViewItem = (TextView) vi.findViewById(R.id.detail_name);
            holder.detailValueTextViewItem = (TextView) vi.findViewById(R.id.detail_value);
            
            // associate the holder with the view for later lookup
            vi.setTag(holder);
        }
        
        // Runs for new and recycled views alike, so a reused row always shows the pair for its
        // current position.
        updateView(vi, position);
        
        return vi;
    }

    public void updateView(View vi, int position) {
        // A view with no holder tag is left as it is.
        ViewHolderItem holder =  (ViewHolderItem) vi.getTag();
        
        if (null != holder) {
            Pair<String, String> bookItem = mDetails.get(position);
            
            // Each text view is written only when its text differs from the new string, and a text
            // view missing from the layout is skipped.
            if ((null != holder.detailNameTextViewItem) && (!holder.detailNameTextViewItem.getText().equals(bookItem.first)))
            	holder.detailNameTextViewItem.setText(bookItem.first);
            if ((null != holder.detailValueTextViewItem) && (!holder.detailValueTextViewItem.getText().equals(bookItem.second)))
            	holder.detailValueTextViewItem.setText(bookItem.second);
        }
    }

    /**
     * Keeps the row's text views so findViewById runs once per inflated view and not on every
     * bind.
     */
    private class ViewHolderItem  {
        TextView detailNameTextViewItem;
        TextView detailValueTextViewItem;
    }
}
