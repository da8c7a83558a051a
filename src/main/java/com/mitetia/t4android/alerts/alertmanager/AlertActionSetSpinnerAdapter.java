package com.mitetia.t4android.alerts.alertmanager;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.mitetia.api.alerts.ActionSet;
import com.mitetia.api.alerts.SavedActionSets;
import com.mitetia.t4android.R;

/**
 * Spinner entries: the names of the saved alert action sets, then a last "custom" entry that
 * stands for a new action set.
 */
public class AlertActionSetSpinnerAdapter extends ArrayAdapter<String> {

    public AlertActionSetSpinnerAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (ActionSet actionSet : SavedActionSets.instance.ActionSets)
            add(actionSet.getName());
        add(context.getString(R.string.alert_actionset_custom));
    }

    public boolean isCustom(int position) {
        return position == getCount() - 1;
    }
}
