package com.mitetia.t4android.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.michaelnovakjr.numberpicker.NumberPicker;
import com.mitetia.api.Market;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.OrderSubmitAction;
import com.mitetia.api.accounts.PositionWorkingOrders;
import com.mitetia.api.chartdata.request.ChartDataCacheManager;
import com.mitetia.connection.ServerType;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.ChartDataFormat;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.TimeType;
import com.mitetia.definitions.chartdata.ChartDataType;
import com.mitetia.messages.MsgChartDataBatch;
import com.mitetia.definitions.StrategyType;
import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.SessionTimeRange;
import com.mitetia.application.chart.ChartInterval;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.markets.VolumeContinuationMarket;
import com.mitetia.application.chart.render.ChartPaintContext;
import com.mitetia.application.chart.settings.ChartProfile;
import com.mitetia.application.chart.settings.ChartProfiles;
import com.mitetia.application.chart.studies.indicators.RSIStudy;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.t4android.chart.profilemanager.ProfileManagerActivity;
import com.mitetia.t4android.chart.settings.ChartSettingsActivity;
import com.mitetia.t4android.chart.studies.renderers.StepRenderer;
import com.mitetia.t4android.chart.studypicker.StudyPickerActivity;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.login.RunningApp;
import com.mitetia.t4android.marketpicker.MarketPickerActivity;
import com.mitetia.t4android.settings.AppSettingsTest;
import com.mitetia.util.Range;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The price chart (H jobs: Market tab, second tap) against the replacement server's chart
 * connection: bars come from the server's T4Bin batches; the toolbar, menu, picker and touch jobs
 * change what is loaded and drawn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChartJobsTest {
    private RunningApp app;
    private MainActivity main;
    private FragmentChart chart;
    private ChartView view;

    /** The Market tab shows the ladder; tapping it again toggles to the chart, which loads bars. */
    @Before public void openChart() throws Exception {
        ChartProfiles.instance.Profiles.clear();   // the app's statics outlive a test: start from the default profile
        ChartProfiles.instance.ContractProfiles.clear();
        app = new RunningApp();
        main = AppSettingsTest.logIn(app);
        View tabs = main.findViewById(R.id.activity_tabs);
        app.waitUntil(() -> tabs.getWidth() > 0);
        // the first tap on Market shows the ladder, the next one toggles to the chart
        app.waitUntil(() -> {
            if (main.getSupportFragmentManager().findFragmentByTag("Ladder") instanceof FragmentChart) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // taps closer than 75 ms are ignored
            touch(tabs, MotionEvent.ACTION_DOWN, tabs.getWidth() - 2, tabs.getHeight() / 2);
            return false;
        });
        chart = (FragmentChart) main.getSupportFragmentManager().findFragmentByTag("Ladder");
        view = chart.getView().findViewById(R.id.chart_view);
        waitForBars();
    }

    @After public void close() { if (app != null) app.close(); }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private BarDataSeries bars() { return view.getmChartContext().BarProvider.getBarData(); }

    private void waitForBars() {
        app.waitUntil(() -> bars().getCount() > 0 && !view.getmChartContext().BarProvider.isLoading());
    }

    @Test public void chartShowsTheServersBarsForTheLadderMarket() {
        DataLoadArgs args = view.getDataLoadArgs();
        assertEquals(chart.getMarket().getMarketID(), args.Market.getMarketID());
        assertTrue(bars().getTradeDates().size() > 1);   // history, not only today's live trades
    }

    /** A quick interval from the spinner, then a custom one from the picker dialog. */
    @Test public void barIntervalSpinnerAndCustomPickerReloadTheBars() {
        Spinner spinner = chart.getView().findViewById(R.id.chart_barinterval_spinner);
        BarIntervalSpinnerAdapter adapter = (BarIntervalSpinnerAdapter) spinner.getAdapter();
        int pick = 0;
        while (adapter.getInterval(pick).equals(view.getDataLoadArgs().Interval)) pick++;
        BarInterval quick = adapter.getInterval(pick);
        spinner.setSelection(pick);
        app.waitUntil(() -> view.getDataLoadArgs().Interval.equals(quick));
        waitForBars();

        int custom = adapter.getCount() - 1;
        spinner.performItemClick(null, custom, custom);
        app.waitUntil(() -> app.dialog() != null);
        ((NumberPicker) app.find(R.id.number_picker)).setCurrent(3);
        ListView intervals = (ListView) app.find(R.id.interval_list);
        int minute = -1;
        for (int i = 0; i < intervals.getCount(); i++) if (intervals.getItemAtPosition(i) == ChartInterval.Minute) minute = i;
        shadowOf(intervals).performItemClick(minute);
        app.tap(android.R.id.button1);
        BarInterval threeMinutes = new BarInterval(3, ChartInterval.Minute);
        app.waitUntil(() -> view.getDataLoadArgs().Interval.equals(threeMinutes));
        waitForBars();
    }

    /** Reload drops the loaded series and the chart loads it again from the server. */
    @Test public void reloadLoadsTheBarsAgain() {
        BarDataSeries before = bars();
        shadowOf(main).clickMenuItem(R.id.action_chart_reload);
        app.waitUntil(() -> bars() != before);
        waitForBars();
        assertNotSame(before, bars());
    }

    private boolean hasStudy(Class<?> config) {
        for (Configurable c : view.getProfile().studies) if (config.isInstance(c)) return true;
        return false;
    }

    /** A study picked by search in the study picker is added to the chart; Remove study takes it off. */
    @Test public void studyAddedFromThePickerAndRemovedFromTheMenu() {
        assertFalse(hasStudy(RSIStudy.Configuration.class));
        shadowOf(main).clickMenuItem(R.id.action_chart_add_study);
        StudyPickerActivity picker = app.waitFor(StudyPickerActivity.class);
        app.type(R.id.study_picker_search_text, "rsi");
        ExpandableListView list = picker.findViewById(R.id.study_picker_list);
        app.waitUntil(() -> list.getCount() == 2);   // the category and its one match
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        app.waitUntil(() -> app.current() == main && hasStudy(RSIStudy.Configuration.class));
        waitForBars();

        shadowOf(main).clickMenuItem(R.id.action_chart_remove_study);
        app.waitUntil(() -> app.dialog() != null);
        ListView choices = ((AlertDialog) app.dialog()).getListView();
        int rsi = -1;
        for (int i = 0; i < choices.getCount(); i++) if (choices.getItemAtPosition(i) instanceof RSIStudy.Configuration) rsi = i;
        choices.performItemClick(null, rsi, rsi);
        app.waitUntil(() -> !hasStudy(RSIStudy.Configuration.class));
    }

    private void back() {
        Activity top = app.current();
        top.finish();
        app.waitUntil(() -> app.current() != top);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The quick-interval count set on the chart data settings page changes the interval spinner. */
    @Test public void quickIntervalCountFromChartSettingsReachesTheSpinner() {
        shadowOf(main).clickMenuItem(R.id.action_chart_settings);
        app.waitFor(ChartSettingsActivity.class);
        AppSettingsTest.tapRow(app, "Chart data settings");
        app.waitUntil(() -> app.texts().contains("Data quick intervals count"));
        AppSettingsTest.tapRow(app, "Data quick intervals count");
        find(app.dialog().getWindow().getDecorView(), NumberPicker.class).setCurrent(3);
        app.tap(android.R.id.button1);
        while (app.current() != main) back();
        Spinner spinner = chart.getView().findViewById(R.id.chart_barinterval_spinner);
        app.waitUntil(() -> spinner.getAdapter().getCount() == 3 + 1);   // three quick intervals and Custom
    }

    /** Quick intervals hidden by a lower count on the chart data settings page keep their intervals when shown again. */
    @Test public void quickIntervalsShownAgainKeepTheirIntervals() {
        shadowOf(main).clickMenuItem(R.id.action_chart_settings);
        app.waitFor(ChartSettingsActivity.class);
        AppSettingsTest.tapRow(app, "Chart data settings");
        for (int count : new int[] {3, 6}) {
            app.waitUntil(() -> app.texts().contains("Data quick intervals count"));
            AppSettingsTest.tapRow(app, "Data quick intervals count");
            find(app.dialog().getWindow().getDecorView(), NumberPicker.class).setCurrent(count);
            app.tap(android.R.id.button1);
        }
        while (app.current() != main) back();
        assertEquals(BarInterval.Bar15Minute, view.getProfile().Data.QuickInterval4);
    }

    /**
     * A profile made in the profile manager (an empty name and a taken one are refused first) and opened from
     * its row's menu is the one the chart shows; the profile spinner switches back.
     */
    @Test public void profileMadeInTheManagerOpensOnTheChartAndTheSpinnerSwitchesBack() {
        ChartProfile before = view.getProfile();
        shadowOf(main).clickMenuItem(R.id.action_chart_manage_profiles);
        ProfileManagerActivity manager = app.waitFor(ProfileManagerActivity.class);
        shadowOf(manager).clickMenuItem(R.id.action_addnew);
        app.tap(android.R.id.button1);
        app.waitUntil(() -> app.texts().contains(manager.getString(R.string.profile_manager_profile_invalid_name_dialog_msg)));
        app.tap(android.R.id.button1);
        app.type(R.id.profile_name, before.profileName);
        app.tap(android.R.id.button1);
        app.waitUntil(() -> app.texts().contains(manager.getString(R.string.profile_manager_profile_non_unique_name_dialog_msg)));
        app.tap(android.R.id.button1);
        app.type(R.id.profile_name, "Scalping");
        app.tap(android.R.id.button1);

        ListView rows = manager.findViewById(R.id.profile_list);
        app.waitUntil(() -> rows.getChildCount() == ChartProfiles.instance.Profiles.size());
        int last = rows.getCount() - 1;
        rows.performItemClick(rows.getChildAt(last - rows.getFirstVisiblePosition()), last, rows.getItemIdAtPosition(last));
        AppSettingsTest.tapRow(app, "Open");
        app.waitUntil(() -> app.current() == main && "Scalping".equals(view.getProfile().profileName));
        waitForBars();

        Spinner profiles = chart.getView().findViewById(R.id.chart_profile_spinner);
        profiles.setSelection(ChartProfiles.instance.Profiles.indexOf(before));
        app.waitUntil(() -> view.getProfile() == before);
        waitForBars();
    }

    /** A profile renamed from its row's menu in the profile manager shows its new name in that row. */
    @Test public void profileRenamedInTheManagerShowsItsNewName() {
        shadowOf(main).clickMenuItem(R.id.action_chart_manage_profiles);
        ListView rows = app.waitFor(ProfileManagerActivity.class).findViewById(R.id.profile_list);
        app.waitUntil(() -> rows.getChildCount() == 1);
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        AppSettingsTest.tapRow(app, "Edit");
        app.type(R.id.profile_name, "Scalping");
        app.tap(android.R.id.button1);
        app.waitUntil(() -> app.texts().contains("Scalping"));
        back();
    }

    /** The title opens the market picker; its volume continuation charts the contract's most traded market. */
    @Test public void volumeContinuationPickedFromTheTitleIsCharted() {
        pickVolumeContinuationFromTheTitle();
        waitForBars();
        assertTrue(view.getProfile().Data.ContinuationConfig.CreateContinuation);
        assertTrue(bars().getTradeDates().size() > 1);   // the continuation's history from the server
    }

    /** The volume continuation picked again from the title, while it is charted, stays charted. */
    @Test public void volumeContinuationPickedAgainStaysCharted() {
        for (int pick = 0; pick < 2; pick++) {
            pickVolumeContinuationFromTheTitle();
        }
        assertNotNull(chart.getMarket());   // the chart still has its market
        assertTrue(view.getProfile().Data.ContinuationConfig.CreateContinuation);
    }

    /** Opens the market picker from the title and picks the contract's volume continuation; waits until the chart shows it. */
    private void pickVolumeContinuationFromTheTitle() {
        ((View) main.findViewById(R.id.actionbar_title).getParent()).performClick();
        MarketPickerActivity picker = app.waitFor(MarketPickerActivity.class);
        ExpandableListView list = picker.findViewById(R.id.market_picker);
        app.waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        list.expandGroup(0);
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));   // the continuation group's first market
        app.waitUntil(() -> app.current() == main && view.getMarket() instanceof VolumeContinuationMarket);
    }

    /** A calendar spread picked from the title charts the history made from its legs' trades, and loading stops. */
    @Test public void calendarSpreadPickedFromTheTitleIsCharted() {
        ((View) main.findViewById(R.id.actionbar_title).getParent()).performClick();
        app.pickMarket(StrategyType.RTCalendarSpread);
        app.waitUntil(() -> app.current() == main && chart.getMarket() != null && chart.getMarket().getStrategyType() == StrategyType.RTCalendarSpread);
        waitForBars();
        assertTrue(bars().getTradeDates().size() > 1);
    }

    /** A finger dragged right across the plot area pans the chart back in time (dragged again while bars still
     *  arriving from the server set the scale afresh). */
    @Test public void dragAcrossThePlotPansBackInTime() {
        NDateTime start = view.getTimeScale().getPlotTimeRange().start();
        float x = view.getWidth() / 3f, y = view.getHeight() / 4f;
        app.waitUntil(() -> {
            if (view.getTimeScale().getPlotTimeRange().start().compareTo(start) < 0) return true;
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 10; i++)
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + 20 * i, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + 200, y, 0));
            return false;
        });
    }

    /** With Trade on and a volume set, a confirmed tap in the bid margin low on the chart sends a buy to the server, which works (or fills). */
    @Test public void tapInTheBidMarginSubmitsABuy() throws Exception {
        ChartPanel panel = tradeOneLotAndLayOutTheMargins();
        assertEquals(ChartView.TouchMode.Trading, view.getTouchMode());
        assertFalse(panel.getLayout().BidTradeMarginRect.isEmpty());
        float x = panel.getLayout().BidTradeMarginRect.centerX(), y = panel.getLayout().BidTradeMarginRect.bottom - 5;
        String market = chart.getMarket().getMarketID();
        app.waitUntil(() -> main.getPositionProfit(market) != null);
        int before = main.getPositionProfit(market).getWorkingBuys() + main.getPositionProfit(market).getNet();   // the account's seeded buys
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        app.waitUntil(() -> app.texts().contains("Confirm order"));   // chart orders are confirmed
        app.tap(android.R.id.button1);
        app.waitUntil(() -> main.getPositionProfit(market).getWorkingBuys() + main.getPositionProfit(market).getNet() > before);
    }

    /** A touch in the bid margin that the system cancels (a parent takes the gesture) submits no order. */
    @Test public void cancelledTouchInTheBidMarginSubmitsNothing() throws Exception {
        ChartPanel panel = tradeOneLotAndLayOutTheMargins();
        float x = panel.getLayout().BidTradeMarginRect.centerX(), y = panel.getLayout().BidTradeMarginRect.bottom - 5;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_CANCEL, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(app.texts().contains("Confirm order"));
    }

    /** Turns Trade on with a volume of 1 lot and draws the chart as the screen would, laying out the margins; returns the panel they are drawn in. */
    private ChartPanel tradeOneLotAndLayOutTheMargins() throws Exception {
        app.tap(R.id.chart_trading_toggle);
        app.tap(R.id.order_volume);   // the volume picker: 1 lot
        app.tap(R.id.button_clear);
        app.tap("1");
        app.tap(android.R.id.button1);
        return drawnPrimaryPanel();
    }

    /** Draws the chart as the screen would and returns its primary panel, where the margins and the price scale are. */
    private ChartPanel drawnPrimaryPanel() throws Exception {
        java.lang.reflect.Field f = ChartView.class.getDeclaredField("mPrimaryPanel");
        f.setAccessible(true);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return (ChartPanel) f.get(view);
    }

    /** A limit buy and a limit sell working on the chart's market are each found at their price in the chart's working orders. */
    @Test public void workingOrdersAreFoundAtTheirPrices() {
        Market market = chart.getMarket();
        MarketDataSnapshot snapshot = app.service().host.getMarketData().getMarketDataSnapshot(market.getMarketID());
        app.service().host.getAccountData().submitNewOrder(new OrderSubmitAction("A1", market, BuySell.Buy,
                PriceType.Limit, TimeType.Normal, 1, 0, snapshot.BestBid().Price.addIncrements(market, -5), null, null));
        app.service().host.getAccountData().submitNewOrder(new OrderSubmitAction("A1", market, BuySell.Sell,
                PriceType.Limit, TimeType.Normal, 1, 0, snapshot.BestOffer().Price.addIncrements(market, 5), null, null));
        app.waitUntil(() -> view.getWorkingOrders() != null && view.getWorkingOrders().getBuyPriceDetails().size() == 1
                && view.getWorkingOrders().getSellPriceDetails().size() == 1);
        PositionWorkingOrders.PriceDetail buy = view.getWorkingOrders().getBuyPriceDetails().get(0);
        PositionWorkingOrders.PriceDetail sell = view.getWorkingOrders().getSellPriceDetails().get(0);
        assertEquals(buy, view.getWorkingOrders().getPriceDetails(BuySell.Buy, buy.price.getDoubleValue()));
        assertEquals(sell, view.getWorkingOrders().getPriceDetails(BuySell.Sell, sell.price.getDoubleValue()));
    }

    /** A day cached right after a stored range, which ends the day before it, is found with that range. */
    @Test public void aDayCachedAfterAStoredRangeIsFoundWithIt() {
        ChartDataCacheManager cache = new ChartDataCacheManager(ServerType.Simulator);
        for (int day = 19; day <= 20; day++) {
            MsgChartDataBatch.MarketData data = new MsgChartDataBatch.MarketData();
            data.MarketID = "M";
            data.TradeDate = new NDateTime(2026, 3, day);
            data.DataFormat = ChartDataFormat.T4Bin;
            data.BinData = new byte[1];
            cache.cacheChartBatchData("X", "C", "", ChartDataType.Minute, SessionTimeRange.Empty,
                    Range.of(new NDateTime(2026, 3, day - 9), data.TradeDate), Collections.singletonList(data), NDateTime.now());
        }
        List<Range<NDateTime>> found = new ArrayList<>();
        cache.getBatchDataRanges("X", "C", "", ChartDataType.Minute, SessionTimeRange.Empty, Range.of(new NDateTime(2026, 3, 10), new NDateTime(2026, 3, 20)), found);
        assertEquals(1, found.size());
    }

    /** A step line whose points all share one value, with no end time to run on to, is drawn flat across them. */
    @Test public void stepLineOfOneValueIsDrawnAcrossItsPoints() throws Exception {
        ChartPanel panel = drawnPrimaryPanel();   // its price scale places the line
        PaintArgs args = new PaintArgs(view.getTimeScale());
        args.valueScale = panel.getValueScale();
        RectF drawn = new RectF();
        ChartPaintContext paint = new ChartPaintContext();
        paint.put("canvas", new Canvas() { @Override public void drawPath(Path path, Paint p) { path.computeBounds(drawn, true); } });
        paint.put("paint_args", args);
        new StepRenderer().updateDateSource(bars(), new DataField("Flat", point -> 1.0, value -> "", true, false)).paintToContext(paint);
        assertTrue(drawn.width() > 0);
    }

    /** A tap on another indicator's tab, in the strip heading the indicator pane, selects that indicator. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the strip's height comes from real font metrics
    @Test public void tapOnAnIndicatorTabSelectsIt() throws Exception {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        java.lang.reflect.Field f = ChartView.class.getDeclaredField("mIndicatorPanel");   // where the strip is drawn
        f.setAccessible(true);
        IndicatorPanel pane = (IndicatorPanel) f.get(view);
        int selected = pane.getSelectedStudy();
        float y = pane.getBoundingRect().top + 5;   // the tab strip heads the pane
        assertTrue(pane.getPlotAreaBounds().top > y);
        for (float x = 5; x < view.getWidth() && pane.getSelectedStudy() == selected; x += 20) {
            touch(view, MotionEvent.ACTION_DOWN, x, y);
            touch(view, MotionEvent.ACTION_UP, x, y);
        }
        assertNotEquals(selected, pane.getSelectedStudy());
        assertEquals(pane.getSelectedStudy(), view.getProfile().SelectedIndicatorIndex);
    }
}
