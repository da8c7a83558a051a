package com.mitetia.t4android.quoteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.mitetia.application.accountboard.PositionFilter;
import com.mitetia.application.quoteboard.settings.QuoteBoardLayout;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.chart.FragmentChart;
import com.mitetia.t4android.contract.FragmentContract;
import com.mitetia.t4android.contract.FragmentTrade;
import com.mitetia.t4android.login.LoginAccountsActivity;
import com.mitetia.t4android.login.RunningApp;
import com.mitetia.t4android.login.SetupSSIActivity;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The quote board and its pickers as a user works them, against the replacement
 * server: trader1's saved layout is the "Default" page (E-mini S&P 500 Mar27/Jun27, E-mini
 * Nasdaq-100 Mar27/Jun27) plus the automatic "Positions" page the app adds on first login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class QuoteBoardTest {
    private RunningApp app;
    private MainActivity main;

    @Before public void logIn() throws Exception {
        QuoteBoardLayout.instance.AutoPageIntroduced = false;   // a fresh app process (Robolectric keeps statics between tests)
        app = new RunningApp();
        app.launch();
        app.logIn("SIMFIRM", "trader1", "pass1");
        main = app.waitFor(MainActivity.class);
        until(() -> rows() != null && rows().getChildCount() == 4 && !quote(0).isEmpty());
        if (app.texts().contains("Position updates")) app.tap("No");   // asked once the server's answer is in
    }

    @After public void close() { if (app != null) app.close(); }

    @Test public void watchQuotePages() {
        assertEquals("Default", title());
        assertEquals("E-mini S&P 500 Mar27", name(0));
        String quote = quote(0);
        until(() -> !quote(0).equals(quote));           // live from the server's price feed

        tapQuotesTab();                                  // the current tab cycles to the next page
        until(() -> title().equals("All Positions Quotes"));
        ((View) main.findViewById(R.id.actionbar_title).getParent()).performClick();
        choose("Default");                               // the page picker under the title
        until(() -> title().equals("Default") && pager().getCurrentItem() == 0);
        pager().setCurrentItem(1);                       // a swipe
        until(() -> title().equals("All Positions Quotes"));
        tapQuotesTab();                                  // from the last page the tab wraps to the first
        until(() -> title().equals("Default") && rows() != null && !quote(0).isEmpty());
    }

    @Test public void openLadderFromRow() {
        rows().performItemClick(rows().getChildAt(0), 0, 0);
        until(() -> shown() instanceof FragmentContract && shown().getMarket() != null);
        assertEquals("F_ES_H27", shown().getMarket().getMarketID());
    }

    @Test public void rowActions() {
        QuoteBoardPage page = QuoteBoardLayout.instance.Pages.get(pager().getCurrentItem());
        rowMenu(0, "Add next expiry");
        until(() -> rows().getChildCount() == 5 && name(1).equals("E-mini S&P 500 Jun27") && !quote(1).isEmpty());
        assertEquals("F_ES_M27", page.Entries.get(1).MarketID);   // the "+1" entry is saved as the market it found

        rowMenu(3, "Change market");                     // the market picker for E-mini Nasdaq-100
        until(() -> app.texts().contains(" Sep 2027"));
        choose(" Sep 2027");
        until(() -> app.current() == main && name(3).equals("E-mini Nasdaq-100 Sep27"));
        assertEquals("F_NQ_U27", page.Entries.get(3).MarketID);

        rowMenu(4, "Remove");
        until(() -> rows().getChildCount() == 4);
        assertFalse(app.texts().contains("E-mini Nasdaq-100 Jun27"));
        assertEquals(4, page.Entries.size());

        rowMenu(0, "Chart");
        until(() -> shown() instanceof FragmentChart && shown().getMarket() != null);
        assertEquals("F_ES_H27", shown().getMarket().getMarketID());
    }

    @Test public void addContract() {
        menu(R.id.qb_menu_add_contract);
        until(() -> app.texts().contains("NYMEX Energy"));
        app.type(R.id.picker_search_text, "zzz");       // the contract picker's search
        until(() -> !app.texts().contains("NYMEX Energy"));
        app.type(R.id.picker_search_text, "crude");
        until(() -> app.texts().contains("Crude Oil (CL)"));
        assertFalse(app.texts().contains("CME Grains"));
        choose("Crude Oil (CL)");
        until(() -> app.current() == main && rows().getChildCount() == 5 && name(4).equals("Crude Oil Jan27") && !quote(4).isEmpty());
        assertEquals("CL", QuoteBoardLayout.instance.Pages.get(0).Entries.get(4).ContractID);
    }

    @Test public void editPage() {
        menu(R.id.qb_menu_edit_page);
        DragSortListView list = editRows();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.qb_item_draghandle).getVisibility());
        app.type(R.id.qb_edit_page_title, "Indexes");
        list.moveItem(0, 3);                             // drag the first row to the end
        list.removeItem(0);                              // swipe the (new) first row away
        until(() -> entries() == 3);
        app.tap("Done");
        until(() -> app.current() == main && title().equals("Indexes") && rows().getChildCount() == 3);
        assertEquals("E-mini Nasdaq-100 Mar27", name(0));
        assertEquals("E-mini S&P 500 Mar27", name(2));
        assertEquals(View.GONE, rows().getChildAt(0).findViewById(R.id.qb_item_draghandle).getVisibility());

        menu(R.id.qb_menu_edit_page);                    // another page's name is refused; Cancel undoes everything
        list = editRows();
        app.type(R.id.qb_edit_page_title, "Positions");
        app.tap("Done");
        until(() -> app.texts().contains("Invalid name"));
        app.tap("OK");
        list.removeItem(0);
        until(() -> entries() == 2);
        app.tap("Cancel");
        until(() -> app.current() == main && title().equals("Indexes") && rows().getChildCount() == 3);
        assertEquals("E-mini Nasdaq-100 Mar27", name(0));
        assertEquals(3, entries());
    }

    /** Back from the page editor checks the name as Done does: another page's name is refused and kept off the page. */
    @Test public void editPageBackRefusesAnotherPagesName() {
        menu(R.id.qb_menu_edit_page);
        editRows();
        app.type(R.id.qb_edit_page_title, "Positions");
        app.back();
        until(() -> app.texts().contains("Invalid name"));
        app.tap("OK");
        app.tap("Cancel");
        until(() -> app.current() == main && title().equals("Default"));
    }

    @Test public void changePageLayout() {
        menu(R.id.qb_menu_change_page_layout);
        choose("Condensed quotes");
        until(() -> rows() != null && rows().getChildCount() == 4 && rows().getChildAt(0).findViewById(R.id.qb_item_bidprice) == null
                && !text(rows().getChildAt(0), R.id.qb_item_lasttradeprice).isEmpty());
        assertEquals(QuoteBoardPage.PageLayout.CondensedQuotes, QuoteBoardLayout.instance.Pages.get(0).Layout);
    }

    /** A debug build, as Android marks one (ApplicationInfo.FLAG_DEBUGGABLE) before the app's code reads it. */
    public static class DebugBuild extends com.mitetia.t4android.T4Application {
        @Override public void onCreate() { getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE; super.onCreate(); }
    }

    /** The Condensed charts layout shows the rows as chart tiles; a long press on a tile offers
     *  the row actions (debug builds), and Remove takes that tile away. */
    @Test @Config(application = DebugBuild.class) public void chartTilePageRowActions() {
        menu(R.id.qb_menu_change_page_layout);
        choose("Condensed charts");
        until(() -> tiles() != null && tiles().getChildCount() == 4);
        tiles().getChildAt(3).performLongClick();
        choose("Remove");
        until(() -> tiles().getChildCount() == 3);
        assertEquals(3, entries());
    }

    @Test public void filterAutoPage() {
        // A1 holds 3 E-mini S&P 500 Mar27 bought at market and a working buy for Corn Mar27 (net 0).
        tapQuotesTab();
        until(() -> title().equals("All Positions Quotes") && rows() != null && rows().getChildCount() == 2);
        assertFalse(menuItem(R.id.qb_menu_add_contract).isVisible());
        assertFalse(menuItem(R.id.qb_menu_edit_page).isVisible());
        menu(R.id.qb_menu_change_filter);
        choose("Flat positions");
        until(() -> title().equals("Flat Positions Quotes") && rows() != null && rows().getChildCount() == 1 && name(0).equals("Corn Mar27"));
        assertEquals(PositionFilter.Flat, QuoteBoardLayout.instance.Pages.get(1).AutoPagePositionFilter);
        menu(R.id.qb_menu_change_filter);
        choose("Open positions");
        until(() -> title().equals("Open Positions Quotes") && rows() != null && rows().getChildCount() == 1 && name(0).equals("E-mini S&P 500 Mar27"));
    }

    @Test public void managePages() {
        menu(R.id.qb_menu_manage_pages);
        menu(R.id.action_addnew);
        app.type(R.id.page_name_edit_text, "Default");   // names must be unique
        app.tap("OK");
        until(() -> app.texts().contains("A page with this name already exists."));
        app.tap("OK");
        app.type(R.id.page_name_edit_text, "Energy");
        app.tap("OK");
        until(() -> app.texts().contains("Energy"));

        menu(R.id.action_addnew);                        // an automatic page, first filter of the list
        app.tap("Automatic");
        app.tap("OK");
        until(() -> QuoteBoardLayout.instance.Pages.size() == 4);
        assertTrue(QuoteBoardLayout.instance.Pages.get(3).isAuto());
        assertEquals(PositionFilter.All, QuoteBoardLayout.instance.Pages.get(3).AutoPagePositionFilter);

        pageMenu("Energy", "Delete");
        app.tap("OK");
        until(() -> !app.texts().contains("Energy"));
        pageMenu("Default", "Copy");
        app.type(R.id.profile_name, "Default 2");
        app.tap("OK");
        pageMenu("Default 2", "Open");
        until(() -> app.current() == main && title().equals("Default 2") && rows() != null && rows().getChildCount() == 4);
        assertEquals(3, pager().getCurrentItem());

        app.menu(R.id.action_logout);                    // the layout is kept by the server for the next login
        app.tap("OK");
        QuoteBoardLayout.instance.Pages.clear();         // nothing kept in the app itself
        QuoteBoardLayout.instance.AutoPageIntroduced = false;
        ListView saved = app.waitFor(LoginAccountsActivity.class).findViewById(R.id.recent_accounts_list);
        until(() -> saved.getChildCount() > 0);
        saved.performItemClick(saved.getChildAt(0), 0, saved.getItemIdAtPosition(0));
        app.logIn("SIMFIRM", "trader1", "pass1");
        until(() -> app.current() instanceof MainActivity && app.dialog() != null || app.current() instanceof SetupSSIActivity);
        if (app.current() instanceof SetupSSIActivity) app.tap("Remind me later");
        main = app.waitFor(MainActivity.class);
        List<String> names = new ArrayList<>();
        for (QuoteBoardPage p : QuoteBoardLayout.instance.Pages) names.add(p.getPageTitle());
        assertEquals(List.of("Default", "All Positions Quotes", "All Positions Quotes", "Default 2"), names);
    }

    // ---------------------------------------------------------------- helpers

    private void until(BooleanSupplier done) { app.waitUntil(done); }

    private String title() { return ((TextView) main.findViewById(R.id.actionbar_title)).getText().toString(); }

    private ViewPager pager() { return main.findViewById(R.id.qb_pager); }

    private int entries() { return QuoteBoardLayout.instance.Pages.get(0).Entries.size(); }

    /** The rows of the page editor, once their quotes are in. */
    private DragSortListView editRows() {
        app.waitFor(EditQuoteBoardActivity.class);
        DragSortListView list = app.current().findViewById(R.id.quoteboard_list);
        until(() -> list.getChildCount() > 0 && !text(list.getChildAt(0), R.id.qb_item_bidprice).isEmpty());
        return list;
    }

    private FragmentTrade shown() {
        return (FragmentTrade) main.getSupportFragmentManager().findFragmentByTag(MainActivity.NavAction.Ladder.toString());
    }

    /** The list of the quote page on screen. */
    private ListView rows() { return onPage(R.id.quoteboard_list); }

    /** A view of the quote board page on screen, once it is laid out. */
    private <T extends View> T onPage(int id) {
        ViewPager pager = app.current() == main ? pager() : null;
        androidx.fragment.app.Fragment page = pager == null ? null : ((QuoteBoardPagerAdapter) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem());
        return page == null || page.getView() == null ? null : page.getView().findViewById(id);
    }

    /** The tiles of the chart-tile page on screen. */
    private android.widget.GridView tiles() { return onPage(R.id.quoteboard_grid); }

    private String name(int row) { return text(rows().getChildAt(row), R.id.qb_item_market_full); }

    private String quote(int row) {
        View r = rows().getChildAt(row);
        return text(r, R.id.qb_item_bidprice).isEmpty() ? "" : text(r, R.id.qb_item_bidprice) + "/" + text(r, R.id.qb_item_offerprice);
    }

    private static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    private void tapQuotesTab() {
        View tabs = main.findViewById(R.id.activity_tabs);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, tabs.getWidth() / 10f, tabs.getHeight() / 2f, 0);
        tabs.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Long-presses a quote row and picks from its context menu. */
    private void rowMenu(int row, String action) {
        until(() -> rows().getChildAt(row) != null);
        rows().getChildAt(row).performLongClick();
        choose(action);
    }

    /** Taps a page in the page manager and picks from the menu it opens. */
    private void pageMenu(String page, String action) {
        choose(page);
        choose(action);
    }

    private MenuItem menuItem(int id) { return ((Toolbar) app.current().findViewById(R.id.toolbar)).getMenu().findItem(id); }

    /** Picks an item of the current screen's toolbar (overflow) menu. */
    private void menu(int id) {
        until(() -> menuItem(id) != null && menuItem(id).isVisible());
        ((Toolbar) app.current().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        until(() -> true);
    }

    /** Picks the entry with this text from the list shown (a dialog's first): a menu, a picker. */
    private void choose(String text) {
        until(() -> true);
        AdapterView<?> list = app.dialog() == null ? null : findList(app.dialog().getWindow().getDecorView(), text);
        if (list == null) list = findList(app.current().getWindow().getDecorView(), text);
        assertNotNull("no entry " + text + " in " + app.texts(), list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                until(() -> true);
                return;
            }
        }
    }

    private static AdapterView<?> findList(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof AdapterView && texts(v).contains(text)) return (AdapterView<?>) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            AdapterView<?> f = findList(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
