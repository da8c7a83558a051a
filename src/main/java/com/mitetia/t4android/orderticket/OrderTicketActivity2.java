/*
 * Shows an order ticket for either a new order (OrderSubmit) or revisions of existing orders
 * (OrderRevise), taken from the launching intent, and hands the edited object back as the activity
 * result. onStart binds T4Service, and the service-dependent work runs only once the connection
 * callback arrives: it registers for host state changes, fills revision orders from account
 * positions, subscribes best-only market depth, and builds a list adapter whose rows implement
 * IOrderTicketView. Submit is enabled only while the host state is Connected. On submit, the rows'
 * data is validated against the market snapshot before RESULT_OK is set. onStop unregisters both
 * handlers and unbinds.
 */
package com.mitetia.t4android.orderticket;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketDataHandler;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.OrderRevise;
import com.mitetia.api.OrderSubmit;
import com.mitetia.api.SubscriptionLevel;
import com.mitetia.api.T4HostService;
import com.mitetia.api.T4HostServiceHandler;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.accounts.AccountData;
import com.mitetia.api.accounts.Position;
import com.mitetia.connection.T4Service;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.definitions.LoginResult;
import com.mitetia.messages.MsgLoginResponse2;
import com.mitetia.t4android.R;
import com.mitetia.t4android.login.LoginAccountsActivity;
import com.mitetia.t4android.volumepicker.VolumePickerDialogFragment;

import java.util.Map;

// Activity to allow viewing/editing of an Order.
public class OrderTicketActivity2 extends AppCompatActivity implements IServiceConnect, VolumePickerDialogFragment.OnVolumeSelectedListener
{
  /**
   * Serves both as the log tag and as the description the market data handler reports.
   */
  private static final String TAG = "OrderTicketActivity2";

  /**
   * Extra key for the OrderSubmit, used both in the launching intent and in the result intent of a
   * new order.
   */
  public static final String ARG_ORDERSUBMIT        = "ARG_ORDERSUBMIT";
  public static final String ARG_ORDERINDEX         = "ARG_ORDERINDEX";
  /**
   * Extra key for the OrderRevise, used both in the launching intent and in the result of a
   * validated revision.
   */
  public static final String ARG_ORDERREVISE        = "ARG_ORDERREVISE";
  /**
   * Result key used when pull-all is chosen; it carries the whole OrderRevise with every PullOrder
   * set.
   */
  public static final String ARG_ORDERPULL_ALL      = "ARG_ORDERPULL_ALL";
  public static final String ARG_ORDERPULL          = "ARG_ORDERPULL";

  /**
   * Fragment tag under which the volume picker dialog is shown.
   */
  private static final String TAG_DIALOG_VOLUME = "dialog_volume";

  /**
   * The same buffer and levels are used when subscribing and when answering onCheckSubscriptions,
   * so the ticket keeps best bid and ask at a consistent level.
   */
  private static final DepthBuffer ORDERTICKET_DEPTHBUFFER = DepthBuffer.Smart;
  private static final DepthLevels ORDERTICKET_DEPTHLEVELS = DepthLevels.BestOnly;

  protected T4Service mT4Service;

  /**
   * Created with no looper argument, so it binds to the thread that builds the activity; service
   * state callbacks are posted through it.
   */
  protected Handler   handler = new Handler();

  private ViewHolder mViewHolder;
  private OrderTicketListAdapter mListAdapter;

  /**
   * onCreate sets at most one of these two; which one is non-null decides new-order versus revise
   * mode everywhere below.
   */
  private OrderSubmit mOrderSubmit = null;
  private OrderRevise mOrderRevise = null;

  /**
   * True only between onResume and onPause; reported to the host through isActiveUI.
   */
  private boolean mIsActive = false;


  //Maps and controls T4Service communication
  private ServiceConnection t4Connection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service)
    {
      // The cast holds because T4Service hands back its in-process LocalBinder.
      T4Service.LocalBinder binder = (T4Service.LocalBinder) service;
      mT4Service = binder.getService();
      // Runs the activity's setup only after mT4Service is assigned, since every step there reads
      // it.
      OrderTicketActivity2.this. onServiceConnected();

    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      OrderTicketActivity2.this.onServiceDisconnected();
    }
  };

  // Handler for service state changes
  T4HostServiceHandler mHostServiceHandler = new T4HostServiceHandler()
  {
    @Override
    public void onServiceStateChanged(T4HostService.ServiceState newState)
    {
      // Host callbacks may arrive off the main thread; posting keeps the button and dialog updates
      // on the thread the handler was built on.
      handler.post(() -> OrderTicketActivity2.this.onServiceStateChanged(newState));
    }

    @Override
    public boolean isActiveUI() { return mIsActive; }
  };

  // Handler for market data updates
  MarketDataHandler mktDataHandler  = new MarketDataHandler()
  {
    @Override
    public void onMarketUpdate(MarketDataSnapshot snapshot)
    {

    }

    @Override
    public void onCheckSubscriptions(Map<String, SubscriptionLevel> subscriptions)
    {
      // When the data layer rechecks subscriptions, the ticket adds its depth needs to the entry
      // for its own market, if that entry exists.
      Market market = getMarket();
      if (market != null)
      {
        SubscriptionLevel level = subscriptions.get(market.getMarketID());
        if (level != null)
        {
          level.update(ORDERTICKET_DEPTHBUFFER, ORDERTICKET_DEPTHLEVELS);
        }
      }
    }

    @Override
    public String getDescription()
    {
      return TAG;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setFinishOnTouchOutside(false); // Disable close of action on,
                                    // outside click.

    setContentView(R.layout.activity_orderticket2);

    // Keeps the soft keyboard hidden when the ticket opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    mViewHolder = new ViewHolder();
    mViewHolder.marketDescription = findViewById(R.id.orderticket_market);
    mViewHolder.accountDescription = findViewById(R.id.orderticket_account);
    mViewHolder.orderList = findViewById(R.id.orderticket_listview);
    mViewHolder.pullAllSwitch = findViewById(R.id.orderticket_pull_all_switch);
    mViewHolder.submitButtom = findViewById(R.id.ordeticket_submitbutton);
    mViewHolder.cancelButton = findViewById(R.id.orderticket_cancelbutton);

    // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
    mViewHolder.cancelButton.setOnClickListener(view -> finish());

    mViewHolder.submitButtom.setOnClickListener(view -> OrderTicketActivity2.this.onSubmit());

    mViewHolder.pullAllSwitch.setOnCheckedChangeListener(pullAllButtonCheckedChangedHanlder);

    Bundle extras = getIntent().getExtras();
    if (extras != null)
    {
      // OrderSubmit wins if both extras are present; with neither, the ticket closes at once.
      if (extras.containsKey(ARG_ORDERSUBMIT))
      {
        mOrderSubmit = (OrderSubmit) extras.getSerializable(ARG_ORDERSUBMIT);
      } else if (extras.containsKey(ARG_ORDERREVISE))
      {
        mOrderRevise = (OrderRevise) extras.getSerializable(ARG_ORDERREVISE);
      } else
      {
        Log.e(TAG, "No OrderSubmitAction or OrderRevise argument found.");
        finish();
      }
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    mIsActive = false;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    mIsActive = true;
  }

  @Override
  public void onStart()
  {
    super.onStart();

    //Bind to the T4Service. If the service isn't already started. It will be.
    Log.d(TAG,"onStart(), Binding service.");
    Intent serviceIntent = new Intent(this, T4Service.class);
    // BIND_AUTO_CREATE starts the service if needed; the connection callback comes later, so
    // nothing here may touch mT4Service yet.
    bindService(serviceIntent, t4Connection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // mT4Service is still null if the connection never completed, so each unregister is guarded.
    if (mT4Service != null && mT4Service.host.getMarketData() != null)
    {
      mT4Service.host.getMarketData().unregisterForMarketData(mktDataHandler);
      Log.d(TAG,"onStop(), MarketDataHandler un-registered.");
    }


    if (mT4Service != null)
    {
      mT4Service.host.unregisterHostServiceHandler(mHostServiceHandler);
    }

    Log.d(TAG,"onStop(), Unbinding service.");
    unbindService(t4Connection);
    // Cleared so calls after unbinding find no service.
    mT4Service = null;
  }

  @Override
  public void onAttachFragment(Fragment fragment)
  {
    super.onAttachFragment(fragment);
    // Picker dialogs that are attached again, for example after recreation, get this activity back
    // as listener so their results still reach onVolumeSelected.
    if (fragment instanceof VolumePickerDialogFragment)
    {
      VolumePickerDialogFragment volFrag = (VolumePickerDialogFragment) fragment;
      volFrag.setOnVolumeSelectedListener(this);
    }
  }

  //Hand Service connect event.
  protected void  onServiceConnected()
  {
    if (mT4Service != null)
    {
      // Applies the current state first (submit button, login failure dialog) and then registers
      // for later changes.
      onServiceStateChanged(mT4Service.host.getServiceState());
      mT4Service.host.registerHostServiceHandler(mHostServiceHandler);

      // Only the first revision is checked: a null Order there means the revisions arrived without
      // orders, so each is looked up by OrderID.
      if (mOrderRevise != null && mOrderRevise.Revisions.size() > 0 && mOrderRevise.Revisions.get(0).Order == null)
      {
        // The revisions carry no orders yet, populate them from the service.

        AccountData accountData = mT4Service.host.getAccountData();

        // Find the orders
        for (OrderRevise.Revision revision : mOrderRevise.Revisions)
        {
          // The position comes from the revise's account and market; when no position exists, that
          // revision keeps a null Order.
          Position position = accountData.getPosition(mOrderRevise.AccountID, mOrderRevise.Market.getMarketID());

          if (position != null)
          {
            revision.Order = position.getOrder(revision.OrderID);
          }
        }
      }

      // The null adapter check stops a rebind from rebuilding the revise list; setupReviseTicket
      // also leaves it null when orders are still missing, so a later connection retries.
      if (mOrderRevise != null && mListAdapter == null)
      {
        setupReviseTicket();
      }

      if (mT4Service != null && mT4Service.host.getMarketData() != null)
      {
        MarketData marketData = mT4Service.host.getMarketData();
        marketData.registerForMarketData(mktDataHandler);
        Log.d(TAG,"onServiceConnected(), MarketDataHandler registered.");

        // Subscribe for updates, we depend on the best bid and ask.
        Market market = getMarket();
        if (market != null)
        {
          // Subscribes with the same buffer and levels that onCheckSubscriptions keeps, because
          // validation reads best bid and ask from the snapshot.
          marketData.subscribeForMarketDepth(market, ORDERTICKET_DEPTHBUFFER , ORDERTICKET_DEPTHLEVELS);
        }
      }
      // Unlike the revise path, the new-order list is rebuilt on every connection.
      if (mOrderSubmit != null)
      {
        setupNewOrderTicket();
      }
    }
  }

  protected void onServiceDisconnected()
  {
    // mT4Service is not cleared here, so the button follows whatever the retained reference
    // reports.
    updateConnectionState();
  }

  // Update our state when the UI becomes active, or based on callbacks
  // from the service.
  private  void onServiceStateChanged(T4HostService.ServiceState newState)
  {
    Log.d(TAG, "onServiceStateChange(), NewState: " +  newState);

    updateConnectionState();
    if (newState == T4HostService.ServiceState.LoginFailed && mT4Service != null)
    {
      // View the log-in response, it may give us a clue
      // on what happened.
      MsgLoginResponse2 loginResponse = mT4Service.host.getLastLoginResponse();
      if (loginResponse !=  null)
      {
        // The message is picked before the check, but the dialog below only opens for
        // LoggedInElsewhere; other login failures only disable submit through
        // updateConnectionState.
        int messageID = R.string.logged_out_msg;
        if (loginResponse.Result == LoginResult.LoggedInElsewhere)
          messageID = R.string.logged_out_msg_loggedinelsewhere;

        if (loginResponse.Result == LoginResult.LoggedInElsewhere)
        {
          // Not cancelable, so OK, which logs out, is the only way to dismiss it.
          new AlertDialog.Builder(this)
              .setTitle(R.string.logged_out_title)
              .setMessage(messageID)
              .setCancelable(false)
              .setPositiveButton(android.R.string.ok, (dialog,  which)-> doLogout())
              .show();
        }
      }
    }
  }

  private void  doLogout()
  {
    if (mT4Service != null)
    {
      mT4Service.stopSelf();
    }

    //Start login activity in a new, cleared task.
    Intent logInAccountPickerIntent = new Intent(this, LoginAccountsActivity.class);
    // CLEAR_TASK together with NEW_TASK removes every activity in the task, leaving the login
    // picker as the only one.
    logInAccountPickerIntent.setFlags(logInAccountPickerIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(logInAccountPickerIntent);
    finish();
  }

  private void updateConnectionState()
  {
    if (mT4Service == null)
    {
      return;
    }

    T4HostService.ServiceState status = mT4Service.host.getServiceState();
    // Any state other than Connected, including login failure, disables submit.
    switch (status)
    {
      case Connected:
        mViewHolder.submitButtom.setEnabled(true);
        break;
      default:
        mViewHolder.submitButtom.setEnabled(false);
    }
  }

  private void setupNewOrderTicket()
  {
    if (mOrderSubmit == null)
    {
      Log.e(TAG, "setupNewOrderTicket(), OrderSubmit not found.");
      this.finish();
      return;
    }

    // Hidden for new orders, so getPullOrders always returns false in this mode.
    mViewHolder.pullAllSwitch.setVisibility(View.GONE);
    setTitle(R.string.orderticket_title_neworder);

    // Market and account are both read from the first entry of the OrderSubmit.
    mViewHolder.marketDescription.setText(mOrderSubmit.get(0).Market.getDescription());

    if (mT4Service != null)
    {
      AccountData accountData = mT4Service.host.getAccountData();
      Account account = accountData.getAccount(mOrderSubmit.get(0).AccountID);
      if (account != null)
      {
        mViewHolder.accountDescription.setText(account.getDisplayName());
      }
    }

    // The adapter gets this activity so rows can reach the service and open volume dialogs.
    mListAdapter = new OrderTicketListAdapter(mOrderSubmit, this);
    mViewHolder.orderList.setAdapter(mListAdapter);
  }

  private void setupReviseTicket()
  {
    if (mOrderRevise == null || mOrderRevise.Revisions.size() == 0 )
    {
      Log.e(TAG, "setupReviseTicket(), OrderRevise not found.");
      this.finish();
      return;
    }

    if (mOrderRevise.Revisions.get(0).Order == null)
    {
      // Wait until we get a populated OrderRevise. It will happen on OnServiceConnected
      return;
    }

    // Reached only when orders are populated, so the list is built with real orders.
    mViewHolder.marketDescription.setText(mOrderRevise.Market.getDescription());

    if (mT4Service != null)
    {
      AccountData accountData = mT4Service.host.getAccountData();
      Account account = accountData.getAccount(mOrderRevise.AccountID);
      if (account != null)
      {
        mViewHolder.accountDescription.setText(account.getDisplayName());
      }
    }

    // More than one revision shows the pull-all switch and the plural title; a single one hides
    // it.
    if (mOrderRevise.Revisions.size() > 1)
    {
      setTitle(R.string.orderticket_title_revise_multiple);
      mViewHolder.pullAllSwitch.setVisibility(View.VISIBLE);
    } else if (mOrderRevise.Revisions.size() == 1)
    {
      setTitle(R.string.orderticket_title_revise);
      mViewHolder.pullAllSwitch.setVisibility(View.GONE);
    }

    mListAdapter = new OrderTicketListAdapter(mOrderRevise, this);
    mViewHolder.orderList.setAdapter(mListAdapter);
  }

  private Market getMarket()
  {
    if (mOrderSubmit != null)
    {
      // New orders use the market of their first entry.
      return mOrderSubmit.get(0).Market;
    } else if (mOrderRevise != null)
    {
      return mOrderRevise.Market;
    }
    return null;
  }

  public boolean getPullOrders()
  {
    // The switch counts only while visible, so a checked state on a hidden switch is ignored.
    return ((mViewHolder.pullAllSwitch.getVisibility() == View.VISIBLE) && ( mViewHolder.pullAllSwitch.isChecked()) );
  }

  // Submits the ticket.
  private void onSubmit()
  {
    // New orders go to validation. For revisions, pull-all returns the revise unvalidated;
    // otherwise the row edits are copied in and validated.
    if (mOrderSubmit != null)
    {
      onSubmitNewOrder();
    } else if (mOrderRevise != null)
    {
      if (getPullOrders())
      {
        onSubmitOrderPull();
      } else
      {
        onSubmitOrderRevise();
      }
    }
  }

  private void onSubmitNewOrder()
  {
    // Get our OrderTicket from the first view.
    View view = mViewHolder.orderList.getChildAt(0);
    if (view instanceof IOrderTicketView)
    {
      OrderSubmit orderSubmit = ((IOrderTicketView)view).getOrderSubmit();
      Market market = getMarket();
      MarketDataSnapshot mds =null;
      if (mT4Service != null )
      {
        // With no snapshot for the market yet, nothing happens and the ticket stays open.
        mds = mT4Service.host.getMarketData().getMarketDataSnapshot(market.getMarketID());
      }

      if (mT4Service != null && mds != null)
      {
        // On failed validation the ticket stays open and shows no message from here.
        if (orderSubmit.validate(mds))
        {
          Intent returnIntent = new Intent();
          returnIntent.putExtra(OrderTicketActivity2.ARG_ORDERSUBMIT, orderSubmit);
          setResult(RESULT_OK, returnIntent);
          finish();
        }
      }
    }
  }

  private void onSubmitOrderRevise()
  {
    // Only rows currently attached to the list copy their edits into the revisions.
    for( int index = 0; index < mViewHolder.orderList.getChildCount(); index++ )
    {
      View view = mViewHolder.orderList.getChildAt(index);
      if (view instanceof IOrderTicketView)
      {
        ((IOrderTicketView)view).updateRevisionOrder();
      }
    }

    Market market = getMarket();
    MarketDataSnapshot mds =null;
    if (mT4Service != null )
    {
      mds = mT4Service.host.getMarketData().getMarketDataSnapshot(mOrderRevise.Market.getMarketID());
    }

    if (mT4Service != null && mds != null)
    {
      // Validation reads the same market snapshot as new orders, here looked up by the revise's
      // market.
      if (mOrderRevise.validate(mds))
      {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(OrderTicketActivity2.ARG_ORDERREVISE, mOrderRevise);
        setResult(RESULT_OK, returnIntent);
        finish();
      } else
      {
        // The failure reason is only logged, and the ticket stays open for correction.
        Log.d(TAG, "onSubmitOrderRevise(), Validation failed: " + mOrderRevise.getValidationMessage());
      }
    }
  }

  private void onSubmitOrderPull()
  {
    Intent returnIntent = new Intent();
    // Row edits are not read; every revision already has PullOrder set by the switch handler.
    returnIntent.putExtra(OrderTicketActivity2.ARG_ORDERPULL_ALL, mOrderRevise);
    setResult(RESULT_OK, returnIntent);
    finish();
  }

  private CompoundButton.OnCheckedChangeListener pullAllButtonCheckedChangedHanlder = new CompoundButton.OnCheckedChangeListener()
  {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      // Tells each attached row, then sets PullOrder on every revision, including rows off screen,
      // and redraws so rebuilt rows show the new state.
      if (mOrderRevise != null)
      {
        // Forward the pull all state. Caution, depending on
        // implementation and timing. Setting Revisions.PullOrder=true
        // may trigger an draw, we don't know.

        for (int i = 0; i < mViewHolder.orderList.getChildCount(); i++)
        {
          View view = mViewHolder.orderList.getChildAt(i);

          if (view instanceof IOrderTicketView)
          {
            ((IOrderTicketView)view).onPullAllToggled(isChecked);
          }
        }

        for (OrderRevise.Revision revision : mOrderRevise.Revisions)
        {
          revision.PullOrder = isChecked;
        }

        mListAdapter.notifyDataSetChanged();
      }
    }
  };


  @Override
  public T4Service getService()
  {
    return mT4Service;
  }

  @Override
  public void displayVolumeDialog(int titlreID, int requestCode, String volumeTag, int currentVolume)
  {
    // requestCode and volumeTag come back unchanged in onVolumeSelected; for revise rows the tag
    // is matched against the revision OrderIDs.
    VolumePickerDialogFragment volumePicker = VolumePickerDialogFragment.newInstance(getString(titlreID), currentVolume, requestCode, volumeTag);
    volumePicker.show(getSupportFragmentManager(), TAG_DIALOG_VOLUME);
  }

  @Override
  public void onOrderPullStateChancelled()
  {
    // The listener is removed while unchecking, so this programmatic change does not reset every
    // revision's PullOrder or notify the rows; it is put back after.
    mViewHolder.pullAllSwitch.setOnCheckedChangeListener(null);
    mViewHolder.pullAllSwitch.setChecked(false);
    mViewHolder.pullAllSwitch.setOnCheckedChangeListener(pullAllButtonCheckedChangedHanlder);
  }

  // Volume from dialog
  @Override
  public void onVolumeSelected(int requestCode, int volume, String tag)
  {
    Log.d(TAG, "onVolumeSelected(), requestCode: " + requestCode +  ", volume: " + volume + ", tag: " + tag);

    if (mOrderSubmit != null )
    {
      // Get our OrderTicket from the first view.
      View view = mViewHolder.orderList.getChildAt(0);
      // The new-order ticket has a single row, at child position zero.
      if (view instanceof IOrderTicketView)
      {
        ((IOrderTicketView)view).onVolumePickerResult(requestCode, volume);
      }
    } else if (mOrderRevise != null)
    {

      // Iterate this to inform all visible order revise controllers.
      for (int index = 0; index < mOrderRevise.Revisions.size(); index++)
      {
        // The tag returned by the picker is compared with each revision's OrderID to find the row
        // that asked.
        if (mOrderRevise.Revisions.get(index).OrderID.equals(tag))
        {
          // Adapter index becomes child index by subtracting the first visible position: revision
          // 5 with position 3 on top gives child 2. A row off screen gives no matching view.
          View view = mViewHolder.orderList.getChildAt(index - mViewHolder.orderList.getFirstVisiblePosition());
          if (view instanceof IOrderTicketView)
          {
            ((IOrderTicketView)view).onVolumePickerResult(requestCode, volume);
          }
        }
      }

      // Also, trigger on on list re-draw.
      if (mListAdapter != null)
      {
        // The redraw lets rows bound again afterwards show the updated state.
        mListAdapter.notifyDataSetChanged();
      }
    }



  }


  /**
   * Caches the views looked up once in onCreate so the handlers need no further findViewById
   * calls.
   */
  private class ViewHolder
  {
   public ListView orderList;
   public Switch   pullAllSwitch;
   public Button   cancelButton;
   public Button   submitButtom;
   public TextView marketDescription;
   public TextView accountDescription;

  }
}
