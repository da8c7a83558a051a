package com.mitetia.application.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Designates a field holding a nested Configurable whose properties are included in the configuration
 * (saved, loaded and shown on the preference page).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface IncludeConfig
{
	/** The sort index, used to control the display order of properties. */
	int idx() default 0;
}
