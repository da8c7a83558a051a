package com.mitetia.t4android.accountpositions;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.accounts.PositionProfit;
import com.mitetia.application.accountboard.AccountBoardItem;
import com.mitetia.application.accountboard.PositionFilter;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.collections.TreeSet;
import com.mitetia.connection.T4Service;
import com.mitetia.t4android.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * A list adapter for the positions of an account,
 * filtered by a position filter (all, active, open, flat)
 */
public class AccountPositionsListAdapter extends BaseAdapter {

    /**
     * Tag for debug logging in the item comparator.
     */
    private static final String TAG = "AccountPositionsListAdapter";

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    /**
     * Contains the currently selected filter
     */
    private PositionFilter mPositionFilter;

    /**
     * Reference to service access
     */
    private ServiceAccess mServiceAccess;

    /**
     * The account ID, will be set by outer class
     */
    private String mAccountID = null;

    /**
     * Contains a map of all account board items (maps market ID to item, unordered)
     */
    private Hashtable<String, AccountBoardItem> mAccountBoardItems = new Hashtable<String, AccountBoardItem>();

    /**
     * Contains all account board items in a list, sorted by their markets
     */
    private TreeSet<AccountBoardItem> mItems = new TreeSet<AccountBoardItem>(new Comparator<AccountBoardItem>() {

        // Orders items by market, with null items first. If the market comparison throws, the pair
        // is treated as equal (0) and the error is only logged.
        @Override
        public int compare(AccountBoardItem lhs, AccountBoardItem rhs) {

            // Null checks
            if (rhs == null || lhs == null) {
                if (lhs == null && rhs == null) {
                    return 0;
                }

                if (lhs == null) {
                    return -1;
                }
                return 1;
            }

            int result = 0;
            try {
                result = lhs.getMarket().compareTo(rhs.getMarket());
            } catch (Exception ex) {
                Log.d(TAG, "mItems.compare(), Error.", ex);
            }

            return result;
        }
    });

    /**
     * Constructor
     *
     * @param positionFilter The filter for the position list
     * @param serviceAccess  The service access object for getting the market data
     */
    public AccountPositionsListAdapter(PositionFilter positionFilter, ServiceAccess serviceAccess) {
        mPositionFilter = positionFilter;
        mServiceAccess = serviceAccess;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are list positions, so an item's ID changes when items before it are inserted or
        // removed.
        return position;
    }

    /**
     * @return Returns the market data cache
     */
    private MarketData getMarketData() {
        MarketData md = null;
        T4Service service = mServiceAccess.getService();
        if (service != null) {
            md = service.host.getMarketData();
        }
        return md;
    }

    /**
     * @return Returns the account ID need to display in the list
     */
    public String getAccountID() {
        return mAccountID;
    }

    /**
     * Sets the account ID which will be displayed in the list
     *
     * @param AccountID Outer class will inform this adapter about the ID to be displayed
     */
    public void setAccountID(String AccountID) {
        // The ID must be non-null, because equals is called on it. Switching to a different
        // account drops all rows of the old one and notifies observers. Setting the same ID again
        // keeps the current rows.
        if (!AccountID.equals(mAccountID)) {
            clear();
            mAccountID = AccountID;
        }
    }

    /**
     * Empties all data
     */
    public void clear() {
        // Both collections are emptied together. The map and the sorted set must always hold the
        // same items.
        mAccountBoardItems.clear();
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds (or updates) a position of the target account
     *
     * @param position The position
     */
    public void addUpdatePosition(PositionProfit position) {
        // Adding, updating or removing a row here does not notify observers. The caller has to
        // call notifyDataSetChanged afterwards.
        boolean filterOut = false;

        if (position.HasData) {
            // We got data, check the filter what to display
            switch (mPositionFilter) {
                case All:
                    break;
                // Active keeps a position with a net or with any working orders. For example, net
                // 0 with 2 working buys is shown in All, Active and Flat, but not in Open.
                case Active:
                    if (position.getNet() == 0 && position.getWorkingBuys() == 0 && position.getWorkingSells() == 0) {
                        filterOut = true;
                    }
                    break;
                // Flat keeps only positions with net 0. Working orders don't matter here.
                case Flat:
                    if (position.getNet() != 0) {
                        filterOut = true;
                    }
                    break;
                // Open keeps only positions with a non-zero net.
                case Open:
                    if (position.getNet() == 0) {
                        filterOut = true;
                    }
                    break;
            }
        } else {
            // We have no data for the position, don't display it
            filterOut = true;
        }

        AccountBoardItem item = mAccountBoardItems.get(position.MarketID);

        // Removal does not need market data, so a position that stops matching the filter
        // disappears even while the service is unavailable.
        if (filterOut) {
            // Should this be removed from the list (if it exists)
            if (item != null) {
                // Yes, remove it
                mAccountBoardItems.remove(position.MarketID);
                mItems.remove(item);
            }

            // Nothing more to do
            return;
        }

        // Without market data or a known market, no row is created and an existing row is not
        // updated.
        MarketData md = getMarketData();
        if (md == null) {
            // No market data available, nothing to do
            return;
        }
        Market m = md.getMarket(position.MarketID);
        if (m == null) {
            // Market not known, nothing to do
            return;
        }

        // Update the item if we got it, or create a new one
        if (item == null) {
            // A new item goes into both the map and the sorted set, so lookup by market and access
            // by position stay in step.
            AccountBoardItem abi = new AccountBoardItem(m, position);
            mAccountBoardItems.put(m.getMarketID(), abi);
            mItems.add(abi);
        } else {
            item.updateItem(m, position);
        }
    }

    /**
     * Gets an account board item at a specific position of the sorted list,
     * would be used to show a context menu for an item
     *
     * @param position The position of the item to get
     * @return Returns the item
     */
    public AccountBoardItem getAccountBoardItem(int position) {
        return mItems.get(position);
    }

    private class ViewHolderItem {
        TextView marketTextViewItem;
        TextView positionNetTextViewItem;
        TextView positionPLTextViewItem;
        TextView buysSellsTextViewItem;
        TextView workingBuysSellsTextViewItem;
    }

    /**
     * Updates the data for the 'position' view.
     */
    private void updateView(View view,
                            AccountBoardItem item) {
        // Views without a holder tag are left untouched.
        ViewHolderItem viewHolder = (ViewHolderItem) view.getTag();
        if (viewHolder == null) {
            return;
        }

        // Cash format to use to format profit
        DecimalFormat formatMoney = AppSettings.instance.getCashFormat();

        // Get values
        int net = item.getPositionNet();
        String valuePositionNet = item.getPositionNetDisplay();
        BigDecimal pl = item.getPositionPL(AppSettings.instance.AccountData.UPLCalculation);
        String valuePositionPL = formatMoney.format(pl);
        // Shows buys and sells as a dash-joined pair; for example, 3 buys and 1 sell show as
        // "3-1".
        String valueBuysSells = Integer.toString(item.getBuys()) + "-" + Integer.toString(item.getSells());
        String valueWorkingBuysSells = Integer.toString(item.getWorkingBuys()) + "-" + Integer.toString(item.getWorkingSells());

        // Set values (if something has changed)
        if (viewHolder.marketTextViewItem != null) {
            String currentName = item.getMarketDescription(getMarketData());
            if (!viewHolder.marketTextViewItem.getText().equals(currentName)) {
                // Market name has changed, update the view
                viewHolder.marketTextViewItem.setText(item.getMarketDescription(getMarketData()));
            }
        }
        if (viewHolder.positionNetTextViewItem != null &&
                !viewHolder.positionNetTextViewItem.getText().equals(valuePositionNet)) {
            viewHolder.positionNetTextViewItem.setText(valuePositionNet);
            // The colour is only recalculated when the text changes, so it stays tied to the value
            // that was last shown.
            viewHolder.positionNetTextViewItem.setTextColor(AppSettings.instance.getDisplaySettings().getValueColor(net));
        }
        if (viewHolder.positionPLTextViewItem != null &&
                !viewHolder.positionPLTextViewItem.getText().equals(valuePositionPL)) {
            viewHolder.positionPLTextViewItem.setText(valuePositionPL);
            viewHolder.positionPLTextViewItem.setTextColor(AppSettings.instance.getDisplaySettings().getValueColor(pl));
        }
        if (viewHolder.buysSellsTextViewItem != null &&
                !viewHolder.buysSellsTextViewItem.getText().equals(valueBuysSells)) {
            viewHolder.buysSellsTextViewItem.setText(valueBuysSells);
        }
        if (viewHolder.workingBuysSellsTextViewItem != null &&
                !viewHolder.workingBuysSellsTextViewItem.getText().equals(valueWorkingBuysSells)) {
            viewHolder.workingBuysSellsTextViewItem.setText(valueWorkingBuysSells);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Recycled rows reuse their holder. Only newly inflated rows look up their child views and
        // store them in the tag.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(
                    R.layout.accountboard_list_item, null
            );

            ViewHolderItem viewHolder = new ViewHolderItem();
            viewHolder.marketTextViewItem = (TextView) rowView.findViewById(R.id.accountboard_marketdescr);
            viewHolder.positionNetTextViewItem = (TextView) rowView.findViewById(R.id.accountboard_net);
            viewHolder.positionPLTextViewItem = (TextView) rowView.findViewById(R.id.accountboard_pl);
            viewHolder.buysSellsTextViewItem = (TextView) rowView.findViewById(R.id.accountboard_buyssells);
            viewHolder.workingBuysSellsTextViewItem = (TextView) rowView.findViewById(R.id.accountboard_workingbuyssells);

            rowView.setTag(viewHolder);
        }

        // update the view
        AccountBoardItem item = mItems.get(position);
        updateView(rowView, item);

        return rowView;
    }

    /**
     * Interface which provides access to the service
     */
    public interface ServiceAccess {
        /**
         * @return Returns the service, null if not available
         */
        T4Service getService();
    }
}
