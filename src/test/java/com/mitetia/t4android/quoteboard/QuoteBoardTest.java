package com.mitetia.t4android.quoteboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mitetia.application.quoteboard.settings.QuoteBoardLayout;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.login.RunningApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/** The quote board jobs (B1-B8) as a user does them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class QuoteBoardTest {
    private RunningApp app;
    private MainActivity main;

    @Before public void logIn() throws Exception {
        app = new RunningApp();
        app.launch();
        app.logIn("SIMFIRM", "trader1", "pass1");
        main = app.waitFor(MainActivity.class);
        until(() -> app.texts().contains("Position updates"));
        app.tap("No");
        until(() -> rows() != null && rows().getChildCount() == 4 && !text(rows().getChildAt(0), R.id.qb_item_bidprice).isEmpty());
    }

    @After public void close() { if (app != null) app.close(); }

    private void until(BooleanSupplier done) { app.waitUntil(done); }

    /** The list of the quote page on screen. */
    private ListView rows() {
        ViewPager pager = app.current().findViewById(R.id.qb_pager);
        if (pager == null) return null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (Math.abs(page.getLeft() - pager.getScrollX()) < 2) return page.findViewById(R.id.quoteboard_list);
        }
        return null;
    }

    private static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    private void tapTab(int index, int count) {
        View tabs = main.findViewById(R.id.activity_tabs);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, tabs.getWidth() * (2 * index + 1) / (2f * count), tabs.getHeight() / 2f, 0);
        tabs.dispatchTouchEvent(e);
        e.recycle();
        until(() -> true);
    }

    /** Picks the entry with this text from the list on screen (dialog first): a menu, a picker. */
    private void choose(String text) {
        android.widget.AdapterView<?> list = findList(app.dialog() != null ? app.dialog().getWindow().getDecorView() : app.current().getWindow().getDecorView(), text);
        assertNotNull("no list entry " + text + " in " + app.texts(), list);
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

    private static android.widget.AdapterView<?> findList(View v, String text) {
        if (v instanceof android.widget.AdapterView && texts(v).contains(text)) return (android.widget.AdapterView<?>) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.widget.AdapterView<?> f = findList(((android.view.ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static java.util.List<String> texts(View v) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Picks an item of the current screen's toolbar menu, as the overflow menu does. */
    private void menu(int id) {
        androidx.appcompat.widget.Toolbar bar = app.current().findViewById(R.id.toolbar);
        android.view.MenuItem item = bar.getMenu().findItem(id);
        assertTrue("menu item hidden", item != null && item.isVisible());
        bar.getMenu().performIdentifierAction(id, 0);
        until(() -> true);
    }

    @Test public void explore() {
        menu(R.id.qb_menu_manage_pages);
        System.out.println("PM " + app.current() + " " + app.texts());
        menu(R.id.action_addnew);
        System.out.println("NEW " + app.texts());
        app.type(R.id.page_name_edit_text, "Energy");
        app.tap("OK");
        System.out.println("NEW2 " + app.texts());
        ListView list = app.current().findViewById(R.id.profile_list);
        list.getChildAt(2).performLongClick();
        until(() -> true);
        System.out.println("CTX " + app.texts());
        choose("Open");
        System.out.println("OPENED " + app.current() + " " + app.texts());
        menu(R.id.qb_menu_add_contract);
        System.out.println("CP " + app.current() + " " + app.texts());
        app.type(R.id.picker_search_text, "Crude");
        until(() -> true);
        System.out.println("CP2 " + app.texts());
        choose("Crude Oil (CL)");
        until(() -> rows() != null && rows().getChildCount() == 1 && !text(rows().getChildAt(0), R.id.qb_item_bidprice).isEmpty());
        System.out.println("ADDED " + app.current() + " " + app.texts());
        rows().getChildAt(0).performLongClick();
        until(() -> true);
        System.out.println("CTX " + app.texts());
        choose("Add next expiry");
        until(() -> rows().getChildCount() == 2 && !text(rows().getChildAt(1), R.id.qb_item_bidprice).isEmpty());
        System.out.println("NEXT " + app.texts());
        rows().getChildAt(1).performLongClick();
        until(() -> true);
        choose("Change market");
        System.out.println("MP " + app.current() + " " + app.texts());
        choose(" Mar 2027");
        until(() -> app.current() == main);
        until(() -> text(rows().getChildAt(1), R.id.qb_item_market_full).equals("Crude Oil Mar27"));
        System.out.println("CHANGED " + app.texts());
        rows().getChildAt(0).performLongClick();
        until(() -> true);
        choose("Remove");
        until(() -> rows().getChildCount() == 1);
        System.out.println("REMOVED " + app.texts() + " " + QuoteBoardLayout.instance.Pages.get(2).Entries.size());
        menu(R.id.qb_menu_edit_page);
        System.out.println("EDIT " + app.current() + " " + app.texts());
        app.type(R.id.qb_edit_page_title, "Oil");
        app.tap("Done");
        until(() -> app.current() == main);
        System.out.println("EDITED " + app.texts());
        menu(R.id.qb_menu_change_page_layout);
        System.out.println("LAYOUT " + app.texts());
        rows().getChildAt(0).performClick();
        rows().performItemClick(rows().getChildAt(0), 0, 0);
        until(() -> true);
        System.out.println("LADDER " + app.texts());
    }

    @Test public void watchQuotePages() {
        View first = rows().getChildAt(0);
        System.out.println("ROW " + text(first, R.id.qb_item_market_full) + " " + text(first, R.id.qb_item_bidprice) + " " + text(first, R.id.qb_item_offerprice));
        String bid = text(first, R.id.qb_item_bidprice), offer = text(first, R.id.qb_item_offerprice);
        until(() -> !text(rows().getChildAt(0), R.id.qb_item_bidprice).equals(bid) || !text(rows().getChildAt(0), R.id.qb_item_offerprice).equals(offer));
        System.out.println("ROW2 " + text(rows().getChildAt(0), R.id.qb_item_bidprice));
        QuoteBoardLayout.addPage(QuoteBoardLayout.createNewPage(null));
        tapTab(0, 5);
        System.out.println("AFTER TAB " + app.texts());
        View title = (View) main.findViewById(R.id.actionbar_title).getParent();
        System.out.println("TITLE " + title + " " + title.hasOnClickListeners() + " " + title.isShown() + " " + ((TextView) main.findViewById(R.id.actionbar_title)).getText());
        title.performClick();
        until(() -> true);
        System.out.println("PICKER " + app.texts());
        System.out.println("DIALOGS " + org.robolectric.shadows.ShadowDialog.getShownDialogs() + " latest " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " " + app.dialog());
    }
}
