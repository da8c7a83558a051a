package com.mitetia.t4android.alerts.alertmanager;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mitetia.application.alertmanager.AlertFilter;
import com.mitetia.t4android.R;

/**
 * The Alerts tab: the user's alerts under one AlertFilter. The API keeps no alerts yet (alert
 * submission is not implemented), so the screen states that there are none for the filter.
 */
public class FragmentAlertManager extends Fragment {
    private static final String ARG_FILTER = "alert_filter";

    public static FragmentAlertManager newInstance(AlertFilter filter) {
        FragmentAlertManager fragment = new FragmentAlertManager();
        Bundle args = new Bundle();
        args.putInt(ARG_FILTER, filter.getValue());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AlertFilter filter = AlertFilter.get(requireArguments().getInt(ARG_FILTER));
        TextView empty = new TextView(inflater.getContext());
        empty.setGravity(Gravity.CENTER);
        empty.setText(getString(R.string.alertmanager_no_alerts, filter.getActivityTitle()));
        return empty;
    }
}
