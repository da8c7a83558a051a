/*
 * Lets the user pick one contract from a searchable list grouped by exchange, and returns the
 * exchange and contract IDs to the caller as the activity result. The activity binds to T4Service
 * in onResume and unbinds in onPause. Each time the binding completes, onServiceConnected builds a
 * new adapter from the service host's cache file, attaches the click and search-box listeners, and
 * applies the current search text. Search text reaches the adapter through onSearchTextUpdated on
 * every edit, and through onSearchButtonClicked on a keyboard action. Tapping a contract row sets
 * the result and finishes the activity.
 */
package com.mitetia.t4android.contractpicker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mitetia.Host;
import com.mitetia.api.Contract;
import com.mitetia.api.Exchange;
import com.mitetia.connection.T4Service;
import com.mitetia.t4android.R;

public class ContractPickerActivity extends AppCompatActivity
{
    /**
     * Extra keys under which onContractItemSelected stores the chosen IDs in the result intent.
     */
    public static final String RESULT_EXCHANGE_ID = "exchangeid";
    public static final String RESULT_CONTRACT_ID = "contractid";

    /**
     * Stays null until the service first connects, which is why onSearchButtonClicked checks it
     * before use.
     */
    ContractPickerListAdpater listAdapter;
    ExpandableListView expListView;
    EditText mSearchEditText;


    /**
     * Set by the connection callback and cleared on disconnect; onServiceConnected reads its host
     * to find the cache file.
     */
    private T4Service mT4Service;

    /**
     * Kept so the previous watcher can be removed before a new one is added on reconnect. Without
     * this, each resume would add another watcher and every edit would be applied several times.
     */
    private TextWatcher mSearchWatcher;

    private ServiceConnection t4Connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the Service connection object.
            T4Service.LocalBinder binder = (T4Service.LocalBinder)service;
            // Must be assigned before the activity's onServiceConnected runs, because that method
            // reads mT4Service.host.
            mT4Service = binder.getService();
            ContractPickerActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mT4Service = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Let music sound come from the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.activity_contractpicker);
        mSearchEditText = findViewById(R.id.picker_search_text);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Any editor action, such as the search or Enter key, runs the same path as the search
        // button and consumes the event.
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                onSearchButtonClicked(v);
                return true;
            }
        });

        // Keeps the soft keyboard from opening automatically when the activity starts.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Bind to the Service
        bindService(new Intent(this, T4Service.class), t4Connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Pairs with the bind in onResume. Each later resume binds again and rebuilds the adapter.
        unbindService(t4Connection);
    }


    /**
     * Runs on every connection, not only the first, so the list is reloaded from the cache file
     * after each resume.
     */
    private void onServiceConnected()
    {
        // Set up the list adapter again.
        expListView = findViewById(R.id.contract_picker);
        // The adapter reads exchanges and contracts from cache data opened on the service host's
        // cache file.
        listAdapter = new ContractPickerListAdpater(
                              this /* app context */,
                              Host.createCacheData(mT4Service.host.getCacheFilename()));

        expListView.setAdapter(listAdapter);
        // The new adapter's search string starts as null and the box text is never null, so this
        // call always counts as a change. It then expands or collapses the groups to match
        // whatever text is left in the box.
        onSearchTextUpdated(mSearchEditText.getText().toString());

        // Attach a listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
                {
                    // The group and child positions index the adapter's current filtered lists, so
                    // they match what is on screen.
                    Exchange exchange = (Exchange)listAdapter.getGroup(groupPosition);
                    Contract contract = (Contract)listAdapter.getChild(groupPosition, childPosition);
                    onContractItemSelected(exchange, contract);
                    return true;
                }
            });

        // Attach a listener to the Search box
        mSearchEditText.removeTextChangedListener(mSearchWatcher);
        // On every edit, this pushes the full box text to the adapter through onSearchTextUpdated.
        mSearchWatcher = new TextWatcher()
                                               {
                                                   @Override
                                                   public void beforeTextChanged(CharSequence seq, int start, int count, int after) { }

                                                   @Override
                                                   public void onTextChanged(CharSequence seq, int start, int before, int count) { }

                                                   @Override
                                                   public void afterTextChanged(Editable editable)
                                                   {
                                                       // Cache the updated search string.
                                                       String updated = editable.toString();
                                                       onSearchTextUpdated(updated);
                                                   }
                                               };
        mSearchEditText.addTextChangedListener(mSearchWatcher);
    }


    /**
     * Returns both IDs to the caller with RESULT_OK, and the activity closes immediately.
     */
    public void onContractItemSelected(Exchange exchange, Contract contract)
    {
        Intent result = new Intent();
        result.putExtra(RESULT_EXCHANGE_ID, exchange.getExchangeID());
        result.putExtra(RESULT_CONTRACT_ID, contract.getContractID());
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Because the watcher has usually already pushed the same text, setSearchString normally
     * returns false here and the groups stay as they are. When it returns true, every group is
     * expanded, without the two-character check that onSearchTextUpdated applies.
     */
    public void onSearchButtonClicked(View view)
    {
        EditText textv = findViewById(R.id.picker_search_text);
        if (listAdapter != null && listAdapter.setSearchString(textv.getEditableText().toString()) == true) {
            for (int i=0; i<listAdapter.getGroupCount(); i++) {
                expListView.expandGroup(i, false);
            }
        }

        // hide keyboard
        View focusedView = getCurrentFocus();
        // The keyboard is hidden only when an EditText has focus, using the search box's window
        // token.
        if (focusedView != null && (focusedView instanceof EditText)) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textv.getWindowToken(), 0);
        }
    }


    /**
     * Calls listAdapter without a null check, so it must only run after onServiceConnected has
     * created the adapter.
     */
    private void onSearchTextUpdated(String searchText)
    {
        // A false result means the text did not change, so the current expansion state is left
        // alone.
        if (listAdapter.setSearchString(searchText) == true) {
            // With two or more characters every group is expanded. For example, "ES" expands all
            // groups, while "E" or an empty box collapses them.
            if (listAdapter.getIsFiltered() == true) {
                for (int i=0; i<listAdapter.getGroupCount(); i++) {
                    expListView.expandGroup(i, false);
                }
            }
            else {
                for (int i=0; i<listAdapter.getGroupCount(); i++) {
                    expListView.collapseGroup(i);
                }
            }
        }
    }
}
