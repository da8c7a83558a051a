package com.mitetia.t4android.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitetia.api.AlertManager;
import com.mitetia.api.OrderRevise;
import com.mitetia.api.accounts.Order;
import com.mitetia.api.accounts.Position;
import com.mitetia.api.accounts.PositionProfit;
import com.mitetia.application.contract.ladder.LadderColumn;
import com.mitetia.application.contract.ladder.LadderColumnId;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.ConfirmationMethod;
import com.mitetia.connection.T4Service;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.OrderLink;
import com.mitetia.definitions.OrderStatus;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.definitions.TimeType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.contract.ladder.LadderView;
import com.mitetia.t4android.login.RunningApp;
import com.mitetia.t4android.orderticket.OrderTicketActivity2;
import com.mitetia.t4android.settings.AppSettingsTest;
import com.mitetia.util.Range;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The depth ladder (Market tab) against the replacement trading server: orders tapped on the
 * ladder go to the server, show as working, are pulled, and marketable ones fill into a position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LadderTradeTest {
    private RunningApp app;
    private MainActivity main;
    private FragmentContract trade;
    private LadderView ladder;
    private T4Service service;

    @Before public void openLadder() throws Exception {
        app = new RunningApp();
        app.launch();
        app.logIn("SIMFIRM", "trader1", "pass1");
        main = app.waitFor(MainActivity.class);
        View tabs = main.findViewById(R.id.activity_tabs);
        until(() -> tabs.getWidth() > 0);
        touch(tabs, MotionEvent.ACTION_DOWN, tabs.getWidth() - 2, tabs.getHeight() / 2);
        // After login the app asks once about position notifications; the ladder opens behind it.
        BooleanSupplier ready = () -> (trade = (FragmentContract) main.getSupportFragmentManager().findFragmentByTag("Ladder")) != null
                && trade.getMarket() != null && trade.getView() != null
                && (ladder = trade.getView().findViewById(R.id.contract_ladder)).getDepthCenterPrice() != null;
        until(() -> app.texts().contains("Position updates") || ready.getAsBoolean());
        if (app.texts().contains("Position updates")) app.tap("No");
        until(ready);
        app.app.bindService(new Intent(app.app, T4Service.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) { service = ((T4Service.LocalBinder) binder).getService(); }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        until(() -> service != null);
        AppSettings.instance.Tap2Trade.OrderConfirmationMethod = ConfirmationMethod.None;
    }

    /** The user waits for the last order acknowledgement before leaving the app. */
    @After public void close() {
        if (app == null) return;
        if (service != null) pause(500);
        app.close();
    }

    // ---------------------------------------------------------------- helpers

    private void until(BooleanSupplier done) {
        try { app.waitUntil(done); } catch (AssertionError e) { throw new AssertionError(e.getMessage() + "; toasts: " + toasts()); }
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Draws the ladder as the display's next frame would (the ladder lays out its columns when first drawn). */
    private void frame() {
        ladder.draw(new Canvas(Bitmap.createBitmap(ladder.getWidth(), ladder.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Taps a ladder cell: the column's middle, the price's row. */
    private void tap(LadderColumnId column, Price price) {
        frame();
        touch(ladder, MotionEvent.ACTION_DOWN, x(column), y(price));
        touch(ladder, MotionEvent.ACTION_UP, x(column), y(price));
        pause(400);
    }

    /** Lets the app run for this long (a user's pace: two taps in a row are not a double tap). */
    private void pause(int millis) {
        long end = SystemClock.uptimeMillis() + millis;
        app.waitUntil(() -> SystemClock.uptimeMillis() >= end);
    }

    /** Presses a ladder cell, holds it past the long-press time, drags it to another price's row and lets go. */
    private void drag(LadderColumnId column, Price from, Price to) { drag(column, from, to, MotionEvent.ACTION_UP); }

    /** The same drag, ended by the given action (ACTION_CANCEL: the system takes the gesture away before the finger lifts). */
    private void drag(LadderColumnId column, Price from, Price to, int end) {
        frame();
        touch(ladder, MotionEvent.ACTION_DOWN, x(column), y(from));
        pause(ViewConfiguration.getLongPressTimeout() + 100);
        touch(ladder, MotionEvent.ACTION_MOVE, x(column), y(to));
        touch(ladder, end, x(column), y(to));
        app.waitUntil(() -> true);
    }

    private int x(LadderColumnId column) {
        int x = 0;
        for (LadderColumn c : ladder.getColumns()) {
            if (!c.getVisible()) continue;
            if (c.ColumnId == column) return x + c.getWidth() / 2;
            x += c.getWidth();
        }
        throw new AssertionError(column + " not shown");
    }

    private int y(Price price) {
        Range<Integer> rows = ladder.getPriceScale().getPlotRangeForPrice(price);
        return (rows.start() + rows.end()) / 2;
    }

    /** Sets the order volume with the volume picker. */
    private void volume(int n) {
        app.tap(R.id.order_volume);
        app.tap(R.id.button_clear);
        app.tap(String.valueOf(n));
        app.tap(android.R.id.button1);
        assertEquals(String.valueOf(n), ((TextView) app.find(R.id.order_volume)).getText().toString());
    }

    /** The texts of the toasts shown so far, order acknowledgements included. */
    private String toasts() {
        StringBuilder out = new StringBuilder();
        for (Toast t : shadowOf(app.app).getShownToasts()) {
            View v = t.getView();
            out.append(v != null && v.findViewById(R.id.toast_text) != null ? ((TextView) v.findViewById(R.id.toast_text)).getText() : ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    /** The app's own record of the active account's orders on this market. */
    private List<Order> orders() {
        Position position = service.host.getAccountData().getPosition("A1", trade.getMarket().getMarketID());
        List<Order> out = new ArrayList<>();
        if (position != null) for (Order o : position.getOrders()) out.add(o);
        return out;
    }

    /** The volume working on a side at a price, as the app has it (what the MyBid / MyOffer columns show). */
    private int working(BuySell side, Price price) {
        int volume = 0;
        for (Order o : orders())
            if (o.getOrderStatus() == OrderStatus.Working && o.getSide() == side && price.equals(Position.getOrderPrice(o))) volume += o.getWorkingVolume();
        return volume;
    }

    private PositionProfit position() { return main.getPositionProfit(trade.getMarket().getMarketID()); }

    private Price center(int ticks) { return ladder.getDepthCenterPrice().addIncrements(trade.getMarket(), ticks); }

    /** On the order ticket the tap opened: does what is asked, then sends the ticket and is back on the ladder. */
    private void ticket(Runnable edit) {
        app.waitUntil(() -> app.current() instanceof OrderTicketActivity2 && ((ListView) app.find(R.id.orderticket_listview)).getChildCount() > 0);
        edit.run();
        app.tap(R.id.ordeticket_submitbutton);
        app.waitFor(MainActivity.class);
    }

    private String netShown() { return ((TextView) app.find(R.id.position_net)).getText().toString(); }

    // ---------------------------------------------------------------- jobs

    /** With volume 0 a tap sends nothing; with 2 a bid below the market works on
     *  the server, then a tap on MyBid pulls it. */
    @Test public void tapBidWorksThenTapMyBidPulls() {
        Price below = center(-4);
        tap(LadderColumnId.Bid, below);
        until(() -> toasts().contains(app.app.getString(R.string.order_validation_volume_zero)));
        assertEquals(0, working(BuySell.Buy, below));
        volume(2);
        tap(LadderColumnId.Bid, below);
        until(() -> working(BuySell.Buy, below) == 2);
        tap(LadderColumnId.MyBid, below);
        until(() -> working(BuySell.Buy, below) == 0);
    }

    /** A Bid tap, then at once the Quotes tab: the order works and the app runs on past its acknowledgement's delay. */
    @Test public void leaveTheLadderRightAfterATrade() {
        volume(1);
        Price below = center(-4);
        frame();
        touch(ladder, MotionEvent.ACTION_DOWN, x(LadderColumnId.Bid), y(below));
        touch(ladder, MotionEvent.ACTION_UP, x(LadderColumnId.Bid), y(below));
        View tabs = main.findViewById(R.id.activity_tabs);
        touch(tabs, MotionEvent.ACTION_DOWN, tabs.getWidth() / 10f, tabs.getHeight() / 2f);
        until(() -> main.getSupportFragmentManager().findFragmentByTag("Quotes") != null && working(BuySell.Buy, below) == 1);
        pause(500);
    }

    /** With a prompt: a declined prompt sends nothing; a confirmed marketable buy fills, the ladder shows
     *  the position, and Flatten, once confirmed, closes it. */
    @Test public void promptedMarketableBuyFillsThenFlatten() {
        AppSettings.instance.Tap2Trade.OrderConfirmationMethod = ConfirmationMethod.Prompt;
        volume(1);
        until(() -> position() != null);
        int net = position().getNet();
        Price below = center(-4);
        tap(LadderColumnId.Bid, below);
        app.tap(android.R.id.button2);
        tap(LadderColumnId.Bid, center(6));
        app.tap(android.R.id.button1);
        until(() -> position().getNet() == net + 1 && netShown().equals(String.valueOf(net + 1)));
        assertEquals(0, working(BuySell.Buy, below));
        app.tap("Flatten");
        app.tap(android.R.id.button1);
        until(() -> position().getNet() == 0 && netShown().equals("0"));
    }

    /** In Ticket mode a ladder tap opens the order ticket; cancelled it sends nothing, sent it works the
     *  order (1 lot working, not 2); a tap on MyBid opens the revise ticket, where a tick down revises the order,
     *  and the next time its pull switch pulls it. */
    @Test public void ticketSubmitsRevisesAndPulls() {
        AppSettings.instance.Tap2Trade.OrderConfirmationMethod = ConfirmationMethod.Ticket;
        volume(1);
        Price price = center(-5), lower = price.addIncrements(trade.getMarket(), -1);
        tap(LadderColumnId.Bid, price);
        app.waitUntil(() -> app.current() instanceof OrderTicketActivity2);
        app.tap(R.id.orderticket_cancelbutton);
        app.waitFor(MainActivity.class);
        tap(LadderColumnId.Bid, price);
        ticket(() -> { });
        until(() -> working(BuySell.Buy, price) == 1);
        tap(LadderColumnId.MyBid, price);
        ticket(() -> app.find(R.id.orderticket_limit_price_stepper).findViewById(R.id.decrement).performClick());
        until(() -> working(BuySell.Buy, price) == 0 && working(BuySell.Buy, lower) == 1);
        tap(LadderColumnId.MyBid, lower);
        ticket(() -> app.tap(R.id.orderticket_pull_togglebutton));
        until(() -> working(BuySell.Buy, lower) == 0);
    }

    /** A working bid revised by its price alone (no new volume) passes validation and moves with its volume. */
    @Test public void priceOnlyRevisionValidatesAndMovesTheBid() {
        volume(2);
        Price price = center(-3), lower = price.addIncrements(trade.getMarket(), -1);
        tap(LadderColumnId.Bid, price);
        until(() -> working(BuySell.Buy, price) == 2);
        OrderRevise revise = new OrderRevise("A1", trade.getMarket());
        revise.Revisions.add(new OrderRevise.Revision(orders().stream().filter(o -> price.equals(Position.getOrderPrice(o))).findFirst().get()));
        revise.Revisions.get(0).NewLimitPrice = lower;
        boolean valid = revise.validate(service.host.getMarketData().getMarketDataSnapshot(trade.getMarket().getMarketID()));
        assertTrue(revise.getValidationMessage(), valid);
        service.host.getAccountData().reviseOrders(revise);
        until(() -> working(BuySell.Buy, price) == 0 && working(BuySell.Buy, lower) == 2);
    }

    /** A ticket opened for a Market order and switched to Limit lets the user set the limit price. */
    @Test public void marketTicketSwitchedToLimitTakesALimitPrice() {
        AppSettings.instance.Tap2Trade.OrderConfirmationMethod = ConfirmationMethod.Ticket;
        volume(1);
        orderOption(R.id.order_market_button).performClick();
        tap(LadderColumnId.Bid, center(-5));
        app.waitUntil(() -> app.current() instanceof OrderTicketActivity2 && ((ListView) app.find(R.id.orderticket_listview)).getChildCount() > 0);
        app.tap(R.id.orderticket_price_type_selector);
        shadowOf(app.app).getLatestPopupWindow().getContentView().findViewById(R.id.order_limit_button).performClick();
        View limit = app.find(R.id.orderticket_limit_price_stepper);
        assertTrue(limit.findViewById(R.id.decrement).isEnabled() && limit.findViewById(R.id.increment).isEnabled());
        app.tap(R.id.orderticket_cancelbutton);
        app.waitFor(MainActivity.class);
    }

    /** The scroll buttons move the ladder a row each way; a long press on a working bid drags it two rows
     *  down, which revises its price; Pull all, once confirmed, pulls it and the bid added below it. */
    @Test public void scrollDragReviseThenPullAll() {
        Price shown = ladder.getPriceScale().getVisCenterPrice();
        app.find(R.id.scroll_ladder_up_button).performClick();
        assertEquals(shown.addIncrements(trade.getMarket(), 1), ladder.getPriceScale().getVisCenterPrice());
        app.find(R.id.scroll_ladder_down_button).performClick();
        assertEquals(shown, ladder.getPriceScale().getVisCenterPrice());

        volume(1);
        Price price = center(-3), lower = price.addIncrements(trade.getMarket(), -2), lowest = lower.addIncrements(trade.getMarket(), -1);
        tap(LadderColumnId.Bid, price);
        until(() -> working(BuySell.Buy, price) == 1);
        drag(LadderColumnId.MyBid, price, lower);
        until(() -> working(BuySell.Buy, price) == 0 && working(BuySell.Buy, lower) == 1);
        tap(LadderColumnId.Bid, lowest);
        until(() -> working(BuySell.Buy, lowest) == 1 && position().getWorkingBuys() == 2);
        app.tap("Pull all");
        app.tap(android.R.id.button1);
        until(() -> working(BuySell.Buy, lower) + working(BuySell.Buy, lowest) == 0);
    }

    /** A drag of a working bid that the system cancels before the finger lifts revises nothing; the bid stays at its price. */
    @Test public void cancelledDragRevisesNothing() {
        volume(1);
        Price price = center(-3), lower = price.addIncrements(trade.getMarket(), -2);
        tap(LadderColumnId.Bid, price);
        until(() -> working(BuySell.Buy, price) == 1);
        drag(LadderColumnId.MyBid, price, lower, MotionEvent.ACTION_CANCEL);
        pause(1500);
        assertEquals(0, working(BuySell.Buy, lower));
        assertEquals(1, working(BuySell.Buy, price));
    }

    /** With order acknowledgements off: a working bid dragged while the connection is down tells the user the
     *  revision failed. */
    @Test public void dragReviseWhileDisconnectedReportsTheFailure() {
        AppSettings.instance.Tap2Trade.DisplayOrderAcknowledgements = false;
        volume(1);
        Price price = center(-3), lower = price.addIncrements(trade.getMarket(), -2);
        tap(LadderColumnId.Bid, price);
        until(() -> working(BuySell.Buy, price) == 1);
        app.server.close();
        until(() -> app.texts().contains(app.app.getString(R.string.relogin_progress_label)));
        drag(LadderColumnId.MyBid, price, lower);
        until(() -> toasts().contains(app.app.getString(R.string.order_revise_failed)));
    }

    /** With MIT picked in the order-type popup, a buy MIT below the market works until the market touches it; one above
     *  the market, already touched, fills. */
    @Test public void marketIfTouchedWorksUntilTouched() {
        volume(1);
        until(() -> position() != null);
        int net = position().getNet();
        orderOption(R.id.order_market_if_touched_button).performClick();
        Price below = center(-5);
        tap(LadderColumnId.Bid, below);
        tap(LadderColumnId.Bid, center(4));
        until(() -> working(BuySell.Buy, below) == 1 && position().getNet() == net + 1);
    }

    /** With the trail button shown (Tap 2 Trade settings) and on, and Stop picked, a buy stop above the market and a
     *  sell stop below it keep their trail, and as the market moves one of the stops follows it. */
    @Test public void trailingStopFollowsTheMarket() {
        volume(1);
        showTrailButton();
        orderOption(R.id.order_stop_button).performClick();
        app.tap(R.id.order_trailing_toggle);
        Price high = center(4), low = center(-4);
        tap(LadderColumnId.Bid, high);
        tap(LadderColumnId.Offer, low);
        until(() -> orders().stream().anyMatch(o -> o.getOrderStatus() == OrderStatus.Working && o.getTrailPrice() != null
                && !Position.getOrderPrice(o).equals(o.getSide() == BuySell.Buy ? high : low)));
    }

    /** With Limit picked and the trail on, a buy limit below the market and a sell limit above it keep their trail, and as the market
     *  moves one of them follows it, toward the market. */
    @Test public void trailingLimitFollowsTheMarket() {
        volume(1);
        showTrailButton();
        orderOption(R.id.order_limit_button).performClick();
        app.tap(R.id.order_trailing_toggle);
        Price low = center(-4), high = center(4);
        tap(LadderColumnId.Bid, low);
        tap(LadderColumnId.Offer, high);
        until(() -> orders().stream().anyMatch(o -> o.getOrderStatus() == OrderStatus.Working && o.getTrailPrice() != null
                && Position.getOrderPrice(o).compareTo(o.getSide() == BuySell.Buy ? low : high) == (o.getSide() == BuySell.Buy ? 1 : -1)));
    }

    /** Shows the trail button (Tap 2 Trade settings) and comes back to the ladder. */
    private void showTrailButton() {
        app.menu(R.id.action_settings);
        AppSettingsTest.tapRow(app, "Tap 2 Trade");
        AppSettingsTest.tapRow(app, "Order type show trail button");
        while (app.current() != main) app.back();
    }

    /** With GTC on and OCO picked in the order-type popup, a tap below the market and one above it make a
     *  limit and a stop leg; the OCO ticket button sends them through the OCO ticket as a linked GTC pair. */
    @Test public void ocoPairThroughTheTicket() {
        volume(1);
        app.tap(R.id.order_gtc_toggle);
        orderOption(R.id.order_link_oco_button).performClick();
        Price low = center(-3), high = center(4);
        tap(LadderColumnId.Bid, low);
        tap(LadderColumnId.Bid, high);
        app.tap(R.id.oco_tkt_button);
        ticket(() -> { });
        until(() -> working(BuySell.Buy, low) == 1 && working(BuySell.Buy, high) == 1);
        for (Order o : orders()) if (o.getOrderStatus() == OrderStatus.Working) {
            assertEquals(OrderLink.OCO, o.getOrderLink());
            assertEquals(TimeType.GoodTillCancelled, o.getTimeType());
        }
    }

    /** OCO Submit with no leg, then with only the limit leg, sends nothing; once the stop leg is tapped it sends
     *  the pair, which works as OCO. */
    @Test public void ocoSubmitWaitsForBothLegs() {
        volume(1);
        orderOption(R.id.order_link_oco_button).performClick();
        Price low = center(-3), high = center(4);
        app.tap(R.id.oco_submit_button);
        tap(LadderColumnId.Bid, low);
        app.tap(R.id.oco_submit_button);
        tap(LadderColumnId.Bid, high);
        app.tap(R.id.oco_submit_button);
        until(() -> working(BuySell.Buy, low) == 1 && working(BuySell.Buy, high) == 1);
        for (Order o : orders()) if (o.getOrderStatus() == OrderStatus.Working) assertEquals(OrderLink.OCO, o.getOrderLink());
    }

    /** Opens the order-type popup and finds one of its buttons. */
    private View orderOption(int id) {
        app.tap(R.id.order_type_selector);
        return shadowOf(app.app).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** Picks RFQ in the order-type popup, which offers it. */
    private void rfq() {
        View rfq = orderOption(R.id.order_rfq_button);
        assertEquals(View.VISIBLE, rfq.getVisibility());
        rfq.performClick();
    }

    /** The exchange allows user-defined spreads, so RFQ is offered; an RFQ tap on its listed spread that is not made
     *  yet asks the server to make it from its legs, and the ladder then shows the spread's book; an RFQ on it is completed. */
    @Test public void rfqOnAnUnmadeSpreadMakesItFromItsLegs() {
        ((View) main.findViewById(R.id.actionbar_title).getParent()).performClick();
        app.pickMarket(StrategyType.CalendarSpread);
        until(() -> trade.getMarket().getStrategyType() == StrategyType.CalendarSpread && ladder.getDepthCenterPrice() == null);   // no book yet
        rfq();
        tap(LadderColumnId.Bid, ladder.getPriceScale().getVisCenterPrice());
        until(() -> toasts().contains(app.app.getString(R.string.strategy_creation_success)) && ladder.getDepthCenterPrice() != null);
        rfq();
        tap(LadderColumnId.Bid, center(0));
        until(() -> orders().stream().anyMatch(o -> o.getPriceType() == PriceType.RFQ && o.getOrderStatus() == OrderStatus.Finished));
    }

    /** With AutoOCO picked, a marketable buy sent through the auto-OCO ticket fills and the server activates
     *  its held sell limit and sell stop; the buy plays the Submission sound and the legs, put to work, the Working sound. */
    @Test public void autoOcoTicketBracketsAFilledBuy() {
        AppSettings.instance.Tap2Trade.OrderConfirmationMethod = ConfirmationMethod.Ticket;
        volume(1);
        orderOption(R.id.order_link_auto_oco_button).performClick();
        tap(LadderColumnId.Bid, center(6));
        ticket(() -> { });
        until(() -> orders().stream().filter(o -> o.getOrderStatus() == OrderStatus.Working && o.getSide() == BuySell.Sell
                && o.getOrderLink() == OrderLink.AutoOCO).count() == 2);
        SoundPool pool = ReflectionHelpers.getStaticField(AlertManager.class, "mSoundPool");
        until(() -> shadowOf(pool).wasResourcePlayed(R.raw.alert_onsubmission) && shadowOf(pool).wasResourcePlayed(R.raw.alert_onworking));
    }
}
