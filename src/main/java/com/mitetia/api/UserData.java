/*
 * Keeps one logged-in user's session state beside the host service: the constructor registers a
 * service message handler and change handlers on four settings sources (app configuration,
 * persistent context settings, quote board layout, chart profiles), and destroy undoes each
 * registration. Login, password-change and messaging-token responses from the service are
 * forwarded to the User object, and a Connected state signal sends the device's messaging token.
 * Each settings change is stamped with the service's remote time. saveSettingsToServer compares
 * those stamps with the last server save and builds one combined XML document, sent to the server
 * when connected and otherwise stored locally. Saving stays off until restoreUserSettings has
 * chosen between the local and server copies by timestamp, while static helpers read and rewrite
 * the recent-login list held by Host.
 */
package com.mitetia.api;

import com.mitetia.Host;
import com.mitetia.Log;
import com.mitetia.Resource;
import com.mitetia.api.user.notification.NotificationConfig;
import com.mitetia.api.usersettings.T4AndroidUserSettingsXmlParser;
import com.mitetia.application.ConfigContext;
import com.mitetia.application.ContextSettings;
import com.mitetia.application.chart.settings.ChartProfiles;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.serialization.ConfigSerializer;
import com.mitetia.application.configuration.serialization.XmlSerializerDelayedWrapper;
import com.mitetia.application.quoteboard.settings.QuoteBoardLayout;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.connection.IMessageHandler;
import com.mitetia.connection.ServerType;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.SimpleSignInMethod;
import com.mitetia.definitions.ThreeState;
import com.mitetia.messages.Message;
import com.mitetia.messages.MsgApplicationSignal;
import com.mitetia.messages.MsgChangePassword;
import com.mitetia.messages.MsgChangePasswordResponse;
import com.mitetia.messages.MsgLogin;
import com.mitetia.messages.MsgLoginResponse2;
import com.mitetia.messages.MsgUserMessagingToken;
import com.mitetia.messages.MsgUserSettings;
import com.mitetia.messages.application.MsgServiceStateChange;
import com.mitetia.util.Base64;
import com.mitetia.util.Pair;
import com.mitetia.util.TextUtils;
import com.mitetia.util.Xml;

import java.io.StringWriter;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

// Holds the logged in user's data.
// Supports: Login details, password changes, and settings restore/store.
public class UserData {
    private static final String RECENT_LOGINS_FILE = "recents";

    /**
     * Written as the v attribute of the root element by buildUserSettings; restoreUserSettings
     * turns saving off when the parsed version is greater than this.
     */
    public static final int SETTINGS_VERSION = 10;

    private static final String TAG = "UserData";
    /**
     * Formats the dt attribute written into each settings document and the timestamps logged when
     * the local copy is chosen over the server copy.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = NDateTime.createDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private final T4HostService mT4Service;
    private final User mUser;
    private final ServerType mServerType;
    private final String mFirm;
    /**
     * Both support details stay "" until setSupportDetails is called, so the getters return "" and
     * not null before then.
     */
    private String mBaseURL = "";
    private String mContactDetail = "";

    /**
     * Static, so one lock is shared by every UserData instance; a save attempt holds it while
     * building and writing the document, and waitForPendingSettingsToSave uses it to detect a save
     * in progress.
     */
    private static final Lock mSettingsLock = new ReentrantLock();
    private boolean mDisableSavingSettings = true; // start with save disabled until settings are restored
    /**
     * These four change stamps are compared with mLastSettingsSavedTime in hasUnSavedSettings;
     * starting at MinValue means nothing counts as changed until a handler fires.
     */
    public NDateTime mLastConfigurationSettingsChange = NDateTime.MinValue;
    public NDateTime mLastContextSettingsChange = NDateTime.MinValue;
    public NDateTime mLastQuoteBoardLayoutChange = NDateTime.MinValue;
    public NDateTime mLastChartProfileChange = NDateTime.MinValue;
    /**
     * Only doSaveSettingsToServer advances this, so a local save leaves the changes counted as
     * unsaved and the next connected save sends them again.
     */
    private NDateTime mLastSettingsSavedTime = NDateTime.MinValue;
    /**
     * A copy-on-write list lets onMessage iterate over a snapshot while handlers register or
     * unregister on other threads.
     */
    private List<IUserDataHandler> mUserDataHandlers = new CopyOnWriteArrayList<IUserDataHandler>();

    // Settings may have been retained due to version conflicts - we need to save these (they were taken directly from the server)
    private List<Pair<String, String>> mRetainedUserSettings = null;

    /**
     * The contains check keeps one entry per handler, so a handler registered twice is still
     * notified once per token response.
     */
    public void registerForUserData(IUserDataHandler userDataHandler) {
        if (!mUserDataHandlers.contains(userDataHandler)) {
            mUserDataHandlers.add(userDataHandler);
        }
    }

    /**
     * Removing a handler that was never registered does nothing.
     */
    public void unregisterForUserData(IUserDataHandler userDataHandler) {
        if (mUserDataHandlers.contains(userDataHandler)) {
            mUserDataHandlers.remove(userDataHandler);
        }
    }

    /**
     * Each registration made here has a matching unregistration in destroy, which the owner must
     * call to stop receiving messages and change callbacks.
     */
    public UserData(T4HostService service, UserLogin login) {
        mT4Service = service;
        mServerType = login.Server;
        mFirm = login.Firm;

        mUser = new User(login);

        mT4Service.registerMessageHandler(mMessageHandler);

        AppSettings.registerForConfigurationChanges(mConfigurationChangedHandler);
        ContextSettings.registerForContextSettingsChanges(mContextSettingsChangedHandler);
        QuoteBoardLayout.registerForConfigurationChanges(mQuoteBoardLayoutChangedHandler);
        ChartProfiles.registerForConfigurationChanges(mChartProfileChangedHandler);
    }

    /**
     * Mirrors the constructor's registrations in the same order; the service is checked for null
     * before unregistering from it.
     */
    public void destroy()
    {
        if (mT4Service != null)
            mT4Service.unregisterMessagehandler(mMessageHandler);

        AppSettings.unregisterForConfigurationChanges(mConfigurationChangedHandler);
        ContextSettings.unregisterForContextSettingsChanges(mContextSettingsChangedHandler);
        QuoteBoardLayout.unregisterForConfigurationChanges(mQuoteBoardLayoutChangedHandler);
        ChartProfiles.unregisterForConfigurationChanges(mChartProfileChangedHandler);
    }

    public boolean getDisableUserSettingsSaving() {
        return mDisableSavingSettings;
    }

    public void setDisableUserSettingsSaving(boolean value) {
        mDisableSavingSettings = value;
    }

    /**
     * Returns false when there is no user, so every role check below yields false in that case.
     */
    private boolean isInRole(String role) {
        if (mUser != null)
            return mUser.isInRole(role);
        return false;
    }

    public boolean inRoleAdministrator() {
        return isInRole("Administrator");
    }

    /**
     * Administrator passes this check without holding RiskManager.
     */
    public boolean inRoleRiskOrAdministrator() {
        return isInRole("RiskManager") || isInRole("Administrator");
    }

    /**
     * Granted by AllAccounts, RiskManager or Administrator.
     */
    public boolean inRoleAllAccounts() {
        return isInRole("AllAccounts") || inRoleRiskOrAdministrator();
    }

    /**
     * Granted by ParentFirm, RiskManager or Administrator.
     */
    public boolean inRoleParentFirm() { return isInRole("ParentFirm") || inRoleRiskOrAdministrator(); }

    public boolean inRoleTimeEntry() {
        return isInRole("TimeEntry");
    }

    public boolean inRolePitTrades() {
        return isInRole("PitTrades");
    }

    /**
     * Charting implies BasicCharting, so a user with only Charting gets true here.
     */
    public boolean inRoleBasicCharting() {
        return isInRole("BasicCharting") || inRoleCharting();
    }

    public boolean inRoleCharting() {
        return isInRole("Charting");
    }

    public boolean inRoleMarketProfile() {
        return isInRole("MarketProfile");
    }

    public boolean inRoleNews() {
        return isInRole("News");
    }

    public boolean inRoleStrategy() {
        return isInRole("Strategy");
    }

    /**
     * The ANTS roles form a chain: a user holding only ANTS3 fails the ANTS1 and ANTS2 checks,
     * reaches inRoleANTS3 and gets true, so higher levels imply lower ones.
     */
    public boolean inRoleANTS1() {
        return isInRole("ANTS1") || inRoleANTS2();
    }

    public boolean inRoleANTS2() {
        return isInRole("ANTS2") || inRoleANTS3();
    }

    public boolean inRoleANTS3() {
        return isInRole("ANTS3");
    }

    /**
     * Same chain as the ANTS roles: ANTSAuto3 implies ANTSAuto2, which implies ANTSAuto1.
     */
    public boolean inRoleANTSAuto1() {
        return isInRole("ANTSAuto1") || inRoleANTSAuto2();
    }

    public boolean inRoleANTSAuto2() {
        return isInRole("ANTSAuto2") || inRoleANTSAuto3();
    }

    public boolean inRoleANTSAuto3() {
        return isInRole("ANTSAuto3");
    }

    /**
     * True only for a Simulator login holding Over2Weeks and not LinkedToLive; it uses the
     * null-guarded role check, while getIsSimOverTwoWeeks applies the same test to mUser directly.
     */
    public boolean isSimOver2Weeks() { return getServerType() == ServerType.Simulator && isInRole("Over2Weeks") && !isInRole("LinkedToLive"); }

    public void setSupportDetails(String baseURL, String contactDetail) {
        mBaseURL = baseURL;
        mContactDetail = contactDetail;
    }

    public String getBaseURL() {
        return mBaseURL;
    }

    public String getContactDetail() {
        return mContactDetail;
    }

    public ServerType getServerType() {
        return mServerType;
    }
    public String getFirm() { return mFirm; }

    public String getUserName() {
        return mUser.getUserName();
    }
    public User getUser() {
        return mUser;
    }
    /**
     * Example: server Simulator, firm "Firm1", user "user1" gives
     * "com.mitetia.t4android.Simulator.firm1.user1.key", the name LoginActivity's biometric login
     * looks up. Changing this format yields a different name for the same user, so a key stored
     * under the old name would not be found.
     */
    public String getBiometricKeyName() {
        // Calculate unique per server/user
        return "com.mitetia.t4android." + this.getServerType().name() + "." + this.getFirm().toLowerCase() + "." + this.getUserName().toLowerCase() + ".key";
    }
    /**
     * Matches the server by its numeric value and the firm and user name without regard to case,
     * returning the first matching recent login or null when none matches.
     */
    public UserLogin getUserLogin() {
        List<UserLogin> recentLogins = getRecentLogins();
        for (UserLogin user : recentLogins) {
            if (user.Server.getValue() == mServerType.getValue() && user.Firm.equalsIgnoreCase(mFirm) && user.UserName.equalsIgnoreCase(mUser.getUserName())) {
                return user;
            }
        }
        return null;
    }

    /**
     * Looks up the stored recent-login entry equal to userInfo by compareTo and returns the
     * inverse of its stored NoPromptSSI flag; an empty list or no match gives false.
     */
    public static boolean getPromptUserToSetupSSI(UserLogin userInfo) {
        List<UserLogin> recentLogins = getRecentLogins();
        if (recentLogins == null)
            recentLogins = new ArrayList<>();

        // Stamps LastUsed on the caller's object only; the recent-login list is not saved here.
        userInfo.LastUsed = NDateTime.now();

        boolean found = false;
        for (int i = 0; i < recentLogins.size(); i++) {
            UserLogin user = recentLogins.get(i);
            if (user.compareTo(userInfo) == 0) { // match = true
                found = true;
                // Return the opposite value (boolean property is "no prompt")
                return !user.NoPromptSSI;
            }
        }

        // Reached only when no entry matched, since a match returns from inside the loop.
        if (!found) {
            // Log error that we couldn't find the item in the list (this should not happen).
            Log.e(TAG, "getPromptUserToSetupSSI(), Not found! User: " + userInfo);
        }
        return false;
    }

    /**
     * Stores the inverse of showPrompt on the matching entry, so passing false sets NoPromptSSI
     * true and a later getPromptUserToSetupSSI returns false; a null list or null user returns
     * without saving.
     */
    public static void setPromptUserToSetupSSI(UserLogin userInfo, boolean showPrompt) {
        List<UserLogin> recentLogins = getRecentLogins();
        if (recentLogins == null || userInfo == null)
            return;

        boolean found = false;
        for (int i = 0; i < recentLogins.size(); i++) {
            UserLogin user = recentLogins.get(i);
            if (user.compareTo(userInfo) == 0) { // match = true
                found = true;
                user.NoPromptSSI = !showPrompt;
                break;
            }
        }

        if (found) {
            // Rewrites the whole list, and saveRecentLogins drops every entry whose Type is not
            // RECENT_LOGIN.
            saveRecentLogins(recentLogins);
            Log.d(TAG, "setPromptUserToSetupSSI(), Saved. User: " + userInfo + ", Prompt: " + showPrompt);
        }
        else {
            // Log error that we couldn't find the item in the list (this should not happen).
            Log.e(TAG, "setPromptUserToSetupSSI(), Not found! User: " + userInfo);
        }
    }

    /**
     * True when the server's token for this user differs from the device's token or position
     * updates are still NotSpecified; false when there is no user or no server token yet.
     */
    public boolean getShouldPromptUserAboutPositionUpdateNotifications() {
        if (mUser != null) {
            MsgUserMessagingToken token = mUser.getUserMessagingToken();
            if (token != null) {
                // A device without a messaging token (null) is registered with "", as a null string is sent.
                String deviceToken = Host.getMessagingToken() == null ? "" : Host.getMessagingToken();
                // Example: device token null becomes "", the server copy holds "", so the tokens
                // match and the answer depends only on whether DeliverPositionUpdates is
                // NotSpecified.
                if (!token.MessaginToken.equals(deviceToken) || token.DeliverPositionUpdates.equals(ThreeState.NotSpecified)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * After storing the config on the user, re-sends the token with the position-update flag
     * currently held; the one-argument overload passes no config, so ConfigJSON is carried over
     * from the existing token.
     */
    public void updateNotificationConfig(NotificationConfig config) {
        getUser().setUserNotificationConfig(config);
        enablePositionUdpdateNotifications(getUser().getUserMessagingToken().DeliverPositionUpdates.equals(ThreeState.True));
    }

    public void enablePositionUdpdateNotifications(boolean enable) {
        enablePositionUdpdateNotifications(enable, null);
    }

    /**
     * Builds a fresh token from the device identifiers supplied by Host and sends it at once
     * through the service.
     */
    public void enablePositionUdpdateNotifications(boolean enable, NotificationConfig notificationConfig) {
        MsgUserMessagingToken token = new MsgUserMessagingToken();
        token.UserID = getUser().getUserID();
        token.DeviceID = Host.getUniqueDeviceID();
        token.MessaginToken = Host.getMessagingToken();
        token.MessagingPKey = Host.getMessagingPKey();
        token.DeliverPositionUpdates = ThreeState.valueOf(enable);

        // Make sure we don't overwrite the existing alert setting (unless this is specified)
        MsgUserMessagingToken existingToken = getUser().getUserMessagingToken();
        // Alert settings are copied only when the existing token has non-empty ConfigJSON;
        // otherwise the new token keeps the message's default values for those fields.
        if (existingToken != null && existingToken.ConfigJSON.length() > 0) {
            token.DeliverUserAlerts = existingToken.DeliverUserAlerts;
            token.ConfigJSON = existingToken.ConfigJSON;
        }

        // A supplied config replaces the copied JSON only when enabling; disabling keeps whatever
        // JSON was copied.
        if (enable && notificationConfig != null) {
            token.ConfigJSON = notificationConfig.buildJSON().toString();
        }

        Log.d(TAG, "registerUserMessagingToken(), msg: " + token);
        mT4Service.sendMessage(token);
    }

    public boolean getIsSimOverTwoWeeks() { return mServerType == ServerType.Simulator && mUser.isInRole("Over2Weeks") && !mUser.isInRole("LinkedToLive"); }

    /**
     * restoreUserSettings calls this before parsing, so persistent context values from a previous
     * user cannot survive into the new session.
     */
    public void clearApplicationState() {
        ContextSettings.persistent.clear();
        Log.d(TAG, "clearApplicationState(), All saved application/context state cleared.");
    }

    public void saveSettingsToServer() {
        // Saving is disabled until settings have been restored, or when they came from a newer version.
        if (mDisableSavingSettings)
            return;

        // Nothing is built when no change stamp is newer than the last server save.
        if (hasUnSavedSettings()) {
            // Connected sends to the server; any other state writes the same document to local
            // storage for restoreUserSettings to compare later.
            if (mT4Service.getServiceState() == T4HostService.ServiceState.Connected)
                doSaveSettingsToServer();
            else
                doSaveSettingsLocally();
        }
        else {
            Log.d(TAG, "saveSettingsToServer(), Settings are unchanged since "
                    + this.mLastSettingsSavedTime.toString("MM/dd/yyyy HH:mm:ss.SSS")
                    + ". Omitting save.");
        }
    }

    /**
     * Waits up to 4 seconds for the shared lock; getting it means no save holds it at that moment,
     * so it is released at once, and a timeout or interrupt simply returns without waiting
     * further.
     */
    public void waitForPendingSettingsToSave() {
        try {
            if (mSettingsLock.tryLock(4000, TimeUnit.MILLISECONDS)) {
                // (Once we get the lock, we immediately release it again).
                mSettingsLock.unlock();
            }
        }
        catch (InterruptedException e) {
            // Ignore.
        }
    }

    /**
     * The retained fragments are appended verbatim to every document built afterwards, until the
     * next restore replaces them.
     */
    public void retainUserSettings(List<Pair<String, String>> settings) {
        mRetainedUserSettings = settings;
    }

    /**
     * The localSettings argument is the fallback document applied when no usable saved settings
     * exist; the locally stored copy is read separately from Host by user ID.
     */
    public void restoreUserSettings(final MsgUserSettings serverSettings, String localSettings) {
        String savedLocalSettings = Host.getLocalSavedSettings(mUser.getUserID());
        NDateTime localTimestamp = T4AndroidUserSettingsXmlParser.parseTimeStamp(savedLocalSettings);
        NDateTime serverTimestamp = T4AndroidUserSettingsXmlParser.parseTimeStamp(serverSettings.Settings);

        // Both timestamps must parse, and the local copy wins only when strictly later: equal
        // times keep the server copy.
        if (localTimestamp != null && serverTimestamp != null && localTimestamp.compareTo(serverTimestamp) > 0) {
            Log.e(TAG, "restoreUserSettings(), Locally saved user settings are newer than server settings. Using locally saved settings. Local: "
                    + localTimestamp.toString(TIMESTAMP_FORMAT) + ", Server: " + serverTimestamp.toString(TIMESTAMP_FORMAT));
            // Overwrites the caller's message, so the parse below reads the local document in
            // place of the server's.
            serverSettings.Settings = savedLocalSettings;
        }

        // Always reset to defaults first (to prevent applying settings from the previous user).
        // This will be overridden if saved settings are found on the server
        AppSettings.instance.resetToDefaults();
        // Reset and clearing come before parsing, so parsed values are laid over defaults rather
        // than over the previous user's state.
        clearApplicationState();

        // Use the new XML parser for Android settings
        int appSettingsVersion = -1;
        // Null or empty settings skip parsing and leave the version at -1.
        if (serverSettings.Settings != null && !serverSettings.Settings.isEmpty()) {
            T4AndroidUserSettingsXmlParser parser = new T4AndroidUserSettingsXmlParser();
            // The parser's return value is the settings version; a negative result is handled the
            // same as having no saved settings.
            appSettingsVersion = parser.parse(serverSettings);
            retainUserSettings(parser.getRetainedSettings());
        }

        if (appSettingsVersion < 0) {
            // No usable saved settings were found: apply the default settings
            serverSettings.Settings = localSettings;
            new T4AndroidUserSettingsXmlParser().parse(serverSettings);
            this.setDisableUserSettingsSaving( false);
        }
        else {
            // If the settings were from a newer version, don't allow settings saving (just in case they get overwritten).
            if (appSettingsVersion > SETTINGS_VERSION)
                this.setDisableUserSettingsSaving(true);
            else
                this.setDisableUserSettingsSaving(false);

            // Restore the last selected account
            this.mT4Service.getAccountData().restoreActiveAccount();
        }
    }

    /**
     * Example: if the quote board changed at 10:05 and the last server save was at 10:00, the
     * third comparison is positive and a save follows; with every stamp still at MinValue it
     * returns false.
     */
    private boolean hasUnSavedSettings() {
        // Check each of the timestamps (if they were updated since the last save, attempt to resave).
        return mLastConfigurationSettingsChange.compareTo(mLastSettingsSavedTime) > 0 ||
               mLastContextSettingsChange.compareTo(mLastSettingsSavedTime) > 0 ||
               mLastQuoteBoardLayoutChange.compareTo(mLastSettingsSavedTime) > 0 ||
               mLastChartProfileChange.compareTo(mLastSettingsSavedTime) > 0;
    }

    private void doSaveSettingsToServer() {
        // tryLock does not wait: if another save holds the lock this call does nothing, and
        // because the saved time is not advanced the changes remain pending for the next call.
        if (mSettingsLock.tryLock()) {
            try {
                String settings = buildUserSettings();
                if (!settings.isEmpty()) {
                    // Stamped before sending, so any change stamped after this moment counts as
                    // unsaved on the next check.
                    mLastSettingsSavedTime = mT4Service.getRemoteTime();
                    Log.d(TAG, "doSaveSettingsToServer(), Saving to server: %s", settings);
                    MsgUserSettings settingsMsg = new MsgUserSettings();
                    settingsMsg.UserID = mUser.getUserID();
                    settingsMsg.Settings = settings;
                    // Uses the same Filename as requestUserSettings.
                    settingsMsg.Filename = "Android";
                    mT4Service.sendMessage(settingsMsg);
                } else {
                    Log.e(TAG, "doSaveSettingsToServer(), Failed to save user settings to the server.");
                }
            } catch (Exception ex) {
                Log.e(TAG, "doSaveSettingsToServer(), Error.", ex);
            } finally {
                mSettingsLock.unlock();
            }
        }
    }

    /**
     * Does not touch mLastSettingsSavedTime, so these changes are still treated as unsaved once
     * the service is connected again.
     */
    private void doSaveSettingsLocally() {
        // Save the settings to a local file for restoring next time we connect to the server.
        if (mSettingsLock.tryLock()) {
            try {
                String settings = buildUserSettings();
                if (!settings.isEmpty()) {
                    Log.d(TAG, "doSaveSettingsLocally(), Settings saved locally: %s", settings);
                    Host.saveLocalSettings(mUser.getUserID(), settings);
                } else {
                    Log.e(TAG, "doSaveSettingsLocally(), Failed to save user settings to the server.");
                }
            } catch (Exception ex) {
                Log.e(TAG, "doSaveSettingsLocally(), Error.", ex);
            } finally {
                mSettingsLock.unlock();
            }
        }
    }

    /**
     * Builds one document: a t4android root carrying v and dt, then the AppSettings XML, a
     * context_settings block, the quote board layout XML, the chart profiles XML and any retained
     * fragments; any exception escaping the sections yields "", which both callers treat as a
     * failed save.
     */
    private String buildUserSettings() {
        try {
            StringBuilder buffer = new StringBuilder();
            // dt uses the service's remote time, the same clock as the change stamps, so
            // restoreUserSettings compares like with like.
            String timestamp = "dt=\"" + mT4Service.getRemoteTime().toString(TIMESTAMP_FORMAT) + "\"";
            buffer.append("<t4android v=\"" + SETTINGS_VERSION + "\" " + timestamp + ">");

            {
                // Include the serialized AppSettings
                XmlSerializerDelayedWrapper serializer = new XmlSerializerDelayedWrapper(Xml.newSerializer());
                StringWriter writer = new StringWriter();
                try {
                    serializer.setOutput(writer);

                    ConfigSerializer configSerializer = new ConfigSerializer(ConfigContext.Default);
                    // Only values that differ from their defaults are written.
                    configSerializer.serializeConfigSettings(serializer, AppSettings.instance, "AppSettings", false /*includeDefaultValues*/);
                    serializer.endDocument();
                }
                catch (Exception e) {
                    // A serializer error is logged and whatever had already reached the writer is
                    // still appended below.
                    Log.e(TAG, "buildUserSettings(), Error serializing configurable: " + e);
                }

                // Write the XML config settings
                buffer.append(writer.toString());
            }

            {
                // Include the persistent (context) settings
                buffer.append("<context_settings>");
                // Entries whose type code is "" (unsupported or null values) are skipped, so
                // toString is never called on them.
                Map<String, Object> contextItems = ContextSettings.persistent.getAllContextSettings();

                for (Map.Entry<String, Object> entry : contextItems.entrySet()) {
                    String type = getSettingType(entry.getValue());
                    // XML-looking strings go inside CDATA unencoded; every other value is
                    // HTML-encoded so characters such as < or & cannot break the surrounding
                    // markup.
                    if (type.equals("x")) {
                        // XML root node - don't encode - just save as CDATA
                        buffer.append("<setting name=\"").append(entry.getKey()).append("\" type=\"").append(type).append("\"><![CDATA[");
                        buffer.append(entry.getValue().toString());
                        buffer.append("]]></setting>");
                    } else if (!type.isEmpty()) {
                        buffer.append("<setting name=\"").append(entry.getKey()).append("\" type=\"").append(type).append("\">");
                        buffer.append(TextUtils.htmlEncode(entry.getValue().toString()));
                        buffer.append("</setting>");
                    }
                }
                buffer.append("</context_settings>");
            }

            {
                // Include the quote board layout settings - serialized
                XmlSerializerDelayedWrapper serializer = new XmlSerializerDelayedWrapper(Xml.newSerializer());
                StringWriter writer = new StringWriter();
                try {
                    serializer.setOutput(writer);
                    QuoteBoardLayout.saveToXML(serializer);
                    serializer.endDocument();
                } catch (Exception e) {
                    Log.e(TAG, "buildUserSettings(), Error serializing quote board layout: " + e);
                }

                // Write the XML config settings
                buffer.append(writer.toString());
            }

            {
                // Include the chart profiles - serialized
                XmlSerializerDelayedWrapper serializer = new XmlSerializerDelayedWrapper(Xml.newSerializer());
                StringWriter writer = new StringWriter();
                try {
                    serializer.setOutput(writer);
                    ChartProfiles.saveChartProfilesToXML(serializer);
                    serializer.endDocument();
                } catch (Exception e) {
                    Log.e(TAG, "buildUserSettings(), Error serializing chart profiles: " + e);
                }

                // Write the XML config settings
                buffer.append(writer.toString());
            }

            // Append any settings that we have until now omitted (due to version changes between the app and the server)
            if (mRetainedUserSettings != null) {
                // Only the second element of each pair is written, in list order.
                for (Pair<String, String> retainedSetting : mRetainedUserSettings) {
                    buffer.append(retainedSetting.second);
                }
            }

            buffer.append("</t4android>");
            return buffer.toString();
        }
        catch (Exception e) {
            Log.e(TAG, "buildUserSettings(), Error.", e);
            return "";
        }
    }

    /**
     * Matches a string whose first non-whitespace character is '<'; DOTALL lets the rest span
     * lines. Example: "  <root/>" matches and becomes type x, while "a<b" does not and stays type
     * s.
     */
    private Pattern xmlPattern = Pattern.compile("^\\s*<.*$", Pattern.DOTALL);

    /**
     * Maps a value to the one-letter type code written on its setting element; String is tested
     * first so XML roots get x, and a null or unlisted type returns "", which makes
     * buildUserSettings skip the entry.
     */
    private String getSettingType(Object value) {
        if (value instanceof String) {
            String strValue = (String)value;

            // Detect strings which are actually XML roots.
            if (xmlPattern.matcher(strValue).matches()) {
                return "x";
            }

            return "s";
        }

        if (value instanceof Integer) {
            return "i";
        }
        if (value instanceof Double) {
            return "d";
        }
        if (value instanceof Float) {
            return "f";
        }
        if (value instanceof Boolean) {
            return "b";
        }
        if (value instanceof Long) {
            return "l";
        }
        if (value instanceof Set) {
            return "m";
        }
        return "";
    }

    /**
     * An empty Settings field with the same Filename used for saving; the reply arrives through
     * onMessage under the UserSettings case.
     */
    public void requestUserSettings() {
        MsgUserSettings settingsMsg = new MsgUserSettings();
        settingsMsg.UserID = mUser.getUserID();
        settingsMsg.Settings = "";
        settingsMsg.Filename = "Android";
        mT4Service.sendMessage(settingsMsg);
    }

    /**
     * Routes service messages by type; types not listed here are ignored.
     */
    private void onMessage(Message message) {
        switch (message.getMessageType())
        {
            case LoginResponse2:
            {
                processLoginResponse((MsgLoginResponse2) message);
                break;
            }
            case ChangePasswordResponse:
            {
                processPasswordChangeResponse((MsgChangePasswordResponse) message);
                break;
            }
            case UserSettings:
            {
                processUserSettings((MsgUserSettings) message);
                break;
            }
            case UserMessagingToken:
            {
                // The User processes the response first, so each handler receives it already
                // updated.
                if (mUser != null) {
                    mUser.processUserMessagingTokenResponse((MsgUserMessagingToken)message);
                    for (IUserDataHandler handler : mUserDataHandlers) {
                        handler.onUserMessagingTokenResponse(mUser);
                    }
                }
                break;
            }
            case SignalMessage:
            {
                MsgApplicationSignal signalMessage = (MsgApplicationSignal)message;
                switch (signalMessage.getSignal())
                {
                    case ServiceStateChange:
                    {
                        // The signal is read again as a state-change message; only a change to
                        // Connected triggers an action.
                        MsgServiceStateChange ssm = (MsgServiceStateChange)message;
                        switch (ssm.getNewState())
                        {
                            case Connected:
                                requestUserMessagingTokenOnLogin();
                                break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    private void processUserSettings(MsgUserSettings value) {
    }

    private void processLoginResponse(MsgLoginResponse2 message) {
        mUser.processLoginResponse(message);
    }

    private void processPasswordChangeResponse(MsgChangePasswordResponse message) {
        mUser.processPasswordChangeResponse(message);
    }

    private void requestUserMessagingTokenOnLogin() {
        // Skipped while the user ID is still empty; the token is sent without setting
        // DeliverPositionUpdates.
        if (!mUser.getUserID().isEmpty()) {
            MsgUserMessagingToken token = new MsgUserMessagingToken();
            token.UserID = mUser.getUserID();
            token.DeviceID = Host.getUniqueDeviceID();
            token.MessaginToken = Host.getMessagingToken();
            token.MessagingPKey = Host.getMessagingPKey();
            mT4Service.sendMessage(token);
        }
    }

    // Apply login/ biometric settings to this User instance given the external signature
    public void setSignature(Signature signature) {
        mUser.setSignature(signature);
    }

    // Get the User login detail to send in the MsgLogin
    public void getLoginDetail(MsgLogin msg, byte[] salt) {
        // Get the raw login detail (with BIO handling)
        mUser.getLoginDetail(msg, salt, getBiometricKeyName());

        // Add the additional required details
        msg.Firm = mFirm;
        // Assigned after the User has filled the message, so these values are the ones sent even
        // if the User set the same fields.
        msg.AppName = Host.getApplicationName(mServerType);
        msg.AppLicense = Host.getApplicationLicense(mServerType);
        msg.APISystem = 4;
    }


    // Create a MsgLogin here from the stored signature and the signed data
    // Called at app login time when logging in with biometrics
    public void getLoginDetailWithSignature(MsgLogin msg, byte[] signed) {
        // Runs with no salt and must come first, so the Base64-encoded signed bytes and the Bio
        // method set below are not replaced.
        mUser.getLoginDetail(msg, null, getBiometricKeyName());
        msg.Password = Base64.encodeBytes(signed);
        msg.SSIMethod = SimpleSignInMethod.Bio;

        msg.Firm = mFirm;
        msg.AppName = Host.getApplicationName(mServerType);
        msg.AppLicense = Host.getApplicationLicense(mServerType);
        msg.APISystem = 4;
    }

    /**
     * Returns "" once the message is sent, or a localized error text when the User builds no
     * message.
     */
    public String changePassword(String oldPwd, String newPwd) {
        MsgChangePassword msg = mUser.changePassword(oldPwd, newPwd);
        if (msg != null) {
            mT4Service.sendMessage(msg);
            return "";
        }
        else {
            return Resource.localizeString("pwdchg_error_not_connected");
        }
    }

    /**
     * Creates a new recent-login data object on each call and returns its list.
     */
    public static List<UserLogin> getRecentLogins() {
        return Host.createRecentLoginData().getRecentLogins();
    }

    public static void saveRecentLogins(List<UserLogin> userLogins) {

        //only save user logins of type 0
        List<UserLogin> _userLogins = new ArrayList<>();
        for(UserLogin uLogin : userLogins){
            // Entries of any other type are left out of what is written, so they disappear from
            // the stored list.
            if(uLogin.Type == UserLogin.RECENT_LOGIN)
                _userLogins.add(uLogin);
        }

        Host.createRecentLoginData().saveRecentLogins(_userLogins);
    }

    /**
     * Forwards each service message to onMessage on whatever thread the service delivers it.
     */
    private IMessageHandler mMessageHandler = new IMessageHandler() {
        @Override
        public void onMessage(Message message) {
            UserData.this.onMessage(message);
        }
    };

    private Configurable.ConfigurationChangedHandler mConfigurationChangedHandler = new Configurable.ConfigurationChangedHandler() {
        @Override
        public void onConfigurationChanged(boolean supressed) {
            // Suppressed changes neither stamp nor save; otherwise the stamp is set before
            // saveSettingsToServer so hasUnSavedSettings sees the change.
            if (!supressed) {
                Log.d(TAG, "UserData.onConfigurationChanged(), Configuration settings changed, saving to server.");
                mLastConfigurationSettingsChange = mT4Service.getRemoteTime();
                saveSettingsToServer();
            }
        }
    };

    // On context settings changed handler
    private ContextSettings.ContextSettingsChangedHandler mContextSettingsChangedHandler = new ContextSettings.ContextSettingsChangedHandler() {
        @Override
        public ContextSettings.ContextType getContextType() {
            // Limits this handler to persistent context settings, the only kind buildUserSettings
            // writes.
            return ContextSettings.ContextType.Persistent;
        }

        @Override
        public void onContextSettingsChanged() {
            Log.d(TAG, "UserData.onContextSettingsChanged(), Context settings (persistent) changed. Updating timestamp.");
            // Only stamps, without saving: these changes go out with the next save triggered by
            // the configuration, quote board or chart handler.
            mLastContextSettingsChange = mT4Service.getRemoteTime();
        }
    };

    // On quote board layout changed handler
    private Configurable.ConfigurationChangedHandler mQuoteBoardLayoutChangedHandler = new Configurable.ConfigurationChangedHandler() {
        @Override
        public void onConfigurationChanged(boolean supressed) {
            if (!supressed) {
                Log.d(TAG, "UserData.onConfigurationChanged(), Quote board layout changed, saving to server.");
                // Same stamp-then-save order as the configuration handler, tracked on its own
                // stamp.
                mLastQuoteBoardLayoutChange = mT4Service.getRemoteTime();
                saveSettingsToServer();
            }
        }
    };

    // On chart profiles changed handler
    private Configurable.ConfigurationChangedHandler mChartProfileChangedHandler = new Configurable.ConfigurationChangedHandler() {
        @Override
        public void onConfigurationChanged(boolean supressed) {
            if (!supressed) {
                Log.d(TAG, "UserData.onConfigurationChanged(), Chart profile changed, saving to server.");
                // Same stamp-then-save order, tracked on the chart profile stamp.
                mLastChartProfileChange = mT4Service.getRemoteTime();
                saveSettingsToServer();
            }
        }
    };


}
