/*
 * Holds an empty JSON object; getInputs() and getActions() both return null.
 */
package com.mitetia.api.alerts;

import com.google.gson.JsonObject;
import com.mitetia.api.alerts.inputs.Input;

public class Alert {
  private final JsonObject mJson;

  public Alert() {
    mJson = new JsonObject();
  }

  public Input[] getInputs() {
    return null;
  }

  public AlertAction[] getActions() {
    return null;
  }
}
