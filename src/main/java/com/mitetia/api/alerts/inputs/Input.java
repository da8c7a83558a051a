/*
 * Base for the alert inputs, each of them a single Gson JsonObject that is either created fresh
 * with an "as" property or deep-copied from an existing object. Subclasses read and write their
 * own keys through the static property helpers, which return null or a given default for absent
 * keys. getJsonObject hands out copies and getJson hands out the raw text. Equality compares the
 * runtime class and the full JSON contents.
 */
package com.mitetia.api.alerts.inputs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class Input {
    protected final JsonObject mJson;

    protected Input(String as) {
        mJson = new JsonObject();
        mJson.addProperty("as", as);
    }

    protected Input(JsonObject jsonObject) {
        // The deep copy keeps the caller's object and this input from changing each other.
        mJson = jsonObject.deepCopy();
    }

    /**
     * A copy of the JsonObject.
     */
    public JsonObject getJsonObject() {
        return mJson.deepCopy();
    }

    /**
     * Gets the input json.
     */
    public String getJson() {
        return mJson.toString();
    }

    public String as() {
        // Null when no "as" key is present, as for an input parsed from JSON without one.
        return getStringProperty(mJson, "as");
    }

    protected static String getStringProperty(JsonObject jsonObject, String name) {
        JsonElement element = jsonObject.get(name);
        if (element != null)
            return element.getAsString();
        return null;
    }

    protected static String getStringProperty(JsonObject jsonObject, String name, String defaultValue) {
        JsonElement element = jsonObject.get(name);
        if (element != null)
            return element.getAsString();
        return defaultValue;
    }

    protected static Integer getIntProperty(JsonObject jsonObject, String name) {
        JsonElement element = jsonObject.get(name);
        if (element != null)
            return element.getAsInt();
        return null;
    }

    protected static int getIntProperty(JsonObject jsonObject, String name, int defaultValue) {
        JsonElement element = jsonObject.get(name);
        if (element != null)
            return element.getAsInt();
        return defaultValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Input that = (Input) o;

        return mJson.equals(that.mJson);
    }

    @Override
    public int hashCode() {
        return mJson.hashCode();
    }
}
