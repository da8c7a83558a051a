/*
 * Handles the broadcasts sent when the user dismisses a notification and clears the state the
 * messaging service keeps for it. For a position notification it resets the shared fill counter
 * and releases that position's ID and pending update. For a system message it drops the pending
 * messages for that account.
 */
package com.mitetia.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mitetia.api.AlertManager;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction.equals(T4FirebaseMessagingService.POSITION_UPDATE_NOTIFICATION_CLEARED_ACTION)) {

            Log.d("NotificationBCastRcvr", "onReceive(), Position notification counter reset to 0.");
            T4FirebaseMessagingService.pendingFillNotifications = 0;

            int positionID = intent.getIntExtra("position_id", 0);
            // Zero is the default when the extra is missing, and the ID manager never hands out
            // zero, so zero means no position was named.
            if (positionID != 0) {
                T4FirebaseMessagingService.positionIDManager.clearID(positionID);
                T4FirebaseMessagingService.pendingPositionUpdateMessages.remove(positionID);
            }

        } else if (intentAction.equals(T4FirebaseMessagingService.SYSTEM_MESSAGE_NOTIFICATION_CLEARED_ACTION)) {

            String accountIDStr = intent.getStringExtra("account_id");
            if (!"".equals(accountIDStr)) {
                AlertManager.pendingAccountMessages.remove(accountIDStr);
            }

        }
    }
}
