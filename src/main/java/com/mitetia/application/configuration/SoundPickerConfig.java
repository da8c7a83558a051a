package com.mitetia.application.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Options of the sound picker editor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SoundPickerConfig
{
	/** True to play the sample at the volume of the sound settings rather than the device volume. */
	boolean sampleUsingVolumeSetting();
}
