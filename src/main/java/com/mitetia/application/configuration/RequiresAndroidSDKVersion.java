package com.mitetia.application.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Defines the allowed Android SDK versions. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface RequiresAndroidSDKVersion
{
	/** The minimal android version. */
	int equalOrGreaterThan() default -1;

	/** The maximal android version. */
	int equalOrLessThan() default -1;
}
