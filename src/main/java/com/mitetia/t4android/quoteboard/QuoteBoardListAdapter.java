/*
 * Binds each row of a quote board list to live market data, drawing only the fields that changed
 * since the row was last drawn. getView inflates a condensed or two-row layout, depending on the
 * page layout, for new rows only, caches the child views in a holder stored as the view's tag, and
 * then hands every row to updateView. updateView compares the item with the item and snapshot tags
 * left on the view to build a set of changed fields, redraws those, and subscribes to best-only
 * depth when the row is new or now shows another item. loadMarket resolves an item's contract and
 * market, copies in the current snapshot, sets the item's state and subscribes. Market data is
 * fetched through the access object on each use and may be null while offline.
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
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.PriceDisplayMode;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.definitions.MarketMode;
import com.mitetia.definitions.StrategyType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.messages.MsgMarketTradeHistoryD;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;

import java.util.EnumSet;
import java.util.List;

/**
 * Subclasses supply getCount, getItem and update; getItem must return QuoteBoardItem objects,
 * because getQuoteBoardItem casts its result.
 */
public abstract class QuoteBoardListAdapter extends BaseAdapter {

	private static final String TAG = "QuoteBoardListAdapter";
	
	/**
	 * Only its Layout field is read here, to choose the row layout for newly inflated rows;
	 * subclasses reach it through getPage.
	 */
	private final QuoteBoardPage mPage;

	/**
	 * Asked for MarketData at each use rather than holding a MarketData reference, so a null
	 * result, meaning no data yet, is checked where it matters.
	 */
	private MarketDataAccess mMarketDataAccess;

    /**
     * Every field may be null because each layout holds only some of the views, so every use below
     * checks for null first.
     */
    private class ViewHolderItem
    {
    	ImageView dragHandleImageViewItem;
        TextView marketFullNameTextViewItem;
        TextView modeTextViewItem;
        ImageView modeIndicatorImageViewItem;
        TextView netChangeTextViewItem;
        TextView lastTradePriceTextViewItem;
        TextView lastTradeVolumeTextViewItem;
        TextView lastTradePriceNoBkgTextViewItem;
        TradeHistoryView tradeHistoryViewItem;
        TextView totalTradedTextViewItem;
        TextView bestBidPriceTextViewItem;
        TextView bestBidVolumeTextViewItem;
        TextView bestOfferPriceTextViewItem;
        TextView bestOfferVolumeTextViewItem;
        /**
         * Starts null, so the first updateView on a row sees a change against a non-null setting
         * and redraws every field.
         */
        PriceDisplayMode priceMode;
    }
    
    /**
     * Read when a row is created and on every updateView, so changing it takes effect only when
     * rows are bound again.
     */
    private boolean mEditMode = false;

    public boolean getEditMode() { return mEditMode; }
    public void setEditMode(boolean mode) { mEditMode = mode; }
    
	/**
	 * Constructor with parameters.
	 * 
	 * @param page The quote board page shown by this adapter.
	 * @param marketDataAccess Provides access to the market data.
	 */
    public QuoteBoardListAdapter(QuoteBoardPage page, MarketDataAccess marketDataAccess) {
		super();
		mPage = page;
		mMarketDataAccess = marketDataAccess;
    }
	
    @Override
	public long getItemId(int pos) {
		// Ids are list positions, so they do not follow an item when rows are reordered.
		return pos;
	}

    @Override
    public View getView(int pos, View itemView, ViewGroup parent) {

    	// True only for freshly inflated rows, so the first bind of a new row requests a depth
    	// subscription.
    	boolean refreshMarketData = false;
    	
    	if (itemView == null) {
    		// first time creating it - build its components
            LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            
            if (mPage.Layout == QuoteBoardPage.PageLayout.CondensedQuotes) {
                itemView = li.inflate(R.layout.quoteboard_list_item_condensed, parent, false);
            }
            else {
                itemView = li.inflate(R.layout.quoteboard_list_item_2row, parent, false);	
            }
                     
            // Replaces the layout params from inflation with full-width, wrap-height LinearLayout
            // params.
            itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    		
            // store references to all the views
    		ViewHolderItem viewHolderItem = new ViewHolderItem();

    		viewHolderItem.dragHandleImageViewItem = (ImageView) itemView.findViewById(R.id.qb_item_draghandle);
    		viewHolderItem.marketFullNameTextViewItem = (TextView) itemView.findViewById(R.id.qb_item_market_full);
    		viewHolderItem.modeTextViewItem = (TextView) itemView.findViewById(R.id.qb_item_mode);
    		viewHolderItem.modeIndicatorImageViewItem = (ImageView) itemView.findViewById(R.id.qb_item_mode_indicator);
    		viewHolderItem.netChangeTextViewItem = (TextView) itemView.findViewById(R.id.qb_item_netchange);
    		viewHolderItem.lastTradePriceTextViewItem = (TextView) itemView.findViewById(R.id.qb_item_lasttradeprice);
    		viewHolderItem.lastTradePriceNoBkgTextViewItem = (TextView) itemView.findViewById(R.id.qb_item_lasttradeprice_no_bkg);
    		viewHolderItem.tradeHistoryViewItem = (TradeHistoryView) itemView.findViewById(R.id.qb_item_tradehistory);
    		viewHolderItem.bestBidPriceTextViewItem = (TextView) itemView.findViewById(R.id.qb_item_bidprice);
            viewHolderItem.bestBidVolumeTextViewItem = (TextView) itemView.findViewById(R.id.qb_item_bidvolume);
            viewHolderItem.bestOfferPriceTextViewItem = (TextView) itemView.findViewById(R.id.qb_item_offerprice);
            viewHolderItem.bestOfferVolumeTextViewItem = (TextView) itemView.findViewById(R.id.qb_item_offervolume);
            viewHolderItem.totalTradedTextViewItem = (TextView) itemView.findViewById(R.id.qb_item_totaltraded);
            
            if (viewHolderItem.dragHandleImageViewItem != null && mEditMode) {
            	viewHolderItem.dragHandleImageViewItem.setVisibility(View.VISIBLE);
            }
            else if (viewHolderItem.dragHandleImageViewItem != null)  {
            	viewHolderItem.dragHandleImageViewItem.setVisibility(View.GONE);
            }
            
            if (viewHolderItem.tradeHistoryViewItem != null)
            {
            	// Hands the view the current MarketData when it asks for it, since the MarketData
            	// may change after the row is built.
            	viewHolderItem.tradeHistoryViewItem
            	.setOnMarketDataRequestedListener(new TradeHistoryView.OnMarketDataRequestedListener() {
            		@Override
            		public MarketData OnMarketDataRequested() {
            			return mMarketDataAccess.getMarketData();}
            	});
            }
                        
            // configure trade history view
            if (viewHolderItem.tradeHistoryViewItem != null) {
            	// Colours are applied only when a row is inflated; later changes to the display
            	// settings reach only rows created afterwards.
            	viewHolderItem.tradeHistoryViewItem.setTradeColors(
            			AppSettings.instance.getDisplaySettings().TradeColor,
            			AppSettings.instance.getDisplaySettings().TradeColorFade);
            }
            if (viewHolderItem.lastTradePriceTextViewItem != null) {
            	viewHolderItem.lastTradePriceTextViewItem.setBackgroundColor(
            			AppSettings.instance.getDisplaySettings().TradeColorFade);
            }
            if (viewHolderItem.lastTradeVolumeTextViewItem != null) {
            	viewHolderItem.lastTradeVolumeTextViewItem.setBackgroundColor(
            			AppSettings.instance.getDisplaySettings().TradeColorFade);
            }
            if (viewHolderItem.totalTradedTextViewItem != null) {
            	viewHolderItem.totalTradedTextViewItem.setBackgroundColor(
            			AppSettings.instance.getDisplaySettings().TradeColorFade);
            }
            if (viewHolderItem.bestBidPriceTextViewItem != null) {
            	viewHolderItem.bestBidPriceTextViewItem.setBackgroundColor(
            			AppSettings.instance.getDisplaySettings().BidColorBackground);
            }
            if (viewHolderItem.bestBidVolumeTextViewItem != null) {
            	viewHolderItem.bestBidVolumeTextViewItem.setBackgroundColor(
            			AppSettings.instance.getDisplaySettings().BidColorBackground);
            }
            if (viewHolderItem.bestOfferPriceTextViewItem != null) {
            	viewHolderItem.bestOfferPriceTextViewItem.setBackgroundColor(
            			AppSettings.instance.getDisplaySettings().OfferColorBackground);
            }
            if (viewHolderItem.bestOfferVolumeTextViewItem != null) {
            	viewHolderItem.bestOfferVolumeTextViewItem.setBackgroundColor(
            			AppSettings.instance.getDisplaySettings().OfferColorBackground);
            }
            
            // store actual configuration into the view so that we can use it later
    		itemView.setTag(viewHolderItem);
        	// A new row has no snapshot tag yet, and this flag also makes updateView subscribe for
        	// its market.
        	refreshMarketData = true;
    	}
    	
        QuoteBoardItem item = getQuoteBoardItem(pos);

        updateView(itemView, item, refreshMarketData);
        
        return itemView;
    }
    
	/**
	 * Gets the quote board item associated with the specified position in the list.
	 * 
	 * @param pos the position of the element in the list.
	 * 
	 * @return the 'QuoteBoardItem'
	 */
	public QuoteBoardItem getQuoteBoardItem(int pos) {
		return (QuoteBoardItem) this.getItem(pos);
	}
	
	/**
	 * Works out which fields changed, redraws only those, then subscribes for depth if
	 * refreshSubscription is set or the view now shows another item. Without market data only the
	 * description is drawn.
	 */
	public void updateView(View itemView, QuoteBoardItem item, boolean refreshSubscription) {

    	MarketData marketData = mMarketDataAccess.getMarketData();
    	
    	// with sorting, when entering edit mode the item might not be matched to a market yet 
    	if (item.getMarket() == null
    			&& item.getItemState() == QuoteBoardItem.ItemState.Restored
    			&& marketData != null) {
    		
    		// An item restored from settings may not be matched to a market yet, for example when
    		// edit mode is entered with sorting; loading it here lets the row draw real data at
    		// once.
    		this.loadMarket(item, mMarketDataAccess.getMarketData());
    	}
      
		// Present for rows built by getView; a null result means the view was wrapped.
		ViewHolderItem viewHolder = (ViewHolderItem) itemView.getTag(); 
		
		// within a 'DragSortItemView' the view holder is stored on its first child
		if (viewHolder == null && itemView instanceof DragSortItemView) {
			// From here on tags are read and written on the child, where getView stored them.
			View child = ((DragSortItemView) itemView).getChildAt(0);
			if (child != null) {
				viewHolder = (ViewHolderItem) child.getTag();
				itemView = child;
			}
		}
		
		if (viewHolder == null) {

			// Nothing is drawn for this row and no subscription is made.
			Log.e(TAG, "updateView(), ViewHolder not Found, item: " + item);
		} else {
			
        	if (viewHolder.dragHandleImageViewItem != null && mEditMode) {
        		viewHolder.dragHandleImageViewItem.setVisibility(View.VISIBLE);
        	}
        	else if (viewHolder.dragHandleImageViewItem != null) {
        		viewHolder.dragHandleImageViewItem.setVisibility(View.GONE);
        	}

        	// Filled below either with the fields that differ from the last drawn snapshot or with
        	// every field.
        	EnumSet<MarketDataChange> changes = EnumSet.noneOf(MarketDataChange.class);

        	// Each row records the price display mode it was drawn in, so every row redraws fully
        	// after a price display switch.
        	boolean priceModeChanged = (viewHolder.priceMode != AppSettings.instance.MarketData.PriceDisplay);
        	if (priceModeChanged) {
        		viewHolder.priceMode = AppSettings.instance.MarketData.PriceDisplay;
        	}

        	// An incremental diff applies only when this view last drew this same item and the
        	// item's market has not changed; a recycled view now showing another item, or a new
        	// market, forces a full redraw.
        	if (item.equals(itemView.getTag(R.id.quoteboard_item)) && !item.getMarketChanged()) {
        		// Only return the changes in the MarketDataSnapshot object since the last
        		// time the view was updated (this works since we are using tags in the itemView
        		// to store the MarketDataSnapshot)
        		
        		Object snapshot = itemView.getTag(R.id.quoteboard_marketdatasnapshot);
	    		
	    		if (snapshot != null && snapshot instanceof MarketDataSnapshot) {	    			    			
	    			MarketDataSnapshot oldSnapshot = (MarketDataSnapshot)snapshot;
	    			
	    			// An empty market id means the stored snapshot was captured before any market
	    			// was assigned, so a diff against it would be meaningless.
	    			if (oldSnapshot.market.getMarketID().length() > 0) {
	    				changes = item.getChanges(oldSnapshot);
	    			}
	    			else {
	    				// view was not accurately initialized
	    				changes = EnumSet.allOf(MarketDataChange.class);
	    			}
	    		}
	    		else {
	    			// view was not accurately initialized
	    			changes = EnumSet.allOf(MarketDataChange.class);
	    		}
        	}
        	else {
        		
    			// reset view's tag info
        		changes = EnumSet.allOf(MarketDataChange.class);
    			// The view now shows another item or market, so depth must be subscribed for it.
    			refreshSubscription = true;
        	}
        	// A price display switch overrides any incremental diff, since every price string must
        	// be reformatted.
        	if (priceModeChanged)
        		changes = EnumSet.allOf(MarketDataChange.class);
        	
        	// set current view's tag data
        	itemView.setTag(R.id.quoteboard_item, item);
    		// Stores the item's current Snapshot reference; the next updateView passes it to
    		// item.getChanges to find what changed.
    		itemView.setTag(R.id.quoteboard_marketdatasnapshot, item.Snapshot);			

    		if (changes.contains(MarketDataChange.Description) && viewHolder.marketFullNameTextViewItem != null) {
				viewHolder.marketFullNameTextViewItem.setText(item.getMarketDescription(mMarketDataAccess.getMarketData()));
			}
				
			// The description above is drawn even when offline.
			if (marketData == null) return; // the remaining data is only available when connected
			
			if (viewHolder.modeTextViewItem != null &&
					changes.contains(MarketDataChange.Mode)) {
				
				MarketMode mode = item.Snapshot.getMarketMode();
				if (item.getMarket() == null) {
					// With no market loaded the mode text shows Unavailable whatever the snapshot
					// holds; the indicator icon below uses the snapshot mode.
					mode = MarketMode.Unavailable;
				}
				
				viewHolder.modeTextViewItem.setText(mode.getDescription());
				viewHolder.modeTextViewItem.setCompoundDrawablesWithIntrinsicBounds(
						T4Application.instance().getDrawableResourceId(mode.getIconResID()), 0, 0, 0);
			}
			
			if (viewHolder.modeIndicatorImageViewItem != null &&
					changes.contains(MarketDataChange.Mode)) {
				
				MarketMode mode = item.Snapshot.getMarketMode();
				viewHolder.modeIndicatorImageViewItem.setImageResource(
						T4Application.instance().getDrawableResourceId(mode.getIconResID()));
			}
			
			// && binds tighter than ||, so the block runs when either the price view with a price
			// change or the volume view with a volume change is present.
			if (viewHolder.lastTradePriceTextViewItem != null &&
					changes.contains(MarketDataChange.LastTradePrice) ||
				viewHolder.lastTradeVolumeTextViewItem != null &&
					changes.contains(MarketDataChange.LastTradeVolume)) {
				
				// Both flags come from the settings, so cumulative volume and spread trades shape
				// the displayed last trade.
				PriceVolume currentLT = item.Snapshot.getDisplayLastTrade(
						AppSettings.instance.MarketData.LastTradeCumulativeVolume,
						AppSettings.instance.MarketData.LastTradeIncludesSpreads);
	            if (viewHolder.lastTradePriceTextViewItem != null &&
	            		changes.contains(MarketDataChange.LastTradePrice)) {
	            	viewHolder.lastTradePriceTextViewItem.setText(
	            			marketData.getFormattedDisplayPrice(item.getMarket(),currentLT.Price));
	            }
	            if (viewHolder.lastTradeVolumeTextViewItem != null &&
	            		changes.contains(MarketDataChange.LastTradeVolume)) {
	            	viewHolder.lastTradeVolumeTextViewItem.setText(Integer.toString(currentLT.Volume));
	            }
			}
			
            if (viewHolder.lastTradePriceNoBkgTextViewItem != null &&
            		changes.contains(MarketDataChange.LastTradePrice)) {
            	
				PriceVolume currentLT = item.Snapshot.getDisplayLastTrade(
						AppSettings.instance.MarketData.LastTradeCumulativeVolume,
						AppSettings.instance.MarketData.LastTradeIncludesSpreads);
            	viewHolder.lastTradePriceNoBkgTextViewItem.setText(
            			marketData.getFormattedDisplayPrice(item.getMarket(), currentLT.Price));
            }

            if (viewHolder.totalTradedTextViewItem != null &&
            		changes.contains(MarketDataChange.TotalTradedVolume)) {
            	
            	// A null total leaves the previous text in place.
            	Integer totalTraded = item.Snapshot.TotalTradedVolume();
            	if (totalTraded != null) {
            		String totalTradedStr = Integer.toString(totalTraded);
            		if (totalTradedStr == null) {
            			totalTradedStr = "";
            		}
            		viewHolder.totalTradedTextViewItem.setText(totalTradedStr);	
            	}
            }
            
            // Needs both the market and the trade history message; if either is missing the view
            // keeps its last history.
            if (viewHolder.tradeHistoryViewItem != null &&
            		changes.contains(MarketDataChange.TradeHistory) &&
            		item.Snapshot.tradeHistoryMessage() != null &&
            		item.getMarket() != null) {
            	
            	List<MsgMarketTradeHistoryD.TradeHistory> tradeHistory = item.Snapshot.tradeHistoryMessage().History;
            	            	
            	viewHolder.tradeHistoryViewItem.updateHistory(
            			tradeHistory,
            			item.getMarket(),
            			AppSettings.instance.Contract.TradeFadeTime,
            			AppSettings.instance.getDisplaySettings().TradeColor,
            			AppSettings.instance.getDisplaySettings().TradeColorFade);
            }
            
			  if (viewHolder.netChangeTextViewItem != null &&
					  changes.contains(MarketDataChange.NetChange)) {
				  
					// Spread inclusion and use of the held settlement come from the settings, so
					// the net change follows the same rules as the last trade price.
					Price netChange = item.Snapshot.getNetChange(
							AppSettings.instance.MarketData.LastTradeIncludesSpreads,
							AppSettings.instance.MarketData.UseHeldSettlement);
					viewHolder.netChangeTextViewItem.setText(marketData.getFormattedNetChange(item.getMarket(),netChange));
				
					// A null net change keeps the previous colour; zero counts as positive, so for
					// example 0 gets PositiveValueColor and -0.25 gets NegativeValueColor.
					if (netChange != null) {
						if (netChange.compareTo(Price.Zero) < 0) {
							viewHolder.netChangeTextViewItem.setTextColor(AppSettings.instance.getDisplaySettings().NegativeValueColor);
						}
						else {
							viewHolder.netChangeTextViewItem.setTextColor(AppSettings.instance.getDisplaySettings().PositiveValueColor);
						}
					}
			  }
			  
			  
			  // A depth change can move any best bid or offer value, so it marks all four best
			  // fields as changed.
			  if (changes.contains(MarketDataChange.Depth)) {
				  changes.add(MarketDataChange.BestBidPrice);
				  changes.add(MarketDataChange.BestBidVolume);
				  changes.add(MarketDataChange.BestOfferPrice);
				  changes.add(MarketDataChange.BestOfferVolume);
			  }
				
			  // Best prices need a market to fetch from and to format with; the branch below
			  // clears them when there is none.
			  if (item.getMarket() != null &&
					  (changes.contains(MarketDataChange.BestBidPrice) ||
					   changes.contains(MarketDataChange.BestBidVolume) ||
					   changes.contains(MarketDataChange.BestOfferPrice) ||
					   changes.contains(MarketDataChange.BestOfferVolume))) {
				  
				  if (changes.contains(MarketDataChange.BestBidPrice) ||
					  changes.contains(MarketDataChange.BestBidVolume)) {
				  
	  			  		// Whether implied prices are shown comes from the settings.
	  			  		PriceVolume currentBid = item.Snapshot.getDisplayBestBid(
	  			  				item.getMarket(),
	  			  				AppSettings.instance.MarketData.ImpliedPriceDisplay);
					  	
		  	  		  	if (viewHolder.bestBidPriceTextViewItem != null &&
		  	  		  			changes.contains(MarketDataChange.BestBidPrice) &&
		  	  		  		// only update if this will have a visible change (this will avoid flickering)
		  	  		  				!marketData.getFormattedDisplayPrice(item.getMarket(), currentBid.Price).
		  	  		  				contentEquals(viewHolder.bestBidPriceTextViewItem.getText())) {
		  	  		  		viewHolder.bestBidPriceTextViewItem.setText(marketData.getFormattedDisplayPrice(item.getMarket(), currentBid.Price));
		  	  		  	}
		  	  		  	
		  	  		  	if (viewHolder.bestBidVolumeTextViewItem != null &&
		  	  		  			changes.contains(MarketDataChange.BestBidVolume)) {
		  	  		  		
		  	  		  		String bestBidVolume;
		  	  		  		
		  	  		  		// A missing best bid price, for example an empty bid side, blanks the
		  	  		  		// volume instead of showing a stale or zero number.
		  	  		  		if (currentBid.Price != null) {
		  	  		  			bestBidVolume = Integer.toString(currentBid.Volume);
		  	  		  		}
		  	  		  		else {
		  	  		  			bestBidVolume = "";
		  	  		  		}
		  	  		  		
		  	  		  		// only update if this will have a visible change (this will avoid flickering)
		  	  		  		if (!bestBidVolume.contentEquals(viewHolder.bestBidVolumeTextViewItem.getText())) {
		  	  		  			viewHolder.bestBidVolumeTextViewItem.setText(bestBidVolume);
		  	  		  		}
		  	  		  	}
				  }

	  			  if (changes.contains(MarketDataChange.BestOfferPrice) ||
					  changes.contains(MarketDataChange.BestOfferVolume)) {
	  			  
	  			  		// Mirrors the bid branch for the offer side, again honouring the implied
	  			  		// price setting.
	  			  		PriceVolume currentOffer = item.Snapshot.getDisplayBestOffer(
	  			  				item.getMarket(),
	  			  				AppSettings.instance.MarketData.ImpliedPriceDisplay);
		  	  		  	
		  	  		  	if (viewHolder.bestOfferPriceTextViewItem != null &&
		  	  		  			changes.contains(MarketDataChange.BestOfferPrice) &&
		  	  		  			
		  	  		  			// only update if this will have a visible change (this will avoid flickering)
		  	  		  					!marketData.getFormattedDisplayPrice(item.getMarket(), currentOffer.Price).contentEquals(
	  	  		  				viewHolder.bestOfferPriceTextViewItem.getText())) {
		  	  		  			viewHolder.bestOfferPriceTextViewItem.setText(marketData.getFormattedDisplayPrice(item.getMarket(), currentOffer.Price));
		  	  		  	}
		  	  		  	
		  	  		  	if (viewHolder.bestOfferVolumeTextViewItem != null &&
		  	  		  			changes.contains(MarketDataChange.BestOfferVolume)) {
		  	  		  		
		  	  		  		// Starts empty, so a null offer price leaves the volume blank.
		  	  		  		String bestOfferVolume = "";
		  	  		  		
		  	  		  		if (currentOffer.Price != null) {
		  	  		  			bestOfferVolume = Integer.toString(currentOffer.Volume);
		  	  		  		}
		  	  		  		
		  	  		  		// only update if this will have a visible change (this will avoid flickering)
		  	  		  		if (!bestOfferVolume.contentEquals(viewHolder.bestOfferVolumeTextViewItem.getText())) {
		  	  		  			viewHolder.bestOfferVolumeTextViewItem.setText(bestOfferVolume);
		  	  		  		}
		  	  		  	}
	  			  	}
			  }
			  else if (item.getMarket() == null) {
		  	  		// Cleared only when not already empty, to avoid needless redraws; this runs on
		  	  		// every bind while the item has no market.
		  	  		if (viewHolder.bestBidPriceTextViewItem != null &&
		  	  		  		!viewHolder.bestBidPriceTextViewItem.getText().toString().isEmpty()) {
		  	  		  	viewHolder.bestBidPriceTextViewItem.setText("");
		  	  		} 
		  	  		if (viewHolder.bestBidVolumeTextViewItem != null &&
		  	  		  		!viewHolder.bestBidVolumeTextViewItem.getText().toString().isEmpty()) {
		  	  		  	viewHolder.bestBidVolumeTextViewItem.setText("");
		  	  		} 
		  	  		if (viewHolder.bestOfferPriceTextViewItem != null &&
		  	  		  		!viewHolder.bestOfferPriceTextViewItem.getText().toString().isEmpty()) {
		  	  		  	viewHolder.bestOfferPriceTextViewItem.setText("");
		  	  		}
		  	  		if (viewHolder.bestOfferVolumeTextViewItem != null &&
		  	  		  		!viewHolder.bestOfferVolumeTextViewItem.getText().toString().isEmpty()) {
		  	  		  	viewHolder.bestOfferVolumeTextViewItem.setText("");	 
		  	  		} 	  			  
			  }
			  
			  // Requests best-only depth, sized by getDepthBuffer, for new rows, rebound rows and
			  // market changes.
			  if (item.getMarket() != null && refreshSubscription) {
				  marketData.subscribeForMarketDepth(
						  item.getMarket(),
						  this.getDepthBuffer(),
						  DepthLevels.BestOnly);
			  }
		}
    }
	
	/**
	 * Called by users of the adapter to refresh the rows; what it does is up to each subclass.
	 */
	abstract public void update();

	protected DepthBuffer getDepthBuffer() {

		// Chooses the depth buffer by screen width in dp: 600 dp gives SmartTrade, 360 dp gives
		// Smart, and 598 itself gives SmartTrade.
		int screenWidthDp = T4Application.getContext().getResources().getConfiguration().screenWidthDp;
		
			if (screenWidthDp >= 598) {
				return DepthBuffer.SmartTrade;
			}
			else {
				return DepthBuffer.Smart;
			}
	}

	/**
	 * Leaves the item untouched when either argument is null or the contract is not found, so an
	 * item can stay Restored and be retried by updateView.
	 */
	public void loadMarket(QuoteBoardItem item, MarketData marketData) {
		
		if (item == null || marketData == null) return;
		
		Log.d(TAG, "loadMarket(), Item: " + item);
		
		Contract contract = marketData.getContract(item.PageEntry.ExchangeID, item.PageEntry.ContractID);

		Market market = null;
		
		if (contract != null) {
			
			// The contract is set on the item before the market is resolved, since the lookups
			// below read ids back from the item.
			item.setContract(contract);

			String marketID = item.getMarketID();
			
			// An explicit market id with no Extra text is looked up exactly; an explicit id
			// together with Extra text leaves market null unless the next-market rule below
			// applies.
			if (marketID != null &&
					!marketID.isEmpty() &&
					item.PageEntry.Extra.isEmpty()) {
				market = marketData.getMarket(
						item.getExchangeID(),
						item.getContractID(),
						item.getMarketID(),
						item.PageEntry.ContractType_2,
						item.PageEntry.StrategytType,
						item.PageEntry.StrikePrice);
			}
			else if (marketID == null || marketID.isEmpty()) {
				// With no market id the contract's first market is used.
				market = marketData.getFirstMarket(item.getExchangeID(), item.getContractID());
			}
			
			if (item.getMarketExtraDetail() != null &&
					!item.getMarketExtraDetail().isEmpty()) {

				// The +1 rule picks the market after the base market and replaces any market found
				// above; if the base market is not found, the earlier result stands.
				if (item.getMarketExtraDetail().equals("+1") &&
						item.getBaseMarketID() != null &&
						!item.getBaseMarketID().isEmpty()) {
					Market referenceMarket = marketData.getMarket(item.getExchangeID(), item.getContractID(), item.getBaseMarketID());
					
					if (referenceMarket != null) {
						market = marketData.getNextMarket(referenceMarket);
					}
				}
				
			}
			
			// guard against circumstances when current contract is after expiry
			if (market != null &&
					market.getLastTradingDate().compareTo(contract.getTradeDate(marketData.getService().getRemoteTime())) < 0 &&
					market.getContractType().equals(ContractType.Future) && 
					market.getStrategyType().equals(StrategyType.None)) {
				// An outright future whose last trading date is before the contract's trade date,
				// taken from the service's remote time, moves to the next expiry; this happens
				// once, so a market two expiries old is advanced only one step.
				market = marketData.getNextMarketExpiry(market);
			}			
					
			if (market != null) {
				
				Log.d(TAG, "loadMarket(), Market: " + market.getMarketID() + ", Item: " + item);
				
				item.setMarket(market);	
				// Copies the current snapshot into the item if one exists, so the row can draw
				// without waiting for an update.
				MarketDataSnapshot snapshot = marketData.getMarketDataSnapshot(market.getMarketID());

				if (snapshot != null) {
					item.Update(snapshot);
				}
				
				// Marking the item Complete stops updateView from calling loadMarket for it again.
				item.setItemState(QuoteBoardItem.ItemState.Complete);
				
				// Fetched again from the access object rather than using the parameter, so the
				// subscription goes to the current MarketData.
				MarketData marketDataAccess = mMarketDataAccess.getMarketData();
				if (marketDataAccess != null) {
					marketDataAccess.subscribeForMarketDepth(market,
							  this.getDepthBuffer(),
							  DepthLevels.BestOnly);
				}
			}
			else {
				Log.d(TAG, "loadMarket(), Market Not Found. Item: " + item);
				
				// don't set state to 'complete' if still waiting for markets data
				item.setItemState(QuoteBoardItem.ItemState.WaitingForMarkets);
			}
		}
	}

	protected QuoteBoardPage getPage() {
		return mPage;
	}

	/**
	 * May return null while no market data is available.
	 */
	protected MarketData getMarketData() {

		return mMarketDataAccess.getMarketData();
	}
	

    
}
