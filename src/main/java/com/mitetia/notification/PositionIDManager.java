/*
 * Hands out stable integer notification IDs for each notification group, account and market
 * triple, and keeps a reverse map so an ID can be released. Both methods lock the instance, so the
 * two maps always change together and stay in step.
 */
package com.mitetia.notification;

import com.mitetia.connection.ServerType;

import java.util.HashMap;
import java.util.Map;

public class PositionIDManager {

    private Map<String, Integer> positionID = new HashMap<>();
    private Map<Integer, String> idPosition = new HashMap<>();

    public int getID(ServerType serverType, String accountID, String marketID) {
        synchronized (this) {
            String key = serverType.getNotificationGroup() + "~" + accountID + "~" + marketID;

            // Is there an existing ID for this key?
            Integer existingID = positionID.get(key);
            if (existingID != null) return existingID;

            // Generate new ID for this key...
            int newID = key.hashCode();
            // Starts from the key's hash and steps upward past zero and past IDs other keys
            // already hold, wrapping from Integer.MAX_VALUE to Integer.MIN_VALUE. For example, if
            // hash 41 is already taken, 42 is tried next.
            while (positionID.containsValue(newID) || newID == 0) {
                if (newID == Integer.MAX_VALUE)
                    newID = Integer.MIN_VALUE;
                else
                    newID++;
            }
            positionID.put(key, newID);
            idPosition.put(newID, key);

            return newID;
        }
    }

    public void clearID(int notificationID) {
        synchronized (this) {
            if (idPosition.containsKey(notificationID)) {
                String key = idPosition.get(notificationID);
                positionID.remove(key);
                idPosition.remove(notificationID);
            }
        }
    }

}
