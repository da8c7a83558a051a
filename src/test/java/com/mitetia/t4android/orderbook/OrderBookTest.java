package com.mitetia.t4android.orderbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.mitetia.application.orderbook.OrderBookFilter;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.contract.FragmentContract;
import com.mitetia.t4android.login.RunningApp;
import com.mitetia.t4android.orderbook.orderdetail.OrderDetailActivity;
import com.mitetia.t4android.orderticket.OrderTicketActivity2;
import com.mitetia.t4android.quoteboard.SmartFragmentStatePagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Orders tab against the replacement server, whose account A1 (trader1's first) starts
 * with a working buy of 2 ZC (limit far below the market) and a filled buy of 3 ES.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderBookTest {
    private RunningApp app;

    @Before public void logIn() throws Exception {
        app = new RunningApp();
        app.launch();
        app.logIn("SIMFIRM", "trader1", "pass1");
        toMain(app);
    }

    @After public void close() { if (app != null) app.close(); }

    /**
     * After "Log in" or a return to the main screen: declines the battery-optimisation and
     * position-notification prompts (the latter until it has been answered once), then waits for
     * the main screen.
     */
    public static MainActivity toMain(RunningApp app) {
        while (true) {
            app.waitUntil(() -> app.current() instanceof MainActivity && app.dialog() == null || app.texts().contains("Ignore") || app.texts().contains("No"));
            if (app.dialog() == null && app.current() instanceof MainActivity) {
                long settle = System.currentTimeMillis() + 1000;
                app.waitUntil(() -> app.dialog() != null || System.currentTimeMillis() > settle);
                if (app.dialog() == null) return (MainActivity) app.current();
            }
            app.tap(app.texts().contains("Ignore") ? "Ignore" : "No");
        }
    }

    private static long lastTabTap;

    /** Taps bottom tab i (0 Quotes, 1 Positions, 2 Orders, 3 Fills) where ActivityTabs lays it out, as a finger can:
     *  ActivityTabs ignores a tap within 75 ms of the one before. */
    public static void tapTab(RunningApp app, int i) {
        app.waitUntil(() -> System.currentTimeMillis() > lastTabTap + 100);
        lastTabTap = System.currentTimeMillis();
        View tabs = app.find(R.id.activity_tabs);
        int slots = T4Application.isDebuggable() ? 6 : 5;
        float x = (i + 0.5f) * tabs.getWidth() / slots, y = tabs.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        app.waitUntil(() -> true);
    }

    /** Lets the app run for this long. */
    public static void pause(RunningApp app, long millis) {
        long end = System.currentTimeMillis() + millis;
        app.waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** The list of the page the pager shows. */
    public static ListView page(RunningApp app, int listId) {
        ViewPager pager = (ViewPager) app.find(R.id.qb_pager);
        return (ListView) ((SmartFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem()).getView().findViewById(listId);
    }

    /** The rows' texts, one string per row. */
    public static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new java.util.ArrayList<>();
            collect(list.getChildAt(i), texts);
            s.append(texts).append('\n');
        }
        return s.toString();
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).length() > 0) out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    /** Long-presses row i of the list, then picks the context-menu item with this text. */
    public static void longPressAndChoose(RunningApp app, ListView list, int i, String item) {
        list.getChildAt(i).performLongClick();
        app.waitUntil(() -> app.dialog() != null && app.texts().contains(item));
        app.tap(item);
    }

    /** The first view of this class under v, breadth first. */
    public static View firstOf(View v, Class<?> type) {
        java.util.ArrayDeque<View> q = new java.util.ArrayDeque<>(List.of(v));
        while (!q.isEmpty()) {
            View w = q.poll();
            if (type.isInstance(w)) return w;
            if (w instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) w).getChildCount(); i++) q.add(((android.view.ViewGroup) w).getChildAt(i));
        }
        return null;
    }

    /** The index of the first row showing this text. */
    public static int rowOf(ListView list, String text) {
        String[] rows = rows(list).split("\n");
        for (int i = 0; i < rows.length; i++) if (rows[i].contains(text)) return i;
        throw new AssertionError("no row with " + text + " in " + rows(list));
    }

    /** The Orders tab lists A1's orders, and each filter page shows only the orders it names. */
    @Test public void ordersTabListsOrdersByFilter() {
        tapTab(app, 2);
        ViewPager pager = (ViewPager) app.find(R.id.qb_pager);
        app.waitUntil(() -> page(app, R.id.orderbook_list).getChildCount() == 2);
        String all = rows(page(app, R.id.orderbook_list));
        assertTrue(all, all.contains("Corn") && all.contains("E-mini S&P 500"));

        pager.setCurrentItem(FragmentOrderBook.OrderBookFilters.indexOf(OrderBookFilter.Working));
        app.waitUntil(() -> page(app, R.id.orderbook_list).getChildCount() == 1);
        assertTrue(rows(page(app, R.id.orderbook_list)).contains("Corn"));

        pager.setCurrentItem(FragmentOrderBook.OrderBookFilters.indexOf(OrderBookFilter.Filled));
        app.waitUntil(() -> page(app, R.id.orderbook_list).getChildCount() == 1);
        assertTrue(rows(page(app, R.id.orderbook_list)).contains("E-mini S&P 500"));
    }

    /** Tapping an order opens its detail; its fills and (requested from the server) history show. */
    @Test public void tapOrderOpensItsDetail() {
        tapTab(app, 2);
        app.waitUntil(() -> page(app, R.id.orderbook_list).getChildCount() == 2);
        ListView list = page(app, R.id.orderbook_list);
        int es = rowOf(list, "E-mini S&P 500");
        list.performItemClick(list.getChildAt(es), es, list.getItemIdAtPosition(es));
        OrderDetailActivity detail = app.waitFor(OrderDetailActivity.class);
        ListView lines = (ListView) firstOf(detail.getWindow().getDecorView(), ListView.class);
        assertTrue(app.texts().toString(), rows(lines).contains("E-mini S&P 500 Mar 2027") && rows(lines).contains("3/3"));
        app.tap("Fills");
        app.waitUntil(() -> lines.getChildCount() > 0);
        int filled = 0;
        for (int i = 0; i < lines.getChildCount(); i++) filled += Integer.parseInt(rows(lines).split("\n")[i].split(", ")[2]);
        assertEquals(3, filled);
        app.tap("History");
        app.waitUntil(() -> lines.getChildCount() > 0 && rows(lines).contains("Filled"));
        assertTrue(rows(lines), rows(lines).split("\n")[0].contains("Submitting to exchange"));
        app.back();
        toMain(app);
    }

    /** After paging: tab re-taps to All current day, then Filled, a swipe back to All; the All page's Corn row pulls Corn. */
    @Test public void rowActionAfterPagingActsOnTheRowPressed() {
        tapTab(app, 2);
        app.waitUntil(() -> page(app, R.id.orderbook_list).getChildCount() == 2);
        for (OrderBookFilter f : new OrderBookFilter[] { OrderBookFilter.AllCurrentDay, OrderBookFilter.Filled }) {
            tapTab(app, 2);
            app.waitUntil(() -> ((ViewPager) app.find(R.id.qb_pager)).getCurrentItem() == FragmentOrderBook.OrderBookFilters.indexOf(f));
        }
        ((ViewPager) app.find(R.id.qb_pager)).setCurrentItem(0);
        app.waitUntil(() -> page(app, R.id.orderbook_list).getChildCount() == 2);
        ListView list = page(app, R.id.orderbook_list);
        longPressAndChoose(app, list, rowOf(list, "Corn"), "Pull order");
        app.waitUntil(() -> rows(list).contains("Cancel"));
    }

    /** Row actions: a working order's filter to its market and clear, revise, pull, trade the contract; none of revise or pull for a filled one. */
    @Test public void orderRowActions() {
        tapTab(app, 2);
        app.waitUntil(() -> page(app, R.id.orderbook_list).getChildCount() == 2);
        ListView list = page(app, R.id.orderbook_list);

        // A filled order offers no revise or pull.
        list.getChildAt(rowOf(list, "E-mini S&P 500")).performLongClick();
        app.waitUntil(() -> app.texts().contains("Filter to this market"));
        assertTrue(app.texts().contains("Trade contract") && !app.texts().contains("Revise order") && !app.texts().contains("Pull order"));
        app.back();

        longPressAndChoose(app, list, rowOf(list, "Corn"), "Filter to this market");
        app.waitUntil(() -> list.getChildCount() == 1);
        assertTrue(app.find(R.id.filter_description).isShown());
        app.tap(R.id.filter_close_button);
        app.waitUntil(() -> list.getChildCount() == 2);

        longPressAndChoose(app, list, rowOf(list, "Corn"), "Revise order");
        app.waitFor(OrderTicketActivity2.class);
        app.find(R.id.orderticket_volume_stepper).findViewById(R.id.increment).performClick();
        app.tap("Submit");
        toMain(app);
        app.waitUntil(() -> rows(list).contains("0/3"));

        longPressAndChoose(app, list, rowOf(list, "Corn"), "Pull order");
        app.waitUntil(() -> rows(list).contains("Cancel"));
        pause(app, 1000);   // a user's pace: the pull's acknowledgement shows before the next tap

        longPressAndChoose(app, list, rowOf(list, "Corn"), "Trade contract");
        app.waitUntil(() -> ((MainActivity) app.current()).getSupportFragmentManager().findFragmentByTag("Ladder") instanceof FragmentContract);
    }
}
