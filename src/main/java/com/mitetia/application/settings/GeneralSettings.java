/*
 * Defines the general preferences: password change, inactivity log-off, PIN and biometric unlock,
 * privacy toggles, interface sounds and settings import. Annotated fields become rows; Category
 * groups them and PropertyConfig sets their order, text keys, editor and tag. Button rows are
 * fields with no value that carry a ButtonConfig naming the activity or system action to open.
 * Five unannotated device flags, set from outside this class, drive filterProperty and isEnabled.
 * Those two methods decide per property name which unlock options apply to the current device and
 * 2FA state.
 */
package com.mitetia.application.settings;

import com.mitetia.Host;
import com.mitetia.Resource;
import com.mitetia.application.configuration.Category;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.EditorType;
import com.mitetia.application.configuration.NumberFormatF;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.RequiresRole;
import com.mitetia.application.configuration.UserRole;

@Category("prefs_general_title")
public class GeneralSettings extends Configurable {

	// SSI Unlock Options
	public static final int TAG_SSI_USE_PIN_CODE = 1;
	/**
	 * Tag attached to every biometric switch: fingerprint, Touch ID and Face ID.
	 */
	public static final int TAG_SSI_USE_BIOMETRIC = 2;
	public static final int TAG_SSI_NOPROMPT = 3;

	public static final int TAG_UPDATE_FILTER_ON_CHANGE = 3;

	/**
	 * Device capability flags carry no PropertyConfig, so they are not rows themselves. They are
	 * read only by filterProperty and isEnabled below.
	 */
	public boolean DeviceFingerprintReader = false;
	public boolean DeviceFingerprintRegistered = false;
	public boolean DeviceSupportsTouchID = false;
	public boolean DeviceSupportsFaceID = false;
	public boolean Device2FAAuthorized = false;

	/**
	 * The field holds no value. It exists to carry the annotations that make this a button opening
	 * the password-change activity, and restorable is false.
	 */
	@Category("prefs_general_security")
	@PropertyConfig(
			idx = 0,
			name = "prefs_general_changepassword",
			description = "prefs_general_changepassword_summary",
			editor = EditorType.Button,
			restorable = false
	)
	@ButtonConfig(
			targetClass = "com.mitetia.t4android.passwordchange.PasswordChangeActivity",
			targetPackage = "com.mitetia.t4android"
	)
	private final Object ChangePassword = null;

	@Category("prefs_general_security")
	@DefaultValue("false")
	@PropertyConfig(
			idx = 1,
			name = "prefs_timeout_inactivity_enabled",
			description = "prefs_timeout_inactivity_enabled_summary",
			editor = EditorType.Switch
	)
	@RequiresRole(UserRole.NotAllowed)
	public boolean AutoLogOff = false;

	/**
	 * Accepts whole minutes from 1 to 1440, which is 24 hours, in steps of 1 with no decimals. The
	 * default of 30 is given both in DefaultValue and in the initializer.
	 */
	@Category("prefs_general_security")
	@DefaultValue("30")
	@NumberFormatF(maxValue = 1440, minValue = 1, increment = 1, displayDecimals = 0)
	@PropertyConfig(
			idx = 2,
			name = "prefs_timeout_inactivity_time",
			description = "prefs_timeout_inactivity_time_summary"
	)
	@RequiresRole(UserRole.NotAllowed)
	public int AutoLogOffMinutes = 30;

	/**
	 * The descriptionTrue and descriptionFalse keys give separate summaries for the on and off
	 * states of this switch.
	 */
	@Category("prefs_general_ssi")
	@PropertyConfig(
			idx = 20,
			name = "prefs_general_ssi_use_pin",
			descriptionTrue = "prefs_general_ssi_use_pin_summary_on",
			descriptionFalse = "prefs_general_ssi_use_pin_summary_off",
			editor = EditorType.Switch,
			restorable = false,
			tag = TAG_SSI_USE_PIN_CODE
	)
	public boolean UsePINCode = false;

	@Category("prefs_general_ssi")
	@PropertyConfig(
			idx = 21,
			name = "prefs_general_ssi_change_pin",
			description = "prefs_general_change_pin_summary",
			editor = EditorType.Button,
			restorable = false
	)
	@ButtonConfig(
			targetClass = "com.mitetia.t4android.login.SSICreatePINActivity",
			targetPackage = "com.mitetia.t4android"
	)
	public Object ChangePINCode = null;

	/**
	 * Adds descriptionDisabled alongside the on and off summaries. isEnabled ties this switch's
	 * enabled state to DeviceFingerprintRegistered.
	 */
	@Category("prefs_general_ssi")
	@PropertyConfig(
			idx = 30,
			name = "prefs_general_ssi_use_fingerprint",
			descriptionTrue = "prefs_general_ssi_use_fingerprint_summary_on",
			descriptionDisabled = "prefs_general_ssi_use_fingerprint_summary_disabled",
			descriptionFalse = "prefs_general_ssi_use_fingerprint_summary_off",
			editor = EditorType.Switch,
			restorable = false,
			tag = TAG_SSI_USE_BIOMETRIC
	)
	public boolean UseFingerprint = false;

	/**
	 * Opens the system security settings through an intent action rather than a class in this app.
	 */
	@Category("prefs_general_ssi")
	@PropertyConfig(
			idx = 31,
			name = "prefs_general_ssi_register_fingerprint",
			description = "prefs_general_ssi_register_fingerprint_summary",
			editor = EditorType.Button,
			restorable = false
	)
	@ButtonConfig(
			targetAction = "android.settings.SECURITY_SETTINGS"
	)
	public Object RegisterFingerprint = null;

	/**
	 * Touch ID and Face ID switches have no description keys and share the biometric tag with
	 * UseFingerprint.
	 */
	@Category("prefs_general_ssi")
	@PropertyConfig(
			idx = 35,
			name = "prefs_general_ssi_use_touchid",
			editor = EditorType.Switch,
			restorable = false,
			tag = TAG_SSI_USE_BIOMETRIC
	)
	public boolean UseTouchID = false;

	@Category("prefs_general_ssi")
	@PropertyConfig(
			idx = 36,
			name = "prefs_general_ssi_use_faceid",
			editor = EditorType.Switch,
			restorable = false,
			tag = TAG_SSI_USE_BIOMETRIC
	)
	public boolean UseFaceID = false;

	/**
	 * Sets no editor attribute, unlike the other switches in this category.
	 */
	@Category("prefs_general_ssi")
	@PropertyConfig(
			idx = 39,
			name = "prefs_general_ssi_dont_prompt",
			description = "prefs_general_ssi_dont_prompt_summary",
			restorable = false,
			tag = TAG_SSI_NOPROMPT
	)
	public boolean NoPromptSSI = false;

	@Category("prefs_general_privacy")
	@DefaultValue("false")
	@PropertyConfig(
	        idx = 100,
	        name = "prefs_general_showaccount",
	        description = "prefs_general_showaccount_summary"
	)
	public boolean ShowAccountName = false;

	@Category("prefs_general_privacy")
	@DefaultValue("false")
	@PropertyConfig(
	        idx = 101,
	        name = "prefs_general_showuser",
	        description = "prefs_general_showuser_summary"
	)
	public boolean ShowUser = false;

	@Category("prefs_general_privacy")
	@DefaultValue("false")
	@PropertyConfig(
	        idx = 102,
	        name = "prefs_general_showpl",
	        description = "prefs_general_showpl_summary"
	)
	public boolean ShowPL = false;

	@Category("prefs_general_privacy")
	@DefaultValue("false")
	@PropertyConfig(
	        idx = 102,
	        name = "prefs_general_showsettlementpl",
	        description = "prefs_general_showsettlementpl_summary"
	)
	public boolean ShowSettlementPL = false;

	@Category("prefs_general_privacy")
	@DefaultValue("false")
	@PropertyConfig(
	        idx = 103,
	        name = "prefs_general_showcash",
	        description = "prefs_general_showcash_summary"
	)
	public boolean ShowCash = false;

	@Category("prefs_general_privacy")
	@DefaultValue("false")
	@PropertyConfig(
	        idx = 104,
	        name = "prefs_general_shownetequity",
	        description = "prefs_general_shownetequity_summary"
	)
	public boolean ShowNetEquity = false;

	@Category("prefs_general_interface")
	@PropertyConfig(
			idx = 110,
			name = "prefs_general_interface_sounds",
			descriptionTrue = "prefs_general_interface_sounds_summary_on",
			descriptionFalse = "prefs_general_interface_sounds_summary_off",
			editor = EditorType.Switch
	)
	public boolean PlayInterfaceSounds = true;

	@Category("prefs_general_import")
	@PropertyConfig(
			idx = 200,
			name = "prefs_general_import_desktop",
			description = "prefs_general_import_desktop_summary",
			editor = EditorType.Button,
			restorable = false
	)
	@RequiresRole(UserRole.NotAllowed)
	@ButtonConfig(
			targetClass = "com.mitetia.t4android.settingsimport.DesktopImportActivity",
			targetPackage = "com.mitetia.t4android"
	)
	private final Object ImportDesktop = null;

	@Category("prefs_general_import")
	@PropertyConfig(
			idx = 201,
			name = "prefs_general_import_webtrader",
			description = "prefs_general_import_webtrader_summary",
			editor = EditorType.Button,
			restorable = false
	)
	@RequiresRole(UserRole.NotAllowed)
	@ButtonConfig(
			targetClass = "com.mitetia.t4android.settingsimport.WebTraderImportActivity",
			targetPackage = "com.mitetia.t4android"
	)
	private final Object ImportWebTrader = null;

	@Override
	public String configurableName() {
		return Resource.localizeString("prefs_general_title");
	}

	/**
	 * Checks the property name case-insensitively against the unlock options and returns false for
	 * every other name. For example, with Device2FAAuthorized true and UsePINCode false,
	 * ChangePINCode returns true while UsePINCode returns false.
	 */
	@Override
	public boolean filterProperty(String propertyName) {

		if (propertyName.equalsIgnoreCase("UsePINCode"))
			return !Device2FAAuthorized;

		if (propertyName.equalsIgnoreCase("ChangePINCode"))
			return !Device2FAAuthorized || !UsePINCode;

		if (propertyName.equalsIgnoreCase("UseFingerprint"))
			return !Device2FAAuthorized || !DeviceFingerprintReader;

		// Also true once a fingerprint is registered, so the register button's result flips as
		// soon as DeviceFingerprintRegistered is set.
		if (propertyName.equalsIgnoreCase("RegisterFingerprint"))
			return !Device2FAAuthorized || !DeviceFingerprintReader || DeviceFingerprintRegistered;

		if (propertyName.equalsIgnoreCase("UseTouchID"))
            return !Device2FAAuthorized || !DeviceSupportsTouchID;

        if (propertyName.equalsIgnoreCase("UseFaceID"))
            return !Device2FAAuthorized || !DeviceSupportsFaceID;

		// True outside debug mode and true when either PIN or fingerprint unlock is on. For
		// example, in debug mode with 2FA authorized and both off, it returns false.
		if (propertyName.equalsIgnoreCase("NoPromptSSI"))
			return !Host.isDebugMode() || !Device2FAAuthorized || UsePINCode || UseFingerprint; // no PIN code or biometric auth otherwise

		return false;
	}

	/**
	 * Only UseFingerprint depends on state, and it requires a registered fingerprint; every other
	 * property reports enabled.
	 */
	@Override
	public boolean isEnabled(String propertyName)
	{
		if (propertyName.equalsIgnoreCase("UseFingerprint"))
			return DeviceFingerprintRegistered;

		return true;
	}

	/**
	 * A constant ID, unlike DisplaySettings, which derives its ID from the theme.
	 */
	@Override
	public String configID() {
		return "General";
	}

}
