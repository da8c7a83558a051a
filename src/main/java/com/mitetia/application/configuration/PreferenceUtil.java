package com.mitetia.application.configuration;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;
import com.mitetia.Resource;
import com.mitetia.application.ConfigContext;
import com.mitetia.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PreferenceUtil
{
	private final static String TAG = "PreferenceUtil";

	private PreferenceUtil()
	{ }

	/**
	 * Gets all possible enum values based on the provided enum class. When the enum class
	 * implements IEnum the display text is determined in that class, otherwise the display text
	 * is the same as the enum value name. Values not allowed for the user's role are left out.
	 * @param c The enum class to use.
	 * @param context {@link ConfigContext} used to determine what enum values should be
	 *                                    visible to the user.
	 * @return A {@link Pair} where the first item holds the display texts and the second the
	 * 		corresponding enum value names.
	 */
	public static Pair<CharSequence[],CharSequence[]> getEnumValues(Class c, ConfigContext context)
	{
		List<String> displayValues = new ArrayList<>();
		List<String> values = new ArrayList<>();

		// A class that is not an enum yields two empty arrays.
		if (c.isEnum())
		{
			Object[] enumVals = c.getEnumConstants();
			for(Object val : enumVals)
			{
				Enum enumVal = (Enum)val;
				String enumName = enumVal.name();
				String displayValue = enumName;
				boolean filteredOut = false;
				try
				{
					// Enum constants are public fields, so this lookup reaches the annotations
					// placed on each constant. If it fails, the value is still listed under its
					// name.
					Field enumField = c.getField(enumName);

					// check if the enum should be filtered out
					RequiresRole rf = enumField.getAnnotation(RequiresRole.class);
					// NotAllowed hides the value from everyone; Standard hides it only from Basic
					// users. context is only dereferenced for constants carrying RequiresRole.
					if (rf != null && (rf.value() == UserRole.NotAllowed
						|| (context.mUserRole == UserRole.Basic && rf.value() == UserRole.Standard)))
					{
						// user cannot use this enum.
						filteredOut = true;
					}
					// Later sources override earlier ones: the IEnum description, then
					// Description, then DescriptionResId, so the localized resource wins.
					if (!filteredOut)
					{
						// check if it implements IEnum
						if (val instanceof IEnum)
						{
							IEnum iEnum = (IEnum) val;
							displayValue = iEnum.getDescription();
						}

						// check annotation
						Description desc = enumField.getAnnotation(Description.class);
						if (desc != null)
							displayValue = desc.value();

						// check if the text is translated
						DescriptionResId drid = enumField.getAnnotation(DescriptionResId.class);
						if (drid != null)
							displayValue = Resource.localizeString(drid.value());
					}
				}
				catch (NoSuchFieldException nsfe)
				{
					Log.e(TAG, "getEnumValues(), Field " + displayValue + " does not exist in " +
							"enum class " + c.getName());
				}

				if (!filteredOut)
				{
					// Both lists grow together, so index i of the display texts matches index i of
					// the names, in declaration order.
					displayValues.add(displayValue);
					values.add(enumName);
				}
			}
		}

		CharSequence[] retValues = new CharSequence[displayValues.size()];
		CharSequence[] retVals = new CharSequence[values.size()];

		return Pair.create(displayValues.toArray(retValues), values.toArray(retVals));
	}

	/**
	 * Gets all possible values of a class annotated with {@link AsEnum}. The values are the
	 * static final fields carrying the {@link Constant} annotation, sorted by the constant's
	 * value. The display text is taken from the field's annotations or, when missing, from the
	 * class's getDescription() method. Values not allowed for the user's role are left out.
	 * @param c The class to use.
	 * @param context {@link ConfigContext} used to determine what enum values should be
	 *                                    visible to the user.
	 * @return A {@link Pair} where the first item holds the display texts and the second the
	 * 		corresponding field names.
	 */
	public static Pair<CharSequence[],CharSequence[]> getEnumClassValues(Class c, ConfigContext context)
	{
		List<EnumValueDef> values = new ArrayList<>();

		AsEnum asEnum = (AsEnum)c.getAnnotation(AsEnum.class);
		if (asEnum != null)
		{
			Method m;
			try
			{
				// Only a method declared directly on c counts; without it the whole class yields
				// empty arrays.
				m = c.getDeclaredMethod("getDescription");
			}
			catch (NoSuchMethodException e)
			{
				Log.e(TAG, "getEnumClassValues(), Class " + c.getName() + " must implement a " +
						"method called getDescription()");
				return Pair.create(new CharSequence[0] ,new CharSequence[0]);
			}

			Field[] fields = c.getDeclaredFields();

			for (Field f : fields)
			{
				int mod = f.getModifiers();

				// verify its final and static
				if (!(Modifier.isStatic(mod) && Modifier.isFinal(mod)))
				{
					// not a constant value
					continue;
				}

				Constant constant = f.getAnnotation(Constant.class);
				if (constant == null)
				{
					// does not have the @Constant annotation
					continue;
				}

				RequiresRole rf = f.getAnnotation(RequiresRole.class);
				if (rf != null && (rf.value() == UserRole.NotAllowed
						|| (context.mUserRole == UserRole.Basic && rf.value() == UserRole.Standard)))
				{
					// user cannot use this enum.
					continue;
				}

				// get the description from an annotation
				String description = "";
				// Precedence here runs the other way: DescriptionResId first, then Description,
				// then getDescription(), then the field name. An empty localized string falls
				// through.
				DescriptionResId dresid = f.getAnnotation(DescriptionResId.class);
				if (dresid != null)
				{
					description = Resource.localizeString(dresid.value());
				}
				if (description.isEmpty())
				{
					Description dann = f.getAnnotation(Description.class);
					if (dann != null)
					{
						description = dann.value();
					}
				}

				// get the value from a getDescription() method
				if (description.isEmpty())
				{
					Object o = null;
					try
					{
						o = f.get(null);
					}
					catch (IllegalAccessException e)
					{
						Log.e(TAG, "getEnumClassValues(), Class " + c.getName() + " getting value" +
								" of static field '" + f.getName() + "'", e);

						continue;
					}

					try
					{
						// getDescription() is invoked with the constant's value as receiver and
						// must return a non-null String. If it fails, the whole list is aborted,
						// while a failure reading a field skips only that field.
						description = (String)m.invoke(o);
					}
					catch (IllegalAccessException e)
					{
						Log.e(TAG, "getEnumClassValues(), Class " + c.getName() + " error invoking" +
								" the getDescription() method.", e);
						return Pair.create(new CharSequence[0] ,new CharSequence[0]);
					}
					catch (InvocationTargetException e)
					{
						Log.e(TAG, "getEnumClassValues(), Class " + c.getName() + " error invoking" +
								" the getDescription() method.", e);
						return Pair.create(new CharSequence[0] ,new CharSequence[0]);
					}
				}

				// fall back to the field name
				if (description.isEmpty())
				{
					description = f.getName();
				}
				values.add(new EnumValueDef(description, f.getName(), constant.value()));
			}
		}

		// sort
		Collections.sort(values, new Comparator<EnumValueDef>()
		{
			@Override
			public int compare(EnumValueDef o1, EnumValueDef o2)
			{
				// Sorts by the Constant value. The sort is stable, so equal values keep the order
				// getDeclaredFields returned, which the JVM does not specify.
				return o1.Sortidx.compareTo(o2.Sortidx);
			}
		});

		// move the values to arrays
		CharSequence[] retDesc = new CharSequence[values.size()];
		CharSequence[] retVals = new CharSequence[values.size()];

		for(int ii = 0; ii < retDesc.length; ii++)
		{
			retDesc[ii] = values.get(ii).Description;
			retVals[ii] = values.get(ii).Value;
		}

		return Pair.create(retDesc, retVals);
	}

	/**
	 * When using  {@link #getEnumClassValues(Class, ConfigContext)} the values
	 * stored in the {@link Field} property may be the field name (not the value).
	 * This function is used to get the actual value of the field. It uses reflection.
	 * @param c The enum class to use.
	 * @param name The enum name to use which is used to find the value.
	 * @return The corresponding object associated with the name. NULL if value not found.
	 */
	public static Object resolveEnumClassValue(Class c, String name)
	{
		AsEnum asEnum = (AsEnum)c.getAnnotation(AsEnum.class);
		if (asEnum != null)
		{
			try
			{
				// Only fields declared on c are found. Missing, non-constant, unannotated or
				// unreadable fields, and classes without AsEnum, all give null.
				Field f = c.getDeclaredField(name);
				int mod = f.getModifiers();

				// verify its final and static
				if (!(Modifier.isStatic(mod) && Modifier.isFinal(mod)))
				{
					// not a constant value
					return null;
				}

				Constant constant = f.getAnnotation(Constant.class);
				if (constant == null)
				{
					// does not have the @Constant annotation
					return null;
				}

				return f.get(null);
			}
			catch (NoSuchFieldException e)
			{
				Log.e(TAG, "resolveEnumClassValue(), Unable to locate a field named '" + name +
					"' on class '" + c.getName() + "'", e);
			}
			catch (IllegalAccessException e)
			{
				Log.e(TAG, "resolveEnumClassValue(), Unable to access a field named '" + name +
						"' on class '" + c.getName() + "'", e);
			}
		}
		return null;
	}

	/**
	 * The reverse of resolveEnumClassValue: returns the name of the first static final Constant
	 * field whose value equals value, or null. An access failure stops the search.
	 */
	public static String resolveEnumClassValueName(Class c, Object value)
	{
		AsEnum asEnum = (AsEnum)c.getAnnotation(AsEnum.class);
		if (asEnum != null)
		{
			Field[] fields = c.getDeclaredFields();
			for (Field f : fields)
			{
				int mod = f.getModifiers();

				// verify its final and static
				if (!(Modifier.isStatic(mod) && Modifier.isFinal(mod)))
				{
					// not a constant value
					continue;
				}

				Constant constant = f.getAnnotation(Constant.class);
				if (constant == null)
				{
					// does not have the @Constant annotation
					continue;
				}
				try
				{
					Object fieldValue = f.get(null);

					if(fieldValue.equals(value))
						return f.getName();
				}
				catch (IllegalAccessException e)
				{
					return null;
				}
			}
		}
		return null;
	}

	private static class EnumValueDef
	{
		public final CharSequence Description;
		public final CharSequence Value;
		/**
		 * Boxed so the comparator can use compareTo.
		 */
		public final Integer Sortidx;

		public EnumValueDef(CharSequence description, CharSequence value, Integer sortidx)
		{
			Description = description;
			Value = value;
			Sortidx = sortidx;
		}
	}
}
