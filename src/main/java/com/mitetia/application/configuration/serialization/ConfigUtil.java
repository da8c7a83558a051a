/*
 * Collects a configurable object's annotated fields, drops those whose SDK bounds exclude the
 * running host, and orders the rest by sort index. The reset path walks that ordered list to
 * assign default values. Property fields get a default string that ConfigReader converts to the
 * field's type. Included configurables, whether single or held in arrays and lists, are reset
 * recursively. A single include passes its own DefaultValue text down as per-field overrides for
 * the nested object.
 */
package com.mitetia.application.configuration.serialization;

import com.mitetia.Host;
import com.mitetia.Log;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.IncludeConfig;
import com.mitetia.application.configuration.IncludeConfigs;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.RequiresAndroidSDKVersion;
import com.mitetia.application.configuration.SaveConfig;
import com.mitetia.application.configuration.Serialize;
import com.mitetia.util.SortUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ConfigUtil {
    private static final String TAG = "ConfigUtil";

    private ConfigUtil() {
    }

    /**
     * Only fields declared on the runtime class itself are examined, not inherited ones, and only
     * those for which AnnotatedField returns a non-null wrapper are kept.
     */
    public static List<AnnotatedField> extractAndSortFields(Configurable configurable) {
        // Extract, sort and return configuration annotations.

        Field[] fields = configurable.getClass().getDeclaredFields();
        List<AnnotatedField> result = new ArrayList<AnnotatedField>();

        for (Field field : fields) {
            AnnotatedField annotatedField = AnnotatedField.getAnnotatedField(field);
            if (annotatedField != null) {
                // screen out unsupported items based on the executing platform version.
                RequiresAndroidSDKVersion requiresAndroidSDKVersion = field.getAnnotation(RequiresAndroidSDKVersion.class);
                boolean unsupportedByCurrentPlatform = false;
                if (requiresAndroidSDKVersion != null) {
                    int androidSDKVer = Host.getSDKVersion();
                    // A bound of zero or less means no limit on that side. Example:
                    // equalOrGreaterThan 21 on a host reporting 19 drops the field, and
                    // equalOrLessThan 28 on a host at 30 drops it too.
                    if (requiresAndroidSDKVersion.equalOrGreaterThan() > 0 && androidSDKVer < requiresAndroidSDKVersion.equalOrGreaterThan())
                        unsupportedByCurrentPlatform = true;
                    if (requiresAndroidSDKVersion.equalOrLessThan() > 0 && androidSDKVer > requiresAndroidSDKVersion.equalOrLessThan())
                        unsupportedByCurrentPlatform = true;
                }
                if (!unsupportedByCurrentPlatform)
                    result.add(annotatedField);
            }
        }

        // Collections.sort is stable, so fields with equal SortIdx keep the order
        // getDeclaredFields returned them in.
        Collections.sort(result, new Comparator<AnnotatedField>() {
            @Override
            public int compare(AnnotatedField object1, AnnotatedField object2) {
                return SortUtil.compare(object1.SortIdx, object2.SortIdx);
            }
        });

        return result;
    }

    public static void resetToDefaults(Configurable configurable) {
        resetToDefaults(configurable, "");
    }

    /**
     * includeOverrideDefault is text that ConfigSerializer.extractIncludeDefaults turns into a map
     * from field name to value; the public overload passes an empty string, so there only
     * DefaultValue annotations apply.
     */
    private static void resetToDefaults(Configurable configurable, String includeOverrideDefault) {
        // Reset all configurable settings to their default value

        try {
            List<AnnotatedField> annotatedFields = extractAndSortFields(configurable);

            Map<String, String> includeOverrideDefaults = ConfigSerializer.extractIncludeDefaults(includeOverrideDefault);

            for (AnnotatedField annotatedField : annotatedFields) {
                if (annotatedField.Annotation instanceof PropertyConfig) {
                    DefaultValue defaultValueAnnotation = annotatedField.Field.getAnnotation(DefaultValue.class);
                    String overrideDefault = null;
                    // Precedence: a non-empty override for this field name wins, otherwise the
                    // DefaultValue annotation, otherwise overrideDefault stays null and the field
                    // is left untouched.
                    if (includeOverrideDefaults.containsKey(annotatedField.Field.getName()))
                        overrideDefault = includeOverrideDefaults.get(annotatedField.Field.getName());
                    if ((overrideDefault == null || overrideDefault.isEmpty()) && defaultValueAnnotation != null)
                        overrideDefault = defaultValueAnnotation.value();

                    Serialize.As serializeAs = Serialize.As.None;
                    Serialize serializeAnnotation = annotatedField.Field.getAnnotation(Serialize.class);
                    if (serializeAnnotation != null)
                        serializeAs = serializeAnnotation.value();

                    // Final fields keep their current value even when a default exists.
                    if (overrideDefault != null && !Modifier.isFinal(annotatedField.Field.getModifiers())) {
                        Object value = ConfigReader.getSettingValue(overrideDefault, annotatedField.Field, serializeAs);
                        annotatedField.Field.set(configurable, value);
                    }
                } else if (annotatedField.Annotation instanceof IncludeConfig) {
                    // A null included object fails the instanceof check and is skipped. The
                    // field's own DefaultValue text becomes the nested object's per-field
                    // overrides instead of being assigned to this field.
                    Object includedConfig = annotatedField.Field.get(configurable);
                    DefaultValue defaultValueAnnotation = annotatedField.Field.getAnnotation(DefaultValue.class);
                    if (includedConfig instanceof Configurable) {
                        Configurable configuration = (Configurable) includedConfig;
                        resetToDefaults(configuration, defaultValueAnnotation != null ? defaultValueAnnotation.value() : "");
                    }
                } else if (annotatedField.Annotation instanceof IncludeConfigs) {
                    Object array = annotatedField.Field.get(configurable);
                    // Arrays and List fields are both handled; each Configurable item is reset
                    // with no overrides, and null or non-Configurable items are ignored.
                    if (array != null && annotatedField.Field.getType().isArray()) {
                        int length = Array.getLength(array);

                        for (int i = 0; i < length; ++i) {
                            Object itemconfig = Array.get(array, i);
                            if (itemconfig instanceof Configurable)
                                resetToDefaults((Configurable) itemconfig, "");
                        }
                    } else if (array instanceof List) {
                        for (Object itemconfig : ((List<?>) array)) {
                            if (itemconfig instanceof Configurable)
                                resetToDefaults((Configurable) itemconfig, "");
                        }
                    }
                } else if (annotatedField.Annotation instanceof SaveConfig) {
                    // nothing.
                }
            }
        } catch (Exception exception) {
            // Any exception stops the rest of this object's reset, and fields already assigned
            // keep their new values. Nested resets catch their own exceptions, so a failing child
            // does not stop its parent's loop.
            Log.e(TAG, "resetToDefaults(), Error resetting configurable: " + exception);
        }
    }

}
