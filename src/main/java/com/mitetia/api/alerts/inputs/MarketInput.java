/*
 * Converts a MarketID to a JSON object and back. A market with an explicit market ID is stored as
 * the exchange, contract and market IDs alone. Otherwise the continuation type, rollover days,
 * forward months and, in some cases, the expiry months are stored instead. getMarketID reverses
 * this, and newFromJson rebuilds an instance from a JSON string or from a JsonObject, which gets
 * deep-copied.
 */
package com.mitetia.api.alerts.inputs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mitetia.api.MarketID;
import com.mitetia.definitions.ContinuationType;
import com.mitetia.definitions.ContractMonths;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds market information.
 */
public class MarketInput extends Input {
    public static MarketInput newMarketInput(MarketID marketID, String as) {
        MarketInput marketInput = new MarketInput(as);
        marketInput.mJson.addProperty("exchangeid", marketID.ExchangeID);
        marketInput.mJson.addProperty("contractid", marketID.ContractID);
        // A null or empty market ID selects the continuation form.
        if (marketID.MarketID != null && marketID.MarketID.length() > 0)
            marketInput.mJson.addProperty("marketid", marketID.MarketID);
        else {
            marketInput.mJson.addProperty("continuationtype", marketID.continuationType.name());
            marketInput.mJson.addProperty("rolloverdays", marketID.RolloverDays);
            marketInput.mJson.addProperty("forwardmonths", marketID.ForwardMonths);
            // Months are written only when the list holds neither 0 nor 12 entries. For example, 4
            // months become a 4-name array, while a full list of 12 is left out and reads back in
            // getMarketID as an empty array.
            if (marketID.ExpiryMonths.length != 0 && marketID.ExpiryMonths.length != 12) {
                JsonArray jsonArray = new JsonArray();
                for (ContractMonths month : marketID.ExpiryMonths) {
                    jsonArray.add(month.name());
                }
                marketInput.mJson.add("expirymonths", jsonArray);
            }
        }
        return marketInput;
    }

    public static MarketInput newFromJson(String json) {
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(json);
        JsonObject jsonObject = element.getAsJsonObject();
        return new MarketInput(jsonObject);
    }

    public static MarketInput newFromJson(JsonObject jsonObject) {
        return new MarketInput(jsonObject);
    }

    private MarketInput(String as) {
        super(as);
    }

    private MarketInput(JsonObject jsonObject) {
        super(jsonObject);
    }

    public MarketID getMarketID() {
        String exchangeID = getStringProperty(mJson, "exchangeid");
        String contractID = getStringProperty(mJson, "contractid");
        String marketID = getStringProperty(mJson, "marketid");
        // Exchange and contract IDs are both required, and without either one the result is null.
        if (exchangeID != null && contractID != null) {
            if (marketID != null)
                return new MarketID(exchangeID, contractID, marketID);

            String continuationType = getStringProperty(mJson, "continuationtype");
            // Missing rollover days or forward months read as 0.
            int rolloverDays = getIntProperty(mJson, "rolloverdays", 0);
            int forwardMonths = getIntProperty(mJson, "forwardmonths", 0);
            JsonElement element = mJson.get("expirymonths");
            ContractMonths[] expiryMonth;
            // Without a market ID a continuation type is also required, or the method falls
            // through to null.
            if (continuationType != null) {
                List<ContractMonths> expiryMonthsList = new ArrayList<>();
                if (element instanceof JsonArray) {
                    JsonArray jsonArray = (JsonArray) element;
                    for (int i = 0; i < jsonArray.size(); ++i) {
                        JsonElement jsonElement = jsonArray.get(i);
                        // Entries that are not JSON primitives, such as nested objects or arrays,
                        // are skipped.
                        if (jsonElement instanceof JsonPrimitive) {
                            expiryMonthsList.add(ContractMonths.valueOf(jsonElement.getAsString()));
                        }
                    }
                }
                expiryMonth = expiryMonthsList.toArray(new ContractMonths[0]);
                return new MarketID(exchangeID, contractID,
                        ContinuationType.valueOf(continuationType),
                        rolloverDays,
                        forwardMonths,
                        expiryMonth);
            }
        }
        return null;
    }
}
