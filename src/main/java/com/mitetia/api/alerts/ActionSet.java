/*
 * Stores a named group of alert actions as one Gson object with a "name" string and an "actions"
 * array. JSON is deep-copied on the way in and out. mActions points at the array inside mJson, so
 * adding actions also changes what getJson() returns.
 */
package com.mitetia.api.alerts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitetia.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ActionSet {
  public static ActionSet newFromJson(String jsonString) {
    JsonParser parser = new JsonParser();
    JsonObject root = parser.parse(jsonString).getAsJsonObject();
    return new ActionSet(root);
  }

  private final JsonObject mJson;

  public ActionSet(String name) {
    mJson = new JsonObject();
    mJson.addProperty("name", name);
    mActions = new JsonArray();
    mJson.add("actions", mActions);
  }

  /**
   * If the given JSON has no "actions" array, mActions is null, and every action method then
   * throws.
   */
  public ActionSet(JsonObject alertActionJSON) {
    mJson = alertActionJSON.deepCopy();
    mActions = mJson.getAsJsonArray("actions");
  }

  public JsonObject getJsonObject() {
    return mJson.deepCopy();
  }

  public String getJson() {
    return mJson.toString();
  }

  public String getName() {
    return getStringProperty(mJson, "name");
  }

  public void setName(String name) {
    mJson.addProperty("name", name);
  }

  private final JsonArray mActions;

  /**
   * An equal action already in the list is removed before the append, so duplicates collapse and
   * the re-added action moves to the end. For example, adding Flash to [Flash, Notification] gives
   * [Notification, Flash].
   */
  public void addAction(AlertAction action) {

    int aix = -1;
    for (int ix =0; ix < mActions.size(); ++ix) {
      if (mActions.get(ix).equals(action.getJsonObject())) {
        aix = ix;
        break;
      }
    }

    if (aix >= 0 ) {
      mActions.remove(aix);
    }
    mActions.add(action.getJsonObject());
  }

  /**
   * Each call builds fresh AlertAction copies, so changing them does not affect this set.
   */
  public AlertAction[] getActions() {
    List<AlertAction> actions = new ArrayList<>();
    for(JsonElement e : mActions) {
      actions.add( new AlertAction((JsonObject)e) );
    }
    return actions.toArray(new AlertAction[0]);
  }

  public int getActionCount() {
    return mActions.size();
  }

  public AlertAction getAction(int i) {
    JsonObject object = (JsonObject)mActions.get(i);
    return new AlertAction(object);
  }

  public String getDetailDescription() {
    List<String> detailDescriptions = new ArrayList<>();
    for(AlertAction action : getActions()) {
      detailDescriptions.add(action.getDetailDescription());
    }
    return TextUtils.join(", ", detailDescriptions);
  }

  private static String getStringProperty(JsonObject object, String propertyName) {
    JsonElement element = object.get(propertyName);
    if (element != null)
      return element.getAsString();
    return null;
  }
}
