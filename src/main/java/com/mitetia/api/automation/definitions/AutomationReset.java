/*
 * An empty class with no fields, methods or constructors declared.
 */
package com.mitetia.api.automation.definitions;

public class AutomationReset {
}
