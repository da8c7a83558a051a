/*
 * Builds namespaced keys and reads or writes typed values in one of the two shared ContextSettings
 * stores. Each overload turns its arguments into one "::"-joined key with getKey and delegates to
 * the matching typed save or get call, so every write triggers the store's change notification.
 * Writers on the same store share all data: two writers with the same base context, contexts and
 * section name read and write the same entry.
 */
package com.mitetia.application;

import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ContextWriter
{
	private final ContextSettings mContext; 
	private static final String TAG = "ContextWriter"; 
	private final String mBaseContext;
	
	/**
	 * Any type other than Persistent selects the non-persistent store, and a null type throws
	 * NullPointerException from the switch. The empty base context makes keys start directly with
	 * the contexts.
	 */
	public ContextWriter(ContextSettings.ContextType contextType)
	{
		mBaseContext = "";
		switch(contextType)
		{
		case Persistent:
			mContext = ContextSettings.persistent;
			break;
		default:
			mContext = ContextSettings.nonpersistent;
		}
	}
	
	/**
	 * The base context must not be null, because getKey calls isEmpty on it; pass "" for no base.
	 */
	public ContextWriter(ContextSettings.ContextType contextType, String context)
	{
		mBaseContext = context;
		switch(contextType)
		{
		case Persistent:
			mContext = ContextSettings.persistent;
			break;
		default:
			mContext = ContextSettings.nonpersistent;
		}
	}
	
	
	/**
	 * For the same section name, a one-element array and the String overload build identical keys.
	 * A value written through one form is readable through the other.
	 */
	public void saveContextSetting(String[] contexts, String sectionName, int value)
	{
		String fullContext = getKey(contexts, sectionName);
		mContext.saveInt(fullContext, value);
	}
	
	public void saveContextSetting(String instrument, String sectionName, int value)
	{
		String fullContext = getKey(instrument, sectionName);
		mContext.saveInt(fullContext, value);
	}
	
	public void saveContextSetting(String[] contexts, String sectionName, float value)
	{
		String fullContext = getKey(contexts, sectionName);
		mContext.saveFloat(fullContext, value);
	}
	
	public void saveContextSetting(String instrument, String sectionName, float value)
	{
		String fullContext = getKey(instrument, sectionName);
		mContext.saveFloat(fullContext, value);
	}
	
	public void saveContextSetting(String[] contexts, String sectionName, boolean value)
	{
		String fullContext = getKey(contexts, sectionName);
		mContext.saveBool(fullContext, value);
	}
	
	public void saveContextSetting(String instrument, String sectionName, boolean value)
	{
		String fullContext = getKey(instrument, sectionName);
		mContext.saveBool(fullContext, value);
	}
	
	public void saveContextSetting(String[] contexts, String sectionName, String value)
	{
		String fullContext = getKey(contexts, sectionName);
		mContext.saveString(fullContext, value);
	}
	
	public void saveContextSetting(String instrument, String sectionName, String value)
	{
		String fullContext = getKey(instrument, sectionName);
		mContext.saveString(fullContext, value);
	}
	
	public void saveContextSetting(String[] contexts, String sectionName, Price value)
	{
		String fullContext = getKey(contexts, sectionName);
		mContext.savePrice(fullContext, value);
	}
	
	public void saveContextSetting(String instrument, String sectionName, Price value)
	{
		String fullContext = getKey(instrument, sectionName);
		mContext.savePrice(fullContext, value);
	}
	
	/**
	 * The default is returned only when no value is stored. A value saved under the key with
	 * another type throws ClassCastException, except in the Price getters, which fall back to the
	 * default.
	 */
	public int getIntContextSetting(String[] contexts, String sectionName, int defaultValue)
	{
		String fullContext = getKey(contexts, sectionName);
		return mContext.getInt(fullContext, defaultValue);
	}
	
	public int getIntContextSetting(String instrument, String sectionName, int defaultValue)
	{
		String fullContext = getKey(instrument, sectionName);
		return mContext.getInt(fullContext, defaultValue);
	}
	
	public float getFloatContextSetting(String[] contexts, String sectionName, float defaultValue)
	{
		String fullContext = getKey(contexts, sectionName);
		return mContext.getFloat(fullContext, defaultValue);
	}
	
	public float getFloatContextSetting(String instrument, String sectionName, float defaultValue)
	{
		String fullContext = getKey(instrument, sectionName);
		return mContext.getFloat(fullContext, defaultValue);
	}
	
	public boolean getBooleanContextSetting(String[] contexts, String sectionName, boolean defaultValue)
	{
		String fullContext = getKey(contexts, sectionName);
		return mContext.getBool(fullContext, defaultValue);
	}
	
	public boolean getBooleanContextSetting(String instrument, String sectionName, boolean defaultValue)
	{
		String fullContext = getKey(instrument, sectionName);
		return mContext.getBool(fullContext, defaultValue);
	}
	
	public String getStringContextSetting(String[] contexts, String sectionName, String defaultValue)
	{
		String fullContext = getKey(contexts, sectionName);
		return mContext.getString(fullContext, defaultValue);
	}
	
	public String getStringContextSetting(String instrument, String sectionName, String defaultValue)
	{
		String fullContext = getKey(instrument, sectionName);
		return mContext.getString(fullContext, defaultValue);
	}
	
	public Price getPriceContextSetting(String[] contexts, String sectionName, Price defaultValue)
	{
		String fullContext = getKey(contexts, sectionName);
		return mContext.getPrice(fullContext, defaultValue);
	}
	
	public Price getPriceContextSetting(String instrument, String sectionName, Price defaultValue)
	{
		String fullContext = getKey(instrument, sectionName);
		return mContext.getPrice(fullContext, defaultValue);
	}

	// Joins the base context, the non-empty contexts and the section name with "::"
	private String getKey(String[] contexts, String sectionName)
	{
		List<String> contextList = new ArrayList<>();
        if(!mBaseContext.isEmpty())
        	contextList.add(mBaseContext);
		// Example: base "Chart", contexts {"ES", null, "", "5m"} and section "Color" give
		// "Chart::ES::5m::Color". A context that itself contains "::" collides with split ones:
		// {"A::B"} and {"A","B"} produce the same key. A null array throws NullPointerException.
		for(String s : contexts)
			if(s != null && !s.isEmpty())
				contextList.add(s);
		contextList.add(sectionName);
		return TextUtils.join("::", contextList);
	}

	private String getKey(String instrumentCode, String sectionName)
	{
		List<String> contextList = new ArrayList<>();
		if(!mBaseContext.isEmpty())
			contextList.add(mBaseContext);
		// Example: with no base, a null or empty instrument and section "Width" give just "Width".
		// Base "Board" with instrument "ES" gives "Board::ES::Width".
		if(instrumentCode != null && !instrumentCode.isEmpty())
			contextList.add(instrumentCode);
		contextList.add(sectionName);
		return TextUtils.join("::", contextList);
	}
	
}
