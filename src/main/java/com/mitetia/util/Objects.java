package com.mitetia.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Objects provides common Object methods
 * 
 * @see java.util.Objects
 */
public final class Objects {

	private Objects() {}
    
	/**
	 * Compares the left object with the right object, handling cases where either/both might be null.
	 */
	public static boolean equal(Object lhs, Object rhs) {
		return lhs == rhs || (lhs != null && lhs.equals(rhs));
	}
    
	/**
	 * Returns the hash code of the object, or 0 if it is null.
	 */
	public static int hashCode(Object o) {
		return (o == null) ? 0 : o.hashCode();
	}
    
	/**
	 * This method uses reflection to print out the simple class name and the
	 * values of the non-static, non-transient fields of an object.
	 * This should only be used for debugging purposes.
	 */
	public static String toString(Object object) {
		// A null object throws NullPointerException here.
		Class<?> klass = object.getClass();
        StringBuilder result = new StringBuilder();

        result.append(klass.getSimpleName());
        result.append('[');
        int fieldCount = 0;
        // Only fields declared by this exact class are listed, not inherited ones, and the
        // platform fixes no order for them.
        for (Field field : klass.getDeclaredFields()) {
            if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
                continue;
            }

            // Needed to read private fields.
            field.setAccessible(true);

            try {
                Object fieldValue = field.get(object);

                // Counted after the read, so no comma precedes the first printed field.
                if (fieldCount++ > 0) {
                    result.append(',');
                }

                result.append(field.getName());
                result.append('=');

                Class<?> fieldClass = fieldValue == null ? null : fieldValue.getClass();
                if (fieldClass != null && fieldClass.isArray()) {
                    // Use Arrays.toString for primitive and object arrays.
                    if (fieldClass == boolean[].class) {
                        result.append(Arrays.toString((boolean[]) fieldValue));
                    } else if (fieldClass == byte[].class) {
                        result.append(Arrays.toString((byte[]) fieldValue));
                    } else if (fieldClass == char[].class) {
                        result.append(Arrays.toString((char[]) fieldValue));
                    } else if (fieldClass == double[].class) {
                        result.append(Arrays.toString((double[]) fieldValue));
                    } else if (fieldClass == float[].class) {
                        result.append(Arrays.toString((float[]) fieldValue));
                    } else if (fieldClass == int[].class) {
                        result.append(Arrays.toString((int[]) fieldValue));
                    } else if (fieldClass == long[].class) {
                        result.append(Arrays.toString((long[]) fieldValue));
                    } else if (fieldClass == short[].class) {
                        result.append(Arrays.toString((short[]) fieldValue));
                    } else {
                        // Any array of references fits Object[]; nested arrays are printed by
                        // identity, not contents.
                        result.append(Arrays.toString((Object[]) fieldValue));
                    }
                } else if (fieldClass == Character.class) {
                    result.append('\'').append(fieldValue).append('\'');
                } else if (fieldClass == String.class) {
                    result.append('"').append(fieldValue).append('"');
                } else {
                    result.append(fieldValue);
                }
            } catch (IllegalAccessException e) {
                // The field was made accessible above, so a failed read is treated as an internal
                // error rather than declared.
                throw new AssertionError(e);
            }
        }
        result.append("]");
        return result.toString();
    }
}
