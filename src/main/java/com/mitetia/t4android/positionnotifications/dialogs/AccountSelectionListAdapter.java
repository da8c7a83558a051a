/*
 * Backs a ListView of accounts in which each row shows the display name, the account number and a
 * checkbox, with a checked flag per list position kept in a map beside the account list. Both
 * setAccounts overloads replace the list and rebuild the flags together. setItemChecked, the row
 * checkbox listener and getSelectedAccountIDs all read or write that one map. setSelectionEnabled
 * switches every row between a disabled, all-checked look and editable selection, and findItemLike
 * gives a prefix search that can step through repeated matches.
 */
package com.mitetia.t4android.positionnotifications.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mitetia.api.accounts.Account;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AccountSelectionListAdapter extends BaseAdapter {

    public static final String TAG = "AccountPickerListAdapter";

    private List<Account> mAccounts = new ArrayList<Account>();
    /**
     * Keyed by list position, not by account ID, so it is rebuilt whenever the list is replaced; a
     * missing position throws when the null is unboxed in getItemCheck, and in getView while
     * selection is enabled.
     */
    private Map<Integer, Boolean> mAccountSelected = new HashMap<Integer, Boolean>();
    private boolean mSelectionEnabled = false;

    public void setAccounts(List<Account> accounts) {
        mAccounts = accounts;
        mAccountSelected = new HashMap<Integer, Boolean>(mAccounts.size());
        for(int i = 0; i < mAccounts.size(); i++) {
            mAccountSelected.put(i, false);
        }
        this.notifyDataSetChanged();
    }

    public void setAccounts(List<Account> accounts, Set<String> selectedAccountIds) {
        mAccounts = accounts;
        mAccountSelected = new HashMap<Integer, Boolean>(mAccounts.size());
        for(int i = 0; i < mAccounts.size(); i++) {
            Account account = mAccounts.get(i);
            // A position is checked when its AccountID is in the set; IDs that match no account
            // are ignored.
            mAccountSelected.put(i, selectedAccountIds.contains(account.AccountID));
        }
        this.notifyDataSetChanged();
    }

    /**
     * Gathers checked positions and sorts them, because HashMap iteration order is undefined, so
     * IDs come back in list order: flags {0:true, 1:false, 2:true} give the IDs of accounts 0 and
     * 2.
     */
    public List<String> getSelectedAccountIDs() {
        List<Integer> selectedIndicies = new ArrayList<>();
        for(Map.Entry<Integer, Boolean> e : mAccountSelected.entrySet()) {
            if(e.getValue()) {
                selectedIndicies.add(e.getKey());
            }
        }
        Collections.sort(selectedIndicies);
        List<String> accountIDs = new ArrayList<>();
        for(Integer selectedIndex : selectedIndicies) {
            accountIDs.add(mAccounts.get(selectedIndex).AccountID);
        }
        return accountIDs;
    }

    public void setSelectionEnabled(boolean enabled) {
        mSelectionEnabled = enabled;
        this.notifyDataSetChanged();
    }

    public boolean getItemCheck(int position) {
        return mAccountSelected.get(position).booleanValue();
    }

    public void setItemChecked(int position, boolean checked) {
        mAccountSelected.put(position, checked);
        this.notifyDataSetChanged();
    }

    /**
     * Returns the position of an account whose number or name starts with the text, ignoring case,
     * or -1 for no match or for null or empty text. skip picks among all matches in list order,
     * wrapping: with matches at 3, 7 and 12, skip 0 gives 3 and skip 4 gives 4 % 3 = 1, so 7.
     */
    public int findItemLike(String start, int skip) {
        int found = -1;
        if(null == start || start.length() == 0) {
            return -1;
        }
        // account fields are compared in lower case, so the search text must be too
        String search = start.toLowerCase(Locale.getDefault());
        for(int i = 0; i < mAccounts.size(); i++) {
            Account a = mAccounts.get(i);
            if(a.AccountNumber.toLowerCase(Locale.getDefault()).startsWith(search) ||
                    a.AccountName.toLowerCase(Locale.getDefault()).startsWith(search)) {
                found = i;
                break;
            }
        }

        // do we have another?
        if(found < 0 || skip <= 0) {
            return found;
        }

        // The first match is already known, so the second pass starts after it and the list ends
        // up holding every match in order.
        List<Integer> foundPositions = new ArrayList<>();
        foundPositions.add(found);

        for(int i = found + 1; i < mAccounts.size(); i++) {
            Account a = mAccounts.get(i);
            if(a.AccountNumber.toLowerCase(Locale.getDefault()).startsWith(search) ||
                    a.AccountName.toLowerCase(Locale.getDefault()).startsWith(search)) {
                foundPositions.add(i);
            }
        }

        int nextFound = (skip % foundPositions.size());
        return foundPositions.get(nextFound);
    }

    @Override
    public int getCount() {
        return mAccounts.size();
    }

    @Override
    public Object getItem(int position) {
        return mAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the ID, which is why hasStableIds reports false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        AccountPickerListItemViewHolder holder;
        Account a = mAccounts.get(position);

        if(convertView == null) {
            LayoutInflater vi = (LayoutInflater)T4Application.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.account_picker_list_checkbox_item, null);
            holder = new AccountPickerListItemViewHolder();
            v.setTag(holder);
            holder.accountNameTextView = (TextView) v.findViewById(R.id.account_name_text);
            holder.accountNumberTextView = (TextView) v.findViewById(R.id.account_number_text);
            holder.accountSelectedCheckBox = (CheckBox) v.findViewById(R.id.selected_checkbox);
        }
        else {
            holder = (AccountPickerListItemViewHolder) v.getTag();
        }

        // clear the listener as we update the check state
        holder.accountSelectedCheckBox.setOnCheckedChangeListener(null);

        holder.accountNameTextView.setText(a.getDisplayName());
        holder.accountNameTextView.setEnabled(mSelectionEnabled);
        holder.accountNumberTextView.setText(a.AccountNumber);
        holder.accountNumberTextView.setEnabled(mSelectionEnabled);
        // With selection off every row shows checked, meaning all accounts, while the stored flags
        // stay as they were and reappear when selection is turned back on.
        holder.accountSelectedCheckBox.setChecked(!mSelectionEnabled || mAccountSelected.get(position));
        holder.accountSelectedCheckBox.setEnabled(mSelectionEnabled);
        // The lambda captures this bind's position; a recycled view keeps its old listener, so
        // clearing it before setChecked stops the old one writing the new state to the previous
        // row's position.
        holder.accountSelectedCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> setItemChecked(position, isChecked));

        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        // Turning selection off makes every row unclickable, so ListView item clicks stop too;
        // areAllItemsEnabled returns false since this can change.
        return mSelectionEnabled;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Stored as the row view's tag so recycled rows skip the findViewById lookups.
     */
    private static class AccountPickerListItemViewHolder {
        TextView accountNameTextView;
        TextView accountNumberTextView;
        CheckBox accountSelectedCheckBox;
    }
}
