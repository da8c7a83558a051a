/*
 * Shows an alert dialog where the user either keeps an all-accounts switch on or turns it off and
 * ticks single accounts in a checklist, with a prefix search for long lists. onCreateDialog builds
 * the views and an AccountSelectionListAdapter in the all-accounts state, and onServiceConnected
 * later loads the accounts and the user's NotificationConfig into them. The switch listener flips
 * the adapter's selection mode and the search bar, while text edits and the search button both go
 * through searchTextUpdated. OK passes the choice to the listener, and Cancel reports a
 * cancellation.
 */
package com.mitetia.t4android.positionnotifications.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatImageButton;

import com.mitetia.Log;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.user.notification.NotificationConfig;
import com.mitetia.connection.T4Service;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class PositionNotificationAccountSelectionDialog
        extends T4DialogFragment
{
    private static final String TAG = "PositionNotifAcctSelDlg";

    Switch mAllAccountsSwitch;
    View mAccountSearchViews;
    EditText mSearchEditText;
    AppCompatImageButton mSearchButton;
    ListView mAccountListView;
    private AccountSelectionListAdapter mListAdapter;
    /**
     * Set through setListener or, failing that, taken from the host in onAttach; when null, OK
     * falls back to the target fragment.
     */
    private OnAccountsSelectedListener mListener;
    // keep track of the search so we can search for multiple instances
    private String mLastSearchText;
    /**
     * Counts repeats of the same search text and is passed as findItemLike's skip, so each repeat
     * moves to the next match.
     */
    private int mSearchCount;

    /**
     * cancelled is true only from Cancel, which sends allAccounts false and null IDs;
     * onDialogPositiveClick shows what OK sends.
     */
    public interface OnAccountsSelectedListener {
        void onAccountsSelected(boolean cancelled, boolean allAccounts, List<String> accountIDs);
    }

    public void setListener(OnAccountsSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_position_notification_account_selection, null);

        mAllAccountsSwitch = (Switch) v.findViewById(R.id.all_accounts_switch);
        mAccountSearchViews = v.findViewById(R.id.account_search);
        mSearchEditText = (EditText) v.findViewById(R.id.account_search_text);
        mSearchButton = (AppCompatImageButton) v.findViewById(R.id.account_search_button);
        mAccountListView = (ListView)v.findViewById(R.id.account_listview);
        mListAdapter = new AccountSelectionListAdapter();
        mAccountListView.setAdapter(mListAdapter);
        mAccountListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // on click, only toggle if we are in multiselect mode
                        if(!mAllAccountsSwitch.isChecked()) {
                            mListAdapter.setItemChecked(position, !mListAdapter.getItemCheck(position));
                        }
                    }
                }
        );
        // Set before the switch listener is attached, so onAllAccountsCheckedChanged does not run
        // here; the next two lines apply its checked branch by hand.
        mAllAccountsSwitch.setChecked(true);
        mAccountSearchViews.setVisibility(View.GONE);
        mListAdapter.setSelectionEnabled(false);

        mAllAccountsSwitch.setOnCheckedChangeListener(this::onAllAccountsCheckedChanged);
        mSearchButton.setOnClickListener(this::onSearchButtonClicked);
        mSearchEditText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit searches at once; edited text differs from the last search,
                        // so the count resets and the first match is shown.
                        searchTextUpdated(s.toString());
                    }
                }
        );


        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setView(v)
                .setTitle(R.string.dialog_position_updates_account_selection_title)
                .setPositiveButton(R.string.dialog_ok,
                        (dialog, which) -> onDialogPositiveClick())
                .setNegativeButton(R.string.dialog_cancel,
                        (dialog, which) -> onDialogNegativeClick());
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener given through setListener wins; otherwise the host is used if it implements
        // the interface, and if not the failure is only logged and mListener stays null.
        if (mListener == null) {
            try {
                mListener = (OnAccountsSelectedListener) context;
            } catch (ClassCastException e) {
                Log.d(TAG, context.toString()
                        + " does not implement OnPromptEnablePositionNotificationsListener.");
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        // Uses mListAdapter and mAllAccountsSwitch, so onCreateDialog must have run; setting the
        // switch here fires onAllAccountsCheckedChanged when its state changes, which updates the
        // selection mode and search bar.
        super.onServiceConnected();

        T4Service service = getT4Service();
        if(null != service) {

            // get the list of accounts
            List<Account> accounts = service.host.getAccountData().getAccounts();

            // get the notification config
            NotificationConfig notificationsConfig = service.host.getUserData().getUser().getUserNotificationConfig();
            if(null != notificationsConfig) {
                // populate configuration values
                mListAdapter.setAccounts(accounts, notificationsConfig.accounts.getIncludedAccounts());
                mAllAccountsSwitch.setChecked(notificationsConfig.accounts.all);
            }
            else {
                // Without a config nothing is ticked and the dialog stays on all accounts.
                mListAdapter.setAccounts(accounts);
                mAllAccountsSwitch.setChecked(true);
            }
        }

    }

    /**
     * Collapses the selection before reporting: with five accounts and the switch off, two ticked
     * sends false and their two IDs, while zero or five ticked sends true and null. With the
     * switch on it sends true and an empty list. Without a listener, a target fragment gets
     * RESULT_OK with an empty intent and no selection.
     */
    private void onDialogPositiveClick() {
        if(null != mListener) {
            boolean allAccounts = mAllAccountsSwitch.isChecked();
            List<String> accountIDs = new ArrayList<>();
            if(!allAccounts) {
                accountIDs = mListAdapter.getSelectedAccountIDs();
                if(accountIDs.size() == 0 || accountIDs.size() == mListAdapter.getCount()) {
                    // none or every account selected: treat as all accounts
                    allAccounts = true;
                    accountIDs = null;
                }
            }
            mListener.onAccountsSelected(false, allAccounts, accountIDs);
        }
        else if(getTargetFragment() != null) {
            Intent intent = new Intent();
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }

    private void onDialogNegativeClick() {
        if(null != mListener) {
            mListener.onAccountsSelected(true, false, null);
        }
    }

    public void onAllAccountsCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switching to all accounts hides the keyboard and search bar and locks the list;
        // switching off shows the search bar only for 10 or more accounts and otherwise leaves it
        // as it was.
        if(isChecked) {
            InputMethodManager imm = (InputMethodManager)mSearchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm.isActive()){
                imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
            }
            mAccountSearchViews.setVisibility(View.GONE);
            mListAdapter.setSelectionEnabled(false);
        }
        else {
            if(mListAdapter.getCount() >= 10) {
                mAccountSearchViews.setVisibility(View.VISIBLE);
            }
            mListAdapter.setSelectionEnabled(true);
        }
    }

    public void onSearchButtonClicked(final View v) {
        String searchText = mSearchEditText.getEditableText().toString();
        // Pressing the button again with unchanged text increments mSearchCount and so steps to
        // the next match, wrapping after the last.
        searchTextUpdated(searchText);
        InputMethodManager imm = (InputMethodManager)mSearchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isActive()){
            imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
        }
    }

    private void searchTextUpdated(String searchText) {
        // mLastSearchText starts null, so the first search always resets the count; empty text
        // finds nothing and leaves the list where it is.
        if(searchText.equals(mLastSearchText)) {
            mSearchCount++;
        }
        else {
            mSearchCount = 0;
        }
        mLastSearchText = searchText;
        int position = mListAdapter.findItemLike(searchText, mSearchCount);
        if(position > -1) {
            // Matches within 25 rows of the first visible one scroll smoothly over 250 ms, farther
            // ones jump: with first visible 10, match 30 scrolls and match 60 jumps.
            if(Math.abs(mAccountListView.getFirstVisiblePosition() - position) < 25) {
                mAccountListView.smoothScrollToPositionFromTop(position, 0, 250);
            }
            else {
                mAccountListView.setSelection(position);
            }
        }
    }
}
