/*
 * Holds a shared list of action sets, filled by the constructor with two sets named "Alert
 * Notification" and "Test AlertAction Set".
 */
package com.mitetia.api.alerts;

import java.util.ArrayList;
import java.util.List;

public class SavedActionSets {
  private static final String TAG = "SavedActionSets";

  /**
   * Created when the class loads. The constructor is public, so extra instances each get their own
   * copy of the two sets.
   */
  public static final SavedActionSets instance = new SavedActionSets();

  /**
   * A public, unsynchronized list that callers change directly.
   */
  public List<ActionSet> ActionSets;

  public SavedActionSets() {
    ActionSets = new ArrayList<>();
    ActionSet as;

    as = new ActionSet("Alert Notification");
    // With no device list, this notification action sends to all devices.
    as.addAction(AlertAction.newNotificationAction());
    as.addAction(AlertAction.newFlashAction());
    ActionSets.add(as);

    as = new ActionSet("Alert Notification");
    as = new ActionSet("Test AlertAction Set");
    // addAction compares whole actions, so all ten different actions here are kept. Duplicate
    // devices inside one device list are not merged, so the six identical entries stay in the
    // array.
    as.addAction(AlertAction.newFlashAction());
    as.addAction(AlertAction.newNotificationAction());
    as.addAction(AlertAction.newEmailAction("user1@company.example"));
    as.addAction(AlertAction.newTxtSMSAction("US", "5550100001", "(555) 010-0001"));
    as.addAction(AlertAction.newNotificationAction(new AlertAction.Device[] {
        AlertAction.Device.newDevice("1234-1234-1234-1234", "Pixel 2"),
        AlertAction.Device.newDevice("2345-2345-2345-2345", "Company iPhone X"),
        AlertAction.Device.newDevice("3456-3456-3456-3456", "User's iPad Mini"),
        AlertAction.Device.newDevice("4567-4567-4567-4567", "Office iPad Mini"),
        AlertAction.Device.newDevice("5678-5678-5678-5678", "Android Tablet"),
        AlertAction.Device.newDevice("6789-6789-6789-6789", "Office Tablet"),
        AlertAction.Device.newDevice("33333", "Device333"),
        AlertAction.Device.newDevice("33333", "Device333"),
        AlertAction.Device.newDevice("33333", "Device333"),
        AlertAction.Device.newDevice("33333", "Device333"),
        AlertAction.Device.newDevice("33333", "Device333"),
        AlertAction.Device.newDevice("33333", "Device333")
    }));
    as.addAction(AlertAction.newEmailAction("user1@home.example"));
    as.addAction(AlertAction.newEmailAction("user.one@mail.example"));
    as.addAction(AlertAction.newEmailAction("support@company.example"));
    as.addAction(AlertAction.newTxtSMSAction("US", "5550100002", "(555) 010-0002"));
    as.addAction(AlertAction.newTxtSMSAction("GB", "02079460000", "+44 (0)20 7946 0000"));
    ActionSets.add(as);
  }

}
