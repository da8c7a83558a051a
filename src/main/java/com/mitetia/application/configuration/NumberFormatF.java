package com.mitetia.application.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Applied to a floating point property to define the properties maximum, minimum, and value
 * display properties.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface NumberFormatF
{
	/** The maximum value. */
	float maxValue();

	/** The minimum value. */
	float minValue();

	/** The increment in which the value user interface will step by. */
	float increment() default 1.0f;

	/** The number of decimal places to show when displaying the value. */
	int displayDecimals() default 1;

	/** Determines if values should wrap around when the max value is reached. */
	boolean allowWrap() default false;
}
