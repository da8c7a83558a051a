/*
 * Supplies an ExpandableListView with the market groups of one exchange and contract and lazily
 * loads each group's markets from MarketData. The constructor requests the group list; the two
 * MarketData callbacks post their results to a Handler, so updateGroups and updateMarkets change
 * the lists and notify observers on the Handler's thread. Expanding a group requests its markets
 * only if none have arrived for it yet. Until they do, the group reports MarketCount children, all
 * shown as the MarketPickerMarket.Empty placeholder. When asked, a continuation group with its
 * markets already filled in is put first.
 */
package com.mitetia.t4android.marketpicker;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.mitetia.api.MarketData;
import com.mitetia.api.MarketPickerContinuationGroup;
import com.mitetia.api.MarketPickerGroup;
import com.mitetia.api.MarketPickerListHandler;
import com.mitetia.api.MarketPickerMarket;
import com.mitetia.definitions.StrategyType;
import com.mitetia.t4android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MarketPickerListAdapter extends BaseExpandableListAdapter implements MarketPickerListHandler {

    private boolean mShowContinuationGroup = false;
    private final String exchangeID;
    private final String contractID;
    private MarketData marketData;
    private List<MarketPickerGroup> marketGroups = new ArrayList<>();
    /**
     * A group gets a key only when its markets arrive, so expanding it again before then sends
     * another request.
     */
    private HashMap<MarketPickerGroup, List<MarketPickerMarket>> marketsByGroup = new HashMap<>();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, and every
     * list change runs there.
     */
    private Handler handler = new Handler();
    private Context context;

    // Constructor
    public MarketPickerListAdapter(Context context, MarketData marketData, String exchangeID, String contractID, StrategyType strategyType, boolean showContinuationGroup) {
        this.exchangeID = exchangeID;
        this.contractID = contractID;
        this.context = context;
        this.marketData = marketData;
        this.mShowContinuationGroup = showContinuationGroup;

        // Sent from the constructor, so groups start loading as soon as the adapter exists.
        marketData.requestMarketPickerGroups(exchangeID, contractID, this);
    }

    @Override
    public void onMarketPickerListComplete(String exchangeID, String contractID, final MarketPickerGroup group, final List<MarketPickerMarket> markets) {
        // Post the UI update to the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateMarkets(group, markets);
            }
        });
    }

    @Override
    public void onMarketGroupsComplete(String exchangeID, String contractID, final List<MarketPickerGroup> marketPickerGroups) {
        // Post the UI update to the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateGroups(marketPickerGroups);
            }
        });
    }

    private void updateGroups(List<MarketPickerGroup> marketPickerGroups) {
        // Only the group list is rebuilt; marketsByGroup keeps markets already loaded for groups
        // that come back.
        marketGroups.clear();
        if (mShowContinuationGroup){
            // Its markets are stored right away, so expanding it never sends a request to
            // MarketData.
            marketGroups.add(MarketPickerContinuationGroup.instance);
            marketsByGroup.put(MarketPickerContinuationGroup.instance, MarketPickerContinuationGroup.instance.getMarkets());
        }

        // A null list leaves only the continuation group, or no groups at all.
        if (marketPickerGroups != null)
            marketGroups.addAll(marketPickerGroups);
        notifyDataSetChanged();
    }

    private void updateMarkets(MarketPickerGroup group, List<MarketPickerMarket> markets) {
        marketsByGroup.put(group, markets);
        notifyDataSetChanged();
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);

        MarketPickerGroup group = (MarketPickerGroup) getGroup(groupPosition);
        // Results come back through onMarketPickerListComplete, which stores them and notifies
        // observers.
        if(!marketsByGroup.containsKey(group)) {
            marketData.requestMarketPickerList(exchangeID, contractID, group, this);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        MarketPickerGroup group = (MarketPickerGroup) getGroup(groupPosition);
        List<MarketPickerMarket> markets = marketsByGroup.get(group);
        // Once markets arrive, getChildrenCount reports their size, so childPosition stays within
        // this list.
        if(markets != null)
            return markets.get(childPosition);

        // Rows of a group not yet loaded show this placeholder, whose empty market ID makes the
        // activity ignore a tap on it.
        return MarketPickerMarket.Empty;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final MarketPickerMarket market = (MarketPickerMarket)getChild(groupPosition, childPosition);

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.market_list_item, parent, false);
        }

        TextView marketDescription = (TextView)convertView.findViewById(R.id.market_list_item);
        // Each row shows only the market's expiry description.
        marketDescription.setText(market.ExpiryDescription);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        MarketPickerGroup group = (MarketPickerGroup) getGroup(groupPosition);
        List<MarketPickerMarket> markets = marketsByGroup.get(group);
        if(markets != null)
            return markets.size();

        // Example: an unloaded group with MarketCount 5 shows five placeholder rows until its list
        // arrives and notifyDataSetChanged redraws it.
        return group.MarketCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return marketGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return marketGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        MarketPickerGroup group = (MarketPickerGroup)getGroup(groupPosition);
        final String headerTitle = group.getDescription();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.market_list_group, null);
        }

        TextView listHeader = (TextView) convertView.findViewById(R.id.market_list_header);
        // Group headers are drawn in bold to set them apart from market rows.
        listHeader.setTypeface(null, Typeface.BOLD);
        listHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
