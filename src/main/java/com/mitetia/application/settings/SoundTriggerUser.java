/*
 * Lists who can trigger an alert sound: MyUser (code 0) or AllUsers (code 1), each holding a
 * localization key for its label. get maps a stored code back to a constant through a table filled
 * at class initialization.
 */
package com.mitetia.application.settings;

import com.mitetia.application.configuration.IEnum;

import java.util.HashMap;
import java.util.Map;

public enum SoundTriggerUser implements IEnum {
    MyUser(0, "sound_trigger_user_my_user"),
    AllUsers(1, "sound_trigger_user_all_users");

  private static Map<Integer, SoundTriggerUser> map = new HashMap<Integer, SoundTriggerUser>();
  private final int value;
  private final String descr_loc;

  static {
      for (SoundTriggerUser user : SoundTriggerUser.values()) {
          map.put(user.getValue(), user);
      }
  }

  SoundTriggerUser(int value, String descr_loc) {
      this.value = value;
      this.descr_loc = descr_loc;
  }

  @Override
  public int getValue() { return value; }

  @Override
  public String getDescription() {
      return com.mitetia.Resource.localizeString(descr_loc);
  }

  public static SoundTriggerUser get(int value) {
      // Returns null for any code other than 0 or 1.
      return map.get(value);
  }
}
