/*
 * Defines the position-update notification preferences: a text row, an enable switch, the accounts
 * to notify and what a tap on a notification opens. None of these rows is restorable. isEnabled
 * makes the accounts picker and tap action depend on the enable switch, so those two rows are
 * enabled only while notifications are on.
 */
package com.mitetia.application.settings;

import com.mitetia.Resource;
import com.mitetia.application.configuration.Category;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.EditorType;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.SupportedOnIOS;

import java.util.HashSet;
import java.util.Set;

@Category("prefs_notification_settings_title")
public class NotificationSettings extends Configurable {

    public static final int TAG_NOTIFICATIONS_ENABLE_POSITION_NOTIFICATIONS = 10000;
    /**
     * Derived from the enable tag, giving 10010.
     */
    public static final int TAG_NOTIFICATIONS_ON_TAP_ACTION = TAG_NOTIFICATIONS_ENABLE_POSITION_NOTIFICATIONS + 10;

    /**
     * A row with an empty name and no editor that carries only the description key. SupportedOnIOS
     * is false for it.
     */
    @Category("prefs_notification_position_updates_category")
    @PropertyConfig(
            idx = 0,
            name = "",
            description = "prefs_notification_position_updates_description",
            editor = EditorType.None,
            restorable = false
    )
    @SupportedOnIOS(false)
    public String NotificationsDescription = "";

    @Category("prefs_notification_position_updates_category")
    @PropertyConfig(
            idx = 1,
            name = "prefs_notification_enable_position_updates",
            description = "prefs_notification_enable_position_updates_summary",
            editor = EditorType.Switch,
            restorable = false,
            tag = TAG_NOTIFICATIONS_ENABLE_POSITION_NOTIFICATIONS
    )
    public boolean EnablePositionUpdateNotifications = false;

    /**
     * Starts as an empty set, so no account is selected until the picker fills it.
     */
    @Category("prefs_notification_position_updates_category")
    @PropertyConfig(
            idx = 2,
            name = "prefs_notification_position_update_accounts",
            description = "prefs_notification_position_update_accounts_summary",
            editor = EditorType.NotificaitonAccountsPicker,
            restorable = false
    )
    public Set<String> PositionUpdateNotificationAccounts = new HashSet<>();

    /**
     * Defaults to RecentFills, whose stored value is 0.
     */
    @Category("prefs_notification_position_updates_category")
    @DefaultValue("RecentFills")
    @PropertyConfig(
            idx = 3,
            name = "prefs_notification_position_update_tap_action",
            description = "prefs_notification_position_update_tap_action_summary",
            restorable = false,
            tag = TAG_NOTIFICATIONS_ON_TAP_ACTION
    )
    public PositionNotificationTapAction PositionNotificationOnTapAction = PositionNotificationTapAction.RecentFills;

    @Override
    public String configurableName() {
        return Resource.localizeString("prefs_notifications_title");
    }

    /**
     * Names are matched case-sensitively here, unlike GeneralSettings. For example, with
     * notifications off, PositionUpdateNotificationAccounts and PositionNotificationOnTapAction
     * return false and every other name returns true.
     */
    @Override
    public boolean isEnabled(String propertyName) {

        if (propertyName.equals("PositionUpdateNotificationAccounts") && !EnablePositionUpdateNotifications)
            return false;

        // When notifications are on, this also returns true for the tap action, so all rows are
        // enabled.
        return !propertyName.equals("PositionNotificationOnTapAction") || EnablePositionUpdateNotifications;
    }

    @Override
    public String configID() {
        return "Notifications";
    }
}
