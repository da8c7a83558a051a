package com.mitetia.application.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Provides additional fields to the PropertyConfig attribute. These fields are used to
 * configure the properties and value display attributes of the number selection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SliderConfig
{
	/** The maximum value. */
	int max();

	/** The minimum value. */
	int min();

	/** The increment in which the value user interface will step by */
	int step();

	/** The units text. */
	String units() default "";
}
