package com.mitetia.application.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Applied to an integer property to define the properties maximum, minimum, and value display
 * properties.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface NumberFormat
{
	/** The maximum value. */
	int maxValue();

	/** The minimum value. */
	int minValue();

	/** The increment in which the value user interface will step by */
	int increment();
}
