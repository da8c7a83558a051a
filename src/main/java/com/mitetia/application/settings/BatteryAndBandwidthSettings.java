/*
 * Holds the battery and bandwidth preferences: two boolean switches plus two button entries that
 * the annotations point at system battery-optimization screens. The two button fields carry no
 * value and exist for their annotations. `filterProperty` picks between the two button entries
 * according to the host's battery-optimization state.
 */
package com.mitetia.application.settings;

import com.mitetia.Host;
import com.mitetia.Resource;
import com.mitetia.application.configuration.Category;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.EditorType;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.RequiresAndroidSDKVersion;
import com.mitetia.application.configuration.SupportedOnIOS;

@Category("prefs_bandwidth_title")
public class BatteryAndBandwidthSettings extends Configurable {

    @Category("prefs_battery_category")
    @DefaultValue("false")
    @PropertyConfig(name = "prefs_battery_preventscreendimming", description = "prefs_battery_preventscreendimming_summary", idx = 0)
    @SupportedOnIOS(false)
    public boolean PreventScreenDimming = false;

    /**
     * Annotated for SDK version 23 and above, and marked unsupported on iOS.
     */
    @Category("prefs_battery_category")
    @DefaultValue("true")
    @PropertyConfig(name = "prefs_battery_promptdisablebatteryoptimizations", description = "prefs_battery_promptdisablebatteryoptimizations_summary", idx = 1)
    @RequiresAndroidSDKVersion(equalOrGreaterThan = 23)
    @SupportedOnIOS(false)
    public boolean PromptDisableBatteryOptimizations = true;

    /**
     * Its value is always null; the settings entry comes only from its annotations. `restorable =
     * false` marks it as outside the restorable values.
     */
    @Category("prefs_battery_category")
    @PropertyConfig(name = "prefs_battery_disableandroidoptimizations", description = "prefs_battery_disableandroidoptimizations_summary", editor = EditorType.Button, restorable = false, idx = 2)
    @RequiresAndroidSDKVersion(equalOrGreaterThan = 23)
    @SupportedOnIOS(false)
    @ButtonConfig(targetAction = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
    private final Object DisableBatteryOptimizations = null;

    /**
     * Shares the name key and `idx` 2 with the field above but uses a different summary and target
     * action. `filterProperty` gives the two fields opposite results.
     */
    @Category("prefs_battery_category")
    @PropertyConfig(name = "prefs_battery_disableandroidoptimizations", description = "prefs_battery_disableandroidoptimizations_summary_off", editor = EditorType.Button, restorable = false, idx = 2)
    @RequiresAndroidSDKVersion(equalOrGreaterThan = 23)
    @SupportedOnIOS(false)
    @ButtonConfig(targetAction = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")
    private final Object DisableBatteryOptimizationsOff = null;

    public BatteryAndBandwidthSettings() {
        super();
    }

    @Override
    public String configurableName() {
        return Resource.localizeString("prefs_bandwidth_title");
    }

    @Override
    public String configID() { return "BatteryAndBandwidth"; }

    /**
     * For a given host state, the two button properties always get opposite results. Every other
     * property name defers to the base class.
     */
    @Override
    public boolean filterProperty(String propertyName) {
        if(propertyName == "DisableBatteryOptimizations") {
            return !Host.getBatteryOptimizationEnabled();
        }

        if(propertyName == "DisableBatteryOptimizationsOff") {
            return Host.getBatteryOptimizationEnabled();
        }

        return super.filterProperty(propertyName);
    }

}
