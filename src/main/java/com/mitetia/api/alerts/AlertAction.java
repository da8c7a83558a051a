/*
 * Stores one alert action as a Gson object. Its "actiontype" names an AlertActionType, and the
 * other fields depend on the type: an email address, SMS country code and numbers, or a
 * notification device list. The factory methods build each kind. The type-specific getters first
 * check getActionType() and return null for any other type. equals() compares the JSON property by
 * property, which is what ActionSet.addAction relies on to spot duplicates.
 */
package com.mitetia.api.alerts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitetia.definitions.AlertActionType;
import com.mitetia.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlertAction {
  private final JsonObject mJson;

  public static AlertAction newEmailAction(String emailAddress) {
    AlertAction action = new AlertAction();
    action.mJson.addProperty("actiontype", AlertActionType.Email.name());
    action.mJson.addProperty("emailaddress", emailAddress);
    return action;
  }

  public static AlertAction newTxtSMSAction(String countryCode,
                                            String mobileNumber,
                                            String formatted) {
    AlertAction action = new AlertAction();
    action.mJson.addProperty("actiontype", AlertActionType.TextSMS.name());
    action.mJson.addProperty("countrycode", countryCode);
    action.mJson.addProperty("mobilenumber", mobileNumber);
    action.mJson.addProperty("formatted", formatted);
    return action;
  }

  // Client Device Message Notification (Send to All Devices)
  public static AlertAction newNotificationAction() {
    AlertAction action = new AlertAction();
    action.mJson.addProperty("actiontype", AlertActionType.Notification.name());
    return action;
  }

  // Client Device Message Notification (Send only to Array<Device>)
  public static AlertAction newNotificationAction(Device[] devices) {
    AlertAction action = new AlertAction();
    action.mJson.addProperty("actiontype", AlertActionType.Notification.name());

    // An empty device array adds no "devices" property, so the result matches the no-argument
    // version, which sends to all devices.
    if (devices.length > 0) {
      JsonArray devicesArray = new JsonArray();
      action.mJson.add("devices", devicesArray);
      for (Device d : devices) {
        devicesArray.add(d.mJson);
      }
    }
    return action;
  }


  /**
   * Wraps a JSON object with "deviceid" and "devicename" strings. It is built with the factory
   * method or read back from an action's devices array.
   */
  public static class Device {
    private final JsonObject mJson;
    public static Device newDevice(String deviceID, String deviceName) {
      Device d = new Device();
      d.mJson.addProperty("deviceid", deviceID);
      d.mJson.addProperty("devicename", deviceName);
      return d;
    }

    private Device() {
      mJson = new JsonObject();
    }

    private Device(JsonObject deviceJson) {
      mJson = deviceJson;
    }

    public String getDeviceID() {
      return getStringProperty(mJson, "deviceid");
    }

    public String getDeviceName() {
      return getStringProperty(mJson, "devicename");
    }
  }

  public static AlertAction newFlashAction() {
    AlertAction action = new AlertAction();
    action.mJson.addProperty("actiontype", AlertActionType.Flash.name());
    return action;
  }

  /**
   * Gson's getAsJsonObject throws if the top-level JSON value is not an object.
   */
  public static AlertAction newFromJson(String jsonString) {
    JsonParser parser = new JsonParser();
    JsonObject root = parser.parse(jsonString).getAsJsonObject();
    return new AlertAction(root);
  }

  private AlertAction() {
    mJson = new JsonObject();
  }

  public AlertAction(JsonObject alertActionJSON) {
    mJson = alertActionJSON.deepCopy();
  }

  /**
   * Throws if "actiontype" is missing or names no AlertActionType constant, so every type-checking
   * getter depends on this field being valid.
   */
  public AlertActionType getActionType() {
    return AlertActionType.valueOf(mJson.get("actiontype").getAsString());
  }

  public JsonObject getJsonObject() {
    return mJson.deepCopy();
  }

  public String getJson() {
    return mJson.toString();
  }

  public String getEmailAddress() {
    if (getActionType().equals(AlertActionType.Email)) {
      return getStringProperty(mJson, "emailaddress");
    }
    return null;
  }

  public String getCountryCode() {
    if (getActionType().equals(AlertActionType.TextSMS)) {
      return getStringProperty(mJson, "countrycode");
    }
    return null;
  }

  public String getMobileNumber() {
    if (getActionType().equals(AlertActionType.TextSMS)) {
      return getStringProperty(mJson, "mobilenumber");
    }
    return null;
  }
  public String getFormattedMobileNumber() {
    if (getActionType().equals(AlertActionType.TextSMS)) {
      return getStringProperty(mJson, "formatted");
    }
    return null;
  }

  /**
   * Returns null for non-notification actions and when there is no "devices" array (all devices).
   * Array elements that are not objects are skipped, so the result can be shorter than
   * getDeviceCount().
   */
  public Device[] getDevices() {
    if (getActionType().equals(AlertActionType.Notification)) {
      JsonArray devicesArray = mJson.getAsJsonArray("devices");
      if (devicesArray != null) {
        List<Device> devices = new ArrayList<>();
        for (int i = 0; i < devicesArray.size(); ++i) {
          JsonElement element = devicesArray.get(i);
          if (element instanceof JsonObject) {
            devices.add(new Device((JsonObject) element));
          }
        }
        return devices.toArray(new Device[0]);
      }
    }
    return null;
  }

  /**
   * A return of 0 covers both the all-devices case and actions that are not notifications.
   */
  public int getDeviceCount() {
    // If no "devices" property then the notification should be send to all devices.
    if (getActionType().equals(AlertActionType.Notification)) {
      JsonArray devicesArray = mJson.getAsJsonArray("devices");
      if (devicesArray != null) {
        return devicesArray.size();
      }
    }
    return 0;
  }

  /**
   * An index outside the array throws from JsonArray.get rather than returning null.
   */
  public Device getDevice(int i) {
    if (getActionType().equals(AlertActionType.Notification)) {
      JsonArray devicesArray = mJson.getAsJsonArray("devices");
      if (devicesArray != null) {

        JsonElement element = devicesArray.get(i);
        if (element instanceof JsonObject) {
          return new Device((JsonObject)element);
        }
      }
    }
    return null;
  }

  private static String getStringProperty(JsonObject json, String propertyName) {
    JsonElement element = json.get(propertyName);
    if (element != null)
      return element.getAsString();
    return null;
  }


  @Override
  public String toString() {
    return getActionType().getName();
  }

  /**
   * Two actions are equal when they have the same number of properties and each of this action's
   * properties exists in the other with an equal value, whatever the property order.
   */
  @Override
  public boolean equals(Object object) {
    if (object == this) {
      return true;
    }

    if (object == null) {
      return false;
    }

    if (object.getClass() != getClass()) {
      return false;
    }

    AlertAction that = (AlertAction) object;

    if (that.mJson.size() != this.mJson.size()) {
      return false;
    }

    for(Map.Entry<String,JsonElement> property : this.mJson.entrySet()) {
      String propertyName = property.getKey();
      JsonElement thisValue = property.getValue();

      JsonElement thatValue = that.mJson.get(propertyName);
      if (thatValue == null || !thatValue.equals(thisValue)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    return mJson.hashCode();
  }

  /**
   * Email shows the address and SMS shows the formatted number. A notification without devices
   * shows "All Devices"; with devices "Pixel 2" and "Office Tablet" it shows "Pixel 2, Office
   * Tablet". Every other type falls back to the type's description.
   */
  public String getDetailDescription() {
    if (getActionType().equals(AlertActionType.Email)) {
      return getEmailAddress();
    } else if (getActionType().equals(AlertActionType.TextSMS)) {
      return getFormattedMobileNumber();
    } else if (getActionType().equals(AlertActionType.Notification)) {

      Device[] devices = getDevices();
      if (devices == null) {
        return "All Devices";
      }

      List<String> deviceNames = new ArrayList<>();
      for( Device d : devices) {
        deviceNames.add(d.getDeviceName());
      }
      return TextUtils.join(", ", deviceNames);
    } else {
      return getActionType().getDescription();
    }
  }
}
