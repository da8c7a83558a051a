package com.mitetia.application.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a property's value is written to and read from the configuration text.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Serialize
{
	/** The serialized form. */
	enum As
	{
		/** The value's own text form. */
		None,
		/** An int colour written as "#RRGGBB". */
		Color
	}

	As value();
}
