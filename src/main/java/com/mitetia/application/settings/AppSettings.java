/*
 * Singleton root of the settings tree that gathers each settings group as an `@IncludeConfig`
 * field whose `idx` fixes its order. It keeps a static list of change handlers that
 * `settingsUpdated` notifies. It also caches a cash formatter that tracks the account cents flag
 * and picks light or dark display settings from the host theme.
 */
package com.mitetia.application.settings;

import com.mitetia.Host;
import com.mitetia.Log;
import com.mitetia.Resource;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.IncludeConfig;
import com.mitetia.application.configuration.serialization.ConfigUtil;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("ALL")
public final class AppSettings extends Configurable {

    private static final String TAG = "AppSettings";
    /**
     * The only instance, since the constructor is private.
     */
    public static final AppSettings instance = new AppSettings();

    private AppSettings() { super(); }

    @Override
    public String configurableName() { return Resource.localizeString("action_settings"); }

    //region Configuration

    @IncludeConfig(idx = 100)
    public final GeneralSettings General = new GeneralSettings();

    @IncludeConfig(idx = 200)
    public final MarketDataSettings MarketData = new MarketDataSettings();

    @IncludeConfig(idx = 300)
    public final AccountDataSettings AccountData = new AccountDataSettings();

    @IncludeConfig(idx = 400)
    public final Tap2TradeSettings Tap2Trade = new Tap2TradeSettings();

    @IncludeConfig(idx = 500)
    public final ContractSettings Contract = new ContractSettings();

    /**
     * Light and dark themes each get their own `DisplaySettings`, at adjacent indexes 600 and 601.
     */
    @IncludeConfig(idx = 600)
    public final DisplaySettings DisplayLight = new DisplaySettings(DisplayTheme.Light);

    @IncludeConfig(idx = 601)
    public final DisplaySettings DisplayDark = new DisplaySettings(DisplayTheme.Dark);

    @IncludeConfig(idx = 700)
    public final SoundSettings Sounds = new SoundSettings();

    @IncludeConfig(idx = 750)
    public final NotificationSettings Notifications = new NotificationSettings();

    @IncludeConfig(idx = 800)
    public final BatteryAndBandwidthSettings BatteryAndBandwidth = new BatteryAndBandwidthSettings();
    //endregion

    //region Settings Change Notification
    private static List<ConfigurationChangedHandler> configChangedHandlers = new CopyOnWriteArrayList<>();
    /**
     * The `contains` check stops one handler from being added twice and then notified twice per
     * change.
     */
    public static void registerForConfigurationChanges(ConfigurationChangedHandler handler) {
        if(!configChangedHandlers.contains(handler))
            configChangedHandlers.add(handler);
    }

    /**
     * Removing a handler that was never registered does nothing.
     */
    @SuppressWarnings("unused")
    public static void unregisterForConfigurationChanges(ConfigurationChangedHandler handler) {
        if (configChangedHandlers.contains(handler))
            configChangedHandlers.remove(handler);
    }

    /**
     * The copy-on-write list lets a handler register or unregister during this loop without a
     * concurrent-modification error. The catch logs a failing handler's exception, so the
     * remaining handlers are still notified.
     */
    private static void onConfigurationChanged(boolean requiresLogout) {
        for (ConfigurationChangedHandler handler : configChangedHandlers) {
            try {
                handler.onConfigurationChanged(requiresLogout);
            } catch (Exception e) {
                Log.e(TAG, "onConfigurationChanged(), Error.", e);
            }
        }
    }

    /**
     * Public entry point for announcing a settings change; `requiresLogout` is passed to every
     * handler unchanged.
     */
    public static void settingsUpdated(boolean requiresLogout) {
        onConfigurationChanged(requiresLogout);
    }

    //endregion

    public void resetToDefaults() {
        ConfigUtil.resetToDefaults(this);
    }

    private DecimalFormat mCashFormatter = null;
    private boolean mCachedFormatterDisplayCents = false;
    /**
     * Rebuilds the formatter only when none exists yet or `DisplayCents` has changed since the
     * last build. With HALF_UP rounding, 1234.5 formats as "1,234.50" with cents and as "1,235"
     * without.
     */
    public DecimalFormat getCashFormat() {
        if (null == mCashFormatter || mCachedFormatterDisplayCents != this.AccountData.DisplayCents) {
            mCachedFormatterDisplayCents = this.AccountData.DisplayCents;
            mCashFormatter = AppSettings.this.AccountData.DisplayCents ?
                    new DecimalFormat("#,##0.00") : new DecimalFormat("#,##0");
            mCashFormatter.setRoundingMode(RoundingMode.HALF_UP);
        }

        return mCashFormatter;
    }

    /**
     * Returns the dark settings only when the host theme equals `Dark`; any other theme gets the
     * light settings.
     */
    public DisplaySettings getDisplaySettings() {
        if(Host.getDisplayTheme().equals(DisplayTheme.Dark))
            return this.DisplayDark;

        return this.DisplayLight;
    }

    @Override
    public String configID() { return "AppSettings"; }

}
