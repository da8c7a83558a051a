package com.mitetia.t4android.accountpositions;

import static com.mitetia.t4android.orderbook.OrderBookTest.longPressAndChoose;
import static com.mitetia.t4android.orderbook.OrderBookTest.page;
import static com.mitetia.t4android.orderbook.OrderBookTest.pause;
import static com.mitetia.t4android.orderbook.OrderBookTest.rowOf;
import static com.mitetia.t4android.orderbook.OrderBookTest.rows;
import static com.mitetia.t4android.orderbook.OrderBookTest.tapTab;
import static com.mitetia.t4android.orderbook.OrderBookTest.toMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mitetia.api.OrderSubmitAction;
import com.mitetia.api.accounts.AccountData;
import com.mitetia.api.accounts.Order;
import com.mitetia.api.accounts.Position;
import com.mitetia.application.accountboard.PositionFilter;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.TimeType;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.contract.FragmentContract;
import com.mitetia.t4android.login.RunningApp;
import com.mitetia.t4android.orderbook.orderdetail.OrderDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Positions tab, account bar and Fills tab against the replacement server, whose account
 * A1 (trader1's first, balance 100000) starts long 3 ES (a filled market buy) with a working buy
 * of 2 ZC.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPositionsTest {
    private RunningApp app;

    @Before public void logIn() throws Exception {
        app = new RunningApp();
        app.launch();
        app.logIn("SIMFIRM", "trader1", "pass1");
        toMain(app);
    }

    @After public void close() { if (app != null) app.close(); }

    private boolean ladderShown() {
        return app.current() instanceof MainActivity
                && ((MainActivity) app.current()).getSupportFragmentManager().findFragmentByTag("Ladder") instanceof FragmentContract;
    }

    /** The Positions tab lists the open position, a filter page narrows it, and a tap opens its ladder. */
    @Test public void positionsTabListsPositionsAndOpensTheLadder() {
        tapTab(app, 1);
        app.waitUntil(() -> rows(page(app, R.id.accountboard_list)).contains("E-mini S&P 500"));
        ViewPager pager = (ViewPager) app.find(R.id.qb_pager);

        pager.setCurrentItem(FragmentAccountPositions.PositionFilters.indexOf(PositionFilter.Flat));
        app.waitUntil(() -> page(app, R.id.accountboard_list).getChildCount() == 1);
        assertTrue(rows(page(app, R.id.accountboard_list)).contains("Corn"));

        pager.setCurrentItem(FragmentAccountPositions.PositionFilters.indexOf(PositionFilter.Open));
        app.waitUntil(() -> page(app, R.id.accountboard_list).getChildCount() == 1);
        assertTrue(rows(page(app, R.id.accountboard_list)).contains("E-mini S&P 500"));
        ListView list = page(app, R.id.accountboard_list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        app.waitUntil(this::ladderShown);
    }

    /** Flatten (confirmed) closes the position; "Pull all working orders" (confirmed) pulls the market's working order. */
    @Test public void flattenPositionAndPullItsWorkingOrders() {
        tapTab(app, 1);
        app.waitUntil(() -> rows(page(app, R.id.accountboard_list)).contains("Corn Mar27, 0, 0-0, 2-0"));
        ListView list = page(app, R.id.accountboard_list);
        longPressAndChoose(app, list, rowOf(list, "E-mini S&P 500"), "Flatten position");
        app.waitUntil(() -> app.texts().contains("Flatten this position?"));
        app.tap("OK");
        app.waitUntil(() -> rows(list).contains("E-mini S&P 500 Mar27, 0, 3-3"));

        list.getChildAt(rowOf(list, "Corn")).performLongClick();   // flat: no flatten offered
        app.waitUntil(() -> app.texts().contains("Pull all working orders"));
        assertTrue(!app.texts().contains("Flatten position"));
        app.tap("Pull all working orders");
        app.waitUntil(() -> app.texts().contains("Pull this order?"));
        app.tap("OK");
        app.waitUntil(() -> rows(list).contains("Corn Mar27, 0, 0-0, 0-0"));
    }

    /** After paging: tab re-taps to Active, then Open, a swipe back to All; the All page's Corn row pulls Corn's order. */
    @Test public void rowActionAfterPagingActsOnTheRowPressed() {
        tapTab(app, 1);
        app.waitUntil(() -> rows(page(app, R.id.accountboard_list)).contains("Corn"));
        for (PositionFilter f : new PositionFilter[] { PositionFilter.Active, PositionFilter.Open }) {
            tapTab(app, 1);
            app.waitUntil(() -> ((ViewPager) app.find(R.id.qb_pager)).getCurrentItem() == FragmentAccountPositions.PositionFilters.indexOf(f));
        }
        ((ViewPager) app.find(R.id.qb_pager)).setCurrentItem(0);
        app.waitUntil(() -> rows(page(app, R.id.accountboard_list)).contains("Corn Mar27, 0, 0-0, 2-0"));
        ListView list = page(app, R.id.accountboard_list);
        longPressAndChoose(app, list, rowOf(list, "Corn"), "Pull all working orders");
        app.waitUntil(() -> app.texts().contains("Pull this order?"));
        app.tap("OK");
        app.waitUntil(() -> rows(list).contains("Corn Mar27, 0, 0-0, 0-0"));
    }

    /** The account bar shows P/L, cash and net equity; net equity is the balance plus the P/L. */
    @Test public void accountBarShowsProfitCashAndNetEquity() {
        // Settings > General: show P/L, cash and net equity (off by default); the bar reads them on resume.
        AppSettings.instance.General.ShowPL = AppSettings.instance.General.ShowCash = AppSettings.instance.General.ShowNetEquity = true;
        resumeMain();
        app.waitUntil(() -> ((TextView) app.find(R.id.account_netequity)).length() > 0);
        double pl = amount(R.id.account_pl), equity = amount(R.id.account_netequity);
        assertEquals(100000.0, equity - pl, 0.01);
        assertTrue(amount(R.id.account_cash) > 0);
    }

    /** With only settlement P/L turned on, the account bar still shows it. */
    @Test public void accountBarShowsSettlementProfitAlone() {
        AppSettings.instance.General.ShowSettlementPL = true;
        resumeMain();
        TextView settlement = app.current().findViewById(R.id.account_settlement_pl);
        app.waitUntil(() -> settlement.isShown() && settlement.length() > 0);
    }

    /** Leaves the main screen and comes back to it, so it reads the settings again on resume. */
    private void resumeMain() {
        ((MainActivity) app.current()).onAboutClicked(null);
        app.waitUntil(() -> !(app.current() instanceof MainActivity));
        app.back();
        toMain(app);
    }

    private double amount(int id) {
        return Double.parseDouble(((TextView) app.find(id)).getText().toString().replaceAll("[^0-9.\\-]", ""));
    }

    /** The Fills tab lists the ES fill; a tap opens its order's detail; long-press filters to its market and trades it. */
    @Test public void fillsTabListsFillsWithDetailAndActions() {
        tapTab(app, 3);
        ListView list = (ListView) app.find(R.id.recent_fills_list);
        app.waitUntil(() -> rows(list).contains("E-mini S&P 500"));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        app.waitFor(OrderDetailActivity.class);
        app.back();
        toMain(app);

        ListView fills = (ListView) app.find(R.id.recent_fills_list);
        longPressAndChoose(app, fills, 0, "Filter to this market");
        app.waitUntil(() -> app.find(R.id.filter_description).isShown());
        assertTrue(((TextView) app.find(R.id.filter_description)).getText().toString().contains("E-mini S&P 500"));
        app.tap(R.id.filter_close_button);
        app.waitUntil(() -> ((View) fills.getParent()).findViewById(R.id.filter_view).getVisibility() == View.GONE);
        longPressAndChoose(app, fills, 0, "Trade contract");
        app.waitUntil(this::ladderShown);
    }

    /** With the Fills tab filtered to E-mini S&P 500, a fill that comes in for E-mini Nasdaq-100 on the same account
     *  (a market buy sent from elsewhere) stays off the list, as it does when the list is built. */
    @Test public void marketFilterKeepsOutALiveFillOfAnotherMarket() {
        tapTab(app, 3);
        ListView fills = (ListView) app.find(R.id.recent_fills_list);
        app.waitUntil(() -> rows(fills).contains("E-mini S&P 500"));
        longPressAndChoose(app, fills, 0, "Filter to this market");
        app.waitUntil(() -> app.find(R.id.filter_description).isShown());
        AccountData accounts = app.service().host.getAccountData();
        accounts.submitNewOrder(new OrderSubmitAction("A1", app.service().host.getMarketData().getMarket("F_NQ_H27"), BuySell.Buy,
                PriceType.Market, TimeType.Normal, 1, 0, null, null, null));
        app.waitUntil(() -> {
            Position nq = accounts.getPosition("A1", "F_NQ_H27");
            if (nq != null) for (Order o : nq.getOrders()) if (o.getTotalFillVolume() > 0) return true;
            return false;
        });
        pause(app, 500);
        assertFalse(rows(fills), rows(fills).contains("Nasdaq"));
        app.tap(R.id.filter_close_button);
    }
}
