/*
 * Lets the user choose an account from a searchable list and returns it to the caller. The
 * activity binds to T4Service while resumed. Once connected, it reapplies the current search text
 * and hands the service's account list to the adapter, which does the filtering. Every edit in the
 * search box refilters, and the keyboard's action key does the same and hides the keyboard.
 * Tapping a row puts the account ID in the result under RESULT_ACCOUNT_ID, makes it the active
 * account through the service, and closes the activity.
 */
package com.mitetia.t4android.accountpicker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mitetia.api.accounts.Account;
import com.mitetia.connection.T4Service;
import com.mitetia.t4android.R;

import java.util.List;
import java.util.Locale;

public class AccountPickerActivity extends AppCompatActivity {

    public static final String RESULT_ACCOUNT_ID = "AccountID";
    private T4Service mT4Service;
    private AccountPickerListAdapter mListAdapter;
    EditText mSearchEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_accountpicker);

        ListView accountListView = findViewById(R.id.account_picker_listview);
        mListAdapter = new AccountPickerListAdapter();
        accountListView.setAdapter(mListAdapter);

        mSearchEditText = findViewById(R.id.accountpicker_search_text);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, not only search, runs the search and consumes the event.
                onSearchButtonClicked(v);
                return true;
            }
        });

        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the filtered list, which is what the adapter's getItem
                // returns.
                Account selectedAccount = (Account) mListAdapter.getItem(position);
                onAccountSelected(selectedAccount);
            }
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onSearchTextUpdated(s.toString());
            }
        });

        Window window = getWindow();
        // The soft keyboard stays hidden when the screen opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Build the intent to bind the service
        Intent intent = new Intent(this, T4Service.class);

        // Binding here and unbinding in onPause pairs each bind with one unbind, and the account
        // list is reloaded on every resume.
        bindService(intent, t4Connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        unbindService(t4Connection);
    }

    private ServiceConnection t4Connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            T4Service.LocalBinder binder = (T4Service.LocalBinder) service;

            mT4Service = binder.getService();

            AccountPickerActivity.this.onServiceConnected();
        }

        public void onServiceDisconnected(ComponentName name) {
            mT4Service = null;
        }
    };

    private void onServiceConnected(){

        // The search text is applied before the accounts arrive; setAccounts then refilters the
        // new list with it.
        String searchString = mSearchEditText.getEditableText().toString().toLowerCase(Locale.getDefault());

        mListAdapter.setSearchString(searchString);

        // Without a service the accounts are not loaded, and the list keeps whatever the adapter
        // already holds.
        if (mT4Service == null)
            return;

        List<Account> accounts = mT4Service.host.getAccountData().getAccounts();

        mListAdapter.setAccounts(accounts);
    }

    public void onAccountSelected(Account account)
    {
        Intent intent = new Intent();
        intent.putExtra(RESULT_ACCOUNT_ID, account.AccountID);
        setResult(Activity.RESULT_OK, intent);

        // The result intent is set before finish so the caller receives the account ID.
        mT4Service.host.getAccountData().setActiveAccount(account.AccountID, true);

        finish();
    }

    public void onSearchButtonClicked(View view) {
        EditText searchEditText = findViewById(R.id.accountpicker_search_text);
        String searchValue = searchEditText.getEditableText().toString();

        onSearchTextUpdated(searchValue);

        Activity activity = this;

        // The keyboard is hidden only when an EditText has focus; the search itself runs either
        // way.
        if (activity.getCurrentFocus() != null && activity.getCurrentFocus() instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
    }

    private void onSearchTextUpdated(String searchString) {
        mListAdapter.setSearchString(searchString);
    }
}
