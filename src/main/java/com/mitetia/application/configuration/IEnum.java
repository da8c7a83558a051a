package com.mitetia.application.configuration;

/**
 * Interface used by enum's. The description of an enum is what the user will see in
 * preferences.
 */
public interface IEnum
{
	/** Returns the value of the enum. */
	int getValue();

	/** Return a short name describing the enum. */
	String getDescription();
}
