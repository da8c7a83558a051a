/*
 * Shows a trading screen for one market: a depth ladder plus labels for the session high, low,
 * total traded volume and market mode. The factory methods put the exchange, contract and market
 * IDs into the fragment arguments, and onCreateView binds the views and wires the buttons and
 * ladder callbacks. Inherited hooks deliver market snapshots and working-order updates to
 * onMarketUpdate and onPositionWorkingOrderUpdate, which refresh the labels and push the data into
 * the ladder. Taps and drags on ladder columns become order submissions, pulls, alerts or price
 * revisions through inherited trade methods. The auto-track setting, read on each resume and on
 * each scroll click, decides whether manual centering and scrolling are offered.
 */
package com.mitetia.t4android.contract;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.michaelnovakjr.numberpicker.NumberPicker;
import com.michaelnovakjr.numberpicker.NumberPickerDialog;
import com.mitetia.Log;
import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.MarketID;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.accounts.Position;
import com.mitetia.api.accounts.PositionWorkingOrders;
import com.mitetia.application.contract.ladder.DepthUpdateArgs;
import com.mitetia.application.contract.ladder.LadderColumnId;
import com.mitetia.application.contract.ladder.pricescale.PriceScale;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.AutoTrackMode;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.definitions.MarketMode;
import com.mitetia.definitions.OrderSource;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.messages.MsgAccountPosition2;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.contract.ladder.LadderView;

public class FragmentContract extends FragmentTrade {
    public static final String TAG = FragmentContract.class.getSimpleName();
    /**
     * Holds the view references that onCreateView looks up; they stay null until then, so the
     * click handlers and onMarketUpdate rely on the view having been created.
     */
    private class ContractViews {
        TextView modeTextViewItem;
        TextView highPriceTextViewItem;
        TextView lowPriceTextViewItem;
        TextView totalTradedTextViewItem;
        LadderView ladderViewItem;
        ImageButton centerLadderButton;
        ImageButton scrollUpButton;
        ImageButton scrollDownButton;
    }
    private final ContractViews mContractViews = new ContractViews();
    /**
     * Default buffer mode; no code in this class reassigns it, and getDepthBuffer ignores it while
     * the volume profile column is shown.
     */
    private DepthBuffer mDepthBuffer = DepthBuffer.Smart;
    private DepthLevels mDepthLevel = DepthLevels.Normal;

    /**
     * Public no-argument constructor so Android can recreate the fragment; the market identity
     * comes back through the argument bundle, not through constructor parameters.
     */
    public FragmentContract() { }

    /**
     * Delegates to the three-string factory, so market must not be null.
     */
    public static FragmentContract newInstance(Market market) {
        return newInstance(market.getExchangeID(), market.getContractID(), market.getMarketID());
    }
    public static FragmentContract newInstance(MarketID marketID) {

        return newInstance(marketID.ExchangeID, marketID.ContractID, marketID.MarketID);
    }
    /**
     * All three factories end here; storing the IDs as arguments lets a recreated fragment keep
     * showing the same market.
     */
    public static FragmentContract newInstance(String exchangeID, String contractID, String marketID) {
        FragmentContract fragment = new FragmentContract();
        Bundle args = new Bundle();

        args.putString("ARG_EXCHANGEID", exchangeID);
        args.putString("ARG_CONTRACTID", contractID);
        args.putString("ARG_MARKETID", marketID);

        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call Android never invokes onCreateOptionsMenu, and the contract menu would
        // not appear.
        this.setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contract, container, false);

        mContractViews.modeTextViewItem =       rootView.findViewById(R.id.contract_mode);
        mContractViews.highPriceTextViewItem =  rootView.findViewById(R.id.contract_high);
        mContractViews.lowPriceTextViewItem =   rootView.findViewById(R.id.contract_low);
        mContractViews.totalTradedTextViewItem =rootView.findViewById(R.id.contract_ttv);
        mContractViews.centerLadderButton =     rootView.findViewById(R.id.center_ladder_button);
        mContractViews.scrollUpButton =         rootView.findViewById(R.id.scroll_ladder_up_button);
        mContractViews.scrollDownButton =       rootView.findViewById(R.id.scroll_ladder_down_button);
        mContractViews.ladderViewItem =         rootView.findViewById(R.id.contract_ladder);

        // A short click centers the ladder on its default price; a long click opens the picker
        // dialog for choosing a center price.
        mContractViews.centerLadderButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mContractViews.ladderViewItem.centerDisplay();
            }
        });
        mContractViews.centerLadderButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                onCenterButtonLongClick(); return true;
            }
        });
        mContractViews.scrollUpButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onScrollUpClicked(); }
        });
        mContractViews.scrollDownButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onScrollDownClicked(); }
        });

        // The high, low and total traded labels double as shortcuts: they center the ladder on the
        // high, the low and the settlement price in turn.
        mContractViews.highPriceTextViewItem.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mContractViews.ladderViewItem.centerDisplayHigh();
            }
        });
        mContractViews.lowPriceTextViewItem.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mContractViews.ladderViewItem.centerDisplayLow();
            }
        });

        mContractViews.totalTradedTextViewItem.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mContractViews.ladderViewItem.centerDisplaySettlement();
            }
        });

        // Any ladder configuration change is persisted at once; saveActivityState only writes it
        // while the service is bound.
        mContractViews.ladderViewItem.setOnConfigurationChangeListener(new LadderView.OnConfigurationChangeListener() {
            @Override public void OnConfigurationChange(LadderView ladder) {
                saveActivityState();
            }
        });

        // The ladder asks for market data on demand and gets null while the service is not bound,
        // so it has to cope with that.
        mContractViews.ladderViewItem.setOnMarketDataRequestedListener(new LadderView.OnMarketDataRequestedListener() {
            @Override public MarketData OnMarketDataRequested() {

                if (mT4Service != null) {
                    return mT4Service.host.getMarketData();
                }
                return null;
            }
        });

        mContractViews.ladderViewItem.setSubmitHandler(new LadderView.SubmitHandler() {
            // Bid, Offer, MyBid and MyOffer always accept taps; the Price column accepts them only
            // while alert submission is enabled.
            @Override public boolean canSubmitToColumn(LadderColumnId columnID) {
                return columnID == LadderColumnId.Bid || columnID == LadderColumnId.Offer || columnID == LadderColumnId.MyBid || columnID == LadderColumnId.MyOffer ||
                        (columnID == LadderColumnId.Price && getHasAlertSubmission());
            }

            @Override public void onTapSubmit(LadderColumnId columnId, Price price, Market market, MarketDataSnapshot snapshot) {
                // The order source starts as the scrolling ladder, so any AutoTrack value not
                // listed below keeps that default; with AutoRecenter, for example, a Bid tap
                // becomes a Buy tagged T4AndroidAutoRecenteredLadder.
                if (columnId == LadderColumnId.Bid || columnId == LadderColumnId.Offer) {
                    BuySell buySell = (columnId == LadderColumnId.Bid ? BuySell.Buy : BuySell.Sell);
                    OrderSource orderSource = OrderSource.T4AndroidScrollingLadder;
                    if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Smooth) orderSource = OrderSource.T4AndroidScrollingLadder; else
                    if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.AutoRecenter) orderSource = OrderSource.T4AndroidAutoRecenteredLadder; else
                    if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Centered) orderSource = OrderSource.T4AndroidCenteredLadder; else
                    if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Depth) orderSource = OrderSource.T4AndroidDepth;

                    onSubmit(buySell, price, market, snapshot, orderSource);
                } else if (columnId == LadderColumnId.MyBid || columnId == LadderColumnId.MyOffer) {
                    BuySell buySell = (columnId == LadderColumnId.MyBid ? BuySell.Buy : BuySell.Sell);
                    onPullAtPrice(buySell, price, market, snapshot);
                } else if (columnId == LadderColumnId.Price && getHasAlertSubmission()) {
                    // A Price column tap submits with BuySell.Undefined, and the side is left open
                    // for the alert path.
                    onSubmit(BuySell.Undefined, price, market, snapshot, OrderSource.T4AndroidScrollingLadder);
                }
            }

            @Override public void onDragRevisePrice(LadderColumnId columnId, Price priceOld, Price priceNew, Market market, MarketDataSnapshot snapshot) {
                // Every column other than MyBid counts as the sell side, so a drag in MyOffer
                // revises sell orders from priceOld to priceNew.
                BuySell buySell = (columnId == LadderColumnId.MyBid ? BuySell.Buy : BuySell.Sell);
                onDragReviseOrderPrice(buySell, priceOld, priceNew, market, snapshot);
            }
        });

        // Order controls are set up inside the same root view, after the ladder handlers are in
        // place.
        initOrderViews(rootView);

        return rootView;
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contract, menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override public void onResume() {
        super.onResume();

        // Checked on every resume, so a change to the AutoTrack setting takes effect when the user
        // returns to this screen.
        if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Centered) {
            mContractViews.centerLadderButton.setVisibility(View.GONE);
        } else {
            mContractViews.centerLadderButton.setVisibility(View.VISIBLE);
        }

        // Manual scrolling is off in Centered and AutoRecenter modes; the scroll click handlers
        // repeat the same check.
        if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Centered ||
            AppSettings.instance.Contract.AutoTrack == AutoTrackMode.AutoRecenter) {
            mContractViews.scrollUpButton.setEnabled(false);
            mContractViews.scrollDownButton.setEnabled(false);
        } else {
            mContractViews.scrollUpButton.setEnabled(true);
            mContractViews.scrollDownButton.setEnabled(true);
        }
    }

    /**
     * Returns null while the service is not bound; every caller must handle that.
     */
    private MarketData getMarketData() {
        if (mT4Service != null) {
            return mT4Service.host.getMarketData();
        }
        return null;
    }

    @Override public String getContractDescription() {
        if (getMarket() != null) {
            return getMarket().contract.getDescription();
        }
        return "";
    }

    /**
     * Prefers the expiry text formatted by the market data service and falls back to the market's
     * own description when there is no service; it returns an empty string when there is no
     * market.
     */
    @Override public String getExpiryDescription() {
        if (getMarket() != null) {

            MarketData marketData = getMarketData();
            if (marketData != null) {
                return marketData.getFormattedMarketExpiryDescription(getMarket());
            } else {
                return getMarket().getExpiryDescription();
            }
        }
        return "";
    }

    /**
     * While the volume profile column is shown, SmartTrade overrides mDepthBuffer.
     */
    @Override protected DepthBuffer getDepthBuffer() {

        if (AppSettings.instance.Contract.ShowVolumeProfileColumn)
            return DepthBuffer.SmartTrade;
        else
            return mDepthBuffer;
    }

    @Override protected DepthLevels getDepthLevels() {
        return mDepthLevel;
    }

    @Override protected void onMarketUpdate(MarketDataSnapshot snapshot) {
        super.onMarketUpdate(snapshot);

        // After the base class has run, the fragment stops if the service or the snapshot is
        // missing, and the labels and ladder keep their last values.
        if (mT4Service == null) {
            return;
        }
        if (snapshot == null) {
            return;
        }

        // Each label is set only when its formatted text changes, which avoids redundant setText
        // calls and relayouts on every snapshot.
        Price highPrice = snapshot.getHighPrice();
        String highStr = mT4Service.host.getMarketData().getFormattedDisplayPrice(snapshot.market, highPrice);
        if (!highStr.equals(mContractViews.highPriceTextViewItem.getText().toString())) {
            mContractViews.highPriceTextViewItem.setText(highStr);
        }
        Price lowPrice = snapshot.getLowPrice();
        String lowStr = mT4Service.host.getMarketData().getFormattedDisplayPrice(snapshot.market, lowPrice);
        if (!lowStr.equals(mContractViews.lowPriceTextViewItem.getText().toString())) {
            mContractViews.lowPriceTextViewItem.setText(lowStr);
        }
        String tradedStr = Integer.toString(snapshot.TotalTradedVolume().intValue());
        if (tradedStr == null) tradedStr = "";
        if (!tradedStr.equals(mContractViews.totalTradedTextViewItem.getText().toString())) {
            mContractViews.totalTradedTextViewItem.setText(tradedStr);
        }
        // The mode text and icon come from resource IDs that T4Application resolves on every
        // update.
        MarketMode marketMode = snapshot.getMarketMode();
        mContractViews.modeTextViewItem.setText(T4Application.instance().getStringResourceId(marketMode.getDescrResID()));
        mContractViews.modeTextViewItem.setCompoundDrawablesWithIntrinsicBounds(T4Application.instance().getDrawableResourceId(marketMode.getIconResID()), 0, 0, 0);

        // marketPosition stays null when there is no active account or no position in this market,
        // and the ladder then gets null position data.
        MsgAccountPosition2 marketPosition = null;
        Account activeAccount = mT4Service.host.getAccountData().getActiveAccount();
        if (activeAccount != null) {
            // Synchronizing on the account object means no other block that locks the same account
            // can run while the position is looked up.
            synchronized(activeAccount) {
                Position position = mT4Service.host.getAccountData().getPosition(activeAccount.AccountID, snapshot.market.getMarketID());
                if (position != null) {
                    marketPosition = position.getPositionUpdate();
                }
            }
        }

        // Market, snapshot, position and settings go to the ladder together in one update object.
        DepthUpdateArgs args =
                new DepthUpdateArgs(snapshot.market, snapshot, marketPosition, AppSettings.instance);
        mContractViews.ladderViewItem.updateDepth(args);
    }

    /**
     * The ladder receives the working orders after the base class has handled them.
     */
    @Override protected void onPositionWorkingOrderUpdate(PositionWorkingOrders workingOrders) {
        super.onPositionWorkingOrderUpdate(workingOrders);

        mContractViews.ladderViewItem.updatePositionWorkingOrders(workingOrders);
    }

    /**
     * The ladder configuration is saved only while the service is bound; otherwise an error is
     * logged and nothing is saved.
     */
    @Override protected void saveActivityState() {
        if (mT4Service != null) {
            mContractViews.ladderViewItem.saveConfigurationState();
        } else {
            Log.e(TAG, "saveActivityState(), Error: service is not available.");
        }
    }
    /**
     * Restoring also needs user data from the service; if either is missing, only an error is
     * logged and the ladder keeps its current configuration.
     */
    @Override protected void restoreActivityState() {
        if ((mT4Service == null) || (mT4Service.host.getUserData() == null)) {
            Log.e(TAG, "restoreActivityState(), Error: service is not available.");
        } else {
            mContractViews.ladderViewItem.restoreConfigurationState();
        }
    }


    /**
     * Opens the market picker with the current market selected.
     */
    @Override protected void showMarketPicker() {
        showMarketPicker(getMarket());
    }

    /**
     * Lets the user type or pick a center price. The picker works in integer price increments and
     * its formatter shows them as prices. For example, if the ladder center is 250 increments, the
     * picker opens at 250, and choosing 251 centers the ladder one increment higher.
     */
    private void onCenterButtonLongClick() {
        String title = getString(R.string.contract_center_dialog_title);
        // The market is captured once, when the dialog opens, and all conversions in the listeners
        // below use that same market.
        final Market market = getMarket();
        NumberPickerDialog dialog = new NumberPickerDialog(getActivity(), -1, 0, title, getText(android.R.string.ok), getText(android.R.string.cancel));
        dialog.setOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener() {
            @Override public void onNumberSet(int selectedNumber) {
                Price price = Price.fromIncrements(market, selectedNumber);
                mContractViews.ladderViewItem.centerDisplay(price);
            }
        });
        dialog.getNumberPicker().setFormatter(new NumberPicker.Formatter() {
            @Override public String toString(int value) {
                Price price = Price.fromIncrements(market, value);
                if (market != null) {
                    return PriceFormat.convertPriceToDisplayFormat(price, market, AppSettings.instance.MarketData.PriceDisplay);
                } else {
                    return price.toString();
                }
            }
            // With a market, display text is parsed back to increments; without one, plain
            // integers are accepted and unparsable text gives 0.
            @Override public int fromString(String s) {
                if (market != null) {
                    Price price = PriceFormat.displayToPrice(s, market, AppSettings.instance.MarketData.PriceDisplay);
                    return price.toIncrements(market).intValue();
                } else {
                    try {
                        return Integer.parseInt(s);
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }
            }
        });

        // The picker starts at the current ladder center, or at 0 when the ladder has no center
        // price.
        Price price = mContractViews.ladderViewItem.getDepthCenterPrice();
        int currentValue = 0;
        if (price != null) currentValue = price.toIncrements(market).intValue();

        // With the full int range and a step of 1, any increment can be reached.
        dialog.getNumberPicker().setRange(Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
        dialog.getNumberPicker().setCurrent(currentValue);
        dialog.show();
    }

    /**
     * This guard matches the disabled buttons set in onResume, so no scrolling happens in Centered
     * or AutoRecenter modes even if the method is called. Otherwise the ladder moves one row, +1
     * for up.
     */
    private void onScrollUpClicked() {         if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Centered ||
            AppSettings.instance.Contract.AutoTrack == AutoTrackMode.AutoRecenter) {
            // do nothing
        } else {
            mContractViews.ladderViewItem.scrollDisplay(PriceScale.ScrollUnit.Rows, 1);
        }
    }

    /**
     * Mirrors onScrollUpClicked with -1, one row down.
     */
    private void onScrollDownClicked() {
        if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Centered ||
            AppSettings.instance.Contract.AutoTrack == AutoTrackMode.AutoRecenter) {
            // do nothing
        } else {
            mContractViews.ladderViewItem.scrollDisplay(PriceScale.ScrollUnit.Rows, -1);
        }
    }

    /**
     * Always true, so the inherited order controls are shown on this screen.
     */
    @Override protected boolean getOrderControlsVisible() { return true; }
}
