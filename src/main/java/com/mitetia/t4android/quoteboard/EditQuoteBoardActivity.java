/*
 * Lets the user edit one quote board page, chosen by the "page_id" intent extra, inside an
 * embedded FragmentQuoteBoardPage started in edit mode. Edits go straight into the live page
 * object. A second page built at start keeps the original state, so Cancel can restore it by
 * serializing that page and parsing it back into the live one. Done and the back button check a
 * changed title before reporting the page as updated. While started, the activity binds T4Service,
 * registers for market data and relays each callback to the fragment on the main thread.
 */
package com.mitetia.t4android.quoteboard;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.mitetia.api.Market;
import com.mitetia.api.MarketDataHandler;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.SubscriptionLevel;
import com.mitetia.application.ConfigContext;
import com.mitetia.application.configuration.serialization.ConfigReader;
import com.mitetia.application.configuration.serialization.ConfigSerializer;
import com.mitetia.application.quoteboard.settings.QuoteBoardLayout;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.connection.T4Service;
import com.mitetia.t4android.R;
import com.mitetia.t4android.quoteboard.pages.FragmentQuoteBoardPage;

import java.util.Map;

public class EditQuoteBoardActivity extends AppCompatActivity {

    private static final String TAG = "EditQBActivity";

    /**
     * Created with the activity on the main thread, so tasks posted here run on the UI thread.
     */
    private Handler handler = new Handler();

    private FragmentQuoteBoardPage mPageFragment;

    /**
     * mOrigPage holds the pre-edit state that Cancel restores; mCurrPage is the live page the
     * title edits write into.
     */
    private QuoteBoardPage mOrigPage;
    private QuoteBoardPage mCurrPage;
    String mOrigPageLayout;

    private EditText mTitleEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The default action bar is hidden and the layout's toolbar takes its place; its subtitle
        // shows the page name.
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        setContentView(R.layout.activity_edit_quoteboard);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        mTitleEdit = (EditText)findViewById(R.id.qb_edit_page_title);

        // OnChange
        mTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable editable) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every keystroke writes straight into the live page's name, which is why Cancel has
            // to restore it.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { EditQuoteBoardActivity.this.onTitleTextChanged(s.toString()); }
        });

        int pageID = getIntent().getIntExtra("page_id", -1 );
        mCurrPage = QuoteBoardLayout.getPage(pageID);

        // The original takes its name and ID explicitly from the live page, so the serialized form
        // that Cancel writes back carries both.
        mOrigPage = QuoteBoardLayout.createNewPage(mCurrPage);
        mOrigPage.PageName = mCurrPage.PageName;
        mOrigPage.PageID = mCurrPage.PageID;

        mTitleEdit.setText(mCurrPage.PageName);
        getSupportActionBar().setSubtitle(mCurrPage.PageName);

        Bundle extras = new Bundle();
        extras.putLong("page_id", mCurrPage.PageID);
        extras.putBoolean("editmode", true );
        FragmentManager fragmentManager = getSupportFragmentManager();
        mPageFragment = new FragmentQuoteBoardPage();
        mPageFragment.setArguments(extras);
        fragmentManager.beginTransaction().add(R.id.content_frame, mPageFragment).commit();

        // Keep the soft keyboard hidden when the view opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void onTitleTextChanged(String text) {
        mCurrPage.PageName = text;
    }

    public void onDoneButtonClick(View v) {

        Log.d(TAG, "onDoneButtonClick()");
        // The name is checked only when it differs from the original, so an unchanged name is
        // accepted as is. On failure the activity stays open and focus returns to the title field.
        if (!mCurrPage.PageName.equals(mOrigPage.PageName) && !checkPageName()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.profile_manager_profile_invalid_name_dialog_title)
                    .setMessage(R.string.profile_manager_profile_invalid_name_dialog_msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        // The OK button only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int whichButton) {}}).show();
            mTitleEdit.requestFocus();
        } else {
            // Notify Page
            QuoteBoardLayout.pageUpdated(mCurrPage);
            finish();
        }
    }

    /**
     * Rejects a name that is blank after trimming, or exactly equal (case-sensitive) to another
     * page's name; the edited page itself is skipped by reference. Renaming to " " fails, renaming
     * to another page's "Energy" fails, and "energy" passes.
     */
    private boolean checkPageName() {
        if (mCurrPage.PageName.trim().isEmpty())
            return false;

        for (QuoteBoardPage page : QuoteBoardLayout.instance.Pages) {
            if (page == mCurrPage)
                continue;

            if (page.PageName.equals(mCurrPage.PageName))
                return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back keeps the edits rather than discarding them: it takes the Done path, including the
        // name check.
        onDoneButtonClick(null);
    }

    public void onCancelButtonClick(View v) {
        // reject any changes
        Log.d(TAG, "onCancelButtonClick()");
        // Round-tripping the original through the "Page" serialization writes its values back into
        // the same live page object rather than replacing it, so anything holding mCurrPage sees
        // the restored state.
        ConfigSerializer serializer = new ConfigSerializer((ConfigContext.Default));
        String orig = serializer.serializeConfigSettings(mOrigPage, "Page");
        ConfigReader reader = new ConfigReader((ConfigContext.Default));
        reader.parseConfigSettings(orig, mCurrPage);
        finish();
    }

    @Override
    public void onStart() {

        super.onStart();
        Log.d(TAG, "onStart(), Binding service.");
        Intent intent = new Intent(this, T4Service.class);
        // Binding starts the service if needed; registration for market data waits for
        // onServiceConnected.
        bindService(intent, t4Connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the handler while the service reference is still set, then unbinds and
        // clears it.
        if ((t4Service != null) && (t4Service.host.getMarketData() != null)) {
            t4Service.host.getMarketData().unregisterForMarketData(mktDataHandler);
            Log.d(TAG, "onStop(), MarketDataHandler un-registered.");
        }
        Log.d(TAG, "onStop(), Unbinding service.");
        unbindService(t4Connection);
        t4Service = null;
    }


    // ---------------------------
    // TRADING API INTEGRATION
    // ---------------------------


    private T4Service t4Service;

    /**
     * The binder is T4Service's local binder, so the cast hands back the service object itself.
     */
    private ServiceConnection t4Connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            T4Service.LocalBinder binder = (T4Service.LocalBinder) service;

            t4Service = binder.getService();
            // Registration is deferred to the handler so it runs on the main thread.
            EditQuoteBoardActivity.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    EditQuoteBoardActivity.this.onServiceConnected();
                }
            });
        }

        public void onServiceDisconnected(ComponentName className) {
            EditQuoteBoardActivity.this.onServiceDisconnected();
            t4Service = null;
            Log.d(TAG, "onServiceDisconnected()");
        }
    };

    private void onServiceDisconnected() {
    }

    private void onServiceConnected() {
        if ((t4Service != null) && (t4Service.host.getMarketData() != null)) {
            t4Service.host.getMarketData().registerForMarketData(mktDataHandler);
            Log.d(TAG, "onServiceConnected(), MarketDataHandler registered.");
        }
    }

    /**
     * Forwards market-data events to the page fragment; every callback is posted through handler
     * so the fragment is only touched on the main thread.
     */
    MarketDataHandler mktDataHandler = new MarketDataHandler() {

        @Override
        public void onCheckSubscriptions(final Map<String, SubscriptionLevel> requiredSubscriptions) {

            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        EditQuoteBoardActivity.this.checkSubscriptions(requiredSubscriptions);
                        notifyAll();
                    }
                }
            };

            // Blocks the calling thread until the main thread has run checkSubscriptions, so the
            // fragment has seen the map before this call returns. The runnable locks on itself,
            // the same object as task, and notifyAll wakes the waiter. Posting while holding the
            // lock means run cannot notify before wait releases it. On interrupt the failure is
            // logged and the call returns without waiting further.
            synchronized (task) {
                try {
                        handler.post(task);
                        task.wait();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "onCheckSubscriptions(), Thread was interrupted.", e);
                    }
                }
            }
        @Override
        public String getDescription() {
            return TAG;
        }

        @Override
        public void onMarketDetails(final Market market) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    EditQuoteBoardActivity.this.onMarketDetails(market);
                }
            });
        }

        @Override
        public void onMarketUpdate(final MarketDataSnapshot depthSnapshot) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    EditQuoteBoardActivity.this.onMarketUpdate(depthSnapshot);
                }
            });
        }

    };

    /**
     * Each relay does nothing when no fragment is set.
     */
    private void checkSubscriptions(Map<String, SubscriptionLevel> requiredSubscriptions) {
        if (mPageFragment != null)
            mPageFragment.checkSubscriptions(requiredSubscriptions);
    }

    public void onMarketDetails(Market market) {
        if (mPageFragment != null)
            mPageFragment.onMarketDetails(market);
    }

    public void onMarketUpdate(MarketDataSnapshot depthSnapshot) {
        if (mPageFragment != null)
            mPageFragment.onMarketUpdate(depthSnapshot);
    }

}
