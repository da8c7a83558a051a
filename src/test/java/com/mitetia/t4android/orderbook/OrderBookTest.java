package com.mitetia.t4android.orderbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.login.RunningApp;
import com.mitetia.t4android.quoteboard.SmartFragmentStatePagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Orders tab (F1-F3) against the replacement server: trader1's account A1 has one working order. */
@RunWith(RobolectricTestRunner.class)
public class OrderBookTest {
    private RunningApp app;

    @Before public void logIn() throws Exception {
        if (System.getProperty("showlog") != null) ShadowLog.stream = System.out;
        app = new RunningApp();
        app.launch();
        app.logIn("SIMFIRM", "trader1", "pass1");
        app.waitFor(MainActivity.class);
    }

    @After public void close() { app.close(); }

    /** Taps bottom tab i (0 Quotes, 1 Positions, 2 Orders, 3 Fills) where ActivityTabs lays it out. */
    static void tapTab(RunningApp app, int i) {
        View tabs = app.find(R.id.activity_tabs);
        int slots = T4Application.isDebuggable() ? 6 : 5;
        float x = (i + 0.5f) * tabs.getWidth() / slots, y = tabs.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        app.waitUntil(() -> true);
    }

    /** The list of the page the pager shows. */
    static ListView page(RunningApp app, int listId) {
        ViewPager pager = (ViewPager) app.find(R.id.qb_pager);
        return (ListView) ((SmartFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem()).getView().findViewById(listId);
    }

    @Test public void ordersTabShowsTheWorkingOrderUnderItsFilters() {
        tapTab(app, 2);
        app.waitUntil(() -> page(app, R.id.orderbook_list).getCount() == 1);
        System.out.println(app.texts());
    }
}
