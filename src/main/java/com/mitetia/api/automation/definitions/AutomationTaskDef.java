/*
 * Mutable record of one automation task: its type and detail type, ID, gtc flag, trigger, inputs,
 * run conditions, actions and resets.
 */
package com.mitetia.api.automation.definitions;

import java.util.ArrayList;
import java.util.List;

public class AutomationTaskDef {
    public AutomationTaskDetailType taskDetailType;
    public String taskID;
    public AutomationTaskType taskType;
    public boolean gtc;
    public ITriggerDef trigger;
    public List<IInputDef> inputs = new ArrayList<>();
    public List<IRunDef> runConditions = new ArrayList<>();
    public List<IActionDef> actions = new ArrayList<>();
    public AutomationReset resets = null;
}
