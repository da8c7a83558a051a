package com.mitetia.application.configuration;

/**
 * Interface used to look up a description of an enum values. The short Abbreviated Description
 * used to describe an enum value.
 */
public interface IDescribable
{
	/** Return a short name describing the value. */
	String getAbbrevDescription();

	/** Return a long description of the enum. */
	String getDescription();
}
