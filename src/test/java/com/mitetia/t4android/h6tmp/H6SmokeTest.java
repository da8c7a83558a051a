package com.mitetia.t4android.h6tmp;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.michaelnovakjr.numberpicker.DecimalPicker;
import com.michaelnovakjr.numberpicker.NumberPicker;
import com.michaelnovakjr.numberpicker.NumberPickerDialog;
import com.mitetia.t4android.R;
import com.mitetia.t4android.timepicker.T4TimePicker;
import com.mitetia.t4android.datagrid.*;
import com.mitetia.t4android.settings.PaletteView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class H6SmokeTest {
    Context ctx() { return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme); }

    @Test public void pickers() {
        NumberPicker p = new NumberPicker(ctx());
        p.setRange(1, 5, 2); p.setWrap(false); p.setCurrent(5);
        ((android.widget.Button) p.getChildAt(0)).performClick();
        assertEquals(5, p.getCurrent());
        p.setWrap(true);
        ((android.widget.Button) p.getChildAt(0)).performClick();
        assertEquals(1, p.getCurrent());
        ((EditText) p.getChildAt(1)).setText("3");
        assertEquals(3, p.getCurrent());
        ((EditText) p.getChildAt(1)).setText("x");
        assertEquals(3, p.getCurrent());
        DecimalPicker d = new DecimalPicker(ctx());
        d.setRange(0.5f, 5f, 0.5f); d.setDisplayDecimals(1); d.setCurrent(2.5f);
        assertEquals(2.5f, d.getCurrent(), 1e-6);
        int[] got = {-1};
        NumberPickerDialog dlg = new NumberPickerDialog(ctx(), -1, 7, "t", "ok", "cancel");
        dlg.getNumberPicker().setRange(0, 10, 1);
        dlg.setOnNumberSetListener(n -> got[0] = n);
        dlg.show();
        dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(7, got[0]);
        T4TimePicker t = new T4TimePicker(ctx());
        t.setIs24HourView(false); t.setHour(13); t.setMinute(5); t.setSecond(9);
        assertEquals(13, t.getHour()); assertEquals(5, t.getMinute()); assertEquals(9, t.getSecond());
        new PaletteView(ctx(), null).setPalette(3);
    }

    @Test public void grid() {
        DataGridView v = new DataGridView(ctx(), null);
        DataGridAdapter a = new DataGridAdapter() {
            public int getRowCount() { return 3; }
            public Object getCellValue(int r, int c) { return r * 10 + c; }
            public String getCellText(int r, int c) { return "" + getCellValue(r, c); }
        };
        GridColumn c = new GridColumn("a", "A", 1); c.setWidth(100); a.addColumn(c);
        GridColumn c2 = new GridColumn("b", "B", 0); c2.setVisible(false); a.addColumn(c2);
        v.setDataGridAdapter(a);
        LinearLayout row = (LinearLayout) a.getView(2, null, v);
        assertEquals("21", ((android.widget.TextView) row.getChildAt(0)).getText().toString());
        assertEquals(2, a.getColumnCount());
    }
}
