/*
 * Holds the full account list and a filtered copy that the list view shows. setSearchString
 * lowercases the query and rebuilds the filtered list from accounts whose number or display name
 * contains it, ignoring case. setAccounts swaps in a new full list and forces that rebuild with
 * the current query.
 */
package com.mitetia.t4android.accountpicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitetia.api.accounts.Account;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountPickerListAdapter extends BaseAdapter {
    public static final String TAG = "AccountPickerListAdapter";
    private List<Account> mAccounts = new ArrayList<>();
    private List<Account> mFilteredAccounts = new ArrayList<>();
    private String mSearchString = "";

    /**
     * Counts as filtered only from two characters on, although setSearchString filters from one.
     */
    public boolean getIsFiltered() { return mSearchString != null && mSearchString.length() >= 2; }

    public void setAccounts(List<Account> accounts)
    {
        // The caller's list is kept by reference, not copied. Setting mSearchString to null makes
        // the saved query count as changed, so setSearchString rebuilds the filter for the new
        // list.
        mAccounts = accounts;
        String searchString = mSearchString;
        mSearchString = null;
        setSearchString(searchString);
    }

    public boolean setSearchString(String searchString)
    {
        boolean result = false;

        // Rebuilds only when the query differs from the stored one, or when nothing is stored and
        // a query is given.
        if ((mSearchString != null && !mSearchString.equals(searchString) || (mSearchString == null && searchString != null))) {
            mSearchString = searchString.toLowerCase(Locale.getDefault());
            result = true;
            String number;
            String name;
            mFilteredAccounts.clear();

            // An empty query shows every account.
            if (mSearchString.isEmpty()) {
                mFilteredAccounts.addAll(mAccounts);
            } else {
                for (Account account : mAccounts) {
                    number = account.AccountNumber.toLowerCase(Locale.getDefault());
                    name = account.getDisplayName().toLowerCase(Locale.getDefault());

                    // Both sides are lowercased, so the query "AB", stored as "ab", matches
                    // account number "12AB3".
                    if (number.contains(mSearchString) || name.contains(mSearchString)) {
                        mFilteredAccounts.add(account);
                    }
                }
            }
        }

        // Notifies even when nothing changed; the return value tells whether the list was rebuilt.
        notifyDataSetChanged();
        return result;
    }
    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public int getCount()
    {
        return mFilteredAccounts.size();
    }

    @Override
    public Object getItem(int position) {
        return mFilteredAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Account account = mFilteredAccounts.get(position);
        View itemView;

        if (convertView == null) {
            // inflate the view
            LayoutInflater vi = (LayoutInflater) T4Application.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false applies its layout params without adding
            // the row to it.
            itemView = vi.inflate(R.layout.account_picker_list_item, parent, false);
        }
        else
            itemView = convertView;

        TextView accountName = itemView.findViewById(R.id.account_name_text);
        TextView accountNumber = itemView.findViewById(R.id.account_number_text);

        accountName.setText(account.getDisplayName());
        accountNumber.setText(account.AccountNumber);

        return itemView;
    }
}
