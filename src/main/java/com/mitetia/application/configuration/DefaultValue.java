package com.mitetia.application.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The default of a property as text, parsed according to the field's type. It is used when settings
 * are reset and omitted from serialization while the value equals it. On an IncludeConfig field it
 * holds the overriding defaults of the included object's properties.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface DefaultValue
{
	String value();
}
