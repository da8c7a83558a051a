package com.mitetia.t4android.h6tmp;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.mitetia.t4android.orderbook.orderdetail.OrderDetailActivity;
import com.mitetia.t4android.settings.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class H6Smoke2Test {
    @Test public void orderDetail() {
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(false);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class);
        i.putExtra("ARG_ACCOUNT_ID", "A"); i.putExtra("ARG_MARKET_ID", "M"); i.putExtra("ARG_ORDER_ID", "O");
        OrderDetailActivity a = Robolectric.buildActivity(OrderDetailActivity.class, i).create().postCreate(null).get();
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        RadioGroup tabs = (RadioGroup) root.getChildAt(1);
        ListView list = (ListView) root.getChildAt(2);
        assertNotNull(list.getAdapter());
        tabs.getChildAt(1).performClick();
        assertTrue(list.getAdapter().getClass().getSimpleName(), list.getAdapter().getClass().getSimpleName().contains("History"));
        assertNotNull(a.getSupportActionBar());
    }

    @Test public void seekBar() {
        SeekBarPreference p = new SeekBarPreference(RuntimeEnvironment.getApplication(), null);
        p.setMinValue(10); p.setMaxValue(50); p.setStep(5); p.setValue(20);
        android.view.View v = p.getView(null, new android.widget.FrameLayout(RuntimeEnvironment.getApplication()));
        android.widget.SeekBar sb = (android.widget.SeekBar) ((android.view.ViewGroup) ((android.view.ViewGroup) v).getChildAt(1)).getChildAt(0);
        assertEquals(10, sb.getProgress());
        p.onProgressChanged(sb, 13, true);
        assertEquals(25, p.getValue());
    }
}
