/*
 * Holds an ordered set of uniquely named fields for one data definition, with one of them picked
 * as primary, and formats a data point as name: value pairs with the primary field first.
 */
package com.mitetia.application.chart.chartdata.dataprovider;

import com.mitetia.application.chart.chartdata.IDataPoint;
import com.mitetia.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataDefinition implements Iterable<DataField>
{
	private final String mName;
	private final List<DataField> mFields = new ArrayList<>();
	private DataField mPrimaryField = null;
	private Map<String, DataField> mFieldsByName = new HashMap<>();

	public DataDefinition(String name)
	{
		mName = name;
	}

	public void addField(DataField newField)
	{
		// Null fields are ignored; a repeated name throws before anything is stored, so the list
		// and the name map stay in step.
		if (newField == null) return;

		if (mFieldsByName.containsKey(newField.getName()))
		{
			throw new IllegalArgumentException(String.format(
												   "[%s], A data field with name '%s' has already been added to this definition.",
												   mName, newField.getName()));
		}

		mFields.add(newField);
		mFieldsByName.put(newField.getName(), newField);

		// The first field added is primary until a field flagged primary arrives, and a later
		// flagged field takes over. Adding A, B (flagged), C gives B; adding unflagged A and B
		// gives A.
		if (newField.isPrimary() || mPrimaryField == null)
			mPrimaryField = newField;
	}

	public String getName()
	{
		return mName;
	}

	public DataField getPrimaryField()
	{
		return mPrimaryField;
	}

	public DataField getField(String fieldName)
	{
		return mFieldsByName.get(fieldName);
	}

	@Override
	public Iterator<DataField> iterator()
	{
		return mFields.iterator();
	}

	/**
	 * Needs at least one added field, since mPrimaryField is dereferenced; the output lists the
	 * primary field first, then the rest in insertion order, joined by ", ".
	 */
	public String toString(IDataPoint dataPoint)
	{
		List<String> parts = new ArrayList<>();
		parts.add(mPrimaryField.getName() + ": " + mPrimaryField.getFormattedDataPointValue(dataPoint));

		for (DataField field : mFields)
		{
			if (field == mPrimaryField)
				continue;

			parts.add(field.getName() + ": " + field.getFormattedDataPointValue(dataPoint));
		}

		return TextUtils.join(", ", parts);
	}
}
