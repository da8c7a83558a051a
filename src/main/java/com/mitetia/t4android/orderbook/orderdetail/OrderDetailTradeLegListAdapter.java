/*
 * Lists the per-leg fills of an order on a multi-leg market, one row per trade leg in an order
 * update message. update stores the order's market and message, then appends one leg Market and
 * one price formatter for each leg of that market. updateView uses each fill's LegIndex to pick
 * entries from both lists, so the two lists must stay in step with the market's leg order. Each
 * row shows time, leg market, a side derived from the order side and the sign of the leg's volume,
 * the fill volume, and a price formatted for that leg.
 */
package com.mitetia.t4android.orderbook.orderdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketPriceFormatter;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.messages.MsgOrderUpdateD;
import com.mitetia.t4android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderDetailTradeLegListAdapter extends BaseAdapter {
	private static final String TAG = "OrderBookListAdapter";
    private SimpleDateFormat mSubmitTimeFormatter = NDateTime.createDateFormat("M/d/yy h:mm:ss a");
    
	/**
	 * The order's market; its legs give the market IDs and volume signs that update and updateView
	 * read.
	 */
	private Market mMarket = null;
	/**
	 * Indexed by leg index; an entry is null when the leg market lookup threw.
	 */
	private List<Market> mLegMarkets = new ArrayList<Market>();
	/**
	 * Parallel to mLegMarkets, one formatter per leg index.
	 */
	private List<MarketPriceFormatter> mLegMarketPriceFormatters = new ArrayList<MarketPriceFormatter>();
	private MsgOrderUpdateD mMsg = null;
	
	public void update(final MarketData md, MsgOrderUpdateD uMsg, final Market market) {
		mMarket = market;
		mMsg = uMsg;
		notifyDataSetChanged();
		// Each pass appends exactly one entry to each list, whether the lookup succeeds or throws,
		// so both lists always grow together.
		for (int i = 0; i < mMarket.getLegCount(); i++) {
			try {
				// Looks up the leg's own Market by its market ID; any exception here is handled by
				// the catch below.
				final Market legMarket = md.getMarket(mMarket.getLeg(i).getMarketID());
				mLegMarkets.add(legMarket);
				
				// Formats through market data for the leg market when md is present, otherwise
				// with the order's market and the app's price display setting.
				MarketPriceFormatter mpf = new MarketPriceFormatter() {
					@Override
					public String formatPrice(Price price) {
						if (null != md)
							return md.getFormattedDisplayPrice(legMarket, price);
						else
							return PriceFormat.convertPriceToDisplayFormat(price, market, AppSettings.instance.MarketData.PriceDisplay);
					}
	
					@Override
					public Market getMarket() {
						return legMarket;
					}
				};
				mLegMarketPriceFormatters.add(mpf);
			} catch (Exception e) {
				// A failed lookup still adds an entry to both lists so later leg indexes stay in
				// place; updateView then shows the leg's market ID and formats with the order's market.
				mLegMarkets.add(null);
				mLegMarketPriceFormatters.add(new MarketPriceFormatter() {
					@Override
					public String formatPrice(Price price) {
						return PriceFormat.convertPriceToDisplayFormat(price, market, AppSettings.instance.MarketData.PriceDisplay);
					}

					@Override
					public Market getMarket() {
						return null;
					}
				});
			}
		}
	}
	
	public void clear() {
		// Resets all state, so getCount is zero and both leg lists are empty.
		mMarket = null;
		mLegMarkets.clear();
		mMsg = null;
		mLegMarketPriceFormatters.clear();
		notifyDataSetChanged();
	}
	
	@Override
    public int getCount() {
		// Rows come from the message's trade legs; the leg each row belongs to is given by its
		// LegIndex.
		if (null != mMsg)
			return mMsg.TradeLegs.size();
		else
			return 0;
    }

    @Override
    public Object getItem(int i) {
		if (null != mMsg)
			return mMsg.TradeLegs.get(i);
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
            vi = inflater.inflate(R.layout.orderdetail_trade_leg_list_item, null);

            // cache view fields into the holder
            ViewHolderItem holder = new ViewHolderItem();
            
            holder.tradeTimeTextViewItem = (TextView) vi.findViewById(R.id.leg_trade_time);
            holder.marketTextViewItem = (TextView) vi.findViewById(R.id.leg_market);
            holder.tradeSideTextViewItem = (TextView) vi.findViewById(R.id.leg_trade_buysell);
            holder.tradeVolumeTextViewItem = (TextView) vi.findViewById(R.id.leg_trade_volume);
            holder.tradePriceTextViewItem = (TextView) vi.findViewById(R.id.leg_trade_price);
            
            // associate the holder with the view for later lookup
            vi.setTag(holder);
        }
        
        updateView(vi, position);
        
        return vi;
    }

    public void updateView(View vi, int position) {
        ViewHolderItem holder =  (ViewHolderItem) vi.getTag();
        
        if (null != holder) {
        	// Reads the message directly, so this relies on update having stored a message.
        	MsgOrderUpdateD.TradeLeg item = mMsg.TradeLegs.get(position);
            
            // Short date with two-digit year, then 12-hour time with an AM/PM marker.
            String time = item.Time.toString(mSubmitTimeFormatter);
            if ((null != holder.tradeTimeTextViewItem) && (!holder.tradeTimeTextViewItem.getText().equals(time)))
            	holder.tradeTimeTextViewItem.setText(time);
            
            // LegIndex picks the entries built in update; for example a fill with LegIndex 1 uses
            // the second leg's market and formatter.
            Market leg = mLegMarkets.get(item.LegIndex);
            MarketPriceFormatter legMpf = mLegMarketPriceFormatters.get(item.LegIndex);
            
            String marketText = "";
            // Uses the leg market's description when it was found, otherwise the leg's market ID
            // from the order's market.
            if (null != leg)
            	marketText = leg.getDescription();
            else
            	marketText = mMarket.getLeg(item.LegIndex).getMarketID();
            
            if ((null != holder.marketTextViewItem) && (!holder.marketTextViewItem.getText().equals(marketText)))
            	holder.marketTextViewItem.setText(marketText);

            // the leg's side follows the order side, flipped for legs with negative volume
            BuySell tradeSide = BuySell.Undefined;
            
            // For example a sell order on a leg with volume -1 shows Buy; a leg volume of 0 is
            // treated like a negative one, and an order side other than Buy or Sell leaves
            // Undefined.
            if (mMsg.BuySell_2.equals(BuySell.Buy))
            	if (mMarket.getLeg(item.LegIndex).getVolume() > 0)
            		tradeSide = BuySell.Buy;
            	else
            		tradeSide = BuySell.Sell;
            else if (mMsg.BuySell_2.equals(BuySell.Sell))
            	if (mMarket.getLeg(item.LegIndex).getVolume() > 0)
            		tradeSide = BuySell.Sell;
            	else
            		tradeSide = BuySell.Buy;
            
            if ((null != holder.tradeSideTextViewItem) && (!holder.tradeSideTextViewItem.getText().equals(tradeSide.getDescription())))
            	holder.tradeSideTextViewItem.setText(tradeSide.getDescription());

            // The fill's own volume on this leg.
            String tradeVolume = Integer.toString(item.Volume);
            if ((null != holder.tradeVolumeTextViewItem) && (!holder.tradeVolumeTextViewItem.getText().equals(tradeVolume)))
            	holder.tradeVolumeTextViewItem.setText(tradeVolume);

            // Uses the leg's formatter from update, not one shared by the whole order.
            String price = legMpf.formatPrice(item.Price);
            if ((null != holder.tradePriceTextViewItem) && (!holder.tradePriceTextViewItem.getText().equals(price)))
            	holder.tradePriceTextViewItem.setText(price);
        }
    }

    /**
     * Caches the row's five text views so they are looked up once per inflated view.
     */
    private class ViewHolderItem  {
        TextView tradeTimeTextViewItem;
        TextView marketTextViewItem;
        TextView tradeSideTextViewItem;
        TextView tradeVolumeTextViewItem;
        TextView tradePriceTextViewItem;
    }
}
