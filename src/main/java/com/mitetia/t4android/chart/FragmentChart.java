/*
 * Hosts a trading chart inside a trade fragment. It picks a chart profile for the contract and
 * wraps the requested market as a plain, volume-continuation or expiry-continuation chart market.
 * It then builds data load arguments from the profile and hands a bar data provider to the chart
 * view. A chart-data subscription handler filters callbacks against the args the chart view uses
 * and posts reloads or redraws to the UI handler. Three toggles (crosshair, drawing, trading)
 * switch each other off, set the chart's touch mode and show the matching toolbars, with the
 * trading flag saved per profile once the service connects. Results from the study, settings,
 * interval, market and profile pickers all lead back into displayMarket.
 */
package com.mitetia.t4android.chart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.mitetia.api.Contract;
import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.MarketID;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.accounts.Position;
import com.mitetia.api.accounts.PositionWorkingOrders;
import com.mitetia.api.chartdata.ChartDataSubscriptionHandler;
import com.mitetia.api.chartdata.DataSeriesSubscription;
import com.mitetia.application.ContextSettings;
import com.mitetia.application.ContextWriter;
import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.ChartInterval;
import com.mitetia.application.chart.IMarketFormatter;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.application.chart.chartdata.FillDataSeries;
import com.mitetia.application.chart.chartdata.dataprovider.EmptyBarDataProvider;
import com.mitetia.application.chart.chartdata.dataprovider.IBarDataProvider;
import com.mitetia.application.chart.chartdata.dataprovider.T4BarDataProvider;
import com.mitetia.application.chart.markets.ExpiryContinuationMarket;
import com.mitetia.application.chart.markets.ExpiryMarket;
import com.mitetia.application.chart.markets.IChartMarket;
import com.mitetia.application.chart.markets.VolumeContinuationMarket;
import com.mitetia.application.chart.settings.ChartProfile;
import com.mitetia.application.chart.settings.ChartProfiles;
import com.mitetia.application.chart.settings.DataSettings;
import com.mitetia.application.chart.studies.BarStudy;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.contract.ladder.DepthUpdateArgs;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.definitions.OrderSource;
import com.mitetia.definitions.StrategyType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.messages.MsgAccountPosition2;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.barintervalpicker.BarIntervalPickerDialogFragment;
import com.mitetia.t4android.chart.drawingtools.ChartTool;
import com.mitetia.t4android.chart.drawingtools.DrawingTool;
import com.mitetia.t4android.chart.profilemanager.ProfileManagerActivity;
import com.mitetia.t4android.chart.settings.ChartSettingsActivity;
import com.mitetia.t4android.chart.studypicker.StudyPickerActivity;
import com.mitetia.t4android.contract.FragmentTrade;
import com.mitetia.t4android.marketpicker.MarketPickerActivity;
import com.mitetia.util.ReturnFlag;

import java.util.List;

/**
 * Chart screen built on the trade fragment, so tap, drag and pull gestures on the chart become
 * order actions through the inherited onSubmit, onDragReviseOrderPrice and onPullAtPrice methods.
 * Market depth, position and working-order updates from the base class are forwarded to the chart
 * view for drawing.
 */
public class FragmentChart extends FragmentTrade {
    /**
     * Log tag used by every Log.d call in this class.
     */
    public static final String TAG = "FragmentChart";
    /**
     * Name given to the persistent ContextWriter, under which per-profile settings such as
     * TradeMode are stored.
     */
    public static final String CONTEXT_TAG = "Chart";

    /**
     * Holder for every widget of the inflated layout, filled in onCreateView; all listeners and
     * handlers below dereference it, so they assume the view has been created.
     */
    private ChartViews mChartViews;

    /**
     * Chart market currently displayed; null until displayMarket builds one, and cleared again
     * whenever the requested market id or the profile's continuation type no longer matches it.
     */
    private IChartMarket mMarket = null;
    /**
     * Active chart profile, taken from the contract mapping, from a profile spinner pick, or from
     * a profile manager result applied in onResume; its Data settings drive the bar interval,
     * session and continuation choices.
     */
    private ChartProfile mProfile = null;
    /**
     * Profile id returned by the profile manager, held until the next onResume applies it and
     * resets it to null; null means the contract's mapped profile is used instead.
     */
    private Long mPendingProfileID = null;

    /**
     * Persistent settings writer created in onServiceConnected; while it is null,
     * saveContextSettings and restoreContextSettings do nothing.
     */
    private ContextWriter mContextWriter = null;

    /**
     * Request codes that are routed in onActivityResult. Each must be unique, including the
     * inherited MARKET_PICKER_RESULT used for the market picker.
     */
    final static int STUDY_PICKER_REQUEST = 96;
    final static int STUDY_REMOVE_PICKER_REQUEST = 97;
    final static int CHART_SETTINGS_CHANGE = 98;
    /**
     * Used as the target request code of the custom bar interval dialog fragment rather than an
     * activity, so the dialog's result arrives in onActivityResult under this code.
     */
    final static int BARINTERVAL_PICKER_REQUEST = 199;

    /**
     * Request code for the profile manager activity; its result only records a pending profile id
     * that onResume applies.
     */
    final static int REQUEST_PROFILE_MANGER = 700;

    /**
     * Receives chart-data subscription events and acts only on series whose args the chart view
     * currently uses. Reset and update events post their work to mHandler instead of touching the
     * view from the callback.
     */
    ChartDataSubscriptionHandler mChartDataHandler = new ChartDataSubscriptionHandler() {
        @Override
        public void onDataSeriesReset(List<DataLoadArgs> argsList) {
            // if the args match those of the currently displayed market, then reload the chart
            for (DataLoadArgs series : argsList) {
                // Loops until the first matching series, then breaks, so a batch holding several
                // matching series causes a single reload.
                if (mChartViews.chartView.usesDataLoadArgs(series)) {
                    // reload the chart.
                    Log.d(TAG, "onDataSeriesReset(), Refreshing chart ...");
                    // A reset rebuilds everything through displayMarket, which recreates the chart
                    // market if needed and hands the chart view a fresh bar provider.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            displayMarket(mMarketId);
                        }
                    });
                    break;
                } else {
                    Log.d(TAG, "onDataSeriesUpdated(), Ignoring update. Args: " + series + ", expecting: " + mChartViews.chartView.getDataLoadArgs());
                }
            }
        }

        @Override
        public void onDataSeriesUpdated(List<DataLoadArgs> argsList) {
            // Unlike a reset, an update keeps the current provider and only tells the chart view
            // that new data has loaded.
            for (DataLoadArgs series : argsList) {
                if (mChartViews.chartView.usesDataLoadArgs(series)) {
                    // process new data
                    Log.d(TAG, "onDataSeriesUpdated(), Posting to chart ... (" + series + ")");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the handler's thread, so the chart view is told about loaded
                            // data there rather than on the caller's thread.
                            mChartViews.chartView.onDataLoaded();
                        }
                    });
                    break;
                } else {
                    Log.d(TAG, "onDataSeriesUpdated(), Ignoring update. Args: " + series + ", expecting: " + mChartViews.chartView.getDataLoadArgs());
                }
            }
        }

        @Override
        public void onDataSeriesFlushed(List<DataLoadArgs> argsList) {
            for (DataLoadArgs series : argsList) {
                // Flushed live trades go straight to the chart view on the calling thread; nothing
                // is posted here.
                if (mChartViews.chartView.usesDataLoadArgs(series)) {
                    // process new data
                    mChartViews.chartView.onLiveDataUpdated();
                    break;
                }
            }
        }

        @Override
        public void onDataSeriesFlushTimer(ReturnFlag cancel) {
            // The flag is shared with the caller: if it is already set, a flush has been scheduled
            // and this handler returns; otherwise it sets the flag so later checks in the same
            // tick skip scheduling another flush.
            if (cancel.isSet()) return;
            cancel.set();
            // push live trade updates as required.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The service or its chart data may be gone by the time the posted runnable
                    // runs, so both are checked again before flushing live trades.
                    if (mT4Service != null && mT4Service.host.getChartData() != null)
                        mT4Service.host.getChartData().flushLiveTrades();
                }
            });
        }

        // Marks every subscription whose args match what the chart view uses. The mark is the only
        // signal this fragment gives about which subscriptions it still needs.
        @Override
        public void onCheckSubscriptions(List<DataSeriesSubscription> subscriptions) {
            // for each subscription mark it if it matches a subscription in use
            for (DataSeriesSubscription subscription : subscriptions) {
                if (mChartViews.chartView.usesDataLoadArgs(subscription.Args)) {
                    subscription.mark();
                }
            }
        }
    };

    /**
     * Empty click listener set on every toggle; all real state changes happen in the
     * checked-change listeners.
     */
    View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Turning crosshairs on unchecks the drawing and trading toggles. Each of those, if it was
     * checked, fires its own listener, which sets touch mode None. The CrossHairs touch mode is
     * therefore set last so it is the mode that remains.
     */
    private CompoundButton.OnCheckedChangeListener onCrossHairToggledHandler = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(TAG, "onCrossHairToggledHandler.onCheckedChanged(), checked: " + isChecked);
            // When cross hairs are enabled, then disable trading, and drawing
            if (isChecked) {
                mChartViews.drawingToggleButton.setChecked(false);
                mChartViews.depthBarToggleButton.setChecked(false);
                // Refreshes the order controls, whose visibility depends on the toggle states that
                // were just changed above.
                displayOrderAndPositionTools();
                displayCrosshairTools(true);

                mChartViews.chartView.setTouchMode(ChartView.TouchMode.CrossHairs); // this will toggle on the cross hairs
            } else {
                displayCrosshairTools(false);
                // this will toggle off the cross hairs
                mChartViews.chartView.setTouchMode(ChartView.TouchMode.None);
            }
            // Persists the trade toggle and the chart view's settings after every crosshair
            // change, whether turned on or off.
            saveContextSettings();
        }
    };

    /**
     * Mirrors the crosshair handler for drawing mode: the other two toggles are unchecked first,
     * and the Drawing touch mode is set after their listeners have reset it to None.
     */
    private CompoundButton.OnCheckedChangeListener onDrawingToolsToggledHandler = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(TAG, "onDrawingToolsToggledHandler.onCheckedChanged(), checked: " + isChecked);
            // When drawing is enabled, then disable trading, and cross hairs
            if (isChecked) {
                mChartViews.crosshairToggleButton.setChecked(false);
                mChartViews.depthBarToggleButton.setChecked(false);
                displayOrderAndPositionTools();
                displayDrawingTools(true);

                mChartViews.chartView.setTouchMode(ChartView.TouchMode.Drawing); // this will toggle on the drawing tools
            } else {
                // Turning drawing off hides the drawing toolbar and clears all eight drawing tool
                // toggles, so no tool stays selected the next time drawing is enabled.
                displayDrawingTools(false);
                // this will toggle off the drawing tools
                mChartViews.chartView.setTouchMode(ChartView.TouchMode.None);
                if (buttonView != mChartViews.trendlineToggleButton) mChartViews.trendlineToggleButton.setChecked(false);
                mChartViews.regressionChannelToggleButton.setChecked(false);
                mChartViews.pitchforkToggleButton.setChecked(false);
                mChartViews.scaleToggleButton.setChecked(false);
                mChartViews.gannFanToggleButton.setChecked(false);
                mChartViews.lineToggleButton.setChecked(false);
                mChartViews.boxToggleButton.setChecked(false);
                mChartViews.circleToggleButton.setChecked(false);
            }
            saveContextSettings();
        }
    };

    /**
     * Trading mode unchecks crosshairs and drawing and then switches the chart to the Trading
     * touch mode. It also requests market depth so the depth bar has book data to draw.
     */
    private CompoundButton.OnCheckedChangeListener onDepthBarToggledHandler = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(TAG, "onDepthBarToggledHandler.onCheckedChanged(), checked: " + isChecked);
            // When trading is enabled, then disable cross hairs, and drawing
            if (isChecked) {
                mChartViews.crosshairToggleButton.setChecked(false);
                mChartViews.drawingToggleButton.setChecked(false);
                // The touch mode must be Trading before the depth subscription below, because
                // getDepthLevels returns Normal only in that mode and Undefined otherwise.
                mChartViews.chartView.setTouchMode(ChartView.TouchMode.Trading); // this will toggle on trading

                displayOrderAndPositionTools();

                // The depth subscription needs both a connected service with market data and a
                // built chart market; without either, trading mode is still enabled but nothing is
                // requested.
                if (mT4Service != null && mT4Service.host.getMarketData() != null) {
                    if(mMarket != null) {
                        mT4Service.host.getMarketData().subscribeForMarketDepth(mMarket.getAPIMarket(), getDepthBuffer(), getDepthLevels());
                    }
                }
            } else {
                // Turning trading off only resets the touch mode and the order controls; no depth
                // unsubscription happens here.
                mChartViews.chartView.setTouchMode(ChartView.TouchMode.None);
                displayOrderAndPositionTools();
            }
            saveContextSettings();
        }
    };

    /**
     * click handler for all crosshair tool buttons.
     */
    private View.OnClickListener crossHairToolButtonClickHandler = new View.OnClickListener() {
        // Every crosshair toolbar button routes here by view id. The five drop buttons call
        // dropTool with true straight away, while Clear All first asks for confirmation.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.crosshair_drop_horizontal_line:
                    Log.d(TAG, "crosshairToolButtonClickHandler(), Horizontal Line");
                    mChartViews.chartView.dropTool(ChartTool.HorizontalLine, true);
                    break;

                case R.id.crosshair_drop_vertical_line:
                    Log.d(TAG, "crosshairToolButtonClickHandler(), Vertical Line");
                    mChartViews.chartView.dropTool(ChartTool.VerticalLine, true);
                    break;

                case R.id.crosshair_drop_down_arrow:
                    Log.d(TAG, "crosshairToolButtonClickHandler(), Down Arrow");
                    mChartViews.chartView.dropTool(ChartTool.DownArrow, true);
                    break;

                case R.id.crosshair_drop_up_arrow:
                    Log.d(TAG, "crosshairToolButtonClickHandler(), Up Arrow");
                    mChartViews.chartView.dropTool(ChartTool.UpArrow, true);
                    break;

                case R.id.crosshair_drop_annotation:
                    Log.d(TAG, "crosshairToolButtonClickHandler(), Annotation");
                    mChartViews.chartView.dropTool(ChartTool.Annotation, true);
                    break;

                case R.id.crosshair_clear_all:
                    Log.d(TAG, "crosshairToolButtonClickHandler(), Clear All");
                    // Clear All removes every tool, so it goes through a yes/no dialog; only the
                    // positive button calls dropTool with ClearAll and false.
                    String title = FragmentChart.this.getString(R.string.clear_all_tools_confirmation_title);
                    String message = FragmentChart.this.getString(R.string.clear_all_tools_confirmation_message);
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mChartViews.chartView.dropTool(ChartTool.ClearAll, false);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The negative button just cancels the dialog, leaving all
                                    // tools in place.
                                    dialog.cancel();
                                }
                            })
                            .create();
                    dialog.show();
                    break;
            }
        }
    };

    /**
     * Keeps the drawing tool toggles mutually exclusive. Checking one unchecks the other seven;
     * each of those unchecks re-enters this listener with isChecked false, which skips the loop
     * and only saves settings.
     */
    private CompoundButton.OnCheckedChangeListener onDrawingToolToggledHandler = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(TAG, "onCrossHairToggledHandler.onCheckedChanged(), checked: " + isChecked);
            // only one drawing tool can be selected at a time
            if (isChecked) {
                if (buttonView != mChartViews.trendlineToggleButton) mChartViews.trendlineToggleButton.setChecked(false);
                if (buttonView != mChartViews.regressionChannelToggleButton) mChartViews.regressionChannelToggleButton.setChecked(false);
                if (buttonView != mChartViews.pitchforkToggleButton) mChartViews.pitchforkToggleButton.setChecked(false);
                if (buttonView != mChartViews.scaleToggleButton) mChartViews.scaleToggleButton.setChecked(false);
                if (buttonView != mChartViews.gannFanToggleButton) mChartViews.gannFanToggleButton.setChecked(false);
                if (buttonView != mChartViews.lineToggleButton) mChartViews.lineToggleButton.setChecked(false);
                if (buttonView != mChartViews.boxToggleButton) mChartViews.boxToggleButton.setChecked(false);
                if (buttonView != mChartViews.circleToggleButton) mChartViews.circleToggleButton.setChecked(false);
            }
            saveContextSettings();
        }
    };

    /**
     * Convenience overload that splits a MarketID into its exchange, contract and market ids.
     */
    public static FragmentChart newInstance(MarketID marketID) {
        return newInstance(marketID.ExchangeID, marketID.ContractID, marketID.MarketID);
    }

    /**
     * Stores the three ids under fixed argument keys in the fragment's Bundle; this class never
     * reads those keys back itself.
     */
    public static FragmentChart newInstance(String exchangeID, String contractID, String marketID) {
        FragmentChart fragment = new FragmentChart();
        Bundle args = new Bundle();
        args.putString("ARG_EXCHANGEID", exchangeID);
        args.putString("ARG_CONTRACTID", contractID);
        args.putString("ARG_MARKETID", marketID);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentChart() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates with attachToRoot false because the fragment framework attaches the returned
        // view to the container itself.
        View v = inflater.inflate(R.layout.fragment_chart, container, false);

        mChartViews = new ChartViews();
        mChartViews.chartView = (ChartView) v.findViewById(R.id.chart_view);

        // Forwards chart gestures to the base trade fragment. Taps are submitted with
        // OrderSource.T4AndroidChart; drags revise an order's price; pulls cancel at a price.
        mChartViews.chartView.setSubmitHandler(new ChartView.SubmitHandler() {
            @Override
            public void onTapSubmit(BuySell tapMode, Price tapPrice, Market tapMarket, MarketDataSnapshot tapSnapshot, boolean tapSwitchedMarkets) {
                FragmentChart.this.onSubmit(tapMode, tapPrice, tapMarket, tapSnapshot, OrderSource.T4AndroidChart, tapSwitchedMarkets);
            }
            @Override
            public void onDragRevisePrice(BuySell originalOrderMode, Price originalOrderPrice, Price targetPrice, Market originalMarket, MarketDataSnapshot originalBook) {
                FragmentChart.this.onDragReviseOrderPrice(originalOrderMode, originalOrderPrice, targetPrice, originalMarket, originalBook);
            }
            @Override
            public void onPullAtPrice(BuySell mode, Price priceOrPositions, Market market, MarketDataSnapshot currentSnapshot) {
                FragmentChart.this.onPullAtPrice(mode, priceOrPositions, market, currentSnapshot);
            }
        });

        // The chart reports tool selection and crosshair state back so this fragment can show the
        // edit toolbar and enable or disable the crosshair drop buttons.
        mChartViews.chartView.setToolHandler(new ChartView.ToolHandler() {
            @Override
            public void onToolSelected(DrawingTool tool) {
                FragmentChart.this.onToolSelected(tool);
            }

            @Override
            public void onCrosshairState(ChartView.CrosshairState state) {
                FragmentChart.this.onCrosshairState(state);
            }
        });

        // Formats descriptions for the chart using MarketData when the service provides it.
        // Without it, the market's own description is used. A null market gives an empty string.
        mChartViews.chartView.setMarketFormatter(new IMarketFormatter() {
            @Override
            public String getFormattedMarketDescription(Market market) {
                MarketData mdata = getMarketData();
                if (mdata != null && market != null) {
                    return mdata.getFormattedMarketDescription(market);
                } else {
                    if (market != null) {
                        return market.getDescription();
                    } else {
                        return "";
                    }
                }
            }

            @Override
            public String getFormattedExpiryDescription(Market market) {
                MarketData mdata = getMarketData();
                if (mdata != null && market != null) {
                    return mdata.getFormattedMarketExpiryDescription(market);
                } else {
                    if (market != null) {
                        return market.getExpiryDescription();
                    } else {
                        return "";
                    }
                }
            }
        });

        // initialise profile and bar interval spinners
        mChartViews.profileSpinner = (Spinner) v.findViewById(R.id.chart_profile_spinner);
        mChartViews.barIntervalSpinner = (Spinner) v.findViewById(R.id.chart_barinterval_spinner);
        mChartViews.crosshairToggleButton = (ToggleButton) v.findViewById(R.id.chart_crosshair_toggle);
        mChartViews.drawingToggleButton = (ToggleButton) v.findViewById(R.id.chart_drawing_toggle);
        // In builds that are not debuggable the drawing toggle is hidden, and the toolbar display
        // methods below also keep every tool toolbar hidden.
        if (!T4Application.isDebuggable()) {
            mChartViews.drawingToggleButton.setVisibility(View.GONE);
        }
        mChartViews.depthBarToggleButton = (ToggleButton) v.findViewById(R.id.chart_trading_toggle);

        // initialise chart tool buttons
        mChartViews.crosshairToolbarView = v.findViewById(R.id.crosshair_toolbar);
        // All three tool toolbars start hidden; they are shown only through displayCrosshairTools,
        // displayDrawingTools and displayEditTools.
        mChartViews.crosshairToolbarView.setVisibility(View.GONE);
        mChartViews.horizontalLineButton = (Button) v.findViewById(R.id.crosshair_drop_horizontal_line);
        mChartViews.verticalLineButton = (Button) v.findViewById(R.id.crosshair_drop_vertical_line);
        mChartViews.downArrowButton = (Button) v.findViewById(R.id.crosshair_drop_down_arrow);
        mChartViews.upArrowButton = (Button) v.findViewById(R.id.crosshair_drop_up_arrow);
        mChartViews.annotationButton = (Button) v.findViewById(R.id.crosshair_drop_annotation);
        mChartViews.clearAllButton = (Button) v.findViewById(R.id.crosshair_clear_all);

        mChartViews.horizontalLineButton.setOnClickListener(crossHairToolButtonClickHandler);
        mChartViews.verticalLineButton.setOnClickListener(crossHairToolButtonClickHandler);
        mChartViews.downArrowButton.setOnClickListener(crossHairToolButtonClickHandler);
        mChartViews.upArrowButton.setOnClickListener(crossHairToolButtonClickHandler);
        mChartViews.annotationButton.setOnClickListener(crossHairToolButtonClickHandler);
        mChartViews.clearAllButton.setOnClickListener(crossHairToolButtonClickHandler);

        mChartViews.drawingToolbarView = v.findViewById(R.id.drawing_toolbar);
        mChartViews.drawingToolbarView.setVisibility(View.GONE);
        mChartViews.trendlineToggleButton = (ToggleButton) v.findViewById(R.id.drawing_trendline);
        mChartViews.regressionChannelToggleButton = (ToggleButton) v.findViewById(R.id.drawing_regression_channel);
        mChartViews.pitchforkToggleButton = (ToggleButton) v.findViewById(R.id.drawing_pitchfork);
        mChartViews.scaleToggleButton = (ToggleButton) v.findViewById(R.id.drawing_scale);
        mChartViews.gannFanToggleButton = (ToggleButton) v.findViewById(R.id.drawing_gann_fan);
        mChartViews.lineToggleButton = (ToggleButton) v.findViewById(R.id.drawing_line);
        mChartViews.boxToggleButton = (ToggleButton) v.findViewById(R.id.drawing_box);
        mChartViews.circleToggleButton = (ToggleButton) v.findViewById(R.id.drawing_circle);

        mChartViews.trendlineToggleButton.setOnClickListener(toggleClickListener);
        mChartViews.trendlineToggleButton.setOnCheckedChangeListener(onDrawingToolToggledHandler);
        mChartViews.regressionChannelToggleButton.setOnClickListener(toggleClickListener);
        mChartViews.regressionChannelToggleButton.setOnCheckedChangeListener(onDrawingToolToggledHandler);
        mChartViews.pitchforkToggleButton.setOnClickListener(toggleClickListener);
        mChartViews.pitchforkToggleButton.setOnCheckedChangeListener(onDrawingToolToggledHandler);
        mChartViews.scaleToggleButton.setOnClickListener(toggleClickListener);
        mChartViews.scaleToggleButton.setOnCheckedChangeListener(onDrawingToolToggledHandler);
        mChartViews.gannFanToggleButton.setOnClickListener(toggleClickListener);
        mChartViews.gannFanToggleButton.setOnCheckedChangeListener(onDrawingToolToggledHandler);
        mChartViews.lineToggleButton.setOnClickListener(toggleClickListener);
        mChartViews.lineToggleButton.setOnCheckedChangeListener(onDrawingToolToggledHandler);
        mChartViews.boxToggleButton.setOnClickListener(toggleClickListener);
        mChartViews.boxToggleButton.setOnCheckedChangeListener(onDrawingToolToggledHandler);
        mChartViews.circleToggleButton.setOnClickListener(toggleClickListener);
        mChartViews.circleToggleButton.setOnCheckedChangeListener(onDrawingToolToggledHandler);

        mChartViews.editToolbarView = v.findViewById(R.id.edit_toolbar);
        mChartViews.editToolbarView.setVisibility(View.GONE);

        // The profile is chosen from the contract only when a market id is already known. Until
        // displayMarket has a service, the chart shows it with an empty bar provider.
        if (mMarketId != null) {
            mProfile = ChartProfiles.getProfileForContract(mMarketId.ExchangeID, mMarketId.ContractID);
            mChartViews.chartView.displayProfile(mProfile, new EmptyBarDataProvider());
        }

        // format and display chart profiles
        mChartViews.profileAdapter = new ArrayAdapter<ChartProfile>(getActivity(), android.R.layout.simple_spinner_item, ChartProfiles.instance.Profiles);
        mChartViews.profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mChartViews.profileSpinner.setAdapter(mChartViews.profileAdapter);
        mChartViews.profileSpinner.setSelection(mChartViews.profileAdapter.getPosition(mProfile));
        mChartViews.profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ChartProfile profile = mChartViews.profileAdapter.getItem(position);
                // Reference comparison means reselecting the current profile, including the
                // programmatic setSelection in displayMarket, does nothing and does not trigger
                // another reload.
                if (profile != null && profile != mProfile) {
                    mProfile = profile;

                    // reset the bar interval spinner
                    mChartViews.barIntervalAdapter = new BarIntervalSpinnerAdapter(getActivity(), mProfile.Data);
                    mChartViews.barIntervalSpinner.setAdapter(mChartViews.barIntervalAdapter);
                    mChartViews.barIntervalSpinner.setSelection(mChartViews.barIntervalAdapter.getPosition(mProfile.Data.barInterval));
                    displayMarket(mMarketId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Initial bar interval spinner for the active profile, selected at the profile's stored
        // interval.
        mChartViews.barIntervalAdapter = new BarIntervalSpinnerAdapter(getActivity(), mProfile.Data);
        mChartViews.barIntervalSpinner.setAdapter(mChartViews.barIntervalAdapter);
        mChartViews.barIntervalSpinner.setSelection(mChartViews.barIntervalAdapter.getPosition(mProfile.Data.barInterval));
        mChartViews.barIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // changeBarInterval ignores an interval equal to the profile's current one, so the
                // selection event caused by the initial setSelection does not reload the chart.
                changeBarInterval(mChartViews.barIntervalAdapter.getInterval(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mChartViews.barIntervalSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mChartViews.barIntervalAdapter.isCustom(position)) {
                    // display custom bar interval picker to select custom bar interval
                    BarIntervalPickerDialogFragment dlg = new BarIntervalPickerDialogFragment();
                    // Targeting this fragment lets the dialog report back under
                    // BARINTERVAL_PICKER_REQUEST, where onActivityResult turns the period and
                    // interval extras into a BarInterval.
                    dlg.setTargetFragment(FragmentChart.this, BARINTERVAL_PICKER_REQUEST);
                    dlg.setBarInterval(mProfile.Data.barInterval);
                    dlg.show(getFragmentManager(), "custom_interval");
                }
            }
        });

        // link the crosshair, drawing and trading toggles so that only one can be active at a time
        mChartViews.crosshairToggleButton.setOnClickListener(toggleClickListener);
        mChartViews.crosshairToggleButton.setOnCheckedChangeListener(onCrossHairToggledHandler);
        mChartViews.drawingToggleButton.setOnClickListener(toggleClickListener);
        mChartViews.drawingToggleButton.setOnCheckedChangeListener(onDrawingToolsToggledHandler);
        mChartViews.depthBarToggleButton.setOnClickListener(toggleClickListener);
        mChartViews.depthBarToggleButton.setOnCheckedChangeListener(onDepthBarToggledHandler);

        // Base-class setup of the order widgets; displayOrderAndPositionTools below then sets
        // their state from the toggles.
        initOrderViews(v);

        displayOrderAndPositionTools();
        displayCrosshairTools(false);
        displayDrawingTools(false);

        return v;
    }

    /**
     * The drop buttons are always disabled first and only re-enabled when the chart reports its
     * crosshair as Active through onCrosshairState.
     */
    protected void displayCrosshairTools(boolean show) {
        enableCrosshairTools(false);

        // Showing the toolbar is limited to debuggable builds; otherwise it stays hidden whatever
        // show says.
        if(T4Application.isDebuggable()) {
            mChartViews.crosshairToolbarView.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            mChartViews.crosshairToolbarView.setVisibility(View.GONE);
        }
    }

    /**
     * Walks the crosshair toolbar's direct children and sets their enabled state. Clear All is
     * skipped so it stays usable even without an active crosshair. setEnabled is called only when
     * the state actually differs.
     */
    protected void enableCrosshairTools(boolean value) {
        ViewGroup toolbarViews = (ViewGroup) mChartViews.crosshairToolbarView;
        for (int n = 0; n < toolbarViews.getChildCount(); n++) {
            if (toolbarViews.getChildAt(n).getId() != R.id.crosshair_clear_all) {
                if(toolbarViews.getChildAt(n).isEnabled() != value) {
                    toolbarViews.getChildAt(n).setEnabled(value);
                }
            }
        }
    }

    /**
     * Drawing toolbar visibility follows show only in debuggable builds; otherwise it is always
     * hidden.
     */
    protected void displayDrawingTools(boolean show) {
        if(T4Application.isDebuggable()) {
            mChartViews.drawingToolbarView.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            mChartViews.drawingToolbarView.setVisibility(View.GONE);
        }
    }

    /**
     * Edit toolbar, shown while a drawing tool is selected, with the same debuggable-build rule.
     */
    protected void displayEditTools(boolean show) {
        if(T4Application.isDebuggable()) {
            mChartViews.editToolbarView.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            mChartViews.editToolbarView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the trade toggle and chart view settings each time the fragment leaves the
        // foreground.
        saveContextSettings();
    }

    /**
     * Reapplies the profile on resume. A pending profile id from the profile manager takes
     * precedence over the contract's mapped profile and is cleared once used.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mMarketId != null) {
            if (mPendingProfileID != null) {
                mProfile = ChartProfiles.getProfile(mPendingProfileID);
                mPendingProfileID = null;
            } else {
                mProfile = ChartProfiles.getProfileForContract(mMarketId.ExchangeID, mMarketId.ContractID);
            }

            // reset the bar interval spinner
            mChartViews.barIntervalAdapter = new BarIntervalSpinnerAdapter(getActivity(), mProfile.Data);
            mChartViews.barIntervalSpinner.setAdapter(mChartViews.barIntervalAdapter);
            mChartViews.barIntervalSpinner.setSelection(mChartViews.barIntervalAdapter.getPosition(mProfile.Data.barInterval));
        }
        // re-init the profile spinner
        mChartViews.profileAdapter = new ArrayAdapter<ChartProfile>(getActivity(), android.R.layout.simple_spinner_item, ChartProfiles.instance.Profiles);
        mChartViews.profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mChartViews.profileSpinner.setAdapter(mChartViews.profileAdapter);
        mChartViews.profileSpinner.setSelection(mChartViews.profileAdapter.getPosition(mProfile));

        // Restoring may flip the trade toggle, which runs its listener and so can change touch
        // mode and order controls before they are refreshed below.
        restoreContextSettings();

        displayOrderAndPositionTools();

        // Toolbar visibility is brought in line with the toggle states restored above.
        if (mChartViews.crosshairToggleButton.isChecked()) {
            displayCrosshairTools(true);
        } else {
            displayCrosshairTools(false);
        }

        if (mChartViews.drawingToggleButton.isChecked()) {
            displayDrawingTools(true);
        } else {
            displayDrawingTools(false);
        }
    }

    /*
       Chart option menu handling
    */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the chart menu, which holds add study, remove study, settings, reload and
        // manage profiles actions.
        inflater.inflate(R.menu.menu_chart, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Remove Study is visible only when the active profile has at least one study that is not
        // a bar study. With no profile, it is hidden.
        super.onPrepareOptionsMenu(menu);

        // if the active chart profile has studies other than bar studies then show the remove studies menu
        boolean hasStudies = false;
        if (mProfile != null) {
            for (Configurable study : mProfile.studies) {
                if(!(study instanceof BarStudy.Configuration)) {
                    hasStudies = true;
                    break;
                }
            }
        }
        MenuItem mi = menu.findItem(R.id.action_chart_remove_study);
        if (mi != null) mi.setVisible(hasStudies);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each chart action is handled here and consumes the event; unknown items fall through to
        // the base class.
        switch (item.getItemId()) {
            case R.id.action_chart_add_study:
                openAddStudyDialog();
                return true;
            case R.id.action_chart_remove_study:
                openRemoveStudyDialog();
                return true;
            case R.id.action_chart_settings:
                openProfileSettings();
                return true;
            case R.id.action_chart_reload:
                reloadChart();
                return true;
            case R.id.action_chart_manage_profiles:
                openProfileManager();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStop() {
        // Stops chart-data subscription callbacks when the fragment stops; registration happens in
        // onServiceConnected.
        if (mT4Service != null && mT4Service.host.getMarketData() != null) {
            mT4Service.host.getChartData().unregisterForSubscriptionUpdates(mChartDataHandler);
            Log.d(TAG, "onStop(), ChartDataHandler un-registered.");
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A study picked by id is built through Configurable.createConfig. If that returns null,
        // nothing changes. Otherwise it is added to the profile, SelectedIndicatorIndex is set to
        // Integer.MAX_VALUE, and the chart is redisplayed.
        if (requestCode == STUDY_PICKER_REQUEST && data != null && data.hasExtra("RESULT_STUDY_ID")) {
            String id = data.getStringExtra("RESULT_STUDY_ID");
            Configurable study = Configurable.createConfig(id, "");
            if (study != null) {
                mProfile.addStudy(study);
                mProfile.SelectedIndicatorIndex = Integer.MAX_VALUE;
                displayMarket(mMarketId);
            }
        } else if (requestCode == STUDY_PICKER_REQUEST) {
            displayMarket(mMarketId);
        } else if (requestCode == CHART_SETTINGS_CHANGE && mChartViews.chartView != null) {
            displayMarket(mMarketId);
        } else if (requestCode == BARINTERVAL_PICKER_REQUEST) {
            // A custom bar interval is applied only if the period is positive and the interval
            // extra is present.
            if (resultCode == Activity.RESULT_OK) {
                int period = data.getIntExtra("RESULT_PERIOD", 0);
                ChartInterval interval = (ChartInterval) data.getSerializableExtra("RESULT_INTERVAL");
                if (period > 0 && interval != null) changeBarInterval(new BarInterval(period, interval));
            }
        } else if (requestCode == MARKET_PICKER_RESULT && data != null) {
            if (resultCode == Activity.RESULT_OK) {

                MarketID marketID = new MarketID(data.getStringExtra("exchangeid"), data.getStringExtra("contractid"), data.getStringExtra("marketid"));
                boolean currentVolumeContinuation = mProfile.Data.ContinuationConfig.CreateContinuation && mProfile.Data.ContinuationConfig.ContinueType == DataSettings.ContinuationConfigSettings.ContinuationTypeConfig.Volume;
                boolean currentExpiryContinuation = mProfile.Data.ContinuationConfig.CreateContinuation && mProfile.Data.ContinuationConfig.ContinueType == DataSettings.ContinuationConfigSettings.ContinuationTypeConfig.Expiry;
                // Example: the profile has no continuation and the user picks VOLUME_CONTINUATION.
                // CreateContinuation becomes true with type Volume and the profile is saved.
                // displayMarket then looks up a market for that id; if none is found, it builds a
                // VolumeContinuationMarket from the contract.
                if (marketID.MarketID.equals("VOLUME_CONTINUATION") && !currentVolumeContinuation) {
                    // if user selects the volume market, then create a continuation
                    // for the contract instead
                    mProfile.Data.ContinuationConfig.CreateContinuation = true;
                    mProfile.Data.ContinuationConfig.ContinueType = DataSettings.ContinuationConfigSettings.ContinuationTypeConfig.Volume;
                    ChartProfiles.profileUpdated(mProfile);
                }  else if (marketID.MarketID.equals("EXPIRY_CONTINUATION") && !currentExpiryContinuation) {
                    // if user selects the expiry market, then create a continuation
                    // for the contract instead
                    mProfile.Data.ContinuationConfig.CreateContinuation = true;
                    mProfile.Data.ContinuationConfig.ContinueType = DataSettings.ContinuationConfigSettings.ContinuationTypeConfig.Expiry;
                    ChartProfiles.profileUpdated(mProfile);
                } else if ((currentVolumeContinuation || currentExpiryContinuation)
                        && !marketID.MarketID.equals("VOLUME_CONTINUATION")
                        && !marketID.MarketID.equals("EXPIRY_CONTINUATION")) {
                    // if user selects anything other than a continuation market, then revert
                    // to the specified market and disable continuation
                    mProfile.Data.ContinuationConfig.CreateContinuation = false;
                }

                // With no service, displayMarket would return early, so the picked id is kept in
                // the inherited pending field instead.
                if (mT4Service != null) {
                    displayMarket(marketID);
                } else {
                    // store the result until the service is available
                    Log.d(TAG, "onActivityResult(), Storing market picker result for later processing.");
                    mPendingMarketPickerResult = marketID;
                }
            }
        } else if (requestCode == REQUEST_PROFILE_MANGER) {
            // A missing or negative profile id leaves nothing pending; a valid id is applied in
            // the next onResume.
            if (resultCode == Activity.RESULT_OK && data.hasExtra("RESULT_PROFILE_ID")) {
                mPendingProfileID = data.getLongExtra("RESULT_PROFILE_ID", -1);
                if (mPendingProfileID < 0) mPendingProfileID = null;
            }
        } else {
            // Request codes not handled here, such as those of the base trade fragment, go to the
            // superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Market data is available only while the service is bound; callers fall back to plain market
     * descriptions when this returns null.
     */
    private MarketData getMarketData() {
        return (mT4Service != null
                ? mT4Service.host.getMarketData()
                : null);
    }

    @Override
    public String getContractDescription() {
        // Contract description of the chart market, or empty before any market has been built.
        return (mMarket != null ? mMarket.getContractDescription() : "");
    }

    @Override
    public String getExpiryDescription() {
        // Prefers MarketData's formatted expiry text, falls back to the market's own expiry
        // description, and returns empty when there is no API market.
        if (getMarket() != null) {
            MarketData marketData = getMarketData();
            if (marketData != null) {
                return marketData.getFormattedMarketExpiryDescription(getMarket());
            } else {
                return getMarket().getExpiryDescription();
            }
        } else {
            return "";
        }
    }

    @Override
    protected boolean getOrderControlsVisible() {
        // Order controls are shown only in trading mode with crosshairs and drawing off. The
        // toggle handlers keep this true by unchecking the other toggles.
        return mChartViews.depthBarToggleButton.isChecked() && !mChartViews.drawingToggleButton.isChecked() && !mChartViews.crosshairToggleButton.isChecked();
    }

    @Override
    protected DepthBuffer getDepthBuffer() {
        // The chart always subscribes with the Smart depth buffer.
        return DepthBuffer.Smart;
    }

    @Override
    protected DepthLevels getDepthLevels() {
        // Depth levels are requested only in Trading touch mode; in any other mode Undefined is
        // returned.
        return (mChartViews.chartView.getTouchMode() == ChartView.TouchMode.Trading
                ? DepthLevels.Normal
                : DepthLevels.Undefined);
    }

    @Override
    protected void onMarketUpdate(MarketDataSnapshot snapshot) {
        // Market snapshots are ignored until the service is connected and a snapshot exists.
        if (mT4Service == null) return;

        if (snapshot == null) {
            return;
        }

        // The active account's position in the snapshot's market is read while holding the
        // account's lock. position stays null when there is no active account or no position.
        Account activeAccount = mT4Service.host.getAccountData().getActiveAccount();
        MsgAccountPosition2 position = null;
        if (activeAccount != null) {
            synchronized (activeAccount) {
                Position posn = mT4Service.host.getAccountData().getPosition(activeAccount.AccountID, snapshot.market.getMarketID());
                if (posn != null) {
                    position = posn.getPositionUpdate();
                }
            }
        }
        // The snapshot, the optional position update and the app settings are bundled into
        // DepthUpdateArgs for the chart to draw depth.
        DepthUpdateArgs duArgs = new DepthUpdateArgs(snapshot.market, snapshot, position, AppSettings.instance);
        mChartViews.chartView.updateDepth(duArgs);
    }

    @Override
    protected void onPositionWorkingOrderUpdate(PositionWorkingOrders positionWorkingOrders) {
        // The base class handles the working-order update first; the chart view then draws the
        // same orders.
        super.onPositionWorkingOrderUpdate(positionWorkingOrders);
        mChartViews.chartView.updatePositionWorkingOrders(positionWorkingOrders);
    }

    @Override
    protected void onPositionFillsUpdate(FillDataSeries positionFillsDataSeries) {
        // Fills go to the base class first, then the chart view plots them.
        super.onPositionFillsUpdate(positionFillsDataSeries);
        mChartViews.chartView.updatePositionFills(positionFillsDataSeries);
    }

    @Override
    protected void showMarketPicker() {
        // Opens the market picker at the current chart market's ids; it does nothing before a
        // market exists.
        if (mMarket != null) {
            // go to the market picker
            showMarketPicker(mMarket.getExchangeID(), mMarket.getContractID(), mMarket.getMarketID());
        }
    }

    /**
     * Example: the profile shows 5-minute bars and 15-minute is chosen. The interval is stored and
     * the profile saved. The custom entry is updated and the spinner is moved to index 0, then to
     * the interval's position. Finally the market is redisplayed. An equal or null interval only
     * logs.
     */
    private void changeBarInterval(BarInterval interval) {
        if (interval != null && !interval.equals(mProfile.Data.barInterval)) {
            Log.d(TAG, "changeBarInterval(), new: " + interval);
            // The profile is updated before the spinner selections below, so the onItemSelected
            // echo they cause sees an equal interval and returns without reloading.
            mProfile.Data.barInterval = interval;
            ChartProfiles.profileUpdated(mProfile);
            mChartViews.barIntervalAdapter.setCustomInterval(interval);
            // this gets the spinner to switch to the string custom value
            mChartViews.barIntervalSpinner.setSelection(0, false);
            mChartViews.barIntervalSpinner.setSelection(mChartViews.barIntervalAdapter.getPosition(interval));
            displayMarket(mMarketId);
        } else {
            Log.d(TAG, "changeBarInterval(), already: " + interval);
        }
    }

    /**
     * opens a dialog allowing user to select the kind of study to add to the current market
     */
    private void openAddStudyDialog() {
        // The picked study id comes back in onActivityResult under STUDY_PICKER_REQUEST.
        startActivityForResult(new Intent(getActivity(), StudyPickerActivity.class), STUDY_PICKER_REQUEST);
    }

    /**
     * opens a dialog allowing the user to select the kind of study to remove from the current market
     */
    private void openRemoveStudyDialog() {
        // Works on the profile's sorted study list and removes the entry at the last index holding
        // a bar study configuration. The bar study is therefore not offered for removal.
        final List<Configurable> studies = mProfile.getSortedStudies();
        int index = 0;
        for(int n = 0 ; n < studies.size(); n++) {
            if(studies.get(n) instanceof BarStudy.Configuration) {
                index =  n;
            }
        }
        studies.remove(index);
        if (studies.size() > 0) {
            // Each remaining study is listed with the ArrayAdapter's default text for it; tapping
            // one removes it by position in the same list.
            ArrayAdapter<Configurable> adapter = new ArrayAdapter<Configurable>(getActivity(), android.R.layout.simple_selectable_list_item, studies);
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.study_remove_picker)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doRemoveStudy(studies.get(which));
                        }
                    })
                    .setCancelable(true)
                    .show();
        } else {
            // When only the bar study existed, a message dialog says there is nothing to remove.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.study_remove_picker)
                    .setMessage(R.string.no_studies_to_remove_message)
                    .show();
        }
    }

    /**
     * Removes the study from the profile, saves the profile and reloads the chart so the study
     * disappears.
     */
    private void doRemoveStudy(Configurable study) {
        mProfile.removeStudy(study);
        ChartProfiles.profileUpdated(mProfile);
        displayMarket(mMarketId);
    }

    /**
     * opens the chart settings dialog for modifying the settings of the active chart profile
     */
    protected void openProfileSettings() {
        Intent intent = new Intent(getActivity(), ChartSettingsActivity.class);
        // The settings activity is told which profile to edit by id; on return the chart is
        // redisplayed under CHART_SETTINGS_CHANGE.
        intent.putExtra("CHART_PROFILE_ID", mProfile.profileID);
        startActivityForResult(intent, CHART_SETTINGS_CHANGE);
    }

    /**
     * clears any cached chart data and triggers re-loading of the chart
     */
    protected void reloadChart() {
        // Builds the same data load args that displayMarket uses, so clearChartData targets the
        // series the chart currently shows. Without chart data, nothing happens.
        if (mT4Service != null && mT4Service.host.getChartData() != null) {
            Log.d(TAG, "reloadChart(), Reloading chart.");

            DataLoadArgs args = new DataLoadArgs.Builder()
                    .setMarket(mMarket)
                    .setChartType(mProfile.getChartType())
                    .setBarInterval(mProfile.Data.barInterval)
                    .setCloseWithSettlement(mProfile.Data.CloseWithSettlement)
                    .setSession(mProfile.Data.SessionConfig.getSessionTimeRange())
                    .setAnchorToSession(mProfile.Data.SessionConfig.AlignBarsToSession)
                    .createDataLoadArgs();

            mT4Service.host.getChartData().clearChartData(args);
        }
    }

    protected void openProfileManager() {
        // The profile manager's chosen profile id returns under REQUEST_PROFILE_MANGER and is
        // applied on the next resume.
        Intent intent = new Intent(getActivity(), ProfileManagerActivity.class);
        startActivityForResult(intent, REQUEST_PROFILE_MANGER);
    }

    @Override
    protected void onServiceConnected() {
        // The context writer is created and settings restored before super.onServiceConnected()
        // runs. The restored trade toggle is then already set for the base class's work.
        if (mT4Service != null && mT4Service.host.getUserData() != null) {
            mContextWriter = new ContextWriter(ContextSettings.ContextType.Persistent, CONTEXT_TAG);
            restoreContextSettings();
        }
        super.onServiceConnected();
        // Chart-data callbacks are registered only when market data is available and a market id
        // is known; onStop unregisters them.
        if (mT4Service != null && mT4Service.host.getMarketData() != null && mMarketId != null) {
            mT4Service.host.getChartData().registerForSubscriptionUpdates(mChartDataHandler);
            Log.d(TAG, "onServiceConnected(), ChartDataHandler registered.");
        }
        // Refreshes the order control buttons now that the service is available.
        displayOrderAndPositionTools(); // update button state
    }

    @Override
    protected void saveActivityState() {

    }

    @Override
    protected void restoreActivityState() {

    }

    /**
     * The trade toggle is saved under the active profile's id with key TradeMode, so each profile
     * remembers its own trading mode.
     */
    private void saveContextSettings() {
        if (mContextWriter != null) {
            mChartViews.chartView.saveContextSettings(mContextWriter);
            mContextWriter.saveContextSetting(Long.toString(mProfile.profileID), "TradeMode", mChartViews.depthBarToggleButton.isChecked());
        }
    }

    /**
     * Reads TradeMode for the active profile, defaulting to the toggle's current state. Setting
     * the toggle fires its listener when the value changes.
     */
    private void restoreContextSettings() {
        if (mContextWriter != null) {
            mChartViews.chartView.restoreContextSettings(mContextWriter);
            mChartViews.depthBarToggleButton.setChecked(mContextWriter.getBooleanContextSetting(Long.toString(mProfile.profileID), "TradeMode", mChartViews.depthBarToggleButton.isChecked()));
        }
    }

    /**
     * Central redisplay path used by pickers, spinners, resets and settings. It keeps or rebuilds
     * the chart market, syncs the spinners, builds data load args and gives the chart view a new
     * bar provider. Without a service it returns immediately.
     */
    @Override
    protected void displayMarket(MarketID marketID) {
        Log.d(TAG, "displayMarket(), marketID: " + marketID);

        if (mT4Service == null) return;

        // Two flags derived from the profile record whether it asks for a volume or an expiry
        // continuation; at most one can be true, since both require its single ContinueType.
        boolean createVolumeContinuation = mProfile.Data.ContinuationConfig.CreateContinuation && mProfile.Data.ContinuationConfig.ContinueType == DataSettings.ContinuationConfigSettings.ContinuationTypeConfig.Volume;
        boolean createExpiryContinuation = mProfile.Data.ContinuationConfig.CreateContinuation && mProfile.Data.ContinuationConfig.ContinueType == DataSettings.ContinuationConfigSettings.ContinuationTypeConfig.Expiry;

        // keep the current market only if it still matches the requested market and continuation type
        boolean resetMarket = !(mMarket != null
                && createVolumeContinuation == (mMarket instanceof VolumeContinuationMarket)
                && createExpiryContinuation == (mMarket instanceof ExpiryContinuationMarket)
                && mMarket.getMarketID().equals(marketID.MarketID));
        if (mMarket != null && resetMarket) {
            mMarket = null;
        }

        // A null market id or missing market data skips market building, so mMarket can remain
        // null while the chart is still redisplayed.
        if (mT4Service != null && mT4Service.host.getMarketData() != null && marketID != null) {

            // a continuation is only built for an outright future, an unknown or an empty market
            boolean permitNested = (!createVolumeContinuation && !createExpiryContinuation) || marketID.MarketID.isEmpty();
            // A continuation is built only when the requested market is unknown or is an outright
            // future with no strategy. Spreads and other types fall back to a plain market.
            if (!permitNested) {
                Market continuationTarget = mT4Service.host.getMarketData().getMarket(marketID.MarketID);
                permitNested = (continuationTarget == null || (continuationTarget.getContractType().equals(ContractType.Future) && continuationTarget.getStrategyType().equals(StrategyType.None)));
            }

            // A new market is built only when the old one was dropped above or never existed; a
            // kept market is reused as is.
            if (mMarket == null) {
                if (permitNested && mProfile.Data.ContinuationConfig.CreateContinuation && mProfile.Data.ContinuationConfig.ContinueType == DataSettings.ContinuationConfigSettings.ContinuationTypeConfig.Volume) {
                    Contract contract = mT4Service.host.getMarketData().getContract(marketID.ExchangeID, marketID.ContractID);
                    // An unknown contract ends displayMarket early, before the spinners and chart
                    // are updated.
                    if (contract == null) return;
                    mMarket = new VolumeContinuationMarket(contract);
                } else if (permitNested && mProfile.Data.ContinuationConfig.CreateContinuation && mProfile.Data.ContinuationConfig.ContinueType == DataSettings.ContinuationConfigSettings.ContinuationTypeConfig.Expiry) {
                    Contract contract = mT4Service.host.getMarketData().getContract(marketID.ExchangeID, marketID.ContractID);
                    if (contract == null) return;
                    // Expiry continuations take their rollover days, forward months and contract
                    // months from the profile's continuation settings.
                    mMarket = new ExpiryContinuationMarket(contract, mProfile.Data.ContinuationConfig.ExpiryRolloverDays, mProfile.Data.ContinuationConfig.ExpiryForwardMonths, mProfile.Data.ContinuationConfig.ExpiryContractMonths);
                } else {
                    Market market = mT4Service.host.getMarketData().getMarket(marketID);
                    // An unknown market also ends displayMarket early.
                    if (market == null) return;
                    mMarket = new ExpiryMarket(market);
                }
            }

            // If the market is ready now, onMarketReady runs at once; otherwise the handler posts
            // it to mHandler when readiness arrives later. initialize is called after the handler
            // is registered.
            if (mMarket.isReady(new IChartMarket.OnMarketReadyHandler() {
                @Override
                public void onMarketReady(final IChartMarket market) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            FragmentChart.this.onMarketReady(market);
                        }
                    });
                }
            })) {
                onMarketReady(mMarket);
            }
            mMarket.initialize(mT4Service.host);
        }

        // Syncs both spinners with the profile; their listeners ignore unchanged selections, so
        // this does not start another reload.
        mChartViews.profileSpinner.setSelection(mChartViews.profileAdapter.getPosition(mProfile));
        mChartViews.barIntervalSpinner.setSelection(mChartViews.barIntervalAdapter.getPosition(mProfile.Data.barInterval));

        // build chart args
        DataLoadArgs chartArgs = new DataLoadArgs.Builder()
                .setMarket(mMarket)
                .setChartType(mProfile.getChartType())
                .setBarInterval(mProfile.Data.barInterval)
                .setCloseWithSettlement(mProfile.Data.CloseWithSettlement)
                .setSession(mProfile.Data.SessionConfig.getSessionTimeRange())
                .setAnchorToSession(mProfile.Data.SessionConfig.AlignBarsToSession)
                .createDataLoadArgs();

        // The bar provider reads data from the service host using chartArgs, whose market and
        // interval match those the subscription handler compares against.
        IBarDataProvider barProvider = (mT4Service != null
                ? new T4BarDataProvider(mT4Service.host, chartArgs)
                : new EmptyBarDataProvider());

        // Settings are restored before the chart view receives the profile, so the chart is drawn
        // with the restored state.
        restoreContextSettings();
        mChartViews.chartView.displayProfile(mProfile, barProvider);

        // The profile is remembered for the contract only when a market id was given, so the same
        // profile is chosen next time for that contract.
        if(!marketID.isEmpty()) {
            ChartProfiles.setProfileForContract(mProfile, marketID.ExchangeID, marketID.ContractID);
        }
    }

    /**
     * Turns a ready chart market back into a MarketID of its underlying API market and calls the
     * base displayMarket. super is needed, because calling displayMarket here would re-enter this
     * override instead.
     */
    private void onMarketReady(IChartMarket market) {
        Log.d(TAG, "onMarketReady(), market: " + market);
        if (mT4Service != null && mT4Service.host.getMarketData() != null && market != null) {
            Market mkt = market.getAPIMarket();
            if(mkt != null) {
                MarketID marketID = new MarketID(mkt.getExchangeID(), mkt.getContractID(), mkt.getMarketID());
                super.displayMarket(marketID);
            }
        }
    }

    @Override
    public Market getMarket() {
        // The underlying API market of the chart market, or null before any market exists.
        return (mMarket != null ? mMarket.getAPIMarket() : null);
    }

    @Override
    public String getMarketTitle() {
        // Chart market description used as the screen title, or empty before any market exists.
        return (mMarket != null ? mMarket.getDescription() : "");
    }

    @Override
    protected void showMarketPicker(Market market) {
        // Opens the market picker for the given market with the contract's description as title.
        // The continuation group is offered only for futures.
        if (market != null) {
            Contract contract = mT4Service.host.getMarketData().getContract(market.getExchangeID(), market.getContractID());
            Intent intent = new Intent(getActivity(), MarketPickerActivity.class);
            intent.putExtra("exchangeid", market.getExchangeID());
            intent.putExtra("contractid", market.getContractID());
            intent.putExtra("marketid", market.getMarketID());
            intent.putExtra("title", contract.getDescription());
            intent.putExtra("show_continuation_group", market.getContractType().equals(ContractType.Future));
            startActivityForResult(intent, MARKET_PICKER_RESULT);
        }
    }

    @Override
    protected void showMarketPicker(String exchangeID, String contractID, String marketID) {
        // Same picker launch from raw ids; it is done only once a chart market exists, and the
        // continuation flag comes from the looked-up contract's type.
        if (mMarket != null) {
            // show the contract title
            Contract contract = mT4Service.host.getMarketData().getContract(exchangeID, contractID);
            Intent intent = new Intent(getActivity(), MarketPickerActivity.class);
            intent.putExtra("exchangeid", exchangeID);
            intent.putExtra("contractid", contractID);
            intent.putExtra("marketid", marketID);
            intent.putExtra("title", contract.getDescription());
            intent.putExtra("show_continuation_group", contract.getContractType().equals(ContractType.Future));
            startActivityForResult(intent, MARKET_PICKER_RESULT);
        }
    }

    private void onToolSelected(DrawingTool tool) {
        // The edit toolbar is shown while a drawing tool is selected and hidden when the selection
        // is cleared.
        if (tool != null) {
            displayEditTools(true);
        } else {
            displayEditTools(false);
        }
    }

    private void onCrosshairState(ChartView.CrosshairState state) {
        // The crosshair drop buttons are enabled only while the crosshair is Active; any other
        // state disables them, Clear All excepted.
        if (state != ChartView.CrosshairState.Active) {
            enableCrosshairTools(false);
        } else {
            enableCrosshairTools(true);
        }
    }

    /**
     * this class groups together all the chart component views/widgets for ease of
     * maintenance
     */
    private class ChartViews {
        /**
         * The chart drawing surface; it owns touch mode, tools, depth drawing and the data load
         * args the subscription handler compares against.
         */
        ChartView chartView;
        Spinner profileSpinner;
        Spinner barIntervalSpinner;
        ToggleButton crosshairToggleButton;
        ToggleButton drawingToggleButton;
        /**
         * Trading toggle; its checked state is what saveContextSettings stores as TradeMode.
         */
        ToggleButton depthBarToggleButton;

        View crosshairToolbarView;
        Button horizontalLineButton;
        Button verticalLineButton;
        Button downArrowButton;
        Button upArrowButton;
        Button annotationButton;
        Button clearAllButton;

        View drawingToolbarView;
        ToggleButton trendlineToggleButton;
        ToggleButton regressionChannelToggleButton;
        ToggleButton pitchforkToggleButton;
        ToggleButton scaleToggleButton;
        ToggleButton gannFanToggleButton;
        ToggleButton lineToggleButton;
        ToggleButton boxToggleButton;
        ToggleButton circleToggleButton;

        View editToolbarView;

        /**
         * Replaced in onResume so the profile spinner shows the current shared profile list.
         */
        ArrayAdapter<ChartProfile> profileAdapter;

        /**
         * Rebuilt for each profile's data settings; it also keeps the custom interval set by
         * changeBarInterval.
         */
        BarIntervalSpinnerAdapter barIntervalAdapter;

    }
}
