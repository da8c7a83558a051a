package com.mitetia.t4android.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS that the SMS Retriever started by LoginActivity has caught, and hands its text
 * on to LoginActivity as SMS_RECEIVE_ACTION with the extra "msg".
 */
public class SmsRetrievedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Status status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS);
            if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                Intent msgIntent = new Intent("com.mitetia.t4android.SMS_RECEIVE_ACTION");
                msgIntent.setPackage(context.getPackageName());
                msgIntent.putExtra("msg", intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE));
                context.sendBroadcast(msgIntent);
            }
        }
    }
}
