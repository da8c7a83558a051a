package com.mitetia.t4android.h6tmp;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mitetia.application.alertmanager.AlertFilter;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.R;
import com.mitetia.t4android.alerts.alertmanager.AlertActionSetSpinnerAdapter;
import com.mitetia.t4android.alerts.alertmanager.FragmentAlertManager;
import com.mitetia.t4android.positionnotifications.dialogs.PromptEnablePositionNotificationsDialog;
import com.mitetia.t4android.views.DatePickerDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class H6Smoke3Test {
    public static class Host extends AppCompatActivity implements PromptEnablePositionNotificationsDialog.OnPromptEnablePositionNotificationsListener {
        Boolean answer;
        @Override protected void onCreate(android.os.Bundle b) { setTheme(R.style.AppTheme); super.onCreate(b); }
        public void onPromptResponse(boolean enable) { answer = enable; }
    }
    public static class Target extends Fragment {
        long ticks;
        @Override public void onActivityResult(int rc, int res, android.content.Intent data) { ticks = data.getLongExtra("datepickerdialogfragment_result_date_ticks", 0); }
    }

    @Test public void dialogs() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        AlertActionSetSpinnerAdapter ad = new AlertActionSetSpinnerAdapter(host);
        assertTrue(ad.isCustom(ad.getCount() - 1));
        assertFalse(ad.isCustom(0));
        PromptEnablePositionNotificationsDialog p = new PromptEnablePositionNotificationsDialog();
        p.show(host.getSupportFragmentManager(), "x");
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) p.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, host.answer);

        Target t = new Target();
        host.getSupportFragmentManager().beginTransaction().add(t, "t").commitNow();
        DatePickerDialogFragment d = DatePickerDialogFragment.newInstance("T", new NDateTime(2024, 2, 29));
        d.setTargetFragment(t, 5);
        d.show(host.getSupportFragmentManager(), "d");
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        android.app.DatePickerDialog dp = (android.app.DatePickerDialog) d.getDialog();
        assertEquals(1, dp.getDatePicker().getMonth());
        dp.getButton(Dialog.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new NDateTime(2024, 2, 29).getTicks(), t.ticks);

        FragmentAlertManager f = FragmentAlertManager.newInstance(AlertFilter.Active);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        assertNotNull(f.getView());
    }
}
