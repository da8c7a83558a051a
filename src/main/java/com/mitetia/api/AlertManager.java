/*
 * Turns account and order events into sounds and system notifications. The constructor creates a
 * SoundPool and subscribes to account data and to settings changes. Each settings change reloads
 * the pool, so that mAudioIDs maps the configured audio files to pool IDs, and rebuilds an ordered
 * list of alert filters. For each order in an add or update batch, the filters are tried in order,
 * and the first one that returns a pool ID plays it at the configured volume. Account notices
 * build up per account in a static map and are shown as one inbox-style notification.
 */
package com.mitetia.api;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.mitetia.api.accounts.Account;
import com.mitetia.api.accounts.AccountDataHandler;
import com.mitetia.api.accounts.Order;
import com.mitetia.api.accounts.Position;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.SoundSettings;
import com.mitetia.application.settings.SoundTriggerUser;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.OrderChange;
import com.mitetia.definitions.PriceType;
import com.mitetia.notification.NotificationBroadcastReceiver;
import com.mitetia.notification.T4FirebaseMessagingService;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.T4Sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AlertManager implements IAlertManager {

    private static final String TAG = "AlertManager";
    private final T4HostService mHost;
    /**
     * Created in the constructor and released and set to null in destroy(); because it is static,
     * there is one pool across all instances.
     */
    private static SoundPool mSoundPool;
    /**
     * Maps each loaded setting string (a file path or a "T4:" name) to the sound ID that
     * SoundPool.load returned; the filters check this map, so only sounds already in the pool can
     * trigger an alert.
     */
    private Hashtable<String, Integer> mAudioIDs = new Hashtable<>();
    /**
     * Order decides which alert wins when several match one order; the list stays empty until the
     * settings handler first runs initializeAlertFilters().
     */
    private List<AlertFilter> mAlertFilters = new ArrayList<>();

    /**
     * Keyed by account ID, it holds the messages collected for each account's notification; this
     * class only adds entries and messages to it.
     */
    public static Map<String, AccountNotificationMessage> pendingAccountMessages = new HashMap<String, AccountNotificationMessage>();

    /**
     * Set by destroy(); the account-data callbacks and the settings handler check it and return at
     * once afterwards.
     */
    private boolean mDestroyed = false;

    public AlertManager(T4HostService host) {
        mHost = host;

        // From API 27 (O_MR1) the pool is built with alarm usage, the audibility-enforced flag and
        // two streams; earlier versions use the legacy constructor with four streams on the
        // notification stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .build();

            mSoundPool = new SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .setMaxStreams(2)
                    .build();
        } else {
            mSoundPool = new SoundPool(4, AudioManager.STREAM_NOTIFICATION, 0);
        }

        // Each account-data callback forwards to a synchronized private method below, so event
        // handling runs under this instance's lock.
        host.getAccountData().registerForAccountData(new AccountDataHandler() {
            @Override
            public void onAccountNotify(Account account, String message, boolean important) {
                AlertManager.this.onAccountNotify(account, message, important);
            }

            @Override
            public void onOrderAdded(Account account, Position position, List<Order> orders) {
                AlertManager.this.onOrderAdded(account, position, orders);
            }

            @Override
            public void onOrderUpdate(Account account, Position position, List<Order> orders) {
                AlertManager.this.onOrderUpdate(account, position, orders);
            }

            @Override
            public String getDescription() {
                return "AlertManager";
            }
        });

        // Sounds and filters are loaded only when this handler fires; until then no order alert
        // can play.
        AppSettings.registerForConfigurationChanges(mAppSettingsChagnedHandler);
    }

    /**
     * Marks the manager destroyed, stops listening for settings changes and frees the pool;
     * mAudioIDs is cleared in the same step, so no stored ID refers to the released pool.
     */
    @Override
    public synchronized void destroy() {
        mDestroyed = true;

        AppSettings.unregisterForConfigurationChanges(mAppSettingsChagnedHandler);

        if (mSoundPool != null) {
            mAudioIDs.clear();
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    /**
     * Brings the pool in line with the current settings as a mark-and-sweep: every loaded file
     * starts as a removal candidate, each file still named by a setting is either kept or newly
     * loaded, and whatever candidates remain are unloaded. Example: loaded {A, B} and settings
     * naming A and C loads C, keeps A and unloads B.
     */
    private synchronized void initializeSoundPool() {
        if (mDestroyed) {
            return;
        }

        // The keys are copied into their own set because mAudioIDs gains entries while the
        // candidates are still being processed.
        Set<String> potentialUnloads = new HashSet<>();

        for (String audioFile : mAudioIDs.keySet()) {
            potentialUnloads.add(audioFile);
        }

        Context context = T4Application.getContext();
        loadAlertSound(AppSettings.instance.Sounds.OnFill, context, potentialUnloads);
        loadAlertSound(AppSettings.instance.Sounds.OnPartialFill, context, potentialUnloads);
        loadAlertSound(AppSettings.instance.Sounds.OnPitFill, context, potentialUnloads);
        loadAlertSound(AppSettings.instance.Sounds.OnSubmission, context, potentialUnloads);
        loadAlertSound(AppSettings.instance.Sounds.OnWorking, context, potentialUnloads);
        loadAlertSound(AppSettings.instance.Sounds.OnPulled, context, potentialUnloads);
        loadAlertSound(AppSettings.instance.Sounds.OnRejected, context, potentialUnloads);

        // Only files that no setting names any more remain here, and each came from mAudioIDs, so
        // get() finds an ID for every one.
        for (String potentialUnload : potentialUnloads) {
            int poolID = mAudioIDs.get(potentialUnload);
            mAudioIDs.remove(potentialUnload);
            mSoundPool.unload(poolID);
            Log.d(TAG, "initializeSoundPool(), Removed audio file: " + potentialUnload + ", poolID: " + poolID);
        }

    }

    /**
     * Loads one setting's file when it is non-empty and not already in the pool. A "T4:" value
     * names a T4Sounds constant whose resource is loaded; any other value is loaded as a file
     * path. An empty or already-loaded value only drops out of the removal candidates.
     */
    private void loadAlertSound(SoundSettings.SoundSetting alertSound, Context context, Set<String> potentialUnloads) {
        if (!alertSound.AudioFile.isEmpty() && !mAudioIDs.containsKey(alertSound.AudioFile)) {
            if (alertSound.AudioFile.startsWith("T4:")) {
                // Drops the three-character prefix; valueOf then needs an exact constant name and
                // throws IllegalArgumentException for any other.
                String soundVal = alertSound.AudioFile.substring(3);
                T4Sounds t4Sound = T4Sounds.valueOf(soundVal);
                int poolID = mSoundPool.load(context, t4Sound.getResourceID(), 1);
                Log.d(TAG, "loadAlertSound(), Added audio file: " + alertSound.AudioFile + ", poolID: " + poolID);
                mAudioIDs.put(alertSound.AudioFile, poolID);
            } else {
                int poolID = mSoundPool.load(alertSound.AudioFile, 1);
                Log.d(TAG, "loadAlertSound(), Added audio file: " + alertSound.AudioFile + ", poolID: " + poolID);
                mAudioIDs.put(alertSound.AudioFile, poolID);
            }
        } else {
            // Sound already loaded - make sure we don't unload it.
            potentialUnloads.remove(alertSound.AudioFile);
        }
    }

    private String getAlertSound(SoundSettings.SoundSetting alertSound) {
        String soundFile = alertSound.AudioFile;

        if (soundFile.startsWith("T4:")) {
            String soundVal = soundFile.substring(3);
            T4Sounds t4Sound = T4Sounds.valueOf(soundVal);
            soundFile = "android.resource://" + T4Application.getContext().getPackageName() + "/" + t4Sound.getResourceID();
        }

        return soundFile;
    }

    /**
     * Same conversion as the overload above, applied to a raw setting string.
     */
    private String getAlertSound(String alertSound) {
        String soundFile = alertSound;

        if (soundFile.startsWith("T4:")) {
            String soundVal = soundFile.substring(3);
            T4Sounds t4Sound = T4Sounds.valueOf(soundVal);
            soundFile = "android.resource://" + T4Application.getContext().getPackageName() + "/" + t4Sound.getResourceID();
        }

        return soundFile;
    }

    /**
     * Runs on every settings change without consulting initialLoad: it reloads the pool, rebuilds
     * the filters and refreshes the notification channels.
     */
    private Configurable.ConfigurationChangedHandler mAppSettingsChagnedHandler = new Configurable.ConfigurationChangedHandler() {
        @Override
        public void onConfigurationChanged(boolean initialLoad) {
            if (mDestroyed) {
                return;
            }

            Log.d(TAG, "onConfigurationChanged(), Application settings changed.");

            initializeSoundPool();
            initializeAlertFilters();
            T4FirebaseMessagingService.initializeNotificationChannels();
        }
    };

    /**
     * Rebuilds the filter chain. Each filter returns its sound's pool ID only when its setting is
     * enabled, its file is loaded, the trigger-user rule passes and the order matches its event;
     * otherwise it returns null. Position matters because the first non-null result wins. Working
     * comes before Submission, and both accept SubmissionRiskSuccess with nonzero new volume, so
     * with Working enabled, loaded and nonzero working volume, the Submission sound never plays.
     */
    private synchronized void initializeAlertFilters() {
        mAlertFilters.clear();

        // Pit Fill
        mAlertFilters.add(new AlertFilter() {
            @Override
            public AudioAlert alert() {
                return AudioAlert.PitFill;
            }

            // A complete pit fill: Pit price type, a Trade or TradeCompleted change, some filled
            // volume and nothing left working. With TriggerUser MyUser, here and in every later
            // filter, only orders whose user ID equals the current user's pass.
            @Override
            public Integer test(User user, Account account, Position position, Order order) {
                if (!AppSettings.instance.Sounds.OnPitFill.Enabled) {
                    return null;
                } else if (!mAudioIDs.containsKey(AppSettings.instance.Sounds.OnPitFill.AudioFile)) {
                    return null;
                } else if (AppSettings.instance.Sounds.OnPitFill.TriggerUser == SoundTriggerUser.MyUser
                        && !user.getUserID().equals(order.getUserID())) {
                    return null;
                } else if (!order.getPriceType().equals(PriceType.Pit)) {
                    return null;
                } else if (order.getPriceType().equals(PriceType.OvernightPosition)) {
                    return null;
                } else if (order.getChange() != OrderChange.Trade && order.getChange() != OrderChange.TradeCompleted) {
                    return null;
                } else if (order.getTotalFillVolume() == 0) {
                    return null;
                } else if (order.getWorkingVolume() != 0) {
                    return null;
                }

                return mAudioIDs.get(AppSettings.instance.Sounds.OnPitFill.AudioFile);
            }
        });

        // Partial Fill
        mAlertFilters.add(new AlertFilter() {
            @Override
            public AudioAlert alert() {
                return AudioAlert.PartialFill;
            }

            // The event test is delegated to Order.isPartialFillUpdate; because this filter runs
            // before Fill, it wins for any order it accepts.
            @Override
            public Integer test(User user, Account account, Position position, Order order) {
                if (!AppSettings.instance.Sounds.OnPartialFill.Enabled) {
                    return null;
                } else if (!mAudioIDs.containsKey(AppSettings.instance.Sounds.OnPartialFill.AudioFile)) {
                    return null;
                } else if (AppSettings.instance.Sounds.OnPartialFill.TriggerUser == SoundTriggerUser.MyUser
                        && !user.getUserID().equals(order.getUserID())) {
                    return null;
                } else if (!Order.isPartialFillUpdate(order)) {
                    return null;
                }

                return mAudioIDs.get(AppSettings.instance.Sounds.OnPartialFill.AudioFile);
            }
        });

        // Fill
        mAlertFilters.add(new AlertFilter() {
            @Override
            public AudioAlert alert() {
                return AudioAlert.Fill;
            }

            // The event test is delegated to Order.isFillUpdate; the settings checks follow the
            // same pattern as above.
            @Override
            public Integer test(User user, Account account, Position position, Order order) {
                if (!AppSettings.instance.Sounds.OnFill.Enabled) {
                    return null;
                } else if (!mAudioIDs.containsKey(AppSettings.instance.Sounds.OnFill.AudioFile)) {
                    return null;
                } else if (AppSettings.instance.Sounds.OnFill.TriggerUser == SoundTriggerUser.MyUser
                        && !user.getUserID().equals(order.getUserID())) {
                    return null;
                } else if (!Order.isFillUpdate(order)) {
                    return null;
                }

                return mAudioIDs.get(AppSettings.instance.Sounds.OnFill.AudioFile);
            }
        });

        // Pulled
        mAlertFilters.add(new AlertFilter() {
            @Override
            public AudioAlert alert() {
                return AudioAlert.Pulled;
            }

            @Override
            public Integer test(User user, Account account, Position position, Order order) {
                if (!AppSettings.instance.Sounds.OnPulled.Enabled) {
                    return null;

                } else if (!mAudioIDs.containsKey(AppSettings.instance.Sounds.OnPulled.AudioFile)) {
                    return null;

                } else if (AppSettings.instance.Sounds.OnPulled.TriggerUser == SoundTriggerUser.MyUser
                        && !user.getUserID().equals(order.getUserID())) {
                    return null;

                } else if (order.getChange() != OrderChange.PullSuccess) {
                    return null;
                }

                return mAudioIDs.get(AppSettings.instance.Sounds.OnPulled.AudioFile);
            }
        });

        // Working
        mAlertFilters.add(new AlertFilter() {
            @Override
            public AudioAlert alert() {
                return AudioAlert.Working;
            }

            // An accepted submission that now has both working volume and new volume, so an order
            // with either one at zero falls through to later filters.
            @Override
            public Integer test(User user, Account account, Position position, Order order) {
                if (!AppSettings.instance.Sounds.OnWorking.Enabled) {
                    return null;

                } else if (!mAudioIDs.containsKey(AppSettings.instance.Sounds.OnWorking.AudioFile)) {
                    return null;

                } else if (AppSettings.instance.Sounds.OnWorking.TriggerUser == SoundTriggerUser.MyUser
                        && !user.getUserID().equals(order.getUserID())) {
                    return null;

                } else if (order.getChange() != OrderChange.SubmissionRiskSuccess) {
                    return null;

                } else if (order.getWorkingVolume() == 0) {
                    return null;

                } else if (order.getNewVolume() == 0) {
                    return null;
                }

                return mAudioIDs.get(AppSettings.instance.Sounds.OnWorking.AudioFile);
            }
        });

        // Rejected
        mAlertFilters.add(new AlertFilter() {
            @Override
            public AudioAlert alert() {
                return AudioAlert.Rejected;
            }

            // Any of eight rejection or failure changes across submission, revision and pull plays
            // this sound; an OrderChange outside this list never does.
            @Override
            public Integer test(User user, Account account, Position position, Order order) {
                if (!AppSettings.instance.Sounds.OnRejected.Enabled) {
                    return null;

                } else if (!mAudioIDs.containsKey(AppSettings.instance.Sounds.OnRejected.AudioFile)) {
                    return null;

                } else if (AppSettings.instance.Sounds.OnRejected.TriggerUser == SoundTriggerUser.MyUser
                        && !user.getUserID().equals(order.getUserID())) {
                    return null;

                } else if (order.getChange() != OrderChange.SubmissionRejected
                        && order.getChange() != OrderChange.SubmissionRiskRejected
                        && order.getChange() != OrderChange.SubmissionFailed
                        && order.getChange() != OrderChange.RevisionRejected
                        && order.getChange() != OrderChange.RevisionFailed
                        && order.getChange() != OrderChange.PullRejected
                        && order.getChange() != OrderChange.PullRiskFailed
                        && order.getChange() != OrderChange.Failed) {
                    return null;
                }

                return mAudioIDs.get(AppSettings.instance.Sounds.OnRejected.AudioFile);
            }
        });

        // Submission
        mAlertFilters.add(new AlertFilter() {
            @Override
            public AudioAlert alert() {
                return AudioAlert.Submission;
            }

            // Reached for an accepted submission only when Working did not match first, for
            // example with working volume 0 or the Working sound disabled.
            @Override
            public Integer test(User user, Account account, Position position, Order order) {
                if (!AppSettings.instance.Sounds.OnSubmission.Enabled) {
                    return null;

                } else if (!mAudioIDs.containsKey(AppSettings.instance.Sounds.OnSubmission.AudioFile)) {
                    return null;

                } else if (AppSettings.instance.Sounds.OnSubmission.TriggerUser == SoundTriggerUser.MyUser
                        && !user.getUserID().equals(order.getUserID())) {
                    return null;

                } else if (order.getChange() != OrderChange.SubmissionRiskSuccess) {
                    return null;

                } else if (order.getNewVolume() == 0) {
                    return null;
                }

                return mAudioIDs.get(AppSettings.instance.Sounds.OnSubmission.AudioFile);
            }
        });
    }

    /**
     * Play the specified audio alert.
     */
    @Override
    public synchronized void playAudioAlert(AudioAlert alert) {
        if (AppSettings.instance.Sounds.AlertVolume <= 0) {
            return;
        }

        SoundSettings.SoundSetting setting = getSoundSetting(alert);
        // Plays only when the alert's file is loaded; this path does not check the setting's
        // Enabled flag or trigger user.
        Integer poolID = setting != null ? mAudioIDs.get(setting.AudioFile) : null;

        if (poolID != null) {
            float silencePercent = 0;
            if (AppSettings.instance.Sounds.AlertVolume < 100) {
                // Maps a setting of 1–99 onto a logarithmic gain of 1 − ln(100 − v) / ln(100).
                // Example: v = 90 gives 1 − ln 10 / ln 100 = 0.5, v = 50 gives about 0.15, and v =
                // 99 gives ln 1 = 0, so full gain. At 100 and above the gain stays 1.
                silencePercent = (float) (Math.log(100 - Math.max(AppSettings.instance.Sounds.AlertVolume, 0)) / Math.log(100));
            }

            float leftVolume = 1 - silencePercent;
            float rightVolume = 1 - silencePercent;
            mSoundPool.play(poolID, leftVolume, rightVolume, 0, 0, 1);
        }
    }

    /**
     * Gives each alert its settings entry; the default branch returns null, which playAudioAlert
     * treats as nothing to play.
     */
    private SoundSettings.SoundSetting getSoundSetting(AudioAlert alert) {
        switch (alert) {
            case PitFill: return AppSettings.instance.Sounds.OnPitFill;
            case PartialFill: return AppSettings.instance.Sounds.OnPartialFill;
            case Fill: return AppSettings.instance.Sounds.OnFill;
            case Pulled: return AppSettings.instance.Sounds.OnPulled;
            case Working: return AppSettings.instance.Sounds.OnWorking;
            case Rejected: return AppSettings.instance.Sounds.OnRejected;
            case Submission: return AppSettings.instance.Sounds.OnSubmission;
            default: return null;
        }
    }

    /**
     * Play the sound loaded in the pool under the specified ID.
     */
    @Override
    public synchronized void playAudioAlert(int poolID) {
        // Any exception is logged rather than thrown, so the order callbacks that call this carry
        // on.
        try {
            if (AppSettings.instance.Sounds.AlertVolume <= 0) {
                return;
            }

            // Same logarithmic curve as the alert-based overload; for example, a setting of 90
            // plays at half gain.
            float silencePercent = 0;
            if (AppSettings.instance.Sounds.AlertVolume < 100) {
                silencePercent = (float) (Math.log(100 - Math.max(AppSettings.instance.Sounds.AlertVolume, 0)) / Math.log(100));
            }

            float leftVolume = 1 - silencePercent;
            float rightVolume = 1 - silencePercent;
            mSoundPool.play(poolID, leftVolume, rightVolume, 0, 0, 1);
        } catch (Exception ex) {
            Log.e(TAG, "playAudioAlert(), Error playing alert.", ex);
        }
    }

    @Override
    public void displayUserNotification(String title, String message) {

    }

    /**
     * Adds the message to the account's pending list, creating the entry on the first message or
     * when the stored value is null. It then re-posts one notification that lists every pending
     * message for that account.
     */
    private synchronized void onAccountNotify(Account account, String message, boolean important) {
        if (mDestroyed) {
            return;
        }

        AccountNotificationMessage accountNotificationMessage = null;

        if (AlertManager.pendingAccountMessages.containsKey(account.AccountID)) {
            accountNotificationMessage = AlertManager.pendingAccountMessages.get(account.AccountID);
            if (accountNotificationMessage != null) {
                accountNotificationMessage.messages.add(new AccountNotificationMessage.Message(NDateTime.now(), message));
            } else {
                accountNotificationMessage = new AccountNotificationMessage(account, message);
                AlertManager.pendingAccountMessages.put(account.AccountID, accountNotificationMessage);
            }
        } else {
            accountNotificationMessage = new AccountNotificationMessage(account, message);
            AlertManager.pendingAccountMessages.put(account.AccountID, accountNotificationMessage);
        }

        account.getDisplayName();

        // Set up the dismissal intent to broadcast.
        Intent deleteIntent = new Intent(T4Application.getContext(), NotificationBroadcastReceiver.class);
        // The dismissal broadcast names the account through the account_id extra.
        deleteIntent.setAction("system_message_notifications_cleared");
        deleteIntent.putExtra("account_id", account.AccountID);

        String dateTime = NDateTime.now().toString("HH:mm:ss dd-MMM-yyyy");
        // The title puts the current time before the message; the body text is the message alone.
        String notificationTitle = String.format(Locale.getDefault(), "%1$s %2$s", dateTime, message);

        String notificationText = message;

        // Create the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                T4Application.getContext(),
                "com.mitetia.notification.system_message");
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationText);
        // Using AccountID.hashCode() as the request code gives each account its own delete
        // PendingIntent; FLAG_CANCEL_CURRENT replaces that account's earlier one, so the extras
        // match this post.
        builder.setDeleteIntent(PendingIntent.getBroadcast(T4Application.getContext(), account.AccountID.hashCode(), deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        builder.setAutoCancel(true);

        // Group the notifications per account.
        builder.setGroup("com.mitetia.t4android.notification.account_" + account.AccountID);

        // The entry holds at least one message at this point; lines are added from last to first,
        // so the newest appears on top.
        if (accountNotificationMessage.messages.size() > 0) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            for (int i = accountNotificationMessage.messages.size() - 1; i >= 0; i--) {
                AccountNotificationMessage.Message currentMessage = accountNotificationMessage.messages.get(i);
                String accountMessageText = currentMessage.time.toString("HH:mm:ss dd-MMM-yyyy");
                String accountNotificationText = String.format(Locale.getDefault(), "%1$s %2$s", accountMessageText, currentMessage.message);
                style.addLine(accountNotificationText);
            }
            builder.setStyle(style);
        }

        // When activated, open the main activity.
        Intent intent = new Intent(T4Application.getContext(), MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(T4Application.getContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        // Tapping the notification opens MainActivity on top of its declared parent stack.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(T4Application.getContext());

        // With the fixed id 0 and no tag, each post replaces the notification this method posted
        // before, whichever account it was for.
        notificationManager.notify(0, builder.build());
    }

    /**
     * Tries every filter on each order in turn and plays the first match. The return ends the
     * whole batch, so at most one sound plays per callback even if later orders would match. An
     * exception from a filter propagates to the caller.
     */
    private synchronized void onOrderAdded(Account account, Position position, List<Order> orders) {
        if (mDestroyed) {
            return;
        }

        for (Order order : orders) {
            for (AlertFilter alertFilter : mAlertFilters) {
                Integer poolID = alertFilter.test(mHost.getUserData().getUser(), account, position, order);
                if (poolID != null) {
                    Log.d(TAG, "onOrderAdded(), Alert: " + alertFilter.alert());
                    playAudioAlert(poolID.intValue());
                    return;
                }
            }
        }
    }

    /**
     * Same first-match rule as onOrderAdded, but each order's tests sit in a try/catch: an order
     * whose checks throw is logged, and the next order is still tried.
     */
    private synchronized void onOrderUpdate(Account account, Position position, List<Order> orders) {
        if (mDestroyed) {
            return;
        }

        for (Order order : orders) {
            try {
                for (AlertFilter alertFilter : mAlertFilters) {
                    Integer poolID = alertFilter.test(mHost.getUserData().getUser(), account, position, order);

                    if (poolID != null) {
                        Log.d(TAG, "onOrderUpdate(), Alert: " + alertFilter.alert());
                        playAudioAlert(poolID.intValue());
                        return;
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "onOrderUpdate(), Error playing alert audio.", ex);
            }
        }
    }

    /**
     * Pending content for one account's notification; the constructor seeds the list with the
     * first message stamped with the current time, and onAccountNotify appends later ones.
     */
    private static class AccountNotificationMessage {
        public static class Message {
            public final NDateTime time;
            public final String message;

            public Message(NDateTime time, String message) {
                this.time = time;
                this.message = message;
            }
        }
        public final Account account;
        public final List<Message> messages = new ArrayList<>();

        public AccountNotificationMessage(Account account, String message) {
            this.account = account;
            this.messages.add(new Message(NDateTime.now(), message));
        }
    }

    /**
     * One alert rule: alert() names it for logging, and test() returns the pool sound ID to play,
     * or null when the order does not qualify.
     */
    private interface AlertFilter {
        AudioAlert alert();
        Integer test(User user, Account account, Position position, Order order);
    }
}
