/*
 * A marker interface declaring no methods for implementers to supply.
 */
package com.mitetia.api.automation.definitions;

public interface IInputDef {
}
