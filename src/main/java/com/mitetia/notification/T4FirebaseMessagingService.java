/*
 * Receives push messages from Firebase Cloud Messaging, decrypts their payload and turns position
 * updates into notifications. An encrypted message carries an RSA-wrapped AES key, an IV and
 * ciphertext. The key is unwrapped with a private key from the Android key store, and the
 * ciphertext is decrypted into a msgData entry. A positionUpdate message is then parsed and shown.
 * Static state shared with NotificationBroadcastReceiver (the fill counter, the ID manager and the
 * pending-updates map) lets updates for one account and market reuse a single notification until
 * the user dismisses it.
 */
package com.mitetia.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mitetia.api.accounts.NetPosition;
import com.mitetia.api.user.notification.PositionUpdateMessageData;
import com.mitetia.application.settings.PositionNotificationTapAction;
import com.mitetia.connection.ServerType;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;

public class T4FirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "T4FCMService";

    //region notification channel details: id, name, description
    /***
     * Android 8 notification channel IDs
     */
    public static final String POSITION_UPDATE_NOTIFICATION_CHANNEL_ID = "com.mitetia.notification.position_update";
    public static final String SYSTEM_MESSAGE_NOTIFICATION_CHANNEL_ID = "com.mitetia.notification.system_message";
    public static final String USER_ALERT_NOTIFICATION_CHANNEL_ID = "com.mitetia.notification.user_alert";

    /***
     * Android 8 notification channel IDs to be deleted
     */
    public static final String FILL_NOTIFICATION_CHANNEL_ID_DELETE = "fill_001";
    public static final String PARTIAL_FILL_NOTIFICATION_CHANNEL_ID_DELETE = "partial_fill_001";
    public static final String USER_NOTIFICATION_CHANNEL_ID_DELETE = "user_notification_001";

    public static final String POSITION_UPDATE_NOTIFICATION_CLEARED_ACTION = "position_notifications_cleared";
    public static final String SYSTEM_MESSAGE_NOTIFICATION_CLEARED_ACTION = "system_message_notifications_cleared";
    //endregion

    public static int pendingFillNotifications = 0;

    /**
     * Shared with the receiver so a dismissed notification's ID can be released for a later update
     * of the same position.
     */
    public static PositionIDManager positionIDManager = new PositionIDManager();
    /**
     * Last update kept per notification ID, so a new update for the same position can be merged
     * into it; the receiver removes the entry on dismissal.
     */
    public static Map<Integer, PositionUpdateMessageData> pendingPositionUpdateMessages = new HashMap<>();

    /**
     * Returns at once below Android 8, where notification channels do not exist. Deletes the three
     * older channels before creating the two current ones.
     */
    public static synchronized void initializeNotificationChannels() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        try {
            NotificationManager notificationManager = T4Application.getContext().getSystemService(NotificationManager.class);
            // getSystemService can return null; without a manager there is nothing to create, so
            // the method only logs and returns.
            if (notificationManager == null) {
                Log.e("T4FCMService", "initializeNotificationChannels(), Failed to get handle to the NotificationManager.");
                return;
            }

            //region: delete existing notification channels...
            notificationManager.deleteNotificationChannel(FILL_NOTIFICATION_CHANNEL_ID_DELETE);
            notificationManager.deleteNotificationChannel(PARTIAL_FILL_NOTIFICATION_CHANNEL_ID_DELETE);
            notificationManager.deleteNotificationChannel(USER_NOTIFICATION_CHANNEL_ID_DELETE);
            //endregion

            //region: create/update channels...

            //region: system message channel...
            String name = T4Application.getContext().getString(R.string.system_message_notification_channel_name);
            String descr = T4Application.getContext().getString(R.string.system_message_notification_channel_descr);
            final NotificationChannel systemMessageChannel =
                    new NotificationChannel(SYSTEM_MESSAGE_NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            systemMessageChannel.setDescription(descr);
            systemMessageChannel.setLightColor(Color.BLUE);
            notificationManager.createNotificationChannel(systemMessageChannel);
            //endregion

            //region: position update channel...
            name = T4Application.getContext().getString(R.string.position_update_notification_channel_name);
            descr = T4Application.getContext().getString(R.string.position_update_notification_channel_descr);
            final NotificationChannel positionUpdateChannel =
                    new NotificationChannel(POSITION_UPDATE_NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            positionUpdateChannel.setDescription(descr);
            positionUpdateChannel.setLightColor(Color.GREEN);
            positionUpdateChannel.enableVibration(true);
            notificationManager.createNotificationChannel(positionUpdateChannel);
            //endregion

            //endregion
        } catch (Exception ex) {
            // Any failure is logged and swallowed, so the caller carries on without channels.
            Log.e("T4FCMService", "initializeNotificationChannels(), Error initializing notification channel.", ex);
        }
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        com.mitetia.Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            // All three fields must be present for the payload to be treated as encrypted.
            // Otherwise the data is used as it came and must already hold msgData.
            if (data.containsKey("k") && data.containsKey("i") && data.containsKey("c")) {
                byte[] c;
                byte[] iv;
                byte[] k;
                try {
                    c = Base64.decode(data.get("c"));
                    iv = Base64.decode(data.get("i"));

                    // Decrypt the symmetric key with the private key held in the Android key store.
                    java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
                    // The Android key store must be loaded before entries can be read from it; the
                    // private key is then fetched by alias without a password.
                    keyStore.load(null);
                    java.security.PrivateKey privateKey = (java.security.PrivateKey)keyStore.getKey(
                            "com.mitetia.t4android.messaging.key", null);
                    javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(javax.crypto.Cipher.DECRYPT_MODE, privateKey);
                    // k is the raw AES key, unwrapped from the Base64 "k" field with RSA and
                    // PKCS#1 padding.
                    k = cipher.doFinal(Base64.decode(data.get("k")));
                } catch (java.security.KeyStoreException kse) {
                    // Each key-unwrapping failure is logged and ends handling of this message,
                    // because nothing can be decrypted without k.
                    com.mitetia.Log.e(TAG, "onMessageReceived(), Error decrypting symmetric key using the users' private asymmetric key: " + kse.toString());
                    return;
                } catch (javax.crypto.NoSuchPaddingException |
                        javax.crypto.BadPaddingException |
                        javax.crypto.IllegalBlockSizeException |
                        java.security.InvalidKeyException |
                        java.security.UnrecoverableEntryException dece) {
                    com.mitetia.Log.e(TAG, "onMessageReceived(), Error decrypting symmetric key using the users' private asymmetric key: " + dece.toString());
                    return;
                } catch (java.security.cert.CertificateException ce) {
                    com.mitetia.Log.e(TAG, "onMessageReceived(), Error decrypting symmetric key using the users' private asymmetric key: " + ce.toString());
                    return;
                } catch (java.security.NoSuchAlgorithmException nsae) {
                    com.mitetia.Log.e(TAG, "onMessageReceived(), Error decrypting symmetric key using the users' private asymmetric key: " + nsae.toString());
                    return;
                } catch (java.io.IOException ioe) {
                    com.mitetia.Log.e(TAG, "onMessageReceived(), Error decrypting symmetric key using the users' private asymmetric key: " + ioe.toString());
                    return;
                }

                try {
                    // Uses AES in CBC mode with the IV that was sent. The plaintext is read as
                    // UTF-8 and stored under msgData, and the three encrypted fields are removed,
                    // so the debug log below shows the decrypted payload instead.
                    javax.crypto.spec.SecretKeySpec sk = new javax.crypto.spec.SecretKeySpec(k, 0, k.length,"AES");
                    javax.crypto.spec.IvParameterSpec ivps = new javax.crypto.spec.IvParameterSpec(iv);
                    javax.crypto.Cipher c1 = javax.crypto.Cipher.getInstance("AES/CBC/PKCS7Padding");
                    c1.init(Cipher.DECRYPT_MODE, sk, ivps);
                    byte[] encrypted = c1.doFinal(c);
                    data.put("msgData", new String(encrypted, StandardCharsets.UTF_8));
                    data.remove("k");
                    data.remove("i");
                    data.remove("c");
                } catch (Exception ex) {
                    // A payload decryption failure is only logged. Without msgData, the message
                    // then falls to the unknown-message branch below.
                    com.mitetia.Log.e(TAG, "onMessageReceived(), Error decrypting message data payload: " + ex.toString());
                }
            }

            com.mitetia.Log.d(TAG, "onMessageReceived(), remoteMessage.getData(): " + data);
            // Only positionUpdate messages, matched in any letter case, that have msgData are
            // shown. A parse or display error is logged with the raw data, and the message is
            // dropped.
            if ("positionUpdate".equalsIgnoreCase(data.get("msgType")) && data.containsKey("msgData")) {
                try {
                    sendPositionUpdateNotification(PositionUpdateMessageData.fromJSON(data.get("msgData")));
                } catch (Exception ex) {
                    com.mitetia.Log.e(TAG, "onMessageReceived(), Error parsing message: " + remoteMessage.getData());
                }
            } else {
                com.mitetia.Log.e(TAG, "onMessageReceived(), Unknown message: " + data.get("msgType"));
            }
        } else {
            com.mitetia.Log.e(TAG, "onMessageReceived(), Message missing data: " + remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        // The new token is only logged; nothing here passes it on.
        com.mitetia.Log.d(TAG, "New FCM InstanceID token received.");
    }

    private void sendPositionUpdateNotification(PositionUpdateMessageData positionUpdate) {

        // valueOf throws for an unknown server name, and that exception reaches the catch in
        // onMessageReceived, so the message is dropped.
        final ServerType serverType = ServerType.valueOf(positionUpdate.user.serverType);

        // The same server group, account and market always map to the same ID, so a new update
        // replaces the notification already shown.
        int notificationID = positionIDManager.getID(serverType, positionUpdate.accountID, positionUpdate.marketID);

        PositionUpdateMessageData messageData = positionUpdate;
        // When an update is already pending for this ID, the new one is merged into it if
        // tryCombineWith succeeds, and the merged message is shown. If merging fails, only the new
        // update is shown and the map keeps the older entry. The first update for an ID is stored
        // as is.
        if (pendingPositionUpdateMessages.containsKey(notificationID)) {
            PositionUpdateMessageData existingMsg = pendingPositionUpdateMessages.get(notificationID);
            if ((existingMsg != null) && existingMsg.tryCombineWith(positionUpdate)) {
                messageData = existingMsg;
            }
        } else {
            pendingPositionUpdateMessages.put(notificationID, positionUpdate);
        }

        String notificationTitle = (messageData.account + " - " + messageData.market);
        // Servers other than Live get their short description as a title prefix, so their
        // positions are told apart from live ones.
        if (!serverType.equals(ServerType.Live))
            notificationTitle = (serverType.getAbbrDescr() + ": " + messageData.account + " - " + messageData.market);

        // For example, 3 buys, 1 sell and 2 working buys give "Net: <net display> (3-1) Working:
        // 2-0", where the net text comes from NetPosition.getNetDisplay.
        String notificationText = String.format(
                Locale.getDefault(),
                "Net: %1$s (%2$d-%3$d) Working: %4$d-%5$d",
                NetPosition.getNetDisplay(messageData.position.net, messageData.position.implied, messageData.position.balanced),
                messageData.position.buys,
                messageData.position.sells,
                messageData.position.workingBuys,
                messageData.position.workingSells
        );

        // The counter is incremented before the builder runs, so the badge number includes this
        // notification.
        pendingFillNotifications++;

        // This intent wakes NotificationBroadcastReceiver on dismissal and carries the ID, so the
        // pending state for this position is cleared. The request code is the notification ID, so
        // each position gets its own PendingIntent, and FLAG_CANCEL_CURRENT replaces any earlier
        // one.
        Intent notificationDeleteIntent = new Intent(T4Application.getContext(), NotificationBroadcastReceiver.class);
        notificationDeleteIntent.setAction(POSITION_UPDATE_NOTIFICATION_CLEARED_ACTION);
        notificationDeleteIntent.putExtra("position_id", notificationID);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(T4Application.getContext(), POSITION_UPDATE_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon_fill)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setDeleteIntent(PendingIntent.getBroadcast(T4Application.getContext(), notificationID, notificationDeleteIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setAutoCancel(true)
                .setGroup("com.mitetia.t4android." + serverType.getNotificationGroup())
                .setNumber(pendingFillNotifications);

        // The expanded view shows the summary line first, then one line per fill, such as
        // "<buySell> 5@<price> CT 14:03:22 07-Mar-2021".
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.addLine(notificationText);
        for (PositionUpdateMessageData.FillData fillData : messageData.fills) {
            String contractTime = "CT " + new NDateTime(fillData.timeStamp).toString("HH:mm:ss dd-MMM-yyyy");
            String fillLine = String.format(Locale.getDefault(), "%1$s %2$d@%3$s %4$s", fillData.buySell, fillData.volume, fillData.price, contractTime);
            inboxStyle.addLine(fillLine);
        }
        mBuilder.setStyle(inboxStyle);

        Intent intent = new Intent(T4Application.getContext(), MainActivity.class);
        intent.putExtra("NAVIGATE_TO_SERVER", serverType.toString());
        intent.putExtra("NAVIGATE_TO_FIRM", messageData.user.firm);
        intent.putExtra("NAVIGATE_TO_USERNAME", messageData.user.userName);
        intent.putExtra("NAVIGATE_TO_USERID", messageData.user.userID);
        intent.putExtra("NAVIGATE_TO_ACCOUNT", messageData.accountID);
        intent.putExtra("position_id", notificationID);
        // Tapping opens MainActivity with extras naming the server, firm, user and account. The
        // tap-action option opens the ladder for this market when it is Contract, and the fills
        // view otherwise.
        if (messageData.options.onTapAction.equalsIgnoreCase(PositionNotificationTapAction.Contract.toString())) {
            intent.putExtra("NAVIGATE_TO", MainActivity.NavAction.Ladder.toString());
            intent.putExtra("NAVIGATE_TO_MARKET", messageData.marketID);
        } else {
            intent.putExtra("NAVIGATE_TO", MainActivity.NavAction.Fills.toString());
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(T4Application.getContext());
        // Adding MainActivity's parent stack makes Back lead through its parent activities. The
        // notification ID is the request code again, and FLAG_UPDATE_CURRENT refreshes the extras
        // of an existing PendingIntent.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent contentIntent = stackBuilder.getPendingIntent(notificationID, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);

        // Notifying with an ID already in use replaces the earlier notification for that position
        // instead of adding a new one.
        NotificationManagerCompat.from(this).notify(notificationID, mBuilder.build());
    }
}
