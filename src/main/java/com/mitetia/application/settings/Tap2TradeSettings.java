/*
 * Holds order-entry preferences: confirmation prompts, drag revision, order volume controls, which
 * order-type and order buttons appear, and which position figures are shown. Two overrides tie
 * settings together. isEnabled reports an editor as disabled while the switch it depends on is
 * false. filterProperty returns true for ChartSafePrompting once a confirmation method other than
 * None is chosen. showPosition folds the position switches into one flag for callers.
 */
package com.mitetia.application.settings;

import com.mitetia.Resource;
import com.mitetia.application.configuration.Beta;
import com.mitetia.application.configuration.Category;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.EditorType;
import com.mitetia.application.configuration.FilterWhenDisabled;
import com.mitetia.application.configuration.NumberFormatF;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.SupportedOnIOS;

@Category("prefs_contract_title")
public class Tap2TradeSettings extends Configurable {

    /**
     * True only when ShowPostion is on and at least one of the four detail flags is on. With the
     * defaults (net and PL true) it is true. With ShowPostion true but all four flags false it is
     * false, even though the master switch is on.
     */
    public boolean showPosition() {
        return ShowPostion && (ShowNetPostion || ShowPositionPL || ShowPositionRPL || ShowPositionUPL);
    }

    /**
     * Defaults to None, which is also the only value under which ChartSafePrompting is not
     * filtered.
     */
    @Category("prefs_contract_submission_confirmation_category")
    @PropertyConfig(name = "prefs_contract_confirmationmethod", description = "prefs_contract_confirmationmethod_summary", idx = 100)
    @DefaultValue("None")
    public ConfirmationMethod OrderConfirmationMethod = ConfirmationMethod.None;

    /**
     * filterProperty returns true for this field whenever OrderConfirmationMethod is not None. It
     * is also marked as not supported on iOS.
     */
    @Category("prefs_contract_submission_confirmation_category")
    @PropertyConfig(name = "prefs_contract_chartsafeprompting", description = "prefs_contract_chartsafeprompting_summary", idx = 101)
    @SupportedOnIOS(false)
    @DefaultValue("true")
    public boolean ChartSafePrompting = true;

    @Category("prefs_contract_submission_confirmation_category")
    @PropertyConfig(name = "prefs_contract_confirmdelayed", description = "prefs_contract_confirmdelayed_summary", idx = 101)
    @DefaultValue("true")
    public boolean ConfirmDelayedSubmission = true;

    @Category("prefs_contract_submission_confirmation_category")
    @PropertyConfig(name = "prefs_contract_confirmpullall", description = "prefs_contract_confirmpullall_summary", idx = 102)
    @DefaultValue("true")
    public boolean ConfirmPullAll = true;

    @Category("prefs_contract_submission_confirmation_category")
    @PropertyConfig(name = "prefs_contract_confirmflatten", description = "prefs_contract_confirmflatten_summary", idx = 103)
    @DefaultValue("true")
    public boolean ConfirmFlatten = true;

    @Category("prefs_contract_submission_confirmation_category")
    @PropertyConfig(name = "prefs_contract_displayorderacknowledgments", description = "prefs_contract_displayorderacknowledgments_summary", idx = 104)
    @DefaultValue("true")
    public boolean DisplayOrderAcknowledgements = true;

    @Category("prefs_contract_revision_category")
    @PropertyConfig(name = "prefs_contract_dragrevise", description = "prefs_contract_dragrevise_summary", idx = 200)
    @DefaultValue("All")
    public DragRevise DragReviseMethod = DragRevise.All;

    @Category("prefs_contract_volume_controls")
    @PropertyConfig(name = "prefs_contract_remember_contract_volume", description = "prefs_contract_remember_contract_volume_summary", idx = 200)
    @DefaultValue("true")
    public boolean RememberContractVolume = true;

    /**
     * NumberFormatF declares a 0 to 100000 range with whole-number steps and no decimals shown.
     * The int field itself is not range-checked here.
     */
    @Category("prefs_contract_volume_controls")
    @PropertyConfig(name = "prefs_default_contract_volume", description = "prefs_default_contract_volume_summary", idx = 201)
    @NumberFormatF(minValue = 0.0f, maxValue = 100000.0f, increment = 1.0f, displayDecimals = 0)
    @DefaultValue("0")
    public int DefaultContractVolumeValue = 0;

    /**
     * Switch that controls the AutoResetVolumeValue editor. It starts false, so that editor starts
     * disabled.
     */
    @Category("prefs_contract_volume_controls")
    @PropertyConfig(name = "prefs_contract_auto_reset_volume", description = "prefs_contract_auto_reset_volume_summary", idx = 202, editor = EditorType.Switch)
    @DefaultValue("false")
    public boolean AutoResetVolume = false;

    /**
     * Tied to AutoResetVolume through isEnabled. It is the only dependent field in this class that
     * also carries FilterWhenDisabled.
     */
    @Category("prefs_contract_volume_controls")
    @PropertyConfig(name = "prefs_contract_auto_reset_volume_value", description = "prefs_contract_auto_reset_volume_value_summary", idx = 203)
    @NumberFormatF(minValue = 0.0f, maxValue = 100000.0f, increment = 1.0f, displayDecimals = 0)
    @DefaultValue("0")
    @FilterWhenDisabled
    public int AutoResetVolumeValue = 0;

    @Category("prefs_contract_volume_controls")
    @PropertyConfig(name = "prefs_contract_usedevicevolumebuttons", description = "prefs_contract_usedevicevolumebuttons_summary", idx = 204, editor = EditorType.Switch)
    @SupportedOnIOS(false)
    @DefaultValue("true")
    public boolean UseDeviceVolumeButtons = true;

    /**
     * Disabled in isEnabled while UseDeviceVolumeButtons is false, and like that switch it is
     * marked as not supported on iOS. The declared range is 0 to 1000 in steps of 1.
     */
    @Category("prefs_contract_volume_controls")
    @PropertyConfig(name = "prefs_devicevolumeincrement", description = "prefs_devicevolumeincrement_summary", idx = 205)
    @NumberFormatF(minValue = 0.0f, maxValue = 1000.0f, increment = 1.0f, displayDecimals = 0)
    @SupportedOnIOS(false)
    @DefaultValue("1")
    public int DeviceVolumeIncrement = 1;

    @Category("prefs_contract_order_type_controls")
    @PropertyConfig(name = "prefs_contract_order_type_show_trail_button", description = "prefs_contract_order_type_show_trail_button_summary", idx = 275)
    @DefaultValue("false")
    public boolean ShowTrailButton = false;

    @Category("prefs_contract_order_type_controls")
    @PropertyConfig(name = "prefs_contract_order_type_show_gtc_button", description = "prefs_contract_order_type_show_gtc_button_summary", idx = 276)
    @DefaultValue("true")
    public boolean ShowGTCButton = true;

    @Category("prefs_contract_order_type_controls")
    @PropertyConfig(name = "prefs_contract_order_type_show_mx_button", description = "prefs_contract_order_type_show_mx_button_summary", idx = 277)
    @DefaultValue("false")
    public boolean ShowMaxShowButton = false;

    /**
     * Marked Beta, the only field in this class with that annotation.
     */
    @Beta
    @Category("prefs_contract_order_type_controls")
    @PropertyConfig(name = "prefs_contract_order_type_show_alert_button", description = "prefs_contract_order_type_show_alert_button_summary", idx = 278)
    @DefaultValue("true")
    public boolean ShowAlertButton = true;

    @Category("prefs_contract_order_controls")
    @PropertyConfig(name = "prefs_contract_reset_ordertype", description = "prefs_contract_reset_ordertype_summary", idx = 300)
    @DefaultValue("false")
    public boolean ResetOrderType  = false;

    @Category("prefs_contract_order_controls")
    @PropertyConfig(name = "prefs_contract_show_pull_button", description = "prefs_contract_show_pull_button_summary", idx = 301)
    @DefaultValue("true")
    public boolean ShowPullButton = true;

    @Category("prefs_contract_order_controls")
    @PropertyConfig(name = "prefs_contract_show_flatten", description = "prefs_contract_show_flatten_summary", idx = 302)
    @DefaultValue("true")
    public boolean ShowFlattenButton = true;

    @Category("prefs_contract_order_controls")
    @PropertyConfig(name = "prefs_contract_pullonflatten", description = "prefs_contract_pullonflatten_summary", idx = 303)
    @DefaultValue("false")
    public boolean PullOnFlatten = false;

    /**
     * Master switch for the position group. isEnabled disables the four fields below while it is
     * false, and showPosition requires it to be true.
     */
    @Category("prefs_contract_position_category")
    @PropertyConfig(name = "prefs_contract_position_show", description = "prefs_contract_position_show_summary", idx = 401, editor = EditorType.Switch)
    @DefaultValue("true")
    public boolean ShowPostion = true;

    /**
     * One of the four detail flags checked by showPosition. This flag and ShowPositionPL start
     * true, while RPL and UPL start false.
     */
    @Category("prefs_contract_position_category")
    @PropertyConfig(name = "prefs_contract_position_show_net", description = "empty", idx = 402)
    @DefaultValue("true")
    public boolean ShowNetPostion = true;

    @Category("prefs_contract_position_category")
    @PropertyConfig(name = "prefs_contract_position_show_pl", description = "empty", idx = 403)
    @DefaultValue("true")
    public boolean ShowPositionPL = true;

    @Category("prefs_contract_position_category")
    @PropertyConfig(name = "prefs_contract_position_show_rpl", description = "empty", idx = 404)
    @DefaultValue("false")
    public boolean ShowPositionRPL = false;

    @Category("prefs_contract_position_category")
    @PropertyConfig(name = "prefs_contract_position_show_upl", description = "empty", idx = 405)
    @DefaultValue("false")
    public boolean ShowPositionUPL = false;

    /**
     * Uses the same localization key as the class-level Category annotation.
     */
    @Override
    public String configurableName() { return Resource.localizeString("prefs_contract_title");}

    /**
     * Names are compared with equals, so the match is exact and case-sensitive. Every other name
     * returns false whatever the confirmation method.
     */
    @Override
    public boolean filterProperty(String propertyName) {
        // Only ChartSafePrompting is filtered, and only while an order confirmation method is set
        return propertyName.equals("ChartSafePrompting") && OrderConfirmationMethod != ConfirmationMethod.None;
    }

    /**
     * Each check pairs a dependent field name with the switch it depends on, and any name not
     * listed, including the switches themselves, returns true. Example: with ShowPostion false,
     * "ShowPositionPL" gives false but "ShowPostion" gives true, so the master switch can still be
     * turned back on. The strings must match the field names exactly, so renaming a field without
     * updating its string here drops its dependency without any error.
     */
    @Override
    public boolean isEnabled(String propertyName) {
        // Disable AutoResetVolumeValue editor if AutoResetVolume is false
        if (propertyName.equals("AutoResetVolumeValue") && !AutoResetVolume) return false;
        // Disable device volume increment if UseDeviceVolumeButtons is false
        if (propertyName.equals("DeviceVolumeIncrement") && !UseDeviceVolumeButtons) return false;

        // Disable position settings if ShowPostion is false
        if (propertyName.equals("ShowNetPostion") && !ShowPostion) return false;
        // The four position checks share one condition. A new position flag needs a matching line
        // here and a matching term in showPosition to behave like the others.
        if (propertyName.equals("ShowPositionPL") && !ShowPostion) return false;
        if (propertyName.equals("ShowPositionRPL") && !ShowPostion) return false;
        if (propertyName.equals("ShowPositionUPL") && !ShowPostion) return false;


        return true;
    }
    @Override
    public String configID() {
        return "Tap2Trade";
    }

}
