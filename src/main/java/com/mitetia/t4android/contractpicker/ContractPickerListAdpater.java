/*
 * Supplies the data for the expandable contract list: groups are exchanges and children are each
 * exchange's contracts, both fetched from ICacheData and filtered by the current search string.
 * Loading is lazy. getGroup and getGroupCount fill the exchange list on first use, and getChild
 * and getChildrenCount fill one exchange's contract list, keyed by exchange ID, the first time it
 * is requested. setSearchString drops both caches when the string changes and notifies the view,
 * so the next query reloads with the new filter.
 */
package com.mitetia.t4android.contractpicker;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.mitetia.api.Contract;
import com.mitetia.api.Exchange;
import com.mitetia.api.ICacheData;
import com.mitetia.t4android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContractPickerListAdpater extends BaseExpandableListAdapter
{
    public static final String TAG = "ContractPickerListAdpat";

    private Context _context;
    private ICacheData mCacheData;

    /**
     * A null value means not loaded; the next group query reloads it with the current search
     * string.
     */
    private List<Exchange> exchanges = null;
    /**
     * Contract lists keyed by exchange ID. A missing key means that exchange has not been loaded
     * yet.
     */
    private HashMap<String, List<Contract>> exchangeContracts;
    /**
     * Passed as-is to both cache searches, even when it is shorter than the two-character filter
     * threshold.
     */
    private String searchString;
    

    public ContractPickerListAdpater(Context context, ICacheData cacheData)
    {
        _context = context;
        mCacheData = cacheData;
    }


    /**
     * Only sets the activity's expand or collapse choice. For example, "A" is not filtered and
     * "AB" is, yet the one-character string still goes to the cache searches.
     */
    public boolean getIsFiltered()
    {
        return (searchString != null && searchString.length() >= 2);
    }


    /**
     * Setting this to a value that's different from what it is now resets the Exchange list.
     *
     * @param newSearchString  the new search string
     * @return  true, if data changed (so you should expandAll() etc).  false if no change made.
     */
    public boolean setSearchString(String newSearchString)
    {
        // Treats null to "" as a change and any value to null as a change. Null to null, or equal
        // strings, is not a change.
        if ((searchString != null && searchString.equals(newSearchString) == false) ||
            (searchString == null && newSearchString != null)) {
            searchString = newSearchString;
            if (exchanges != null) {
                exchanges.clear();
                exchanges = null;
            }
            if (exchangeContracts != null) {
                exchangeContracts.clear();
                exchangeContracts = null;
            }
            // The view then queries the counts again, which triggers the lazy reload with the new
            // string.
            notifyDataSetChanged();
            return true;
        }
        return false;
    }


    private synchronized void loadExchanges()
    {
        // When there is no cache data, the list stays empty, so the group count is zero.
        exchanges = new ArrayList<>();
        if (mCacheData != null)
            exchanges = mCacheData.searchExchanges(searchString);
    }


    private synchronized void loadExchangeContracts(Exchange xchg)
    {
        if (exchangeContracts == null)
            exchangeContracts = new HashMap<>();

        // Without cache data no entry is stored, so the later get returns null and
        // getChildrenCount reports zero.
        if (mCacheData != null) {
            List<Contract> contracts = mCacheData.searchExchangeContracts(xchg, searchString);
            exchangeContracts.put(xchg.getExchangeID(), contracts);
        }
    }


    @Override
    public boolean hasStableIds()
    {
        // IDs are plain positions, which point at different items once the filter changes.
        return false;
    }


    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        Exchange xchg = (Exchange)this.getGroup(groupPosition);

        // Loads the contracts for this exchange only, on first access after a reset.
        if (exchangeContracts == null || exchangeContracts.containsKey(xchg.getExchangeID()) == false) {
            loadExchangeContracts(xchg);
        }
        List<Contract> contracts = exchangeContracts.get(xchg.getExchangeID());
        return contracts.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // Any error while building the row is logged and the row is shown with empty text. If even
        // that fails, a bare TextView is returned, so a view is returned in every case.
        try {
            Contract contract = (Contract)getChild(groupPosition, childPosition);
            String txt = contract.getDescription() + " (" + contract.getContractID() + ")";

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.contract_list_item, parent, false);
            }

            TextView txtv = convertView.findViewById(R.id.clist_item);
            txtv.setText(txt);
        }
        catch (Exception err) {
            Log.e(TAG, "getChildView(), Error.", err);
            try {
                if (convertView == null) {
                    LayoutInflater infalInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = infalInflater.inflate(R.layout.contract_list_item, parent, false);
                }

                TextView txtv = convertView.findViewById(R.id.clist_item);
                txtv.setText("");
            }
            catch (Exception err2) {
                return new TextView(_context);
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        Exchange xchg = (Exchange)this.getGroup(groupPosition);
        if (exchangeContracts == null || exchangeContracts.containsKey(xchg.getExchangeID()) == false) {
            loadExchangeContracts(xchg);
        }

        List<Contract> contracts = exchangeContracts.get(xchg.getExchangeID());
        // A null list from the cache counts as no children.
        return (contracts == null ? 0 : contracts.size());
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        if (exchanges == null) {
            loadExchanges();
        }
        return exchanges.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        if (exchanges == null) {
            loadExchanges();
        }
        return exchanges.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // Position-based, like getChildId, so IDs are not stable across filter changes.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        Exchange xchg = (Exchange)getGroup(groupPosition);

        String headerTitle = xchg.getDescription();
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.contract_list_group, null);
        }

        TextView lblListHeader = convertView.findViewById(R.id.clist_header);
        // Exchange headers are drawn in bold to set them apart from the contract rows.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Child rows must be selectable for taps to reach the activity's OnChildClickListener.
        return true;
    }
}
