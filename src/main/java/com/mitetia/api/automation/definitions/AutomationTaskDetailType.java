/*
 * An enum that declares no constants, so it has no values.
 */
package com.mitetia.api.automation.definitions;

public enum AutomationTaskDetailType {
}
