package com.mitetia.t4android.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import com.mitetia.api.accounts.Account;
import com.mitetia.connection.T4Service;

import java.util.List;

/**
 * Chooses the accounts that position notifications cover; the values are account IDs and an
 * empty set means all accounts. The choices are the logged-in user's accounts, read from the
 * running T4Service each time the dialog opens.
 */
public class NotificationAccountsPreference extends MultiSelectListPreference {

    public NotificationAccountsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEntries(new CharSequence[0]);
        setEntryValues(new CharSequence[0]);
    }

    @Override
    protected void onClick() {
        // The service is running while the user is logged in; without it there is nothing to pick.
        getContext().bindService(new Intent(getContext(), T4Service.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                List<Account> accounts = ((T4Service.LocalBinder) binder).getService().host.getAccountData().getAccounts();
                getContext().unbindService(this);
                CharSequence[] entries = new CharSequence[accounts.size()];
                CharSequence[] values = new CharSequence[accounts.size()];
                for (int i = 0; i < accounts.size(); i++) {
                    entries[i] = accounts.get(i).AccountName;
                    values[i] = accounts.get(i).AccountID;
                }
                setEntries(entries);
                setEntryValues(values);
                NotificationAccountsPreference.super.onClick();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
    }
}
