/*
 * Runtime-retained field annotation that names an action target by package, class, action and
 * data. Any part left unset defaults to an empty string.
 */
package com.mitetia.application.settings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ButtonConfig {
    String targetPackage() default "";
    String targetClass() default "";
    String targetAction() default "";
    String targetData() default "";
}
