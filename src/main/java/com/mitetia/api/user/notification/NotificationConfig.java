/*
 * Holds notification preferences and converts them to and from a JSON object. The preferences
 * cover which accounts to report, a fill sound and its volume, the action on a position tap and
 * the implySpreadPositions flag. Both directions catch JSONException and log it. A failure
 * therefore yields a partly built object rather than an error.
 */
package com.mitetia.api.user.notification;

import com.mitetia.Log;
import com.mitetia.application.settings.PositionNotificationTapAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationConfig
{
    private static final String TAG = "NotificationConfig";

    public static class Accounts
    {
        public boolean all;
        public List<String> include = new ArrayList<>();

        /**
         * Returns a new set, so duplicate names in include collapse and changes to the set leave
         * the list alone. A null include gives an empty set.
         */
        public Set<String> getIncludedAccounts()
        {
            Set<String> result = new HashSet<>();

            if (include != null)
                result.addAll(include);

            return result;
        }
    }

    public Accounts accounts = new Accounts();
    public String fillSound = "";
    public int fillSoundVolume = 100;
    public PositionNotificationTapAction onPositionTap = PositionNotificationTapAction.RecentFills;
    public boolean implySpreadPositions = false;

    public JSONObject buildJSON()
    {
        JSONObject result = new JSONObject();
        try
        {
            JSONObject alistEntry = new JSONObject();
            // The accounts object is attached before it is filled. The result holds the same
            // object, so the later puts still appear in it.
            result.put("accounts", alistEntry);

            result.put("fillSound", fillSound);
            result.put("fillSoundVolume", fillSoundVolume);
            result.put("onPositionTap", onPositionTap);
            result.put("implySpreadPositions", implySpreadPositions);

            alistEntry.put("all", accounts.all);

            // A null include list omits the include key, and fromJSON then keeps its default empty
            // list.
            if (accounts.include != null)
            {
                JSONArray ilst = new JSONArray();
                alistEntry.put("include", ilst);
                for (String ie : accounts.include)
                    ilst.put(ie);
            }
        }
        catch (JSONException ex)
        {
            Log.e(TAG, "buildJSON(), Error: " + ex.toString());
        }

        return result;
    }

    public static NotificationConfig fromJSON(String jsonData)
    {
        NotificationConfig result = new NotificationConfig();
        try
        {
            JSONObject jsonObject = new JSONObject(jsonData);

            // Keys are read one at a time over the defaults. Missing keys keep their initial
            // values, and a JSONException partway through keeps whatever was already set.
            if (jsonObject.has("fillSound"))
                result.fillSound = jsonObject.getString("fillSound");

            if (jsonObject.has("fillSoundVolume"))
                result.fillSoundVolume = jsonObject.getInt("fillSoundVolume");

            // valueOf throws IllegalArgumentException for an unknown name. The JSONException catch
            // does not handle that, so it reaches the caller.
            if (jsonObject.has("onPositionTap"))
                result.onPositionTap = PositionNotificationTapAction.valueOf(jsonObject.getString("onPositionTap"));

            if (jsonObject.has("implySpreadPositions"))
                result.implySpreadPositions = jsonObject.getBoolean("implySpreadPositions");

            if (jsonObject.has("accounts"))
            {
                JSONObject alist = jsonObject.getJSONObject("accounts");

                if (alist.has("all"))
                    result.accounts.all = alist.getBoolean("all");

                if (alist.has("include"))
                {
                    JSONArray ilst = alist.getJSONArray("include");
                    // Names are appended to the default empty list, so repeated names stay
                    // repeated here and only collapse in getIncludedAccounts.
                    for (int ii = 0; ii < ilst.length(); ii++)
                        result.accounts.include.add(ilst.getString(ii));
                }
            }
        }
        catch (JSONException ex)
        {
            Log.e(TAG, "fromJSON(), Error: " + ex.toString());
        }

        return result;
    }
}
