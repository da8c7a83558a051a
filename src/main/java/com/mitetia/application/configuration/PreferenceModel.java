package com.mitetia.application.configuration;

import com.mitetia.Host;
import com.mitetia.Log;
import com.mitetia.application.ConfigContext;
import com.mitetia.application.configuration.serialization.AnnotatedField;
import com.mitetia.application.configuration.serialization.ConfigUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class is used to store model data for user preferences. It consists of a list of
 * {@link PrefCategory} objects which may contain a list of {@link PrefField}
 * objects. The model can be build from a main {@link Configurable} object which initiates
 * creation of the model using reflection.
 */
public class PreferenceModel implements Iterable<PreferenceModel.PrefField>
{
	private final static String TAG = "PreferenceModel";

	/** The categories */
	private List<PrefCategory> mCategories;

	/** Maps the annotation category to its created category. */
	private Map<String, PrefCategory> mCreatedCategories;

	/**
	 * Defines a category within the preference UI. Preferences are organized into categories
	 * followed by a list of preferences within that category.
	 */
	public static class PrefCategory
	{
		public final Category Category;
		public final String PreferenceID;
		public final int SortIndex;
		public final List<PrefField> Fields;
		/**
		 * Set only for a category first created from an IncludeConfig field; otherwise null.
		 */
		public final Field ParentField;

		public PrefCategory(Category category, String prefID, int index)
		{
			this(category, prefID, index, null);
		}

		public PrefCategory(Category category, String prefID, int index, Field parentField)
		{
			Fields = new ArrayList<>();
			Category = category;
			PreferenceID = prefID;
			SortIndex = index;
			ParentField = parentField;
		}

		/** Determines if the any of the fields are visible. */
		public boolean isVisible()
		{
			// A category with no fields, or only filtered ones, is not visible.
			for(PrefField pf : Fields)
			{
				if(!pf.Filtered)
					return true;
			}
			return false;
		}
	}

	/** Defines a single preference. */
	public static class PrefField
	{
		/** <code>true</code> if the field should not be shown. */
		public boolean Filtered = false;
		public boolean Enabled = true;

		/** The field this preference represents. */
		public final Field Field;

		/** The field that the Configurable is contained within. */
		public final Field ParentField;

		/** The configurable this field is contained within. */
		public final Configurable Configurable;

		/** The parent category ID that this preference belongs to. */
		public String CategoryID = "";

		/** The preference id. A unique id for this preference. */
		public final String PreferenceID;

		/** Used to sort the fields. */
		public final int SortIndex;

		/**
		 * Creates a new preference model object.
		 * @param field The field this model represents.
		 * @param parentConfig The parent {@link Configurable}
		 * @param prefId The preference ID.
		 * @param sortIndex The sorting index.
		 */
		public PrefField(Field field, Configurable parentConfig, String prefId, int sortIndex)
		{
			this(field, null, parentConfig, prefId, sortIndex);
		}

		/**
		 * Creates a new preference model object.
		 * @param field The field this model represents.
		 * @param parentField The field which the parentConfig is contained within.
		 * @param parentConfig The parent {@link Configurable}
		 * @param prefId The preference ID.
		 * @param sortIndex The sorting index.
		 */
		public PrefField(Field field, Field parentField, Configurable parentConfig, String prefId,
		                 int sortIndex)
		{
			Field = field;
			ParentField = parentField;
			Configurable = parentConfig;
			PreferenceID = prefId;
			SortIndex = sortIndex;
		}

		@Override
		public String toString()
		{
			// Locale.US keeps the number formatting independent of the device locale.
			return String.format(Locale.US, "Field: %s, ID: %s, Sort: %d", Field.getName(),
					PreferenceID, SortIndex);
		}
	}

	// INIT

	public PreferenceModel()
	{
		mCategories = new ArrayList<>();
		mCreatedCategories = new HashMap<>();
	}

	// PROPERTIES

	/** True if this model contains categories. */
	public boolean usesCategories()
	{
		// Only the first category is checked. A model built without a class-level Category holds
		// just the default category, whose Category is null. An empty model reports false.
		return mCategories.size() > 0 && mCategories.get(0).Category != null;
	}

	/**
	 * Gets the categories and fields used by this model.
	 */
	public List<PrefCategory> getCategories()
	{
		return mCategories;
	}

	// ITERABLE

	/**
	 * Iterates all of the preference fields contained by this model.
	 */
	@Override
	public Iterator<PrefField> iterator()
	{
		return new Iterator<PrefField>()
		{
			// Both indexes start at -1 so the first advance lands on category 0, field 0.
			int currCategory = -1;
			int currPref = -1;

			@Override
			public boolean hasNext()
			{
				if (mCategories.size() > 0)
				{
					// Works on copies so that checking does not move the iterator; categories with
					// no fields are skipped.
					int currentCategory = currCategory;
					int currentPref = currPref + 1;
					while (currentCategory < 0 || (currentCategory < mCategories.size() && currentPref >= mCategories.get(currentCategory).Fields.size()))
					{
						currentCategory++;
						currentPref = 0;
					}
					return currentCategory < mCategories.size() && currentPref < mCategories.get(currentCategory).Fields.size();
				}
				return false;
			}

			@Override
			public PrefField next()
			{
				currPref++;

				// Skips empty categories. Past the end, currCategory equals the list size and the
				// get below throws, so callers must check hasNext first.
				while (currCategory < 0 || (currCategory < mCategories.size() && currPref >= mCategories.get(currCategory).Fields.size()))
				{
					// move to the next category
					currCategory++;
					currPref = 0;
				}

				return mCategories.get(currCategory).Fields.get(currPref);
			}

			@Override
			public void remove()
			{
				// not implemented
			}
		};
	}

	// METHODS

	/**
	 * Updates the Enabled and Filtered value of all the preferences based on the current
	 * context.
	 */
	public void updateModelFilters(ConfigContext context)
	{
		for (PrefField pf : this)
		{
			// check if the field should be filtered out
			pf.Filtered = context.isFiltered(pf.Configurable, pf.Field);
			// Beta is applied after the context check and overrides it: a Beta field is shown
			// exactly when debug mode is on.
			Beta bf = pf.Field.getAnnotation(Beta.class);
			boolean debugMode = Host.isDebugMode();
			if (bf != null)
			{
				pf.Filtered = !debugMode;
			}
			// check if the property is enabled
			pf.Enabled = pf.Configurable.isEnabled(pf.Field.getName());
		}
	}

	/**
	 * Builds the model using a given {@link Configurable}.
	 * @param configurable The configurable to use.
	 */
	public void buildModel(Configurable configurable)
	{
		// extract all the categories from the configurable
		PrefCategory pc;
		// A class-level Category decides the layout. With it, fields are grouped by category;
		// without it, everything goes into one default category.
		Category catPref = configurable.getClass().getAnnotation(Category.class);

		if (catPref != null)
		{
			String categoryId = "category_" + catPref.value();
			pc = new PrefCategory(catPref, categoryId, 0);
			// Registered by value so fields annotated with the same category join this root
			// category instead of creating a second one.
			mCategories.add(pc);

			// update the created categories
			mCreatedCategories.put(catPref.value(), pc);

			// process the configurable building fields
			buildFromConfigurable(configurable, pc, "", 0);
		}
		else
		{
			// build the default category
			pc = new PrefCategory(null, "category_default", 0);
			// Must be added before building, since buildFromConfigurableNoCategories adds every
			// field to mCategories.get(0).
			mCategories.add(pc);

			// process the prefs without any categories
			buildFromConfigurableNoCategories(configurable, "", 0);
		}
	}

	/**
	 * Generates {@link PrefField}s from sub Configurable fields..
	 * @param configurable The configurable used.
	 * @param category The category to add the fields to
	 * @param preferenceId The unique ID this configurable represents.
	 * @param sortIndex The sorting index to use. */
	private int buildFromConfigurable(Configurable configurable, PrefCategory category,
	                                  String preferenceId, int sortIndex)
	{
		// extract all fields from the configurable
		List<AnnotatedField> afl = ConfigUtil.extractAndSortFields(configurable);

		// add all of the fields as prefs
		for (int idx = 0; idx < afl.size(); idx++)
		{
			AnnotatedField af = afl.get(idx);
			if(af.Annotation instanceof PropertyConfig)
			{
				// IDs chain the path of uids and field names so each instance stays distinct. For
				// example, uid a1 with field size gives a1;size. Nested under a1;sub with child
				// uid b2, it gives a1;sub;b2;size.
				String prefid = preferenceId.isEmpty()
						? configurable.uid + ";" + af.Field.getName()
						: preferenceId + ";" + configurable.uid + ";" + af.Field.getName();

				// its a property we want to include in prefs
				PrefField pf = new PrefField(af.Field, configurable, prefid, sortIndex + idx);
				pf.Filtered = configurable.filterProperty(af.Field.getName());
				pf.Enabled = configurable.isEnabled(af.Field.getName());
				Beta bf = af.Field.getAnnotation(Beta.class);
				boolean debugMode = Host.isDebugMode();
				// Beta overrides filterProperty: the field is shown only in debug mode.
				if (bf != null)
					pf.Filtered = !debugMode;

				// determine the category for the field
				Category catPref = af.Field.getAnnotation(Category.class);
				if (catPref == null)
				{
					// just add the preference to this category
					category.Fields.add(pf);
					pf.CategoryID = category.PreferenceID;
				}
				else
				{
					// check if the category already exists
					PrefCategory pc = mCreatedCategories.get(catPref.value());
					if (pc != null)
					{
						// just add this preference to the category
						pc.Fields.add(pf);
						pf.CategoryID = pc.PreferenceID;
					}
					else
					{
						// create the category and add it
						String categoryId = "category_" + catPref.value();
						// A new category's sort index is its position in mCategories at creation.
						pc = new PrefCategory(catPref, categoryId, mCategories.size());
						mCategories.add(pc);

						// update the created categories
						mCreatedCategories.put(catPref.value(), pc);

						// add this preference to the new category
						pc.Fields.add(pf);
						pf.CategoryID = pc.PreferenceID;
					}
				}
			}
			else if(af.Annotation instanceof IncludeConfig )
			{
				// its a sub configuration we want to include
				PrefCategory targetCategory;

				// extract all the categories from the configurable
				Category catPref = af.Field.getAnnotation(Category.class);
				if (catPref != null)
				{
					// check if the category already exists
					PrefCategory pc = mCreatedCategories.get(catPref.value());
					if (pc != null)
					{
						targetCategory = pc;
					}
					else
					{
						// create the category and add it
						String categoryId = "category_" + catPref.value();
						// Only a newly created category records the field; a reused category keeps
						// the ParentField it was created with.
						pc = new PrefCategory(catPref, categoryId, mCategories.size(), af.Field);
						mCategories.add(pc);

						// update the created categories
						mCreatedCategories.put(catPref.value(), pc);
						targetCategory = pc;
					}
				}
				else
				{
					targetCategory = category;
				}

				// process the configurable building fields
				String prefid = preferenceId.isEmpty()
						? configurable.uid + ";" + af.Field.getName()
						: preferenceId + ";" + configurable.uid + ";" + af.Field.getName();
				try
				{
					// The field must hold a non-null Configurable or the cast or recursion fails.
					// The returned index replaces sortIndex, so later indexes leave gaps. For
					// example, start at 0 with three fields where idx 1 is a sub-config of two
					// fields: the children get 1 and 2, the call returns 3, idx 2 gets 5, and this
					// method returns 6.
					sortIndex = buildFromConfigurable((Configurable)af.Field.get(configurable), targetCategory, prefid, sortIndex + idx );
				}
				catch (IllegalAccessException e)
				{
					// On failure the sub-configuration's fields are left out and sortIndex is
					// unchanged.
					Log.e(TAG, "buildFromConfigurable(), Error processing IncludeConfig.", e);
				}
			}
		}

		// return the index after all fields added
		return sortIndex + afl.size();
	}

	/**
	 * Builds the prefs without any categories included.
	 * @param configurable The configurable to build the preference group from.
	 * @param preferenceId The unique ID this configurable represents.
	 * @param sortIndex The sorting index to use.
	 * @return The sort index after all fields added.
	 */
	private int buildFromConfigurableNoCategories(Configurable configurable,
	                                              String preferenceId, int sortIndex)
	{
		// get the default category
		PrefCategory pc = mCategories.get(0);

		// extract all fields from the configurable
		List<AnnotatedField> afl = ConfigUtil.extractAndSortFields(configurable);

		// add all of the fields as prefs
		for (int idx = 0; idx < afl.size(); idx++)
		{
			AnnotatedField af = afl.get(idx);
			if(af.Annotation instanceof PropertyConfig)
			{
				String prefid = preferenceId.isEmpty()
						? configurable.uid + ";" + af.Field.getName()
						: preferenceId + ";" + configurable.uid + ";" + af.Field.getName();

				// its a property we want to include in prefs
				PrefField pf = new PrefField(af.Field, configurable, prefid, sortIndex + idx);
				pf.Filtered = configurable.filterProperty(af.Field.getName());
				pf.Enabled = configurable.isEnabled(af.Field.getName());
				Beta bf = af.Field.getAnnotation(Beta.class);
				boolean debugMode = Host.isDebugMode();
				if (bf != null)
					pf.Filtered = !debugMode;
				// Field-level Category annotations are ignored here; every property goes into the
				// default category.
				pc.Fields.add(pf);
			}
			else if(af.Annotation instanceof IncludeConfig &&
					Configurable.class.isAssignableFrom(af.Field.getType()))
			{
				// its a sub configuration we want to include in prefs
				String prefid = preferenceId.isEmpty()
						? configurable.uid + ";" + af.Field.getName()
						: preferenceId + ";" + configurable.uid + ";" + af.Field.getName();
				try
				{
					// The type check before this call skips IncludeConfig fields that are not
					// Configurable. Sort indexes advance as in buildFromConfigurable.
					sortIndex = buildFromConfigurableNoCategories((Configurable)af.Field.get(configurable), prefid, sortIndex + idx );
				}
				catch (IllegalAccessException e)
				{
					Log.e(TAG, "buildFromConfigurableNoCategories(), Error processing IncludeConfig.", e);
				}
			}
		}
		return sortIndex + afl.size();
	}
}
