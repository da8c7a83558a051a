/*
 * Retained at runtime and allowed only on fields, so code inspecting enum constants reflectively
 * can read the literal text.
 */
package com.mitetia.application.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Display text of an enum constant.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Description
{
	String value();
}
