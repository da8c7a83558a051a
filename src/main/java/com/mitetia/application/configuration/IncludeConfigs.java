package com.mitetia.application.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Designates that the value of a field should be included in the configuration serialization
 * (saved and loaded).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface IncludeConfigs
{
	/** The sort index, used to control the display order of properties. */
	public int idx() default 0;

	/**
	 * Specifies the name to use when loading the value from a config file. If a name is not
	 * provided the field name is used.
	 */
	String as() default "";
}
