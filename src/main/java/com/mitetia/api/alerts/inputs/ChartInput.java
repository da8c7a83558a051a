/*
 * Describes a chart request as one JSON object holding the market, chart type, bar interval and
 * size, reset interval, an optional session time filter, an optional continuation and a free-form
 * string map of extra settings. Setters write or replace keys in the JSON held by Input. Simple
 * getters fall back to a fixed default when a key is absent, while the optional parts read back as
 * null. Instances come from newChartInput with a market, or from newFromJson, which parses a JSON
 * string. The nested Continuation class wraps its own JSON object, kept under the "continuation"
 * key.
 */
package com.mitetia.api.alerts.inputs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitetia.application.chart.SessionTime;
import com.mitetia.application.chart.SessionTimeRange;
import com.mitetia.definitions.BarIntervalBreak;
import com.mitetia.definitions.ChartResetInterval;
import com.mitetia.definitions.ChartType;
import com.mitetia.definitions.ContinuationType;

import java.util.LinkedHashMap;

public class ChartInput extends Input {
    public static ChartInput newChartInput(MarketInput marketInput, String as) {
        ChartInput chartInput = new ChartInput(as);
        // getJsonObject returns a deep copy, so later changes to marketInput do not reach this
        // chart.
        chartInput.mJson.add("market", marketInput.getJsonObject());
        return chartInput;
    }

    /**
     * The string must parse to a JSON object, since getAsJsonObject fails on any other JSON value.
     */
    public static ChartInput newFromJson(String json) {
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(json);
        JsonObject jsonObject = element.getAsJsonObject();
        return new ChartInput(jsonObject);
    }

    private ChartInput(String as) {
        super(as);
    }

    private ChartInput(JsonObject jsonObject) {
        super(jsonObject);
    }

    public MarketInput getMarket() {
        JsonElement element = mJson.get("market");
        // Builds a new MarketInput on each call, and its constructor deep-copies, so edits to the
        // result leave this chart unchanged.
        if (element instanceof JsonObject)
            return MarketInput.newFromJson((JsonObject) element);
        return null;
    }

    public ChartType getChartType() {
        // Defaults to "Bar" when no chart type is stored.
        return ChartType.valueOf(getStringProperty(mJson, "charttype", "Bar"));
    }

    public void setChartType(ChartType chartType) {
        mJson.addProperty("charttype", chartType.name());
    }

    public BarIntervalBreak getBarInterval() {
        return BarIntervalBreak.valueOf(getStringProperty(mJson, "barinterval",
                "Day"));
    }

    public void setBarInterval(BarIntervalBreak barInterval) {
        mJson.addProperty("barinterval", barInterval.name());
    }

    public int getBarIntervalSize() {
        // The bar interval size is kept under the "period" key and defaults to 1.
        return getIntProperty(mJson, "period", 1);
    }

    public void setBarIntervalSize(int barIntervalSize) {
        mJson.addProperty("period", barIntervalSize);
    }

    public SessionTimeRange getSessionFilter() {
        JsonElement element = mJson.get("sessionfilter");
        // A missing or non-object "sessionfilter" gives null, and a missing start or end time
        // falls back to "00:00".
        if (element instanceof JsonObject) {
            JsonObject jsonObject = (JsonObject) element;
            SessionTime startTime = SessionTime.valueOf(getStringProperty(jsonObject, "starttime", "00:00"));
            SessionTime endTime = SessionTime.valueOf(getStringProperty(jsonObject, "endtime", "00:00"));
            return new SessionTimeRange(startTime, endTime);
        }
        return null;
    }

    public void setSessionFilter(SessionTimeRange sessionTimeRange) {
        // Removing first means a null range clears the filter instead of leaving the old one in
        // place.
        mJson.remove("sessionfilter");
        if (sessionTimeRange != null) {
            JsonObject jsonObject = new JsonObject();
            // The nested object is attached before it is filled, and because it is the same object
            // the properties added next still land in mJson.
            mJson.add("sessionfilter", jsonObject);
            jsonObject.addProperty("starttime", sessionTimeRange.startTime().toString());
            jsonObject.addProperty("endtime", sessionTimeRange.endTime().toString());
        }
    }

    public ChartResetInterval getChartResetInterval() {
        return ChartResetInterval.valueOf(getStringProperty(mJson, "resetinterval", "Bar"));
    }

    public void setChartResetInterval(ChartResetInterval chartResetInterval) {
        mJson.addProperty("resetinterval", chartResetInterval.name());
    }

    public Continuation getContinuation() {
        JsonElement element = mJson.get("continuation");
        // Wraps the stored object without copying it.
        if (element instanceof JsonObject)
            return new Continuation((JsonObject) element);
        return null;
    }

    /**
     * Sets the continuation.
     *
     * @param continuation The continuation, or null to remove it.
     */
    public void setContinuation(Continuation continuation) {
        mJson.remove("continuation");
        if (continuation != null)
            mJson.add("continuation", continuation.mJson);
    }

    /**
     * Yields null when no extra settings are stored, and otherwise a map in the JSON key order.
     */
    public LinkedHashMap<String, String> getExConfig() {
        JsonElement element = mJson.get("exconfig");
        if (element instanceof JsonObject) {
            LinkedHashMap<String, String> exConfig = new LinkedHashMap<>();
            JsonObject jsonObject = (JsonObject) element;
            for (String key : jsonObject.keySet()) {
                exConfig.put(key, getStringProperty(jsonObject, key));
            }
            return exConfig;
        }
        return null;
    }

    public void setExConfig(LinkedHashMap<String, String> exConfig) {
        mJson.remove("exconfig");
        // Replaces the whole map, and the argument must be non-null because its keys are iterated.
        JsonObject jsonObject = new JsonObject();
        for (String key : exConfig.keySet()) {
            jsonObject.addProperty(key, exConfig.get(key));
        }
        mJson.add("exconfig", jsonObject);
    }

    public void addExConfig(String key, String value) {
        JsonElement element = mJson.get("exconfig");
        if (!(element instanceof JsonObject)) {
            element = new JsonObject();
            mJson.add("exconfig", element);
        }
        JsonObject jsonObject = (JsonObject) element;
        // JsonObject keeps insertion order, so removing the key before adding it moves an updated
        // entry to the end, and getExConfig keeps that order.
        jsonObject.remove(key);
        jsonObject.addProperty(key, value);
    }

    /**
     * Holds continuation settings (type, rollover days, forward months) in its own JSON object,
     * and equality and hash code follow that object's contents.
     */
    public static class Continuation {
        public static Continuation newContinuation(ContinuationType continuationType, int rolloverDays, int forwardMonths) {
            Continuation continuation = new Continuation();
            continuation.mJson.addProperty("continuationtype", continuationType.name());
            continuation.mJson.addProperty("rolloverdays", rolloverDays);
            continuation.mJson.addProperty("forwardmonths", forwardMonths);
            return continuation;
        }

        private final JsonObject mJson;

        private Continuation() {
            mJson = new JsonObject();
        }

        private Continuation(JsonObject jsonObject) {
            mJson = jsonObject;
        }

        public ContinuationType getContinuationType() {
            // The type defaults to "Volume", while rollover days and forward months below default
            // to 0.
            return ContinuationType.valueOf(getStringProperty(mJson, "continuationtype", "Volume"));
        }

        public int getRolloverDays() {
            return getIntProperty(mJson, "rolloverdays", 0);
        }

        public int getForwardMonths() {
            return getIntProperty(mJson, "forwardmonths", 0);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Continuation that = (Continuation) o;

            return mJson.equals(that.mJson);
        }

        @Override
        public int hashCode() {
            return mJson.hashCode();
        }
    }
}
