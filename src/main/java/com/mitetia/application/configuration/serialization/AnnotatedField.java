package com.mitetia.application.configuration.serialization;

import com.mitetia.application.configuration.IncludeConfig;
import com.mitetia.application.configuration.IncludeConfigs;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.SaveConfig;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

/**
 * Data object associating a Field with the serialization annotation found on that field.
 *
 */
public class AnnotatedField {
	public final Field Field;
	public final Annotation Annotation;
	/**
	 * The idx() value of whichever annotation was chosen.
	 */
	public final int SortIdx;
	
	/**
	 * Possibly search for the annotation that applies to the field, and if present, create an {@link AnnotatedField}.
	 * @param field A field which may have an annotation that defines how it is to be serialized.
	 * @return An {@link AnnotatedField} or null if the field does not have an annotation that defines how it is to serialize
	 * such that further processing by the config serialization code can be performed. If null, then the field
	 * is ignored.
	 */
	public static AnnotatedField getAnnotatedField(Field field) {
		Annotation ann = null;
		
		int idx = 0;
		
		// Annotations are checked in a fixed order: PropertyConfig, IncludeConfig, IncludeConfigs,
		// then SaveConfig. The first one present wins, so a field carrying several keeps only the
		// earliest and its idx.
		ann = field.getAnnotation(PropertyConfig.class);
		if(ann != null) {
			idx = ((PropertyConfig)ann).idx();
		}
		
		if(ann == null) {
			ann = field.getAnnotation(IncludeConfig.class);
			if(ann != null) idx = ((IncludeConfig)ann).idx(); 
		}
		if(ann == null) {
			ann = field.getAnnotation(IncludeConfigs.class);
			if(ann != null) idx = ((IncludeConfigs)ann).idx(); 
		}
		if(ann == null) {
			ann = field.getAnnotation(SaveConfig.class);
			if(ann != null) idx = ((SaveConfig)ann).idx(); 
		}
		
		// A field with none of the four annotations gives null, and callers skip it.
		if(ann != null) {
			return new AnnotatedField(field, ann, idx);
		}
		
		return null;
	}
	
	private AnnotatedField(Field field, Annotation ann, int idx) {
		this.Field = field;
		this.Annotation = ann;
		this.SortIdx = idx;
	}
}
