/*
 * Base for the settings screens: binds to T4Service in onStart and unbinds in onStop, reacts to
 * the host service's state and notifications, and shows preference headers through HeaderAdapter2
 * under an inflated toolbar. When the binding completes, a service that is Created or Stopped
 * sends the user to login. Otherwise the current state is applied, mHostServiceHandler is
 * registered and the headers are rebuilt. Host callbacks are posted through mHandler, so dialogs
 * are built on the thread that ran onCreate. Subclasses call super.onBuildHeaders before adding
 * headers so the custom adapter is backed by the list they fill.
 */
package com.mitetia.t4android.chart.settings;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.mitetia.api.T4HostService;
import com.mitetia.api.T4HostServiceHandler;
import com.mitetia.connection.T4Service;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.LoginResult;
import com.mitetia.messages.MsgLoginResponse2;
import com.mitetia.messages.MsgNotification;
import com.mitetia.t4android.AppCompatPreferenceActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.login.LoginAccountsActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Base preference activity that binds to the T4 service, follows its state
 * and shows the preference headers with a custom adapter.
 */
public abstract class T4PreferenceActivity extends AppCompatPreferenceActivity
{
    public static final String TAG = "T4PreferenceActivity";

    /**
     * Bundle keys for reading the header list and the selected header back from saved state.
     */
    private static final String CUR_HEADER_TAG 	= ":android:cur_header";
    private static final String HEADERS_TAG 	= ":android:headers";


    /**
     * Created in onCreate; host callbacks post to it, and they can only start after onStart has
     * bound the service.
     */
    private Handler mHandler;
    /**
     * The list the custom adapter shows; onBuildHeaders replaces it with the framework's target
     * list.
     */
    private List<Header> mHeaders = new ArrayList<Header>();

    private boolean mIsActive;	// True while the activity is resumed.

    /**
     * The logged-out dialog while it is on screen, kept so onStop can dismiss it; cleared when its
     * OK button is pressed.
     */
    private AlertDialog mPendingAlertDialog;

    /**
     * Set while bound, from the connection callback until onStop, and null otherwise; each use
     * outside the connection callback checks for null.
     */
    protected T4Service mT4Service;

    /**
     * This handles the communication between the app service and the current activity
     */
    private ServiceConnection t4Connection = new ServiceConnection() {
        /**
         * This is the callback that is used to get a connection to the T4Service Class
         * through Binding the service.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder p_service) {
            // The binder is cast to T4Service's local binder, so the service must run in this
            // process.
            T4Service.LocalBinder binder = (T4Service.LocalBinder) p_service;
            mT4Service = binder.getService();

            //
            // Skip activity if we are starting the service or the service is stopping / stopped.
            //
            if (mT4Service.host.getServiceState() == T4HostService.ServiceState.Created ||
                    mT4Service.host.getServiceState() == T4HostService.ServiceState.Stopped) {
                // A service that is only Created or already Stopped counts as not running:
                // doLogout stops it, opens the login screen and finishes this activity.
                Log.d(TAG, "ServiceConnection.onServiceConnected(), Service is not is a running state. Diverting to login page.");
                doLogout();
            } else {
                T4PreferenceActivity.this.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            T4PreferenceActivity.this.onServiceDisconnected();
        }
    };

    T4HostServiceHandler mHostServiceHandler = new T4HostServiceHandler( )
    {
        @Override
        public boolean isActiveUI( )
        {
            // True only between onResume and onPause, so the host can tell whether this screen is
            // in front.
            return mIsActive;
        }

        @Override
        public void onServiceStateChanged( T4HostService.ServiceState newState )
        {
            // Posting runs the handling on the thread that created mHandler, whatever thread the
            // host calls from.
            mHandler.post( () -> T4PreferenceActivity.this.onServiceStateChanged( newState ) );
        }

        @Override
        public void onNotification( MsgNotification notification )
        {
            mHandler.post( () -> T4PreferenceActivity.this.onNotification( notification ) );
        }
    };

    protected void onServiceConnected( )
    {
        if ( mT4Service != null )
        {
            // Applied before registering, so a state change that happened before the connection is
            // still handled.
            onServiceStateChanged( mT4Service.host.getServiceState( ) );// Init state if Connection after state changed

            mT4Service.host.registerHostServiceHandler( mHostServiceHandler );

            // Rebuilds the header list now that the service is available, which runs
            // onBuildHeaders again.
            invalidateHeaders( );
        }
    }

    protected void onServiceStateChanged( T4HostService.ServiceState newState )
    {
        Log.d( TAG, "onServiceStateChange(), NewState: " + newState );

        // Only a failed login whose result is LoggedInElsewhere raises a dialog; other failure
        // results and all other states are only logged.
        if ( newState == T4HostService.ServiceState.LoginFailed && mT4Service != null )
        {
            MsgLoginResponse2 loginResp = mT4Service.host.getLastLoginResponse( );

            if ( loginResp != null )
            {
                int stringId = R.string.logged_out_msg;
                if ( loginResp.Result == LoginResult.LoggedInElsewhere )
                {
                    stringId = R.string.logged_out_msg_loggedinelsewhere;
                }

                if ( loginResp.Result == LoginResult.LoggedInElsewhere )
                {
                    // The dialog cannot be cancelled, so OK is the only way out, and it logs out;
                    // the stored reference lets onStop dismiss the dialog if the activity stops
                    // first.
                    mPendingAlertDialog = new AlertDialog.Builder( this ).setTitle( R.string.logged_out_title )
                            .setMessage( stringId ).setCancelable( false )
                            .setPositiveButton( android.R.string.ok, ( dialog, which ) -> {
                                mPendingAlertDialog = null;
                                doLogout( );
                            } ).show( );
                }
            }
        }
    }

    protected void doLogout( )
    {
        if ( mT4Service != null )
            mT4Service.stopSelf( );

        // The login screen is started with CLEAR_TASK and NEW_TASK, which empties the task so Back
        // cannot return to this or any earlier screen.
        Intent i = new Intent( this, LoginAccountsActivity.class );

        // Add flags to clear the history
        i.setFlags( i.getFlags( )
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK );

        startActivity( i );

        finish( );
    }

    private void onNotification( MsgNotification notification )
    {
        // Shown only for important notifications tied to no exchange or market (both IDs empty);
        // ExchangeID and MarketID must not be null.
        if ( notification.Important && notification.ExchangeID.isEmpty( ) && notification.MarketID.isEmpty( ) )
        {
            SimpleDateFormat format = NDateTime.createDateFormat( "M/d/yyyy h:m:s.S a" );

            // Prefixes the notification text with the current time in brackets, using the pattern
            // above.
            String msgText = String.format( "[%s] - %s", NDateTime.now( ).toString( format ), notification.Text );

            AlertDialog d = new AlertDialog.Builder( this ).setTitle( "Alert!" ).setMessage( msgText ).setPositiveButton(
                    android.R.string.yes, ( dialog, which ) -> {
                    } ).create( );
            d.show( );
        }
    }

    /**
     * Hook for subclasses; the base class does nothing when the service goes away.
     */
    protected void onServiceDisconnected( )
    {}

    // ================================================================
    // Activity Events
    // ================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.mHandler = new Handler();

        super.onCreate(savedInstanceState);

        // setupActionBar runs after super.onCreate because it needs the list view that the base
        // class set up in order to pad the list's container.
        setupActionBar();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Headers saved with the state are copied into mHeaders, so the custom adapter has rows
        // before onBuildHeaders runs again.
        if (savedInstanceState != null ) {
            // Retrieve list of headers.
            ArrayList<Header> headers = savedInstanceState.getParcelableArrayList(HEADERS_TAG);
            if (headers != null) {
                mHeaders.addAll(headers);
                int curHeader = savedInstanceState.getInt(CUR_HEADER_TAG, -1);
            }
        }

        // Setup a PreferenceActivity that looks like the standard Android Settings One.
        if ( getListAdapter( ) != null )
        {
            // If the base class has set a list adapter, it is swapped for HeaderAdapter2 over
            // mHeaders; with no adapter, the list is left as it is.
            setListAdapter(new HeaderAdapter2(this, mHeaders ));
            Log.d( TAG, "onCreate(), Set custom list adapter." );
        }
        else
        {
            Log.d( TAG, "onCreate(), No list adapter." );
        }
    }

    // ================================================================
    // Preference Headers
    // ================================================================
    @Override
    public void onBuildHeaders(List<Header> target)
    {
        // A different target list gets a new HeaderAdapter2 so the rows reflect it; the adapter
        // type check skips this when onCreate did not install the custom adapter.
        if ( mHeaders != target && getListAdapter( ) instanceof HeaderAdapter2 )
        {
            setListAdapter( new HeaderAdapter2( this, target ) );
        }
        // Stored before subclasses append their headers, so their additions land in the list the
        // adapter shows.
        mHeaders = target;
        Log.d( TAG, "onBuildHeaders()" );
    }

    @Override
    protected void onPause( )
    {
        super.onPause( );

        mIsActive = false;
    }

    @Override
    public void onResume()
    {
        super.onResume( );

        mIsActive = true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later in
        // t4Connection.
        bindService(new Intent(this, T4Service.class), t4Connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop()
    {
        super.onStop( );

        // Dismissing here keeps the logged-out dialog from outliving the stopped activity; once it
        // is dismissed, its OK button can no longer trigger doLogout.
        if ( mPendingAlertDialog != null )
        {
            mPendingAlertDialog.dismiss( );

            mPendingAlertDialog = null;
        }

        // Stop receiving host service events.
        if (mT4Service != null ) {
            // Unregistered before unbinding, so no state or notification callbacks are posted to a
            // stopped screen.
            mT4Service.host.unregisterHostServiceHandler(mHostServiceHandler);
        }

        // Disconnect from service.
        unbindService(t4Connection);
        // Cleared so the null checks elsewhere treat the activity as unbound until the next
        // onStart.
        mT4Service = null;
    }

    // ================================================================
    // Support Classes
    // ================================================================
    /**
     * Shows each preference header as a title with an optional summary.
     */
    private static class HeaderAdapter2 extends ArrayAdapter<Header>
    {
        private LayoutInflater mInflater;

        /**
         * Holds a row's views so recycled rows skip the findViewById lookups.
         */
        private static class HeaderViewHolder
        {
            ImageView icon;
            TextView title;
            TextView summary;
        }

        public HeaderAdapter2(Context context, List<Header> objects)
        {
            // Resource ID 0 is passed because getView inflates preference_header_item itself.
            super(context, 0, objects);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            HeaderViewHolder holder;
            View view;

            if ( convertView == null) {
                view = mInflater.inflate( R.layout.preference_header_item, parent, false );
                holder = new HeaderViewHolder();
                holder.icon = (ImageView) view.findViewById( R.id.icon );
                holder.title = (TextView) view.findViewById( R.id.title );
                holder.summary = (TextView) view.findViewById( R.id.summary );
                view.setTag( holder );
            } else {
                view = convertView;
                holder = (HeaderViewHolder) view.getTag( );
            }

            // All view fields must be updated every time, because the view may be recycled
            Header header = getItem( position );

            if ( header != null )
            {
                // A non-empty title field wins, for example the styled Tap 2 Trade title;
                // otherwise Header.getTitle resolves the text from the resources.
                CharSequence title = header.title != null && header.title.length() > 0 ? header.title : header.getTitle( getContext( ).getResources( ) );
                holder.title.setText( title );

                CharSequence summary = header.getSummary( getContext( ).getResources( ) );
                // An empty summary is set to GONE, so rows without one take no space for it;
                // because rows are recycled, both branches must set visibility.
                if (!TextUtils.isEmpty(summary)) {
                    holder.summary.setVisibility(View.VISIBLE);
                    holder.summary.setText(summary);
                } else {
                    holder.summary.setVisibility(View.GONE);
                }
            }

            return view;
        }
    }

    private void setupActionBar() {
        ViewGroup root = (ViewGroup)findViewById(android.R.id.content);
        LayoutInflater inflater = this.getLayoutInflater();
        // Passing root attaches the toolbar layout straight to the content view.
        View child = inflater.inflate(R.layout.app_toolbar, root);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // get the ActionBar so you can set the Navigation you want to use
        ActionBar ab = getSupportActionBar();
        if (null != ab) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        //
        // Pad the layout around the list so it sits below the toolbar.
        //
        int left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
        int right = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
        ListView lstView = getListView( );

        // Expects the list to sit two levels below a LinearLayout; padding that layout moves the
        // whole list.
        LinearLayout grandParent = (LinearLayout)lstView.getParent().getParent();

        // Left, right and bottom get 2 dp each; the top adds 30 to the activity_vertical_margin
        // value and converts the sum as dp, leaving room for the toolbar above the list.
        grandParent.setPadding(left, /* top */
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        30 +(int)this.getResources().getDimension(R.dimen.activity_vertical_margin),
                        getResources().getDisplayMetrics()), /* right */
                right, /* bottom */
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics()));
    }
}
