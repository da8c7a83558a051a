/*
 * Runtime-retained annotation that describes a study type. It holds the study's id, category,
 * kind, name and description resource keys, and the required user role. BarStudy reads it by
 * reflection.
 */
package com.mitetia.application.chart.studies;

import com.mitetia.application.configuration.UserRole;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StudyDefinition {
    String id();

    StudyCategory category();

    StudyType type();

    String nameResId();

    String descrResId();

    UserRole userRole();
}
