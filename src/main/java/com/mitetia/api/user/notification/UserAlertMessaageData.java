/*
 * Carries one user alert notification: the user, a task ID and description, and a list of
 * timestamped alerts, converted to and from JSON. fromJSON parses text, and buildJSON writes the
 * current fields back out. tryCombineWith appends the alerts of another message for the same user
 * and task, keeping the list newest first. Parse and build failures are logged and leave a partly
 * filled object.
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

public class UserAlertMessaageData implements Serializable
{
    public static final String TAG = "UserAlertMessaageData";

	private String mSourceJSON = null;

    public static class UserData implements Serializable
    {
        public String serverType;
        public String userID;
        public String firm;
        public String userName;
    }

    public static class AlertData implements Serializable
    {
        public long timeStamp;
        public String messageBody;
        public int messageFooter;
    }

    public UserData user = new UserData();
    public String taskID;
    public String taskDescription;

    public List<AlertData> alerts = new ArrayList<>();

	public UserAlertMessaageData() {}

	public UserAlertMessaageData(String json)
	{
		mSourceJSON = json;
	}
    
    /**
     * Merges when userID and taskID match. Alerts are always appended, even if either list is
     * empty. If userID or taskID is null on this object, equals throws
     * NullPointerException.
     */
    public boolean tryCombineWith(UserAlertMessaageData toMerge)
    {
    	// A null toMerge throws NullPointerException at its first field access. A null userID or
    	// taskID on toMerge simply fails the match.
    	if (user != null && toMerge.user != null && user.userID.equals(toMerge.user.userID) && taskID.equals(toMerge.taskID))
    	{
			alerts.addAll(toMerge.alerts);
			// Newest alerts first
			Collections.sort(alerts, new Comparator<AlertData>()
			{
				// rhs and lhs are swapped so timestamps sort in descending order: 3 and 8 come out
				// as 8, then 3. The sort is stable, so on equal timestamps the existing alerts
				// stay ahead of the merged ones.
				@Override
				public int compare(AlertData lhs, AlertData rhs)
				{
					Long l, r;
					l = rhs.timeStamp;
					r = lhs.timeStamp;
					return l.compareTo(r);
				}
			});

	    	return true;
    	}
    	else
    		return false;
    }

    /**
     * Null strings are dropped from the output, since a put with a null value removes the key in
     * org.json. fromJSON then leaves those fields null.
     */
    public JSONObject buildJSON()
    {
        JSONObject result = new JSONObject();
        try
        {
            JSONObject userEntry = new JSONObject();
            result.put("user", userEntry);
            userEntry.put("serverType", user.serverType);
            userEntry.put("userID", user.userID);
            userEntry.put("firm", user.firm);
            userEntry.put("userName", user.userName);

            result.put("taskID", taskID);
            result.put("taskDescription", taskDescription);

            JSONArray alertsLst = new JSONArray();
            result.put("alerts", alertsLst);

            // Alerts are written in list order, which is newest first after a merge.
            for (AlertData alertData : alerts)
            {
                JSONObject alertEntry = new JSONObject();
                alertsLst.put(alertEntry);
                alertEntry.put("timeStamp", alertData.timeStamp);
                alertEntry.put("messageBody", alertData.messageBody);
                alertEntry.put("messageFooter", alertData.messageFooter);
            }
        }
        catch (JSONException ex)
        {
            Log.e(TAG, "buildJSON(), Error: " + ex.toString());
        }

        return result;
    }

	public static UserAlertMessaageData fromJSON(String jsonData)
	{
		// Stores the raw text through the constructor. A JSONException stops parsing, and the
		// fields read so far are kept.
		UserAlertMessaageData result = new UserAlertMessaageData(jsonData);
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

            if (jsonObject.has("taskID")) result.taskID = jsonObject.getString("taskID");
            if (jsonObject.has("taskDescription")) result.taskDescription = jsonObject.getString("taskDescription");

            if (jsonObject.has("alerts"))
            {
                JSONArray alertsLst = jsonObject.getJSONArray("alerts");

                for (int ii = 0; ii < alertsLst.length(); ii++)
                {
                    JSONObject alertEntry = alertsLst.getJSONObject(ii);

                    // The alert is added to the list before its fields are read, so a failure
                    // partway leaves it there with default fields.
                    AlertData alertData = new AlertData();
                    result.alerts.add(alertData);

                    // Missing keys keep their defaults: timeStamp 0, messageFooter 0 and
                    // messageBody null. messageFooter is read with getInt, so it must be numeric
                    // in the JSON.
                    if (alertEntry.has("timeStamp")) alertData.timeStamp = alertEntry.getLong("timeStamp");
                    if (alertEntry.has("messageBody")) alertData.messageBody = alertEntry.getString("messageBody");
                    if (alertEntry.has("messageFooter")) alertData.messageFooter = alertEntry.getInt("messageFooter");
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
