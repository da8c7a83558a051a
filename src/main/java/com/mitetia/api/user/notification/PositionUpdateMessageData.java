/*
 * Carries one position update notification and converts it to and from JSON. It holds the user,
 * the account and market IDs and names, a list of fills, the latest position snapshot and alert
 * options. fromJSON parses text into an instance. tryCombineWith folds another message for the
 * same user, account and market into this one: it pools the fills newest first and keeps the newer
 * position. getSourceJSON rebuilds text from the current fields through buildJSON, so after a
 * merge it reflects the combined message.
 */
package com.mitetia.api.user.notification;

import com.mitetia.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionUpdateMessageData implements Serializable
{
    public static final String TAG = "PositionUpdateMessageData";

    private String mSourceJSON = null;

    public static class UserData implements Serializable
    {
        public String serverType;
        public String userID;
        public String firm;
        public String userName;
    }

    public static class FillData implements Serializable
    {
        public long timeStamp;
        public String buySell;
        public int volume;
        public String price;
        public String tradeID;
    }

    public static class PositionData implements Serializable
    {
        public long timeStamp;
        public int buys, sells, net;
        public boolean implied, balanced;
        public int workingBuys, workingSells;
    }

    public static class NotificationOptions implements Serializable
    {
        public String alertSound;
        public int alertSoundVolume;
        public String onTapAction;
    }

    public UserData user = new UserData();
    public String accountID, account;
    public String marketID, market;
    public List<FillData> fills = new ArrayList<>();
    public PositionData position = new PositionData();
    public NotificationOptions options = new NotificationOptions();

    public PositionUpdateMessageData() { }

    public PositionUpdateMessageData(String json)
    {
        mSourceJSON = json;
    }

    /**
     * Rebuilds the text from the current fields on each call, so a merged message yields its
     * combined fills and its newer position.
     */
    public String getSourceJSON()
    {
        return buildJSON().toString();
    }
    /**
     * Returns false without changes unless userID, accountID and marketID all match. A null in any
     * of these on this side throws NullPointerException from equals. A null on toMerge's side just
     * fails the match.
     */
    public boolean tryCombineWith(final PositionUpdateMessageData toMerge)
    {
        if (user != null && toMerge.user != null && user.userID.equals(toMerge.user.userID) &&
                accountID.equals(toMerge.accountID) && marketID.equals(toMerge.marketID))
        {
            // Incoming fills are merged whenever there are any, even if this side is empty.
            // Fills with the same tradeID are not de-duplicated.
            if (toMerge.fills.size() > 0)
            {
                fills.addAll(toMerge.fills);
                // Newest fills first
                Collections.sort(fills, new Comparator<FillData>()
                {
                    // The arguments are swapped so that Long.compareTo sorts in descending order:
                    // stamps 5 and 9 come out as 9, then 5. Collections.sort is stable, so on
                    // equal timestamps the existing fills stay ahead of the merged ones.
                    @Override
                    public int compare(FillData lhs, FillData rhs) {
                        Long l, r;
                        l = rhs.timeStamp;
                        r = lhs.timeStamp;
                        return l.compareTo(r);
                    }
                });
            }

            // Because the test is >=, a merged position with an equal timestamp replaces the
            // current one, while an older one is ignored. The object is taken by reference and
            // shared with toMerge.
            if (toMerge.position.timeStamp >= position.timeStamp)
                position = toMerge.position;

            return true;
        }
        else
            return false;
    }

    /**
     * Writes every field, including null ones. A put with a null value removes the key in
     * org.json, so null strings are absent from the output and stay null when read back through
     * fromJSON.
     */
    public JSONObject buildJSON()
    {
        JSONObject result = new JSONObject();
        try
        {
            JSONObject userEntry = new JSONObject();
            // Nested objects are attached before they are filled. The puts that follow still show
            // up because result holds the same objects.
            result.put("user", userEntry);
            userEntry.put("serverType", user.serverType);
            userEntry.put("userID", user.userID);
            userEntry.put("firm", user.firm);
            userEntry.put("userName", user.userName);

            result.put("accountID", accountID);
            result.put("account", account);
            result.put("marketID", marketID);
            result.put("market", market);

            JSONArray fillsLst = new JSONArray();
            result.put("fills", fillsLst);

            // Fills are written in list order, which is newest first after a merge.
            for (FillData fd : fills)
            {
                JSONObject fillEntry = new JSONObject();
                fillsLst.put(fillEntry);
                fillEntry.put("timeStamp", fd.timeStamp);
                fillEntry.put("buySell", fd.buySell);
                fillEntry.put("volume", fd.volume);
                fillEntry.put("price", fd.price);
                fillEntry.put("tradeID", fd.tradeID);
            }

            JSONObject positionEntry = new JSONObject();
            result.put("position", positionEntry);
            positionEntry.put("timeStamp", position.timeStamp);
            positionEntry.put("buys", position.buys);
            positionEntry.put("sells", position.sells);
            positionEntry.put("net", position.net);
            positionEntry.put("implied", position.implied);
            positionEntry.put("balanced", position.balanced);
            positionEntry.put("workingBuys", position.workingBuys);
            positionEntry.put("workingSells", position.workingSells);

            JSONObject optionsEntry = new JSONObject();
            result.put("options", optionsEntry);
            optionsEntry.put("alertSound", options.alertSound);
            optionsEntry.put("alertSoundVolume", options.alertSoundVolume);
            optionsEntry.put("onTapAction", options.onTapAction);
        }
        catch (JSONException ex)
        {
            Log.e(TAG, "buildJSON(), Error: " + ex.toString());
        }

        return result;
    }

    public static PositionUpdateMessageData fromJSON(String jsonData)
    {
        // Stores the raw text through the constructor before parsing. On a JSONException, the
        // fields parsed so far stay set and the rest keep their defaults.
        PositionUpdateMessageData result = new PositionUpdateMessageData(jsonData);
        try
        {
            JSONObject jsonObject = new JSONObject(jsonData);

            if (jsonObject.has("user"))
            {
                JSONObject userEntry = jsonObject.getJSONObject("user");

                if (userEntry.has("serverType")) result.user.serverType = userEntry.getString("serverType");
                if (userEntry.has("userID")) result.user.userID = userEntry.getString("userID");
                if (userEntry.has("firm")) result.user.firm = userEntry.getString("firm");
                if (userEntry.has("userName")) result.user.userName = userEntry.getString("userName");
            }

            if (jsonObject.has("accountID")) result.accountID = jsonObject.getString("accountID");
            if (jsonObject.has("account")) result.account = jsonObject.getString("account");
            if (jsonObject.has("marketID")) result.marketID = jsonObject.getString("marketID");
            if (jsonObject.has("market")) result.market = jsonObject.getString("market");

            if (jsonObject.has("fills"))
            {
                JSONArray fillsLst = jsonObject.getJSONArray("fills");

                for (int ii = 0; ii < fillsLst.length(); ii++)
                {
                    // Each fill is added to the list before its fields are read. An entry that
                    // fails partway stays in the list with zero or null fields.
                    JSONObject fillEntry = fillsLst.getJSONObject(ii);

                    FillData fillData = new FillData();
                    result.fills.add(fillData);

                    if (fillEntry.has("timeStamp")) fillData.timeStamp = fillEntry.getLong("timeStamp");
                    if (fillEntry.has("buySell")) fillData.buySell = fillEntry.getString("buySell");
                    if (fillEntry.has("volume")) fillData.volume = fillEntry.getInt("volume");
                    if (fillEntry.has("price")) fillData.price = fillEntry.getString("price");
                    if (fillEntry.has("tradeID")) fillData.tradeID = fillEntry.getString("tradeID");
                }
            }

            if (jsonObject.has("position"))
            {
                JSONObject positionEntry = jsonObject.getJSONObject("position");
                if (positionEntry.has("timeStamp")) result.position.timeStamp = positionEntry.getLong("timeStamp");
                if (positionEntry.has("buys")) result.position.buys = positionEntry.getInt("buys");
                if (positionEntry.has("sells")) result.position.sells = positionEntry.getInt("sells");
                // A missing net is derived from the other counts: buys 5 and sells 3 give a net of
                // 2. This relies on buys and sells being read first.
                if (positionEntry.has("net"))
                    result.position.net = positionEntry.getInt("net");
                else
                    result.position.net = result.position.buys - result.position.sells;

                if (positionEntry.has("implied")) result.position.implied = positionEntry.getBoolean("implied");

                // When absent, balanced defaults to true. A PositionData built directly starts
                // with false instead.
                if (positionEntry.has("balanced"))
                    result.position.balanced = positionEntry.getBoolean("balanced");
                else
                    result.position.balanced = true;

                if (positionEntry.has("workingBuys")) result.position.workingBuys = positionEntry.getInt("workingBuys");
                if (positionEntry.has("workingSells")) result.position.workingSells = positionEntry.getInt("workingSells");
            }

            if (jsonObject.has("options"))
            {
                JSONObject optionsEntry = jsonObject.getJSONObject("options");
                if (optionsEntry.has("alertSound")) result.options.alertSound = optionsEntry.getString("alertSound");
                // Missing option keys leave alertSoundVolume at 0 and both strings null.
                if (optionsEntry.has("alertSoundVolume")) result.options.alertSoundVolume = optionsEntry.getInt("alertSoundVolume");
                if (optionsEntry.has("onTapAction")) result.options.onTapAction = optionsEntry.getString("onTapAction");
            }
        }
        catch (JSONException ex)
        {
            Log.e(TAG, "fromJSON(), Error: " + ex.toString());
        }

        return result;
    }
}
