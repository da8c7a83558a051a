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
    }
}
