package com.mitetia.application.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Designates that the value of a field is displayed on the preference page. A short description
 * and long description can be provided as properties.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface PropertyConfig
{
	/** The user friendly display name. */
	public String name();

	/** The user friendly description. */
	public String description() default "";

	/** The friendly name to display when the property is true. */
	public String descriptionTrue() default "";

	/** The friendly name to display when the property is false. */
	public String descriptionFalse() default "";

	/** The friendly name to display when the property is disabled. */
	public String descriptionDisabled() default "";

	/** The type of editor that should be used for the property. */
	public EditorType editor() default EditorType.Default;

	/** The sort index, used to control the display order of properties. */
	public int idx();

	/**
	 * Specifies if this value can be restored to its default value. This is true by default.
	 */
	public boolean restorable() default true;

	/**
	 * May be used to associate a value with the preference.
	 */
	public int tag() default -1;
}
