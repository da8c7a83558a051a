/*
 * Describes four alert action kinds, each carrying a code, a fixed name, localization keys for
 * title and description, and an icon resource name. The static block registers each constant
 * twice, by code in map and by name in names. get(int) and valueOf(String) read those tables, and
 * getName and getDescription turn the stored keys into text through Resource.localizeString.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;
import com.mitetia.Resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AsEnum
public class AlertActionType implements Serializable {
	private final static String TAG = "AlertActionType";
	private final int value;
	private final String title_loc;
	private final String descr_loc;
	private final String ico_res;
	private final String name;
	private static Map<Integer, AlertActionType> map = new HashMap<Integer, AlertActionType>();
    
    /**
     * Filled only in the static block; instances added later by get() are not put here, so valueOf
     * finds just the four declared names.
     */
    private static Map<String, AlertActionType> names = new HashMap<String, AlertActionType>();

	@Constant(0)
	public static final AlertActionType Notification;

	@Constant(1)
	public static final AlertActionType Flash;

	@Constant(2)
	public static final AlertActionType Email;

	@Constant(3)
	public static final AlertActionType TextSMS;


	private static AlertActionType[] mValues;

	static {
		List<AlertActionType> enumList = new ArrayList<AlertActionType>();
		Notification = new AlertActionType(0, "Notification", "alertaction_notification", "alertaction_notification_descr", "ic_tap_and_play_gray_24dp");
		enumList.add(Notification);

		Flash = new AlertActionType(1, "Flash", "alertaction_flash", "alertaction_flash_descr", "ic_desktop_windows_gray_24dp");
		enumList.add(Flash);

		Email = new AlertActionType(2, "Email", "alertaction_email", "alertaction_email_descr", "ic_email_gray_24dp");
		enumList.add(Email);

		TextSMS = new AlertActionType(3, "TextSMS", "alertaction_sms", "alertaction_sms_descr", "ic_textsms_gray_24dp");
		enumList.add(TextSMS);

		for (AlertActionType val : enumList) {
			map.put(val.getValue(), val);
			names.put(val.name, val);
		}

		mValues = new AlertActionType[enumList.size()];
		enumList.toArray(mValues);
	}

	AlertActionType(int value, String name, String title_loc, String descr_loc, String ico_res) {

		this.value = value;
		this.name = name;
		this.title_loc = title_loc;
		this.descr_loc = descr_loc;
		this.ico_res = ico_res;
	}

	public String name() {
		return this.name;
	}

	public int getValue() {
		return this.value;
	}

	public String getName() {
        // For instances made by get(), title_loc is null, so this returns null rather than a
        // fallback.
        String localized_name = this.title_loc;
        if(localized_name != null) {
            localized_name = Resource.localizeString(localized_name);
        }
        return localized_name;
    }

	public String getDescription() {
		String localized_description = this.descr_loc;
		if(localized_description != null) {
			localized_description = Resource.localizeString(localized_description);
		}
		else {
			// Without a description key, the numeric code becomes the text:
			// get(7).getDescription() gives "7".
			localized_description = Integer.toString(this.value);
		}
		return(localized_description);
	}

	public static AlertActionType valueOf(String name) {
		// Exact, case-sensitive lookup: valueOf("Email") gives Email, while valueOf("email") or
		// any unknown name gives null.
		return names.get(name);
	}

	public String getIconResID() {
		return this.ico_res;
	}

	public static AlertActionType get(int value) {
		AlertActionType val = map.get(value);
		if(val == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			// The name becomes the decimal code and every resource field is null, so getName() and
			// getIconResID() return null for this instance.
			val = new AlertActionType(value, Integer.toString(value), null, null, null);
			map.put(value, val);
			List<AlertActionType> enumList = new ArrayList<AlertActionType>();
			Collections.addAll(enumList, mValues);
			enumList.add(val);
			mValues = new AlertActionType[enumList.size()];
			enumList.toArray(mValues);
		}
		return val;
	}


	public static AlertActionType[] values() {
		return mValues;
	}

	public String toString() {
		// Uses the localized description rather than the code, so printing Flash shows the text
		// for key alertaction_flash_descr.
		return this.getDescription();
	}

	@Override
	public boolean equals(Object val) {
		return ((val != null) && (val instanceof AlertActionType) && (this.value == ((AlertActionType)val).value));
	}

	@Override
	public int hashCode() {
		return this.value;
	}
}
